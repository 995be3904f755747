/*
 * Runs the main screen with the washer board freshly attached before each test. It checks the text
 * commands the app writes to the board at start, on cup-out and on exit or back, and that the
 * settings popup opens the menu only for its literal password. Host.received returns only what was
 * written since the previous read, so each assertion sees just the latest command.
 */
package com.example.ws_test4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** App start, cup-out, exit and the settings password, with the washer board attached. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {
    private UsbDevice board;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        board = Host.attachBoard();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startSendsSB220AndCupOutStopsThenMovesTheCup() throws Exception {
        // Starting the main screen writes SB220; the cup-out button then writes REERA1.
        assertEquals("SB220", Host.received(board));
        main.findViewById(R.id.goremove).performClick();
        assertEquals("REERA1", Host.received(board));
    }

    @Test
    public void exitAndBackStopTheMotorAndClose() throws Exception {
        // Discards the start-up command so that only the exit command is compared.
        Host.received(board);
        main.findViewById(R.id.goexit).performClick();
        assertEquals("REE", Host.received(board));
        assertTrue(main.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The board still holds the first screen's link, so the second screen's start-up output is
        // discarded here too.
        Host.received(board);
        again.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("REE", Host.received(board));
        assertTrue(again.isFinishing());
    }

    @Test
    public void settingsPasswordOpensTheMenuOnlyOnItsLiteral() {
        main.findViewById(R.id.goset).performClick();
        PopupPasActivity pas = Host.next(main, PopupPasActivity.class);
        EditText field = pas.findViewById(R.id.pas1_edt);

        field.setText("1234");
        pas.findViewById(R.id.pas1_button).performClick();
        // A wrong password clears the field, keeps the popup open and starts the error popup,
        // whose button closes it.
        assertEquals("", field.getText().toString());
        assertTrue(!pas.isFinishing());
        PopupErrorActivity error = Host.next(pas, PopupErrorActivity.class);
        error.findViewById(R.id.error1_button).performClick();
        assertTrue(error.isFinishing());

        field.setText("PASSWORD_PLACEHOLDER");
        pas.findViewById(R.id.pas1_button).performClick();
        assertEquals(MenuSetActivity.class.getName(), shadowOf(pas).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pas.isFinishing());

        PopupPasActivity cancel = Robolectric.buildActivity(PopupPasActivity.class).setup().get();
        cancel.findViewById(R.id.pas2_button).performClick();
        assertTrue(cancel.isFinishing());
        // The cancel button closes the popup without starting any screen.
        assertNull(shadowOf(cancel).getNextStartedActivity());
    }
}
