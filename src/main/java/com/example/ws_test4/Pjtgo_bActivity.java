/*
 * Shows a screen with two buttons that send fixed command strings through the shared
 * SerialSingleton. One sends "RE1" and keeps the screen open; the other sends "REE" and then
 * closes it. The label, two images and two cup buttons are stored in static fields, and the
 * instance itself is stored in _PjtgoActivity, so code can reach them by class name. Here they are
 * only assigned.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

public class Pjtgo_bActivity extends AppCompatActivity {
    // 인스턴스 객체
    public static Activity _PjtgoActivity;

    static TextView mGoWashing;
    Button mDoWashing, mDoFinish;
    static ImageView disinStat, uvClean;
    static Button cup_Is1, cup_Is2;

    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_pjtgo_b);

        mGoWashing = findViewById(R.id.cuprem);
        mDoWashing = findViewById(R.id.dowash);
        mDoFinish = findViewById(R.id.dowash2);
        disinStat = findViewById(R.id.weekButton);
        uvClean = findViewById(R.id.monthButton);
        cup_Is1 = findViewById(R.id.cupIs1);
        cup_Is2 = findViewById(R.id.cupIs2);

        // Each onCreate overwrites this with the newest instance.
        _PjtgoActivity = Pjtgo_bActivity.this;

        mDoWashing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen stays open after this command, so it can be sent again.
                SerialSingleton.getInstance(getApplicationContext()).send("RE1");
            }
        });

        // 세척종료 버튼
        mDoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent before finish(), so the command goes out even though the screen closes
                // right after.
                SerialSingleton.getInstance(getApplicationContext()).send("REE");
                finish();
            }
        });
    }
}
