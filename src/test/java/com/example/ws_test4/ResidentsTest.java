/*
 * Covers resident management: adding, editing and deleting through the list and form screens,
 * refusing a blank name, and paging. The cell helper cycles the list through pause and resume and
 * lays out the RecyclerView before reading a row, so each read reflects the database. The form
 * helper fills in and saves the UserInfoActivity the list has just started.
 */
package com.example.ws_test4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Residents: list pages, the add and edit form and deletion. */
@RunWith(RobolectricTestRunner.class)
public class ResidentsTest {
    private ActivityController<UserListActivity> list;
    private final UserDatabaseHelper db = new UserDatabaseHelper(Host.app());

    private String cell(int row, int id) {
        // Cycling pause and resume, then idling the looper, lets any reload done on resume run
        // before the row is read.
        list.pause().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView rv = list.get().findViewById(R.id.recycler_view_users);
        // RecyclerView binds view holders only during layout, so without this measure and layout
        // findViewHolderForAdapterPosition would find nothing.
        rv.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        View v = rv.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
        // A button is clicked, and its click result is returned as "true" or "false"; any other
        // view returns its text.
        return v instanceof Button ? v.performClick() + "" : ((TextView) v).getText().toString();
    }

    private Activity form(String nfc, String name) {
        Activity f = Host.next(list.get(), UserInfoActivity.class);
        // A null NFC id means edit mode: the form must arrive filled with the first resident, and
        // only the name is changed.
        if (nfc == null) {
            assertEquals("김철수", ((EditText) f.findViewById(R.id.et_name)).getText().toString());
            assertEquals("A1", ((EditText) f.findViewById(R.id.et_nfc_id)).getText().toString());
        } else ((EditText) f.findViewById(R.id.et_nfc_id)).setText(nfc);
        ((EditText) f.findViewById(R.id.et_name)).setText(name);
        f.findViewById(R.id.btn_save).performClick();
        return f;
    }

    @Test
    public void addEditDeleteAndRefuseEmptyName() {
        Activity menu = Robolectric.buildActivity(MenuSetActivity.class).setup().get();
        menu.findViewById(R.id.menu4_button).performClick();
        assertEquals(UserListActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        list = Robolectric.buildActivity(UserListActivity.class).setup();
        for (String[] u : new String[][]{{"A1", "김철수"}, {"B2", "이영희"}}) {
            list.get().findViewById(R.id.btn_add_user).performClick();
            assertTrue(form(u[0], u[1]).isFinishing());
        }
        assertEquals("이영희", cell(1, R.id.tv_name));
        assertEquals("B2", cell(1, R.id.tv_nfc_id));
        // Clicking edit on row 0 starts the form that form(null, ...) then checks.
        cell(0, R.id.btn_edit);
        assertTrue(form(null, "박민수").isFinishing());
        assertEquals("박민수", cell(0, R.id.tv_name));
        assertEquals("A1", cell(0, R.id.tv_nfc_id));
        assertEquals(2, db.getUserCount());

        // Deleting row 1 asks for confirmation, and the dialog's positive button confirms it.
        cell(1, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, db.getUserCount());
        assertEquals("박민수", db.getAllUsers().get(0).getName());

        list.get().findViewById(R.id.btn_add_user).performClick();
        // A name of one space is refused like an empty one: the form stays open and the count is
        // unchanged.
        Activity f = form("C3", " ");
        assertFalse(f.isFinishing());
        assertEquals("NFC ID와 성명을 입력하세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getUserCount());
    }

    @Test
    public void secondPageStartsAtEleven() {
        // With eleven residents, the next page shows only the eleventh, so a page holds ten rows.
        for (int i = 1; i <= 11; i++) {
            db.addUser(new User("N" + i, "", "R" + i, "", "", "", "", "", "", ""));
        }
        list = Robolectric.buildActivity(UserListActivity.class).setup();
        list.get().findViewById(R.id.btn_next_page).performClick();
        // The first row on page two has id 11, and tv_name shows the third constructor argument.
        assertEquals("11", cell(0, R.id.tv_id));
        assertEquals("R11", cell(0, R.id.tv_name));
        RecyclerView rv = list.get().findViewById(R.id.recycler_view_users);
        assertEquals(1, rv.getAdapter().getItemCount());
    }
}
