/*
 * Title-less popup that shows the error layout; its one button only finishes, returning to the
 * screen that opened it.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PopupErrorActivity extends Activity {
    Button mError1Button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_error);

        mError1Button = findViewById(R.id.error1_button);
        mError1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); // 닫고 암호 입력창으로 복귀
            }
        });
    }
}
