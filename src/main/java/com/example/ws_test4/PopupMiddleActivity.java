/*
 * Shows the popup_midle layout as an untitled window. Its close button sends "RC0" through
 * SerialSingleton and then closes the popup.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PopupMiddleActivity extends Activity {
    Button mClose3Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_midle);

        mClose3Button = findViewById(R.id.close3_button);
        mClose3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "RC0" is used only here; the cup and door popups send "RC1" instead.
                SerialSingleton.getInstance(getApplicationContext()).send("RC0");
                finish();
            }
        });
    }
}
