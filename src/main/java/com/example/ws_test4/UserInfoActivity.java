/*
 * Form for adding or editing one resident. When the intent carries "user_id", onCreate loads that
 * row and fills every field. saveUser reads the form back into a new User and either updates the
 * loaded row or inserts a new one. It then finishes, so the caller's onResume can reload.
 */
package com.example.ws_test4;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 사용자 정보 입력창. "user_id" extra가 있으면 그 사용자를 수정, 없으면 새로 추가.
 */
public class UserInfoActivity extends AppCompatActivity {

    private EditText etNfcId, etCareCenter, etName, etBirthDate, etAdmissionDate,
            etCleaningClass, etGuardianName, etGuardianContact, etRemarks;
    private RadioGroup rgGender;
    private RadioButton rbMale, rbFemale;
    private UserDatabaseHelper dbHelper;
    private User editUser; // 수정 중인 사용자 (추가일 때 null)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        dbHelper = new UserDatabaseHelper(this);

        etNfcId = findViewById(R.id.et_nfc_id);
        etCareCenter = findViewById(R.id.et_care_center);
        etName = findViewById(R.id.et_name);
        etBirthDate = findViewById(R.id.et_birth_date);
        etAdmissionDate = findViewById(R.id.et_admission_date);
        etCleaningClass = findViewById(R.id.et_cleaning_class);
        etGuardianName = findViewById(R.id.et_guardian_name);
        etGuardianContact = findViewById(R.id.et_guardian_contact);
        etRemarks = findViewById(R.id.et_remarks);
        rgGender = findViewById(R.id.rg_gender);
        rbMale = findViewById(R.id.rb_male);
        rbFemale = findViewById(R.id.rb_female);
        Button btnSave = findViewById(R.id.btn_save);
        Button btnCancel = findViewById(R.id.btn_cancel);

        if (getIntent().hasExtra("user_id")) {
            // A missing or deleted id makes editUser null, so the form stays blank and saving
            // inserts a new resident instead of updating.
            editUser = dbHelper.getUserById(getIntent().getLongExtra("user_id", -1));
            if (editUser != null) {
                etNfcId.setText(editUser.getNfcId());
                etCareCenter.setText(editUser.getCareCenter());
                etName.setText(editUser.getName());
                etBirthDate.setText(editUser.getBirthDate());
                etAdmissionDate.setText(editUser.getAdmissionDate());
                etCleaningClass.setText(editUser.getCleaningClass());
                etGuardianName.setText(editUser.getGuardianName());
                etGuardianContact.setText(editUser.getGuardianContact());
                etRemarks.setText(editUser.getRemarks());
                // Only the stored values "남" and "여" check a button. Any other gender, including
                // the empty string saved when none was chosen, leaves both buttons unchecked.
                if ("남".equals(editUser.getGender())) {
                    rbMale.setChecked(true);
                } else if ("여".equals(editUser.getGender())) {
                    rbFemale.setChecked(true);
                }
            }
        }

        btnSave.setOnClickListener(v -> saveUser());
        btnCancel.setOnClickListener(v -> finish());
    }

    private void saveUser() {
        String nfcId = etNfcId.getText().toString().trim();
        String name = etName.getText().toString().trim();
        // Both values are trimmed first, so input of only spaces is rejected; all other fields may
        // be empty.
        if (nfcId.isEmpty() || name.isEmpty()) {
            Toast.makeText(this, "NFC ID와 성명을 입력하세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // With no button checked, gender is stored as an empty string rather than null.
        String gender = "";
        if (rgGender.getCheckedRadioButtonId() == R.id.rb_male) {
            gender = "남";
        } else if (rgGender.getCheckedRadioButtonId() == R.id.rb_female) {
            gender = "여";
        }

        User user = new User(nfcId,
                etCareCenter.getText().toString().trim(),
                name,
                gender,
                etBirthDate.getText().toString().trim(),
                etAdmissionDate.getText().toString().trim(),
                etCleaningClass.getText().toString().trim(),
                etRemarks.getText().toString().trim(),
                etGuardianName.getText().toString().trim(),
                etGuardianContact.getText().toString().trim());

        if (editUser != null) {
            // The new User has id 0 from its constructor, so the loaded row's id must be copied in
            // or the update would match no row.
            user.setId(editUser.getId());
            dbHelper.updateUser(user);
            // The toast is shown without looking at the row count or new id returned.
            Toast.makeText(this, "수정되었습니다.", Toast.LENGTH_SHORT).show();
        } else {
            dbHelper.addUser(user);
            Toast.makeText(this, "저장되었습니다.", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
