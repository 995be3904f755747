package com.example.ws_test4;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

public class DentyviewActivity extends AppCompatActivity {

    /**
     * The buttons are bound in onCreate and stay null until then.
     */
    Button mDentyview1, mDentyview2, mDentyview3, mDentyview4, mDentyview5;// 영상1.2,.,3...3
    Button mDentyview6, mDentyview7, mDentyview8, mDentyview9, mDentyview10,mDentyview11;
    Button mExitmove;
    /**
     * All handlers reuse this one view, so a new video replaces the old one rather than playing
     * beside it.
     */
    VideoView videoDenty;
    /**
     * Each handler overwrites this field just before parsing it, so it only holds the path of the
     * most recently pressed button.
     */
    String videoPath;
    MediaPlayer mediaPlayer;
    MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the window is set to draw its layout behind the system
        // bars.
        EdgeToEdge.enable(this);
        // The findViewById calls below depend on this layout. If an id is missing, the lookup
        // returns null and the matching setOnClickListener call throws a NullPointerException.
        setContentView(R.layout.activity_dentyview);

        mDentyview1 = findViewById(R.id.govideo1);// 영상1.2,.,3...
        mDentyview2 = findViewById(R.id.govideo2);// 영상1.2,.,3...
        mDentyview3 = findViewById(R.id.govideo3);// 영상1.2,.,3...
        mDentyview4 = findViewById(R.id.govideo4);// 영상1.2,.,3...4
        mDentyview5 = findViewById(R.id.govideo5);// 영상5.6,.,7...3
        mDentyview6 = findViewById(R.id.govideo6);// 영상5.6,.,7...3
        mDentyview7 = findViewById(R.id.govideo7);// 영상5.6,.,7...3
        mDentyview8 = findViewById(R.id.govideo8);// 영상5.6,.,7...3
        mDentyview9 = findViewById(R.id.govideo9);// 영상5.6,.,7...3
        mDentyview10 = findViewById(R.id.govideo10);// 영상5.6,.,7...3
        mDentyview11 = findViewById(R.id.govideo11);// 영상5.6,.,7...3
        mExitmove = findViewById(R.id.goexit2);
        videoDenty = findViewById(R.id.videoView);// 영상


