/*
 * Checks that the dental menu button opens the web page with its title and address. It also checks
 * that the NFC screen opens the idle video only after 25 idle minutes, and only when allowed. The
 * hour helper shifts the JVM default time zone to fake the time of day, and restore puts the
 * original zone back after each test.
 */
package com.example.ws_test4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The dental web page and the idle timeout video. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    private static void hour(int h) {
        // Picks the offset that makes local time read h o'clock now, then folds it into (-12h,
        // +12h]. For example, at 22:00 UTC with h = 10 the remainder is -43200000; it is raised to
        // +43200000, so local time reads 10:00.
        long off = (h * 3600000L - System.currentTimeMillis() % 86400000L) % 86400000L;
        if (off > 43200000L) off -= 86400000L;
        if (off <= -43200000L) off += 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) off, "T"));
    }

    @Test
    public void dentistPageShowsItsTitleAndUrl() {
        Activity menu = Robolectric.buildActivity(MenuSetActivity.class).setup().get();
        menu.findViewById(R.id.menu6_button).performClick();
        Activity web = Host.next(menu, WebViewActivity.class);
        assertEquals("치과연결", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://www.kda.or.kr/",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void idleTimeoutOpensVideoOnlyWhenAllowed() throws Exception {
        Host.attachBoard();
        hour(10);
        ActivityController<NfcrdActivity> c = Robolectric.buildActivity(NfcrdActivity.class).setup();
        NfcrdActivity nfc = c.get();
        // Nothing starts after 24 idle minutes, and the 25th minute starts the video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(24));
        assertNull(shadowOf(nfc).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Activity v = Host.next(nfc, Dentyview2Activity.class);
        ShadowVideoView video = shadowOf((VideoView) v.findViewById(R.id.videoView));
        assertTrue(video.getVideoURIString().endsWith("/videos/dentyview2.mp4"));
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        v.findViewById(R.id.goexit2).performClick();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertTrue(v.isFinishing());

        c.pause().resume();
        ((Button) nfc.findViewById(R.id.t_back3)).setText("0");
        // With t_back3 showing "0", 26 idle minutes start no video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(26));
        assertNull(shadowOf(nfc).getNextStartedActivity());
        ((Button) nfc.findViewById(R.id.t_back3)).setText("1");
        // At 20 o'clock, with t_back3 back to "1", 26 idle minutes still start no video.
        hour(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(26));
        assertNull(shadowOf(nfc).getNextStartedActivity());
    }
}
