/*
 * Drives the cup-tagging and history screens against the washer board and a CCID card reader, both
 * plugged in through Host, with three residents seeded in the user database. The reader's replies
 * are written by hand. answer waits for the app's 10-byte command header, checks its type and
 * writes back a 0x80 reply that echoes the sequence byte. feed pushes raw bytes into the
 * connection and flushes them to the app's reading thread. tap and read chain these into one card
 * landing, while await and settle poll the main looper until the app's background work shows a
 * result.
 */
package com.example.ws_test4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Washing flow: cups tagged through the NFC reader stand-in, start washing, plaque/back and history lookup. */
@RunWith(RobolectricTestRunner.class)
public class WashingFlowTest {
    private static final String A = "04A1B2C3", B = "04D5E6F7";
    private UsbDevice board, reader;
    private ShadowUsbDeviceConnection link;
    private UserDatabaseHelper db;
    /**
     * Controller of the last launched screen; settle looks through this screen's fields for its
     * UsbNfcManager.
     */
    private ActivityController<?> screen;

    /** Opens the screen and answers its first read with no card on the reader. */
    private <T extends Activity> T launch(Class<T> c) throws Exception {
        T a = launch(c, true);
        // Status 0x42 has bit 0x40 set, which the stub's exchange turns into null, so this first
        // power reply means no card.
        answer(0x62, 0x42, new byte[0]);
        return a;
    }

    private <T extends Activity> T launch(Class<T> c, boolean permitted) throws Exception {
        board = Host.attachBoard();
        // Vendor 0x072F is what the stub Reader's isSupported accepts. permitted goes to
        // Host.plug, and only the permission test passes false.
        reader = Host.plug("/dev/bus/usb/001/003", 0x072F, 0x2224, UsbConstants.USB_CLASS_CSCID, permitted);
        db = new UserDatabaseHelper(Host.app());
        db.addUser(new User(A, "햇살", "김철수", "남", "1940-01-01", "", "부분틀니", "", "", ""));
        db.addUser(new User(B, "햇살", "이영희", "여", "1945-02-02", "", "전체틀니", "", "", ""));
        db.addUser(new User("04000000", "햇살", "박민수", "남", "1950-03-03", "", "부분틀니", "", "", ""));
        ActivityController<T> s = Robolectric.buildActivity(c).setup();
        screen = s;
        return s.get();
    }

    /**
     * Runs the main looper before each check. An IllegalStateException or NullPointerException
     * from the check counts as not ready yet. After about five seconds of failed checks the test
     * fails.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; ; i++, Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            try {
                if (done.call()) return;
            } catch (IllegalStateException | NullPointerException notYet) { }
            assertTrue("timed out", i < 500);
        }
    }

    /** Waits until the app has sent the reader a command header. */
    private void commandSent() throws Exception {
        // link is looked up again on every poll, since the app may open the reader's connection
        // only after waiting starts. 10 bytes is the header the stub Reader writes before any
        // payload.
        await(() -> (link = Host.link(reader)) != null && link.getOutgoingDataStream().available() >= 10);
    }

    private byte[] answer(int type, int status, byte[] payload) throws Exception {
        commandSent();
        byte[] cmd = new byte[10];
        assertEquals(10, link.getOutgoingDataStream().read(cmd));
        // cmd[1] is the low byte of the four-byte little-endian length, enough for the short
        // commands here such as the 5-byte UID command. The payload is then drained so the next
        // header starts fresh.
        byte[] data = new byte[cmd[1]];
        await(() -> link.getOutgoingDataStream().available() >= data.length);
        link.getOutgoingDataStream().read(data);
        assertEquals(type, cmd[0]);
        byte[] r = new byte[10 + payload.length];
        // 0x80 is the only message type the stub's readLoop queues as a reply. r[6] echoes the
        // command's sequence byte; without it, exchange skips the reply and gives up after 3
        // seconds. r[7] is the status, 0 for success.
        r[0] = (byte) 0x80;
        r[1] = (byte) payload.length;
        r[6] = cmd[6];
        r[7] = (byte) status;
        System.arraycopy(payload, 0, r, 10, payload.length);
        // Run through await, so an exception from feed leads to another try after idling instead
        // of failing the test.
        await(() -> feed(r));
        return data;
    }

    private boolean feed(byte[] bytes) throws Exception {
        link.writeIncomingData(bytes);
        Object pipe = link;
        // Walks private fields of Robolectric's connection internals to reach the piped stream, so
        // it depends on those exact names. Flushing a piped stream wakes any thread waiting to
        // read it, so the app's reader thread sees the bytes at once.
        for (String f : new String[]{"dataListener", "this$0", "incomingDataPipedOutputStream"}) {
            Field x = pipe.getClass().getDeclaredField(f);
            x.setAccessible(true);
            pipe = x.get(pipe);
        }
        ((OutputStream) pipe).flush();
        return true;
    }

