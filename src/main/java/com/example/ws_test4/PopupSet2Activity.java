/*
 * A popup for two numeric settings. One button fills both fields with defaults. Another reads the
 * fields and sends them with the prefixes "MA" and "MB". A third sends "MC1" by itself. Both
 * sending buttons then close the popup.
 */
package com.example.ws_test4;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class PopupSet2Activity extends AppCompatActivity {

    Button jset11_button,jset12_button,jrset11_button;
    EditText jset11_edt,jset12_edt;

    private  String uset11;
    private  String uset12;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_elect);

        jset11_button=findViewById(R.id.set11_button);
        jset12_button=findViewById(R.id.set12_button);

        jset11_edt= findViewById(R.id.set11_edt);
        jset12_edt= findViewById(R.id.set12_edt);

        jrset11_button=findViewById(R.id.rset11_button);


        jset11_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Presets only fill the fields, and nothing is sent until set12_button is pressed,
                // so the user can still edit them.
                jset11_edt.setText("35000");
                jset12_edt.setText("50000");

            }
        });
        jset12_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is used as typed with no checks. After the preset the commands are
                // "MA35000" then "MB50000", and an empty field sends a bare "MA" or "MB".
                uset11=String.valueOf(jset11_edt.getText());
                uset12=String.valueOf(jset12_edt.getText());
                //전송
                SerialSingleton.getInstance(getApplicationContext()).send("MA"+uset11);
                // SystemClock.sleep blocks the UI thread for 400 ms between the commands, so the
                // popup stays frozen about 800 ms before closing.
                SystemClock.sleep(400);
                SerialSingleton.getInstance(getApplicationContext()).send("MB"+uset12);
                SystemClock.sleep(400);
                finish();
            }
        });
        jrset11_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SerialSingleton.getInstance(getApplicationContext()).send("MC1");
                SystemClock.sleep(400);
                finish();

            }
        });

    }
}
