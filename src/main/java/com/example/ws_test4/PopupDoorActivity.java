/*
 * Shows the popup_door layout as an untitled window. Its close button sends "RC1" through
 * SerialSingleton and then closes the popup.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PopupDoorActivity extends Activity {
    Button mClose7Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_door);

        mClose7Button = findViewById(R.id.close7_button);

        mClose7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command is sent first, so it goes out even though finish() follows right
                // away.
                SerialSingleton.getInstance(getApplicationContext()).send("RC1");
                finish();
            }
        });
    }
}
