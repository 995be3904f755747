/*
 * Exercises the oral camera screen with a USB video-class device added by plugCamera and an
 * in-memory media store. Each test calls open, which re-attaches the board, plugs the camera if
 * asked, registers the Media provider, reaches the screen through the NFC screen's camera button
 * and hands its SurfaceView a surface. The click helper then idles the main looper so posted UI
 * updates land before anything is read. Button states are read as a six-digit string in BUTTONS
 * order, and saved photos and videos are checked through the rows and streams that Media recorded.
 */
package com.example.ws_test4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConstants;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** The oral camera screen, opened from the NFC screen's camera button, with a UVC camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OralCameraTest {
    /**
     * Serves as the media store under authority "media": it keeps each inserted row with its own
     * in-memory stream, and answers every other operation with null or zero.
     */
    public static class Media extends ContentProvider {
        /**
         * Insertion-ordered, so row(i) follows the order in which items were saved.
         */
        static final Map<Uri, ContentValues> ROWS = new LinkedHashMap<>();
        static final Map<Uri, ByteArrayOutputStream> FILES = new LinkedHashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri u, ContentValues v) {
            Uri row = ContentUris.withAppendedId(u, ROWS.size() + 1);
            ROWS.put(row, v);
            FILES.put(row, new ByteArrayOutputStream());
            // Registering the stream lets the app's output stream on the new row write into FILES,
            // where the tests read the saved bytes.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, FILES.get(row));
            return row;
        }
    }

    /**
     * Digit order of the string built by buttons(): Connect, Disconnect, Capture, RecordStart,
     * RecordStop, Close.
     */
    private static final int[] BUTTONS = {R.id.btnConnect, R.id.btnDisconnect, R.id.btnCapture,
            R.id.btnRecordStart, R.id.btnRecordStop, R.id.btnClose};
    /**
     * In the connected state only Connect and RecordStop are disabled.
     */
    private static final String CONNECTED = "011101";
    private OcameraActivity a;

    private void open(boolean camera) throws Exception {
        Host.attachBoard();
        if (camera) plugCamera();
        // The Media maps are static, so they are cleared before the provider is registered for
        // this test.
        Media.ROWS.clear();
        Media.FILES.clear();
        Robolectric.setupContentProvider(Media.class, "media");
        NfcrdActivity n = Robolectric.buildActivity(NfcrdActivity.class).setup().get();
        n.findViewById(R.id.gocamera).performClick();
        // The camera screen is built from the intent the NFC screen started, so it receives
        // whatever that screen put in it.
        a = Robolectric.buildActivity(OcameraActivity.class, shadowOf(n).getNextStartedActivity()).setup().get();
        Surface s = new Surface(new SurfaceTexture(0));
        // Every call on this proxy returns the one Surface, which covers getSurface. The loop
        // below then calls surfaceCreated on each callback registered with the view's fake holder.
        SurfaceHolder h = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (p, m, args) -> s);
        SurfaceView v = a.findViewById(R.id.cameraView);
        for (SurfaceHolder.Callback c : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(h);
    }

    private void plugCamera() {
        Host.plug("/dev/bus/usb/001/004", 7119, 2825, UsbConstants.USB_CLASS_VIDEO, true);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        // Idling runs the UI work the click posted before the test reads texts or button states.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String buttons() {
        StringBuilder b = new StringBuilder();
        for (int id : BUTTONS) b.append(a.findViewById(id).isEnabled() ? 1 : 0);
        return b.toString();
    }

    private ContentValues row(int i) {
        return Media.ROWS.values().toArray(new ContentValues[0])[i];
    }

    @Test
    public void opensWithResidentAndCameraAndConnectStartsPreview() throws Exception {
        open(true);
        assertEquals("XXX님 구강내시경 진행중", text(R.id.txtTitle));
        // The label shows the plugged ids 7119 and 2825 in hexadecimal: 1BCF and 0B09.
        assertEquals("VID: 1BCF / PID: 0B09", text(R.id.txtDevice));
        // Before connecting, only Connect and Close are enabled.
        assertEquals("100001", buttons());
        click(R.id.btnConnect);
        assertEquals(CONNECTED, buttons());
        assertEquals("Preview 시작: 1920 × 1080", text(R.id.txtStatus));
    }

    @Test
    public void photoIsSavedAsJpegNamedAfterResident() throws Exception {
        open(true);
        click(R.id.btnConnect);
        click(R.id.btnCapture);
        // Capture completes asynchronously, so this polls in real time for up to 100 tries of 100
        // ms, ten seconds in all. It idles the looper on each try until the saved status appears.
        for (int i = 0; i < 100 && !text(R.id.txtStatus).equals("사진 저장 완료"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("사진 저장 완료", text(R.id.txtStatus));
        Uri uri = Media.ROWS.keySet().iterator().next();
        assertEquals("content://media/external/images/media/1", uri.toString());
        // Expected name: XXX, then eight, six and three digits separated by underscores, ending in
        // .jpg.
        assertTrue(row(0).getAsString("_display_name").matches("XXX_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        assertEquals("image/jpeg", row(0).getAsString("mime_type"));
        assertEquals("Pictures/OralCamera", row(0).getAsString("relative_path"));
        byte[] jpeg = Media.FILES.get(uri).toByteArray();
        // Bytes are signed, so each is masked with 0xFF before combining. For example, FF and D8
        // give (255 << 8) | 216 = 0xFFD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
    }

    @Test
    public void videoRefusesCloseWhileRecordingSavesOnStopAndStopsItselfAt20s() throws Exception {
        open(true);
        click(R.id.btnConnect);
        a.findViewById(R.id.btnRecordStart).performClick();
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.btnClose).performClick();
        a.findViewById(R.id.btnDisconnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Close and Disconnect are both refused while recording, each with its own toast, and the
        // screen keeps running.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("동영상 촬영 중입니다."));
        assertFalse(a.isFinishing());
        assertEquals("● 동영상 촬영 중 - 최대 20초", text(R.id.txtStatus));
        // While recording, only RecordStop is enabled.
        assertEquals("000010", buttons());
        click(R.id.btnRecordStop);
        assertEquals("동영상 저장 완료", text(R.id.txtStatus));
        assertEquals(CONNECTED, buttons());
        assertEquals("Movies/OralCamera", row(0).getAsString("relative_path"));
        assertEquals("video/mp4", row(0).getAsString("mime_type"));
        click(R.id.btnRecordStart);
        // In virtual time, the second recording is still unsaved after 19 seconds. One more second
        // reaches the 20-second automatic stop, which adds the second row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(1, Media.ROWS.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("동영상 저장 완료", text(R.id.txtStatus));
        assertEquals(2, Media.ROWS.size());
        // Both saved videos received data.
        for (ByteArrayOutputStream f : Media.FILES.values()) assertTrue(f.size() > 0);
    }

    @Test
    public void connectWithoutCameraFailsAndDisconnectReturnsToReady() throws Exception {
        open(false);
        click(R.id.btnConnect);
        // Without the camera, connecting reports an error and the buttons stay in the ready state
        // "100001".
        assertEquals("ERROR: 0C45:636B 구강내시경을 찾지 못했습니다.", text(R.id.txtStatus));
        assertEquals("100001", buttons());
        plugCamera();
        click(R.id.btnConnect);
        // Connect followed by Disconnect returns the buttons to ready, and a further Connect
        // succeeds again.
        click(R.id.btnDisconnect);
        assertEquals("Camera 연결 해제 완료 - 다시 연결할 수 있습니다.", text(R.id.txtStatus));
        assertEquals("100001", buttons());
        click(R.id.btnConnect);
        assertEquals(CONNECTED, buttons());
    }
}
