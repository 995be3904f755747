/*
 * Launches washer screens one at a time under Robolectric and clicks their buttons. After each
 * click it checks the exact text the washer board received and whether the screen is closing. The
 * board comes from Host.attachBoard. Each click pairs one performClick with one Host.received
 * read, so the tests first drop what the launch sent, leaving each check to one click's command.
 * The settings test moves between screens through Host.next and goes back to the same menu after
 * each popup closes.
 */
package com.example.ws_test4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

/** The washer's screens: disinfection video, popups and the settings screens. */
@RunWith(RobolectricTestRunner.class)
public class WasherScreensTest {
    /**
     * Null in the disinfection test, which attaches no board and never calls click.
     */
    private UsbDevice board;

    private <T extends Activity> T launch(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    /**
     * Fails on the first mismatch. For example, fit1_button must yield exactly "SEG1" and leave
     * the screen open, so closes is false there.
     */
    private void click(Activity a, int id, String sent, boolean closes) throws Exception {
        a.findViewById(id).performClick();
        assertEquals(sent, Host.received(board));
        assertEquals(closes, a.isFinishing());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void disinfectionPlaysVideoAndFillsProgress() throws Exception {
        Sub_cActivity a = launch(Sub_cActivity.class);
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoView1));
        assertEquals("content://com.example.ws_test4.videoassets.provider/videos/disinfection3.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        ProgressBar bar = a.findViewById(R.id.progressBar2);
        // Each pass runs what is queued on the main looper, then sleeps 10 ms of real time. The
        // bar must reach 100 before the 301st pass, or the message reports where it stopped.
        for (int i = 0; bar.getProgress() < 100; i++, Thread.sleep(10)) {
            assertTrue("progress stuck at " + bar.getProgress(), i < 300);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void everyPopupButtonSendsItsCommandAndCloses() throws Exception {
        board = Host.attachBoard();
        // Each row is a screen, a button and the expected command. An empty string means the click
        // must send nothing yet still close the screen. Button ids repeat across layouts, as
        // close3_button does for two popups.
        Object[][] table = {
                {PopupCupActivity.class, R.id.close6_button, "RC1"},
                {PopupCup2Activity.class, R.id.close16_button, ""},
                {PopupDisinActivity.class, R.id.close3_button, "RC3"},
                {PopupDisinActivity.class, R.id.close4_button, "RC1"},
                {PopupDoorActivity.class, R.id.close7_button, "RC1"},
                {PopupElecActivity.class, R.id.elec1_button, "SFG0"},
                {PopupMiddleActivity.class, R.id.close3_button, "RC0"},
                {PopupPcbActivity.class, R.id.pcb_button, "SFG0"},
                {PopupProblemActivity.class, R.id.close7_button, "RE0"},
                {PopupHospitalActivity.class, R.id.close11_button, ""}};
        for (Object[] row : table) {
            Activity a = launch(((Class<?>) row[0]).asSubclass(Activity.class));
            // Drops what the launch sent, so the click is compared with its own command only.
            Host.received(board);
            click(a, (Integer) row[1], (String) row[2], true);
        }
    }

    @Test
    public void settingsScreensSendTheirCommands() throws Exception {
        board = Host.attachBoard();
        MenuSetActivity menu = launch(MenuSetActivity.class);
        Host.received(board);
        menu.findViewById(R.id.menu1_button).performClick();
        PopupSetActivity set = Host.next(menu, PopupSetActivity.class);
        click(set, R.id.fit1_button, "SEG1", false);
        click(Host.next(set, PopupFittingActivity.class), R.id.fitting2_button, "SEG0", true);
        set.findViewById(R.id.set1_button).performClick();
        // set1_button fills four fields of three digits each. close4_button then sends them tagged
        // SA to SD, so 030, 220, 003 and 020 become SA030SB220SC003SD020.
        assertEquals("030220003020", text(set, R.id.set1_edt) + text(set, R.id.set2_edt)
                + text(set, R.id.set3_edt) + text(set, R.id.set4_edt));
        click(set, R.id.close4_button, "SA030SB220SC003SD020", true);

        menu.findViewById(R.id.menu2_button).performClick();
        PopupSet2Activity elect = Host.next(menu, PopupSet2Activity.class);
        elect.findViewById(R.id.set11_button).performClick();
        assertEquals("35000", text(elect, R.id.set11_edt));
        assertEquals("50000", text(elect, R.id.set12_edt));
        click(elect, R.id.set12_button, "MA35000MB50000", true);
        // The electrical popup closed after sending, so the menu opens a fresh one for the reset
        // button.
        menu.findViewById(R.id.menu2_button).performClick();
        click(Host.next(menu, PopupSet2Activity.class), R.id.rset11_button, "MC1", true);

        Button ad = menu.findViewById(R.id.menu8_button);
        // menu8 toggles: the first click sends RF1 and labels the button ON, the second sends RF0
        // and labels it OFF, and the menu stays open both times.
        click(menu, R.id.menu8_button, "RF1", false);
        assertEquals("광고영상-ON", ad.getText().toString());
        click(menu, R.id.menu8_button, "RF0", false);
        assertEquals("광고영상-OFF", ad.getText().toString());
        click(menu, R.id.menu9_button, "REE", true);
    }
}
