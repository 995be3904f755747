/*
 * Plays a video from a content URI in a VideoView while a progress bar fills from 0 to 100 in
 * one-percent steps every half second. A worker thread raises the count and sends message 0 to a
 * main-looper handler, which copies the shared percent into the bar. A static field holds the live
 * instance until it is destroyed.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class Sub_cActivity extends AppCompatActivity {

    private static final String TAG = "Sub_cActivity";
    private ProgressBar progressBar;
    /**
     * Written by the worker thread and read by the handler on the main thread.
     */
    private int progressPercent = 0;
    public int progressStatus;
    TextView progText;
    String videoPath;
    VideoView videoDenty;
    MediaPlayer mediaPlayer;

    public static Activity _Sub_cActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_c);
        progressBar = findViewById(R.id.progressBar2);
        progText = findViewById(R.id.prog2);
        videoDenty = findViewById(R.id.videoView1);
        //動画再生
        videoPath = "content://com.example.ws_test4.videoassets.provider/videos/disinfection3.mp4";
        Uri u = Uri.parse(videoPath);
        VideoAssets.setVideoUri(Sub_cActivity.this, videoDenty, u);
        videoDenty.start();
        videoDenty.setBackgroundColor(Color.TRANSPARENT); // 背景黒消し

        _Sub_cActivity = this;
        progressStatus = 0;
        // A full run takes 100 steps of 500 ms, so the bar reaches 100 after about 50 seconds.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A closed screen stops its own count.
                while(progressStatus < 100 && !isDestroyed()){
                    progressStatus += 1;
                    progressPercent = progressStatus;

                    // Views may only be changed on the main thread, so the worker posts a message
                    // instead of setting the bar itself.
                    handler.sendEmptyMessage(0);

                    SystemClock.sleep(500);
                }

            }
        });
        thread.start();
    }

    /**
     * Binding to the main looper makes handleMessage run on the UI thread, whichever thread sends.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Message code 0 is the only one sent, by the worker loop.
            if(msg.what == 0) {
                progressBar.setProgress(progressPercent);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared handle is let go, so a closed screen and its views are not kept.
        if (_Sub_cActivity == this) _Sub_cActivity = null;
    }
}
