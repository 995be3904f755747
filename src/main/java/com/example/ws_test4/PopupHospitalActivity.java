/*
 * Shows the go_hospital layout with one button that only closes the screen.
 */
package com.example.ws_test4;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class PopupHospitalActivity extends AppCompatActivity {
    Button jsclo11_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.go_hospital);

        jsclo11_button = findViewById(R.id.close11_button);

        jsclo11_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