        // Button one plays dentures.mp4.
        mDentyview1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stopping first keeps the previous video from going on playing while the next
                // source is set.
                videoDenty.stopPlayback();// 기존 재생 중단
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/dentures.mp4";
                Uri uri = Uri.parse(videoPath);
                // A new controller is created on every click, so the on-screen controls are
                // attached for the video being loaded.
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                // Loading is handed to VideoAssets.setVideoUri with the activity as context.
                // Playback does not begin here but in the prepared listener below.
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 후 시작
                videoDenty.setOnPreparedListener(mp -> {
                    // mp is the MediaPlayer the VideoView prepared. 0.9f on both the left and
                    // right channel gives 90 % of full level.
                    mp.setVolume(0.9f, 0.9f);
                    // Starting inside the prepared callback means playback begins once the media
                    // is ready, not while it is still loading.
                    videoDenty.start();
                });

            }
        });

        // Button two plays denture_under.mp4, following the same steps as button one.
        mDentyview2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoDenty.stopPlayback();  // 기존 재생 중단
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/denture_under.mp4";
                Uri uri = Uri.parse(videoPath);
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 뒤 재생
                videoDenty.setOnPreparedListener(mp -> {
                    mp.setVolume(0.9f, 0.9f);
                    videoDenty.start();
                });

            }
        });

        // Button three plays denture_upper.mp4.
        mDentyview3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoDenty.stopPlayback();// 중단하고
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/denture_upper.mp4";
                Uri uri = Uri.parse(videoPath);
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 뒤 재생
                videoDenty.setOnPreparedListener(mp -> {
                    mp.setVolume(0.9f, 0.9f);  // 좌우 볼륨 90%
                    videoDenty.start();
                });

            }
        });

        // Buttons four and five play the two cleaning videos in order: dentures_cleaning1.mp4 here
        // and dentures_cleaning2.mp4 next.
        mDentyview4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoDenty.stopPlayback();// 중단하고
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/dentures_cleaning1.mp4";
                Uri uri = Uri.parse(videoPath);
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 뒤 재생
                videoDenty.setOnPreparedListener(mp -> {
                    mp.setVolume(0.9f, 0.9f);  // 좌우 볼륨 90%
                    videoDenty.start();
                });

            }
        });

        // Button five plays dentures_cleaning2.mp4. Only the path differs from the handler above.
        mDentyview5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoDenty.stopPlayback();// 중단하고
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/dentures_cleaning2.mp4";
                Uri uri = Uri.parse(videoPath);
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 뒤 재생
                videoDenty.setOnPreparedListener(mp -> {
                    mp.setVolume(0.9f, 0.9f);  // 좌우 볼륨 90%
                    videoDenty.start();
                });

            }
        });

        // Buttons six to eleven play dentist_visit1.mp4 to dentist_visit6.mp4 in order, so button
        // n plays dentist_visit(n − 5). For example, mDentyview8 gives 8 − 5 = 3 and plays
        // dentist_visit3.mp4.
        mDentyview6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoDenty.stopPlayback();// 대략 중단하고
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/dentist_visit1.mp4";
                Uri uri = Uri.parse(videoPath);
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 뒤 재생
                videoDenty.setOnPreparedListener(mp -> {
                    mp.setVolume(0.9f, 0.9f);  // 좌우 볼륨 90%
                    videoDenty.start();
                });

            }
        });

        // Button seven, dentist_visit2.mp4.
        mDentyview7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoDenty.stopPlayback();// 대략중단하고
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/dentist_visit2.mp4";
                Uri uri = Uri.parse(videoPath);
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 뒤 재생
                videoDenty.setOnPreparedListener(mp -> {
                    mp.setVolume(0.9f, 0.9f);  // 좌우 볼륨 90%
                    videoDenty.start();
                });

            }
        });

        // Button eight, dentist_visit3.mp4.
        mDentyview8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoDenty.stopPlayback();// 대략중단하고
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/dentist_visit3.mp4";
                Uri uri = Uri.parse(videoPath);
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 뒤 재생
                videoDenty.setOnPreparedListener(mp -> {
                    mp.setVolume(0.9f, 0.9f);  // 좌우 볼륨 90%
                    videoDenty.start();
                });

            }
        });


        // Button nine, dentist_visit4.mp4.
        mDentyview9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoDenty.stopPlayback();// 대략중단하고
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/dentist_visit4.mp4";
                Uri uri = Uri.parse(videoPath);
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 뒤 재생
                videoDenty.setOnPreparedListener(mp -> {
                    mp.setVolume(0.9f, 0.9f);  // 좌우 볼륨 90%
                    videoDenty.start();
                });

            }
        });

        // Button ten, dentist_visit5.mp4.
        mDentyview10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoDenty.stopPlayback();// 대략중단하고
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/dentist_visit5.mp4";
                Uri uri = Uri.parse(videoPath);
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 뒤 재생
                videoDenty.setOnPreparedListener(mp -> {
                    mp.setVolume(0.9f, 0.9f);  // 좌우 볼륨 90%
                    videoDenty.start();
                });

            }
        });

        // Button eleven, dentist_visit6.mp4, the last of the video buttons.
        mDentyview11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoDenty.stopPlayback();// 대략중단하고
                videoPath="content://com.example.ws_test4.videoassets.provider/videos/dentist_visit6.mp4";
                Uri uri = Uri.parse(videoPath);
                videoDenty.setMediaController(new MediaController(DentyviewActivity.this));
                VideoAssets.setVideoUri(DentyviewActivity.this, videoDenty, uri);
                // 비디오 준비가 완료된 뒤 재생
                videoDenty.setOnPreparedListener(mp -> {
                    mp.setVolume(0.9f, 0.9f);  // 좌우 볼륨 90%
                    videoDenty.start();
                });

            }
        });

        // The exit button plays no video; it only ends what is playing.
        mExitmove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before finish so the video does not keep running while the
                // activity closes.
                videoDenty.stopPlayback();// 대략중단하고
                DentyviewActivity.this.finish(); //액티비티 종료

            }
        });
    }
}
