/*
 * Shows the popup_disin layout as an untitled window with two buttons. Each button sends a
 * different command through SerialSingleton and then closes the popup: close3 sends "RC3" and
 * close4 sends "RC1".
 */
package com.example.ws_test4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PopupDisinActivity extends Activity {
    Button mClose3Button, mClose4Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_disin);

        mClose3Button = findViewById(R.id.close3_button);
        mClose4Button = findViewById(R.id.close4_button);

        mClose3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the one button in these popups that sends "RC3".
                SerialSingleton.getInstance(getApplicationContext()).send("RC3");
                finish();
            }
        });

        mClose4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the same "RC1" as the cup and door popups.
                SerialSingleton.getInstance(getApplicationContext()).send("RC1");
                finish();
            }
        });


    }
}
