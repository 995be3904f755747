/*
 * Gates entry to MenuSetActivity behind a text check. A click on pas1_button compares the typed
 * text exactly with a fixed string; a match opens the settings menu and closes this screen, and a
 * mismatch clears the field and opens PopupErrorActivity over it. pas2_button only closes.
 */
package com.example.ws_test4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PopupPasActivity extends AppCompatActivity {

    Button jpas1_button,jpas2_button;
    EditText jpas1_edt;
    TextView jpas1_text;

    private  String upas1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_pass);

        jpas1_button=findViewById(R.id.pas1_button);
        jpas2_button=findViewById(R.id.pas2_button);

        jpas1_edt= findViewById(R.id.pas1_edt);
        jpas1_text=findViewById(R.id.pas1_text);

        jpas1_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // String.valueOf turns the editable text into a String, and equals is
                // case-sensitive with no trimming, so a trailing space fails the check.
                upas1=String.valueOf(jpas1_edt.getText());
                if(upas1.equals("PASSWORD_PLACEHOLDER")){
                    Intent intent=new Intent(PopupPasActivity.this,MenuSetActivity.class);
                    startActivity(intent);
                    // Finishing drops the prompt from the back stack, so Back from the menu does
                    // not land here again.
                    finish();
                }else {
                    jpas1_text.setEnabled(true);
                    jpas1_edt.setText("");
                    Intent intent=new Intent(PopupPasActivity.this,PopupErrorActivity.class);
                    startActivity(intent);
                }

            }
        });
        jpas2_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
