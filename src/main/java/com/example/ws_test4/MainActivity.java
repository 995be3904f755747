package com.example.ws_test4;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Start screen. It plays the power sound, sends SB220 over serial, and offers cup-out, exit and
 * settings.
 */
public class MainActivity extends AppCompatActivity {

    Button mGocupremove, mRsetmove, mGoset;

    MediaPlayer mediaPlayer;

    public static Activity  _MainActivity;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_main);

      //  postgres 재전송 루틴
        PostgresDirectSync.retryPending(this);


        mGocupremove = findViewById(R.id.goremove);//컵으로이동
        mRsetmove = findViewById(R.id.goexit);//종료
        mGoset = findViewById(R.id.goset);//설정창으로이동

        //시리얼 오픈
        SerialSingleton.getInstance(getApplicationContext());
        // This blocks the main thread for 2 s after serial is opened, and every serial command
        // below is sent only after it.
        SystemClock.sleep(2000);
        _MainActivity = this;



         // RAW 파일 MP3 재생
        mediaPlayer = MediaPlayer.create(this, R.raw.power); // mp3파일 리소스
        mediaPlayer.setVolume(0.9f, 0.9f); // 좌우 음량값 (0~1)
        mediaPlayer.start();// 시작
        SystemClock.sleep(200);
        SerialSingleton.getInstance(getApplicationContext()).send("SB220");
        SystemClock.sleep(200);

        //버튼 클릭시 모터정지 후 컵진출
        mGocupremove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stop command goes first, and the 200 ms gap keeps it from being sent back to
                // back with RA1.
                SerialSingleton.getInstance(getApplicationContext()).send("REE");//모터정지
                SystemClock.sleep(200);
                SerialSingleton.getInstance(getApplicationContext()).send("RA1");//컵진출 모터동작
            }
        });

        mRsetmove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The exit button and the back callback below follow the same order: stop, wait
                // 800 ms, close.
                SerialSingleton.getInstance(getApplicationContext()).send("REE");//모터정지
                SystemClock.sleep(800);//모터정지시간확보

                MainActivity.this.finishAndRemoveTask();//액티비티 종료 및 TASK 삭제
                // This also finishes the activities below this one that share its affinity.
                MainActivity.this.finishAffinity(); //액티비티 종료

            }
        });

        mGoset.setOnClickListener(v -> {
            // 설정 비밀번호 창으로 이동하기

            Intent intent = new Intent(MainActivity.this, PopupPasActivity.class);
            startActivity(intent);
        });

        // 뒤로가기 이벤트 처리 (백버튼, 제스쳐)
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                //모터정지보내고 종료처리
                SerialSingleton.getInstance(getApplicationContext()).send("REE");//모터정지
                SystemClock.sleep(800);//모터정지시간확보

                MainActivity.this.finishAndRemoveTask();//액티비티 종료 및 TASK 삭제
                MainActivity.this.finishAffinity(); //액티비티 종료

            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The power sound's player and the shared handle are let go with the screen.
        mediaPlayer.release();
        if (_MainActivity == this) _MainActivity = null;
    }



}