    /** Waits until the screen's reader has ended its read. */
    private void settle() throws Exception {
        // Only fields typed exactly UsbNfcManager are checked, and a screen without one returns at
        // once. Otherwise it waits until the manager's private reading flag turns false.
        for (Field f : screen.get().getClass().getDeclaredFields()) {
            if (f.getType() != UsbNfcManager.class) continue;
            f.setAccessible(true);
            Field reading = UsbNfcManager.class.getDeclaredField("reading");
            reading.setAccessible(true);
            AtomicBoolean busy = (AtomicBoolean) reading.get(f.get(screen.get()));
            await(() -> !busy.get());
        }
    }

    /** Lifts the card and puts the tag down once the last read has ended, as a hand would. */
    private void tap(String uid, TextView watch) throws Exception {
        settle();
        // Two slot-change messages: 0x02 has bit 0 clear and reports the card absent, and 0x03
        // sets it and reports it present. Lifting the card first makes a state change even when a
        // card was already present, since the stub notifies only on a change.
        feed(new byte[]{0x50, 0x02, 0x50, 0x03});
        read(uid, watch);
    }

    /** Answers the read that the reader runs for a card: power, then the UID command. */
    private void read(String uid, TextView watch) throws Exception {
        CharSequence before = watch.getText();
        // Answers the power command with status 0 and a four-byte ATR, so the app sees a card and
        // goes on to its UID command, checked below.
        answer(0x62, 0, new byte[]{0x3B, (byte) 0x8F, (byte) 0x80, 0x01});
        // For "04A1B2C3" the reply is 04 A1 B2 C3 90 00: the UID bytes, then status word 90 00,
        // with the last byte left zero.
        byte[] reply = new byte[uid.length() / 2 + 2];
        for (int i = 0; i < uid.length() / 2; i++) reply[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        reply[reply.length - 2] = (byte) 0x90;
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xCA, 0, 0, 0}, answer(0x6F, 0, reply));
        // Compares by reference, so any later setText counts as a change even if the text is the
        // same.
        await(() -> watch.getText() != before);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void tagsFillSlotsAndWarnOnDuplicateUnknownAndFull() throws Exception {
        NfcrdActivity a = launch(NfcrdActivity.class);
        View s1 = a.findViewById(R.id.slot_1), s2 = a.findViewById(R.id.slot_2);
        Button start = a.findViewById(R.id.btn_start);
        // Slot 1 fills first. Each of the following leaves the slots as they were and puts a
        // warning on the start button: the same cup again, an unregistered UID, and a third
        // resident once both slots hold cups.
        tap(A, start);
        assertEquals("NFC : " + A, text(s1, R.id.tv_nfc_id));
        assertEquals("성명 : 김철수 / 1940-01-01", text(s1, R.id.tv_name));
        assertEquals("성별 : 남", text(s1, R.id.tv_gender));
        assertEquals("분류 : 부분틀니", text(s1, R.id.tv_type));
        ImageView icon = s1.findViewById(R.id.iv_item_icon);
        assertEquals(R.drawable.reg_user, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tap(A, start);
        assertTrue(start.getText().toString().contains("이미 태그가 완료된 컵입니다"));
        tap("0BADCAFE", start);
        assertTrue(start.getText().toString().contains("등록되지 않은 컵입니다"));
        assertEquals("NFC : ", text(s2, R.id.tv_nfc_id));
        tap(B, start);
        assertEquals("NFC : " + B, text(s2, R.id.tv_nfc_id));
        assertEquals("성명 : 이영희 / 1945-02-02", text(s2, R.id.tv_name));
        tap("04000000", start);
        assertTrue(start.getText().toString().contains("모든 슬롯이 꽉 찼습니다"));
        assertEquals("NFC : " + A, text(s1, R.id.tv_nfc_id));
        assertEquals("NFC : " + B, text(s2, R.id.tv_nfc_id));
        // Cancelling slot 1 empties it, hides its cancel button and clears the slots-full warning.
        s1.findViewById(R.id.btn_cancel).performClick();
        assertEquals("NFC : ", text(s1, R.id.tv_nfc_id));
        assertEquals(View.GONE, s1.findViewById(R.id.btn_cancel).getVisibility());
        assertFalse(start.getText().toString().contains("꽉"));
    }

    @Test
    public void cardLandingDuringARunningReadIsReadOnce() throws Exception {
        NfcrdActivity a = launch(NfcrdActivity.class, true);
        Button start = a.findViewById(R.id.btn_start);
        // Waits for the first power command but leaves it unanswered, then lands the card while
        // that read is still running.
        commandSent();
        feed(new byte[]{0x50, 0x03});
        read(A, start);
        assertEquals("NFC : " + A, text(a.findViewById(R.id.slot_1), R.id.tv_nfc_id));
        // After the read ends, the reader stream must hold no new bytes, which shows the card
        // event during the read did not start a second read.
        settle();
        assertEquals("no second read", 0, link.getOutgoingDataStream().available());
        assertFalse(start.getText().toString().contains("이미"));
    }

    @Test
    public void readerAsksPermissionThenReads() throws Exception {
        NfcrdActivity a = launch(NfcrdActivity.class, false);
        PendingIntent asked = Host.UsbLinks.asked;
        Intent reply = shadowOf(asked).getSavedIntent();
        assertEquals("Android 14 refuses a mutable reply on an implicit intent", a.getPackageName(), reply.getPackage());
        // Sends the grant the way the system would, with the device and the granted flag. After
        // that the app must power the reader, which answer checks.
        asked.send(a, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, reader).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        answer(0x62, 0x42, new byte[0]);
        tap(B, a.findViewById(R.id.btn_start));
        assertEquals("NFC : " + B, text(a.findViewById(R.id.slot_1), R.id.tv_nfc_id));
    }

    @Test
    public void startWashingRecordsBothCupsAndOpensWashScreen() throws Exception {
        NfcrdActivity a = launch(NfcrdActivity.class);
        Button start = a.findViewById(R.id.btn_start);
        tap(A, start);
        tap(B, start);
        Host.received(board);
        start.performClick();
        // Row order is not relied on: rows are told apart by channel. A must be on channel 1 and B
        // on channel 2, and both must have the same date.
        List<CleaningHistoryItem> rows = db.getAllCleaningHistory("", "");
        assertEquals(2, rows.size());
        CleaningHistoryItem r1 = rows.get(0).getCleaningChannel() == 1 ? rows.get(0) : rows.get(1);
        CleaningHistoryItem r2 = rows.get(0) == r1 ? rows.get(1) : rows.get(0);
        assertEquals(A, r1.getNfcId());
        assertEquals(B, r2.getNfcId());
        assertEquals(2, r2.getCleaningChannel());
        assertEquals(r1.getCleaningDate(), r2.getCleaningDate());
        File pending = new File(a.getExternalFilesDir(null), "postgres_event_pending");
        await(() -> pending.list().length == 2);
        // The start click must send SG11, close the tagging screen and start the washing screen,
        // which is then built from that intent.
        assertEquals("SG11", Host.received(board));
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Pjtgo_bActivity.class.getName(), next.getComponent().getClassName());
        Pjtgo_bActivity w = Robolectric.buildActivity(Pjtgo_bActivity.class, next).setup().get();
        w.findViewById(R.id.dowash).performClick();
        assertEquals("RE1", Host.received(board));
        assertFalse(w.isFinishing());
        w.findViewById(R.id.dowash2).performClick();
        assertEquals("REE", Host.received(board));
        assertTrue(w.isFinishing());
    }

