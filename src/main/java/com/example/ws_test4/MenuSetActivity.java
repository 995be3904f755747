/*
 * Shows a settings menu whose buttons open other screens, send commands through SerialSingleton,
 * or close the menu. Five buttons start other activities: PopupSetActivity, PopupSet2Activity,
 * UserListActivity, WebViewActivity and CleaningHistoryActivity. One toggle button reads its own
 * label to choose between sending RF1 and RF0, then rewrites the label to record the new state. A
 * password-change dialog checks the entered value against the one stored under settings_password
 * in the AppConfig preferences before saving a new one.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Extends the plain platform Activity, so the title bar is removed with requestWindowFeature
 * rather than through an action bar.
 */
public class MenuSetActivity extends Activity {

    Button jmenu1_button, jmenu2_button, jmenu4_button, jmenu5_button,jmenu6_button,jmenu7_button,jmenu8_button, jmenu9_button;// 메뉴
    /**
     * Static, so the last label read is shared by every instance of this activity.
     */
    static String Viewon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after content is set
        // throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_set);

        jmenu1_button = findViewById(R.id.menu1_button);
        jmenu2_button = findViewById(R.id.menu2_button);
        jmenu4_button = findViewById(R.id.menu4_button);
        jmenu5_button = findViewById(R.id.menu5_button);
        jmenu6_button = findViewById(R.id.menu6_button);
        jmenu7_button = findViewById(R.id.menu7_button);
        jmenu8_button = findViewById(R.id.menu8_button);
        jmenu9_button = findViewById(R.id.menu9_button);

        jmenu1_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 설정창으로 이동
                Intent intent = new Intent(MenuSetActivity.this, PopupSetActivity.class);
                startActivity(intent);
            }
        });
        jmenu2_button.setOnClickListener(v -> {
            // 컵집 코스 설정창으로 이동
            Intent intent = new Intent(MenuSetActivity.this, PopupSet2Activity.class);
            startActivity(intent);

        });
        
        jmenu4_button.setOnClickListener(v -> {

            // 사용자 설정창으로 이동하기
            Intent intent = new Intent(MenuSetActivity.this, UserListActivity.class);
            startActivity(intent);

        });

        // Only pauses the main thread for 500 ms; the screen does not respond during that time.
        jmenu5_button.setOnClickListener(v -> {
            SystemClock.sleep(500);

        });
        jmenu6_button.setOnClickListener(v -> {
            Intent intent = new Intent(MenuSetActivity.this, WebViewActivity.class);
            // The title and address are sent to WebViewActivity as intent extras under the keys
            // EXTRA_TITLE and EXTRA_URL.
            intent.putExtra("EXTRA_TITLE", "치과연결");
            intent.putExtra("EXTRA_URL", "https://www.kda.or.kr/");
            startActivity(intent);
        });
        jmenu7_button.setOnClickListener(v -> {
            // 세척이력 확인창으로 이동하기
             Intent intent = new Intent(MenuSetActivity.this, CleaningHistoryActivity.class);
           startActivity(intent);

        });

        jmenu8_button.setOnClickListener(v -> {
            // The label is the only record of the toggle state.
            Viewon = jmenu8_button.getText().toString();

            // A label containing OFF switches to ON and sends RF1. Any other label, including an
            // initial one in neither form, switches to OFF and sends RF0. Starting from 광고영상-OFF,
            // one tap gives 광고영상-ON and RF1, and a second tap gives 광고영상-OFF and RF0.
            if(Viewon.contains("OFF")) {

            jmenu8_button.setText("광고영상-ON");
            jmenu8_button.setTextColor(Color.parseColor("#FFFFFF"));//글자 흰색으로 켬
                SerialSingleton.getInstance(getApplicationContext()).send("RF1");//관등신호 보냄

                // This sleep runs on the main thread, so the menu is frozen for 800 ms after each
                // toggle.
                SystemClock.sleep(800);//모터정지시간확보

            }else {

                jmenu8_button.setText("광고영상-OFF");
                jmenu8_button.setTextColor(Color.parseColor("#FF0000"));//글자 빨간색으로 끔
                SerialSingleton.getInstance(getApplicationContext()).send("RF0");//관등신호 보냄
                SystemClock.sleep(800);//모터정지시간확보
            }

        });
        jmenu9_button.setOnClickListener(v -> {// 나가기 및 모터정지
            // REE is sent and followed by a 300 ms wait before the menu closes.
            SerialSingleton.getInstance(getApplicationContext()).send("REE");//모터정지
            SystemClock.sleep(300);//모터정지시간확보
            finish();// 현재 액티비티를 종료하는 부분
        });
    }

    /**
     * Builds the dialog from dialog_change_password and wires its save and cancel buttons before
     * showing it.
     */
    private void showChangePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        EditText etCurrentPassword = dialogView.findViewById(R.id.et_current_password);
        EditText etNewPassword = dialogView.findViewById(R.id.et_new_password);
        EditText etConfirmPassword = dialogView.findViewById(R.id.et_confirm_password);
        Button btnSave = dialogView.findViewById(R.id.btn_save);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);

        btnSave.setOnClickListener(v -> {
            String current = etCurrentPassword.getText().toString();
            String newPass = etNewPassword.getText().toString();
            String confirmPass = etConfirmPassword.getText().toString();

            SharedPreferences prefs = getSharedPreferences("AppConfig", MODE_PRIVATE);
            // If no password has been saved yet, the check uses the built-in default instead.
            String savedPassword = prefs.getString("settings_password", "1234");

            // The checks run in order: current password, then non-empty new password, then
            // confirmation. Each failure shows a toast and returns, leaving the dialog open so the
            // user can retry.
            if (!current.equals(savedPassword)) {
                Toast.makeText(this, "현재 암호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (newPass.isEmpty()) {
                Toast.makeText(this, "신규 암호를 입력하세요.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!newPass.equals(confirmPass)) {
                Toast.makeText(this, "신규 암호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // 암호 저장
            prefs.edit().putString("settings_password", newPass).apply();
            // The new value was stored with apply, which updates the in-memory preferences at once
            // and writes to disk in the background, so the next check sees it.
            Toast.makeText(this, "암호가 변경되었습니다.", Toast.LENGTH_SHORT).show();
            // The dialog is dismissed only after a successful save.
            dialog.dismiss();
        });

        // Cancel closes the dialog without reading or saving any field.
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

}
