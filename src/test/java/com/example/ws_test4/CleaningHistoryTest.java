/*
 * Robolectric tests that drive SettingsActivity and CleaningHistoryActivity through their real
 * layouts and dialogs. They check the toasts, database rows, exported CSV and pending sync file
 * left behind. The helpers idle the main looper after each action, so posted toasts, dialogs and
 * list updates exist before any assertion reads them. The first test covers sample data, password
 * change and export; the second covers paging, name search and delete over twelve known days.
 */
package com.example.ws_test4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Settings and cleaning history screens: sample residents, passwords, pages, search, delete and CSV export. */
@RunWith(RobolectricTestRunner.class)
public class CleaningHistoryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the latest toast text after idling the main looper, or null if none has been shown.
     */
    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the latest dialog's fields in the order of ids, clicks the given button and returns
     * the dialog, so the caller can check whether it closed.
     */
    private static AlertDialog submit(int button, int[] ids, String... values) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < ids.length; i++) ((EditText) d.findViewById(ids[i])).setText(values[i]);
        d.findViewById(button).performClick();
        return d;
    }

    private static RecyclerView list(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.recycler_view_history);
        // Robolectric does not lay views out by itself, so the list is measured and laid out at a
        // fixed 1200x3000 size to create its child rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1200, 3000);
        return rv;
    }

    private static String row(Activity a, int id) {
        return ((TextView) list(a).getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void sampleResidentsPasswordChangeAndExport() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(s, R.id.btn_generate_sample_data);
        assertEquals("샘플 데이터 30건이 생성되었습니다.", toast());
        UserDatabaseHelper db = new UserDatabaseHelper(s);
        List<User> users = db.getAllUsers();
        assertEquals(30, users.size());
        User u = users.get(1);
        // Adds two history rows; u's row is the second insert, so it has id 2.
        db.addCleaningHistory(users.get(0).getNfcId(), 1, "2026-01-02 09:00");
        db.addCleaningHistory(u.getNfcId(), 2, "2026-01-03 09:00");

        click(s, R.id.btn_change_password);
        int[] pw = {R.id.et_current_password, R.id.et_new_password, R.id.et_confirm_password};
        // Each entry holds the current, new and confirm values and the expected toast. A wrong
        // current password, an empty new one and a mismatch each fail, and then 1234 is changed to
        // 9.
        String[][] tries = {{"0000", "9", "9", "현재 암호가 일치하지 않습니다."}, {"1234", "", "", "신규 암호를 입력하세요."},
                {"1234", "9", "8", "신규 암호가 일치하지 않습니다."}, {"1234", "9", "9", "암호가 변경되었습니다."}};
        for (int i = 0; i < tries.length; i++) {
            AlertDialog d = submit(R.id.btn_save, pw, tries[i][0], tries[i][1], tries[i][2]);
            assertEquals(tries[i][3], toast());
            // The dialog stays open after each of the three failures and closes only after the
            // change.
            assertEquals(i < 3, d.isShowing());
        }

        click(s, R.id.btn_user_cleaning_history);
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(CleaningHistoryActivity.class.getName(), open.getComponent().getClassName());
        CleaningHistoryActivity h = Robolectric.buildActivity(CleaningHistoryActivity.class, open).setup().get();
        ((EditText) h.findViewById(R.id.et_search_name)).setText(u.getName());
        click(h, R.id.btn_search_name);
        click(h, R.id.btn_usb_copy);
        int[] one = {R.id.et_password};
        // The old password 1234 is now refused and keeps the dialog open; the new one, 9, closes
        // it and opens the file picker.
        assertTrue(submit(R.id.btn_confirm, one, "1234").isShowing());
        assertEquals("암호가 일치하지 않습니다.", toast());
        assertFalse(submit(R.id.btn_confirm, one, "9").isShowing());
        Intent pick = shadowOf(h).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("text/csv", pick.getType());

        File csv = tmp.newFile("h.csv");
        shadowOf(h).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        assertEquals("CSV 파일로 저장되었습니다.", toast());
        // The file starts with a UTF-8 BOM and the header, followed by one line whose first column
        // is 2, u's history id, and whose channel is 2.
        assertEquals("\ufeff번호,RF_ID,성명,성별,세척분류,세척채널,세척일시\n2," + u.getNfcId() + "," + u.getName() + ","
                + u.getGender() + "," + u.getCleaningClass() + ",2,2026-01-03 09:00\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));

        // Polls up to 200 times at 50 ms, about ten seconds, for the toast that shows the
        // background sync has run.
        for (int i = 0; i < 200 && !"PostgreSQL 접속 설정 파일을 생성했습니다.".equals(toast()); i++) Thread.sleep(50);
        File[] pending = new File(h.getExternalFilesDir(null), "postgres_event_pending").listFiles();
        // Exactly one pending event file must exist, and it must hold u's NFC ID, name and date
        // with seconds added.
        assertEquals(1, pending.length);
        String event = new String(Files.readAllBytes(pending[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(event, event.contains(u.getNfcId()) && event.contains("2026-01-03 09:00:00") && event.contains(u.getName()));
    }

    @Test
    public void pagesSearchAndDelete() {
        UserDatabaseHelper db = new UserDatabaseHelper(Host.app());
        db.addUser(new User("A1", "c", "홍길동", "남", "1950-01-01", "2026-01-01", "틀니", "", "", ""));
        db.addUser(new User("B2", "c", "김영희", "여", "1951-01-01", "2026-01-01", "틀니", "", "", ""));
        for (int i = 1; i <= 12; i++) {
            // day takes each value from 1 to 12 once, in shuffled order: i=1 gives 6, i=7 gives 12
            // and i=12 gives 1. Even days go to A1 and odd days to B2.
            int day = i * 5 % 12 + 1;
            db.addCleaningHistory(day % 2 == 0 ? "A1" : "B2", 1, String.format("2026-01-%02d 10:00", day));
        }
        CleaningHistoryActivity h = Robolectric.buildActivity(CleaningHistoryActivity.class).setup().get();
        // Newest first, so page one holds days 12 down to 3, numbered from 1.
        assertEquals(10, list(h).getAdapter().getItemCount());
        assertEquals("1", row(h, R.id.tv_no));
        assertEquals("2026-01-12 10:00", row(h, R.id.tv_cleaning_date));
        click(h, R.id.btn_prev_page);
        assertEquals("첫 페이지입니다.", toast());
        click(h, R.id.btn_next_page);
        // Page two holds the remaining days, 2 and 1, numbered from 11.
        assertEquals(2, list(h).getAdapter().getItemCount());
        assertEquals("11", row(h, R.id.tv_no));
        assertEquals("2026-01-02 10:00", row(h, R.id.tv_cleaning_date));
        click(h, R.id.btn_next_page);
        assertEquals("마지막 페이지입니다.", toast());

        ((EditText) h.findViewById(R.id.et_search_name)).setText("길동");
        click(h, R.id.btn_search_name);
        // "길동" matches only resident A1, whose six even-day rows fit on one page.
        assertEquals(6, list(h).getAdapter().getItemCount());
        assertEquals("1", row(h, R.id.tv_no));
        assertEquals("홍길동", row(h, R.id.tv_name));

        list(h).getChildAt(0).findViewById(R.id.btn_del10).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The count is still 12 while the confirmation is open, so nothing is deleted before the
        // positive button.
        assertEquals(12, db.getCleaningHistoryCount("", ""));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("삭제되었습니다.", toast());
        assertEquals(11, db.getCleaningHistoryCount("", ""));
        // Deleting the day-12 row leaves five matches, with day 10 now first.
        assertEquals(5, list(h).getAdapter().getItemCount());
        assertEquals("2026-01-10 10:00", row(h, R.id.tv_cleaning_date));
    }
}
