/*
 * A popup for four recipe values. set1_button loads preset strings into the four fields.
 * close4_button reads them, sends each with its own prefix in the fixed order SA, SB, SC, SD, and
 * closes. fit1_button sends "SEG1" and opens PopupFittingActivity on top without closing this
 * popup.
 */
package com.example.ws_test4;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class PopupSetActivity extends AppCompatActivity {

    Button jset1_button,jclose4_button,jfit1_button;
    EditText jset1_edt, jset2_edt, jset3_edt, jset4_edt;

    private  String uset1;
    private  String uset2;
    private  String uset3;
    private  String uset4;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_recipes);

        jset1_button=findViewById(R.id.set1_button);
        jclose4_button=findViewById(R.id.close4_button);
        jfit1_button=findViewById(R.id.fit1_button);

        jset1_edt= findViewById(R.id.set1_edt);
        jset2_edt= findViewById(R.id.set2_edt);
        jset3_edt= findViewById(R.id.set3_edt);
        jset4_edt= findViewById(R.id.set4_edt);

        jset1_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The presets are set as text, so their leading zeros survive into the commands,
                // for example "SA030" and "SC003".
                jset1_edt.setText("030");
                jset2_edt.setText("220");
                jset3_edt.setText("003");
                jset4_edt.setText("020");

            }
        });
        jfit1_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The command is sent before the fitting screen starts, and this popup stays in
                // the back stack beneath it.
                SerialSingleton.getInstance(getApplicationContext()).send("SEG1");
                Intent intent=new Intent(PopupSetActivity.this,PopupFittingActivity.class);
                startActivity(intent);
            }
        });
        jclose4_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are taken exactly as typed, so an empty field yields a bare prefix such
                // as "SC".
                uset1=String.valueOf(jset1_edt.getText());
                uset2=String.valueOf(jset2_edt.getText());
                uset3=String.valueOf(jset3_edt.getText());
                uset4=String.valueOf(jset4_edt.getText());

                SerialSingleton.getInstance(getApplicationContext()).send("SA"+uset1);
                // Each 400 ms sleep blocks the UI thread, so the four sends with their pauses hold
                // the screen about 1.6 s before finish.
                SystemClock.sleep(400);
                SerialSingleton.getInstance(getApplicationContext()).send("SB"+uset2);
                SystemClock.sleep(400);
                SerialSingleton.getInstance(getApplicationContext()).send("SC"+uset3);
                SystemClock.sleep(400);
                SerialSingleton.getInstance(getApplicationContext()).send("SD"+uset4);
                SystemClock.sleep(400);

                finish();
            }
        });



    }
}
