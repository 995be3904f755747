/*
 * Shows the popup_elec layout as an untitled window. Its button sends "SFG0" through
 * SerialSingleton and then closes the popup.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PopupElecActivity extends Activity {
    Button mElec1Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_elec);

        mElec1Button = findViewById(R.id.elec1_button);
        mElec1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the application context for the shared singleton, so the call does not
                // depend on this popup's lifetime.
                SerialSingleton.getInstance(getApplicationContext()).send("SFG0");
                finish();
            }
        });
    }
}
