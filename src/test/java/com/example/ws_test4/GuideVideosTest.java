/*
 * Drives the guide video screen through each of its eleven numbered buttons in turn. For each
 * button it checks that the click loads the matching clip URI, that playback waits for the
 * prepared callback, and that the content URI serves the same bytes as the asset file. The exit
 * button then stops playback and finishes the screen.
 */
package com.example.ws_test4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The guide video screen: each button plays its own clip, served by VideoAssets. */
@RunWith(RobolectricTestRunner.class)
public class GuideVideosTest {
    @Test
    public void eachButtonPlaysItsClip() throws Exception {
        String[] names = {"dentures", "denture_under", "denture_upper", "dentures_cleaning1", "dentures_cleaning2",
                "dentist_visit1", "dentist_visit2", "dentist_visit3", "dentist_visit4", "dentist_visit5", "dentist_visit6"};
        Activity a = Robolectric.buildActivity(DentyviewActivity.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoView));
        for (int i = 0; i < names.length; i++) {
            // Button ids are looked up by name, so names[i] pairs with govideo(i+1); for example,
            // index 0 is govideo1 and index 10 is govideo11.
            a.findViewById(a.getResources().getIdentifier("govideo" + (i + 1), "id", a.getPackageName())).performClick();
            // A click only sets the URI, so the state stays STOP until the prepared callback fires
            // below.
            assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
            String uri = video.getVideoURIString();
            assertEquals("content://com.example.ws_test4.videoassets.provider/videos/" + names[i] + ".mp4", uri);
            video.getOnPreparedListener().onPrepared(new MediaPlayer());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            try (InputStream in = a.getContentResolver().openInputStream(Uri.parse(uri))) {
                // The asset path is resolved against the test's working directory.
                assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/videos/" + names[i] + ".mp4")),
                        in.readAllBytes());
            }
        }
        // Exit is checked only once, after the last clip has started.
        a.findViewById(R.id.goexit2).performClick();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertTrue(a.isFinishing());
    }
}
