/*
 * Shows the popup_fitting layout as an untitled window. Its button sends "SEG0" through
 * SerialSingleton, waits 200 ms and then closes the popup.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PopupFittingActivity extends Activity {
    Button mFitting2Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.popup_fitting);

        mFitting2Button = findViewById(R.id.fitting2_button);

        mFitting2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SerialSingleton.getInstance(getApplicationContext()).send("SEG0");
                // The sleep runs on the main thread, so the popup is frozen for 200 ms between
                // sending the command and finish().
                SystemClock.sleep(200);
                finish();
            }
        });
    }
}
