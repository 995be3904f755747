/*
 * Full-screen guidance video. The clip loads through the VideoAssets provider URI, and playback
 * starts only once the player reports it is prepared. The exit button stops playback and finishes.
 */
package com.example.ws_test4;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 대기시간 초과 시 NfcrdActivity가 여는 안내영상 화면.
 */
public class Dentyview2Activity extends AppCompatActivity {

    Button mExitmove;
    VideoView videoDenty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dentyview2);

        mExitmove = findViewById(R.id.goexit2);
        videoDenty = findViewById(R.id.videoView);// 영상

        // The authority and last path segment must match VideoAssets, which serves this name from
        // assets/videos/.
        Uri uri = Uri.parse("content://com.example.ws_test4.videoassets.provider/videos/dentyview2.mp4");
        VideoAssets.setVideoUri(Dentyview2Activity.this, videoDenty, uri);
        // 비디오 준비가 완료된 후 시작
        videoDenty.setOnPreparedListener(mp -> {
            // Volume is on a 0 to 1 scale for the left and right channels.
            mp.setVolume(0.9f, 0.9f);
            videoDenty.start();
        });

        mExitmove.setOnClickListener(v -> {
            videoDenty.stopPlayback();// 재생 중단
            finish(); // 태깅 화면으로 복귀
        });
    }
}
