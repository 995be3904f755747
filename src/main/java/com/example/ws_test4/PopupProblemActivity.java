/*
 * A popup with no title bar whose one button passes "RE0" to SerialSingleton's send and then
 * closes it.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PopupProblemActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //팝업창이기때문에 타이틀바 필요없음
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_problem);

        //닫기 버튼
        mClose7Button =findViewById(R.id.close7_button);
        mClose7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending happens before finish and only on this click, so leaving with Back sends
                // nothing.
                SerialSingleton.getInstance(getApplicationContext()).send("RE0");
                finish();
            }
        });

    }

    Button mClose7Button;
}
