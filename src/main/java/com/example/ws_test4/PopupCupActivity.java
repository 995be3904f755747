/*
 * Shows the popup_cup layout as an untitled window. Its close button sends "RC1" through
 * SerialSingleton and then closes the popup.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PopupCupActivity extends Activity {
    Button mClose6Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_cup);

        mClose6Button = findViewById(R.id.close6_button);
        mClose6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the application context, not the activity, to the shared SerialSingleton.
                // The command is sent before the popup finishes.
                SerialSingleton.getInstance(getApplicationContext()).send("RC1");
                finish();
            }
        });
    }
}
