/*
 * Builds the settings screen. It wires each button either to another screen, to closing the
 * screen, to a password-change dialog, or to a short toast. The dialog checks and stores a
 * password in the private "AppConfig" preferences. A sample-data action inserts 30 random users
 * through UserDatabaseHelper.
 */
package com.example.ws_test4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Random;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, since they look up views in
        // it.
        setContentView(R.layout.activity_settings);

        // 사용자 정보 입력
        findViewById(R.id.btn_user_info_input).setOnClickListener(v -> {
            Intent intent = new Intent(this, UserListActivity.class);
            startActivity(intent);
        });

        // 샘플 데이터 생성
        findViewById(R.id.btn_generate_sample_data).setOnClickListener(v -> {
            generateSampleData();
        });

        // 사용자 세척이력 확인
        findViewById(R.id.btn_user_cleaning_history).setOnClickListener(v -> {
            Intent intent = new Intent(this, CleaningHistoryActivity.class);
            startActivity(intent);
        });

        // 세팅 완료
        findViewById(R.id.btn_setup_complete).setOnClickListener(v -> {
            finish(); // 현재 화면 종료
        });

        // 닫기 (종료) 버튼
        findViewById(R.id.btn_close).setOnClickListener(v -> {
            finish(); // 액티비티 종료하여 이전 화면으로 복귀
        });

        // 버튼 동작 설정 - 비밀번호 변경
        View btnChangePassword = findViewById(R.id.btn_change_password);
        btnChangePassword.setOnClickListener(v -> {
            showChangePasswordDialog();
        });

        // 버튼 동작 설정 - 기타 (현재는 미구현)
        findViewById(R.id.btn_cleaning_condition).setOnClickListener(v -> {
            Toast.makeText(this, "세척 조건 설정 기능은 준비 중입니다.", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.btn_electrolysis_replacement).setOnClickListener(v -> {
            Toast.makeText(this, "전기분해 장치 교체 기능은 준비 중입니다.", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.btn_admin_copy_history).setOnClickListener(v -> {
            Toast.makeText(this, "관리자 세척이력 복사 기능은 준비 중입니다.", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Shows a custom dialog whose own Save and Cancel buttons handle closing.
     */
    private void showChangePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_change_password, null);
        builder.setView(view);

        // The dialog is created before the listeners are attached so both lambdas can capture it
        // and call dismiss.
        final AlertDialog dialog = builder.create();

        EditText etCurrent = view.findViewById(R.id.et_current_password);
        EditText etNew = view.findViewById(R.id.et_new_password);
        EditText etConfirm = view.findViewById(R.id.et_confirm_password);
        Button btnSave = view.findViewById(R.id.btn_save);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        btnSave.setOnClickListener(v -> {
            String current = etCurrent.getText().toString();
            String newPw = etNew.getText().toString();
            String confirm = etConfirm.getText().toString();

            SharedPreferences prefs = getSharedPreferences("AppConfig", MODE_PRIVATE);
            String storedPw = prefs.getString("settings_password", "1234"); // 기본값 1234

            // The checks run in this order: current password, then non-empty new password, then
            // confirmation match. Each failure returns before dismiss, so the dialog stays open
            // for another try.
            if (!current.equals(storedPw)) {
                Toast.makeText(this, "현재 암호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (newPw.isEmpty()) {
                Toast.makeText(this, "신규 암호를 입력하세요.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!newPw.equals(confirm)) {
                Toast.makeText(this, "신규 암호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process already sees the new password.
            prefs.edit().putString("settings_password", newPw).apply();
            Toast.makeText(this, "암호가 변경되었습니다.", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Inserts 30 generated users through one helper and closes it once after the loop.
     */
    private void generateSampleData() {
        UserDatabaseHelper dbHelper = new UserDatabaseHelper(this);
        String[] surnames = {"김", "이", "박", "최", "정", "강", "조", "윤", "장", "임"};
        String[] names = {"철수", "영희", "민수", "숙자", "영철", "순자", "길동", "영숙", "철호", "미경"};
        Random random = new Random();
        
        for (int i = 1; i <= 30; i++) {
            // Both indices fall in 0 to 9, matching the 10 entries of each array, and the loop
            // counter is appended so names differ even when the picks repeat.
            String name = surnames[random.nextInt(10)] + names[random.nextInt(10)] + i;
            String gender = random.nextBoolean() ? "남" : "여";
            
            // 출생연도 1946~1956년 사이
            int birthYear = random.nextInt(11) + 1946;
            // Days are capped at 28 so the date exists in every month. The bracketed number is
            // 2026 minus the birth year, for example 1950 gives 76.
            String birthDate = String.format(Locale.getDefault(), "%04d-%02d-%02d (%d)", 
                    birthYear, random.nextInt(12)+1, random.nextInt(28)+1, 2026-birthYear);
            
            String regDate = "2026-01-01";
            String minPlant = random.nextBoolean() ? "틀니" : "임플란트";
            String specialNote = "특이사항 " + i;
            String guardian = "보호자" + i;
            // The counter fills the last four digits, so i = 7 gives "010-0000-0007".
            String contact = "010-0000-" + String.format(Locale.getDefault(), "%04d", i);
            
            // ID 생성
            String userId = String.format(Locale.getDefault(), "%08X", (i + System.currentTimeMillis() % 10000));
            String hospital = "서울요양원";

            User user = new User(userId, hospital, name, gender, birthDate, regDate, minPlant, specialNote, guardian, contact);
            dbHelper.addUser(user);
        }
        dbHelper.close();
        Toast.makeText(this, "샘플 데이터 30건이 생성되었습니다.", Toast.LENGTH_SHORT).show();
    }
}