    @Test
    public void emptyStartWarnsAndPlaqueTogglesAndBackStops() throws Exception {
        NfcrdActivity a = launch(NfcrdActivity.class);
        Button start = a.findViewById(R.id.btn_start), plaque = a.findViewById(R.id.plaque);
        Host.received(board);
        start.performClick();
        assertTrue(start.getText().toString().contains("태그한 컵이 하나도 없습니다"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, db.getAllCleaningHistory("", "").size());
        plaque.performClick();
        assertEquals("플라그제거-ON", plaque.getText().toString());
        assertEquals(0xFF4CAF50, ((ColorDrawable) plaque.getBackground()).getColor());
        assertEquals("RYZ", Host.received(board));
        plaque.performClick();
        assertEquals("플라그제거-OFF", plaque.getText().toString());
        assertEquals(0xFFFFC107, ((ColorDrawable) plaque.getBackground()).getColor());
        assertEquals("RYY", Host.received(board));
        a.findViewById(R.id.t_back1).performClick();
        assertEquals("REE", Host.received(board));
        assertTrue(a.isFinishing());
    }

    @Test
    public void historyTagLookupShowsOnlyThatResident() throws Exception {
        CleaningHistoryActivity a = launch(CleaningHistoryActivity.class);
        db.addCleaningHistory(A, 1, "2024-05-01 10:00:00");
        db.addCleaningHistory(B, 2, "2024-05-01 10:00:00");
        db.addCleaningHistory(A, 2, "2024-05-02 09:00:00");
        TextView nfc = a.findViewById(R.id.et_search_nfc), name = a.findViewById(R.id.et_search_name);
        RecyclerView list = a.findViewById(R.id.recycler_view_history);
        // This is Robolectric's clock. The tap must advance it by less than a second, so the
        // lookup did not hold the main thread that long.
        long shown = SystemClock.uptimeMillis();
        tap(A, nfc);
        assertEquals(A, nfc.getText().toString());
        assertEquals("김철수", name.getText().toString());
        assertTrue("the tag held the UI thread", SystemClock.uptimeMillis() - shown < 1000);
        // The list stays empty until the main looper's clock moves on one second, then shows A's
        // two rows out of the three records added.
        assertEquals(0, list.getAdapter().getItemCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, list.getAdapter().getItemCount());
        await(() -> list.getChildCount() == 2);
        for (int i = 0; i < 2; i++) assertEquals(A, text(list.getChildAt(i), R.id.tv_nfc_id));
        // An unregistered tag puts the not-found message in the name field and, after a second,
        // empties the list.
        tap("0BADCAFE", nfc);
        assertEquals("해당 아이디 등록 회원이 없습니다.", name.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
