/*
 * Shows the cleaning-history records from the database ten at a time, filtered by a name query and
 * a date query. It lets the user delete a row, search by a typed name or by an NFC tag read over
 * USB, and export the filtered records to a CSV file. The page index and the two queries are the
 * shared state: each button handler changes them and then calls loadHistory, which rebuilds the
 * adapter's rows. Export runs from a password dialog to a system file picker, then through
 * onActivityResult into writeCSV. The USB reader is started in onStart, stopped in onStop, and
 * asked for a read in each onResume.
 */
package com.example.ws_test4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class CleaningHistoryActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult so that only the result of the CSV file picker leads to a write.
     */
    private static final int WRITE_REQUEST_CODE = 43;
    private RecyclerView recyclerView;
    private CleaningHistoryAdapter adapter;
    private UserDatabaseHelper dbHelper;
    private EditText etSearchName;
    private EditText etSearchNfc;
    private TextView tvFilterStatus;
    private Button btnSearch;
    private Button btnNext;
    private Button btnPrev;
    private Button btnExit;
    private Button btnUsbCopy;

    /**
     * Created in onCreate; its start, stop and requestRead calls are tied to onStart, onStop and
     * onResume.
     */
    private UsbNfcManager usbNfcManager;
    
    /**
     * The row offset is currentPage * PAGE_SIZE, so index 2 starts at the 21st record.
     */
    private int currentPage = 0; // 0부터 시작 (0 -> 1~10번)
    private static final int PAGE_SIZE = 10;
    /**
     * Both filters are passed to every count, page and export query; loadHistory treats an empty
     * date query as no date filter.
     */
    private String currentNameQuery = "";
    private String currentDateQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleaning_history);

        // 비밀번호가 초기화되어 있는지 확인 (없으면 기본 '1357' 설정)
        SharedPreferences prefs = getSharedPreferences("AppConfig", MODE_PRIVATE);
        // Seeds the key only when it is absent, so a password saved later through the change
        // dialog is not overwritten on the next start.
        if (!prefs.contains("settings_password")) {
            prefs.edit().putString("settings_password", "1357").apply();
        }

        // DB 헬퍼 초기화
        dbHelper = new UserDatabaseHelper(this);

        // 리사이클러뷰 설정
        recyclerView = findViewById(R.id.recycler_view_history);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        // 어댑터 설정
        adapter = new CleaningHistoryAdapter(new ArrayList<>(), new CleaningHistoryAdapter.OnItemClickListener() {
            @Override
            public void onDel10Click(final CleaningHistoryItem item) {
                // The listener receives the row's own item, so confirming deletes by that record's
                // database id and reloads the current page with the same filters.
                new AlertDialog.Builder(CleaningHistoryActivity.this)
                        .setTitle("삭제 확인")
                        .setMessage("정말로 삭제하시겠습니까?")
                        .setPositiveButton("예", (dialog, which) -> {
                            dbHelper.deleteHistory(item.getId());
                            loadHistory(); // 새로고침
                            Toast.makeText(CleaningHistoryActivity.this, "삭제되었습니다.", Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton("아니오", null)
                        .show();
            }
        });
        recyclerView.setAdapter(adapter);

        btnNext = findViewById(R.id.btn_next_page);
        btnPrev = findViewById(R.id.btn_prev_page);
        btnExit = findViewById(R.id.btn_exit);
        btnSearch = findViewById(R.id.btn_search_name);
        btnUsbCopy = findViewById(R.id.btn_usb_copy);
        etSearchName = findViewById(R.id.et_search_name);
        etSearchNfc = findViewById(R.id.et_search_nfc);
        tvFilterStatus = findViewById(R.id.tv_filter_status);

        // Search takes the trimmed name and goes back to the first page, because the old page
        // index may lie beyond the new result count.
        btnSearch.setOnClickListener(v -> {
            currentNameQuery = etSearchName.getText().toString().trim();
            currentPage = 0; // 페이지 초기화
            loadHistory();
            etSearchNfc.setText(" ");
        });

        btnNext.setOnClickListener(v -> {
            // Counted with the same filters as the page query. Example: with 25 matches on index
            // 1, (1 + 1) * 10 = 20 < 25, so index 2 opens with rows 21 to 25; on index 2, 30 < 25
            // fails and the last-page toast shows.
            int totalCount = dbHelper.getCleaningHistoryCount(currentNameQuery, currentDateQuery);
            if ((currentPage + 1) * PAGE_SIZE < totalCount) {
                currentPage++;
                loadHistory();
            } else {
                Toast.makeText(CleaningHistoryActivity.this, "마지막 페이지입니다.", Toast.LENGTH_SHORT).show();
            }
        });

        btnPrev.setOnClickListener(v -> {
            // Index 0 is the lower bound; pressing again there only shows the first-page toast.
            if (currentPage > 0) {
                currentPage--;
                loadHistory();
            } else {
                Toast.makeText(CleaningHistoryActivity.this, "첫 페이지입니다.", Toast.LENGTH_SHORT).show();
            }
        });

        btnUsbCopy.setOnClickListener(v -> showPasswordCheckDialog());

        btnExit.setOnClickListener(v -> finish());

        // Each callback switches to the UI thread with runOnUiThread before it touches views or
        // shows a toast.
        usbNfcManager = new UsbNfcManager(this, new UsbNfcManager.NfcListener() {
            @Override
            public void onTagRead(String id) {
                runOnUiThread(() -> {
                    etSearchNfc.setText(id);
                    // 자동으로 이름 변경
                    Toast.makeText(CleaningHistoryActivity.this, "NFC ID가 자동 입력되었습니다.", Toast.LENGTH_SHORT).show();
                    // For an unknown ID the notice text is put in the name field. A second later
                    // the field's text becomes the name query; the wait is posted, not slept, so
                    // the screen draws the name meanwhile.
                    String name = dbHelper.getNameByUserId(id);
                    if (name != null) {
                        etSearchName.setText(name);
                        etSearchName.postDelayed(() -> {
                            currentNameQuery = etSearchName.getText().toString().trim();
                            currentPage = 0; // 페이지 초기화
                            loadHistory();
                        }, 1000);
                    } else {
                        etSearchName.setText("해당 아이디 등록 회원이 없습니다.");
                        etSearchName.postDelayed(() -> {
                            currentNameQuery = etSearchName.getText().toString().trim();
                            currentPage = 0; // 페이지 초기화
                            loadHistory();
                        }, 1000);
                    }
                });
            }

            @Override
            public void onStatus(String status) {
                runOnUiThread(() -> Toast.makeText(CleaningHistoryActivity.this, status, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> Toast.makeText(CleaningHistoryActivity.this, "Error: " + message, Toast.LENGTH_LONG).show());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with another request code or a result other than RESULT_OK is ignored, as is
        // one with no intent or no Uri, so nothing is written in those cases.
        if (requestCode == WRITE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                writeCSV(uri);
            }
        }
    }

    private void startExportCSV() {
        Toast.makeText(this, "저장할 위치(USB 등)를 선택해주세요.", Toast.LENGTH_LONG).show();
        // ACTION_CREATE_DOCUMENT lets the user pick any storage provider, such as a USB drive. The
        // suggested name is cleaning_history_ followed by a yyyyMMdd_HHmmss timestamp of the
        // current time.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        intent.putExtra(Intent.EXTRA_TITLE, "cleaning_history_" + date + ".csv");

        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    private void writeCSV(Uri uri) {
        // try-with-resources closes the stream even when a write fails. openOutputStream can
        // return null, and that case ends the method with a toast.
        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
            if (outputStream == null) {
                Toast.makeText(this, "파일을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Text is encoded as UTF-8. The BOM written next marks it as UTF-8 for readers that
            // check for one, which matters for the Korean header and names.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            // BOM 추가
            writer.write('\ufeff');
            
            // 헤더 작성
            writer.write("번호,RF_ID,성명,성별,세척분류,세척채널,세척일시");
            writer.newLine();

            // Uses the same filters as the screen but no page size or offset, so the file holds
            // the query's full result, not only the ten rows on screen.
            List<CleaningHistoryItem> list = dbHelper.getAllCleaningHistory(currentNameQuery, currentDateQuery);
            for (CleaningHistoryItem item : list) {
                // Only name, gender and class pass through csvField, each with null replaced by an
                // empty string; id, NFC id, channel and date are written as they are.
                String line = String.format(Locale.getDefault(), "%d,%s,%s,%s,%s,%d,%s",
                        item.getId(),
                        item.getNfcId(),
                        csvField(item.getName() != null ? item.getName() : ""),
                        csvField((item.getGender() != null) ? item.getGender() : ""),
                        csvField((item.getCleaningClass() != null) ? item.getCleaningClass() : ""),
                        item.getCleaningChannel(),
                        item.getCleaningDate());
                writer.write(line);
                writer.newLine();
            }
            
            // Closing the writer flushes buffered text into the stream before the Uri is passed to
            // CleaningHistorySync.enqueue.
            writer.close();
            CleaningHistorySync.enqueue(this, uri);
            Toast.makeText(this, "CSV 파일로 저장되었습니다.", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "저장 중 오류가 발생했습니다: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A field holding a comma, quote or line break is quoted, with its quotes doubled.
     */
    private static String csvField(String text) {
        // The (?s) flag lets . match line breaks, so matches() can scan multi-line text. Example:
        // a,b becomes "a,b", and say "hi" becomes "say ""hi""" in quotes; text with none of the
        // four characters is returned unchanged.
        return text.matches("(?s).*[\",\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each resume so the list reflects the database whenever the screen returns,
        // then asks the reader for a tag.
        loadHistory();
        usbNfcManager.requestRead();
    }

    @Override
    protected void onStart() {
        super.onStart();
        usbNfcManager.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        usbNfcManager.stop();
    }

    private void loadHistory() {
        // Example: page index 2 gives offset 20 with a limit of 10, and the adapter numbers those
        // rows 21 to 30.
        int offset = currentPage * PAGE_SIZE;
        List<CleaningHistoryItem> historyList = dbHelper.getCleaningHistory(PAGE_SIZE, offset, currentNameQuery, currentDateQuery);
        
        // setOffset must come first, because setHistoryList triggers the rebind that reads the
        // offset.
        adapter.setOffset(offset); // 오프셋 설정으로 번호 계산
        adapter.setHistoryList(historyList);
        
        String statusText;
        // The status line names the date only when a date query is set.
        if (!currentDateQuery.isEmpty()) {
            statusText = "최근 세척순으로 10명씩 보임 (기준일: " + currentDateQuery + " 이후)";
        } else {
            statusText = "최근 세척순으로 10명씩 보임";
        }
        tvFilterStatus.setText(statusText);
    }

    /**
     * Records one cleaning for a random user on a random channel at the current minute, then
     * reloads; with no users it only shows a toast.
     */
    private void addTestHistory() {
        List<User> users = dbHelper.getAllUsers();
        if (users.isEmpty()) {
            Toast.makeText(this, "사용자가 없습니다. 먼저 사용자를 추가해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        Random random = new Random();
        // nextInt(size) gives 0 to size - 1, a valid index because the empty case has already
        // returned.
        User randomUser = users.get(random.nextInt(users.size()));
        int channel = random.nextInt(4) + 1; // 1~4

        // 현재 시간 포맷: yyyy-MM-dd HH:mm
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());

        dbHelper.addCleaningHistory(randomUser.getNfcId(), channel, timestamp);

        Toast.makeText(this, "세척 이력이 추가되었습니다: " + randomUser.getName(), Toast.LENGTH_SHORT).show();
        loadHistory();
    }

    /**
     * A wrong password shows a toast and leaves the dialog open for another try; only a match
     * dismisses it and starts the export.
     */
    private void showPasswordCheckDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_check, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        EditText etPassword = dialogView.findViewById(R.id.et_password);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);

        btnConfirm.setOnClickListener(v -> {
            String password = etPassword.getText().toString();
            SharedPreferences prefs = getSharedPreferences("AppConfig", MODE_PRIVATE);
            // The fallback is used only if the key is missing; otherwise the stored value is
            // compared.
            String savedPassword = prefs.getString("settings_password", "1357");

            if (password.equals(savedPassword)) {
                dialog.dismiss();
                startExportCSV(); // 비밀번호 일치 시 CSV 저장 시작
            } else {
                Toast.makeText(CleaningHistoryActivity.this, "암호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
            }
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Checks run in order: current password, non-empty new password, then matching confirmation.
     * The first failure shows a toast and keeps the dialog open; the new password is stored and
     * the dialog closed only when all three pass.
     */
    private void showChangePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        EditText etCurrent = dialogView.findViewById(R.id.et_current_password);
        EditText etNew = dialogView.findViewById(R.id.et_new_password);
        EditText etConfirm = dialogView.findViewById(R.id.et_confirm_password);
        Button btnSave = dialogView.findViewById(R.id.btn_save);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);

        btnSave.setOnClickListener(v -> {
            String current = etCurrent.getText().toString();
            String newPass = etNew.getText().toString();
            String confirm = etConfirm.getText().toString();

            SharedPreferences prefs = getSharedPreferences("AppConfig", MODE_PRIVATE);
            String savedPassword = prefs.getString("settings_password", "1234");

            if (!current.equals(savedPassword)) {
                Toast.makeText(CleaningHistoryActivity.this, "현재 암호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (newPass.isEmpty()) {
                Toast.makeText(CleaningHistoryActivity.this, "신규 암호를 입력하세요.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!newPass.equals(confirm)) {
                Toast.makeText(CleaningHistoryActivity.this, "신규 암호가 일치하지 않습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            prefs.edit().putString("settings_password", newPass).apply();
            Toast.makeText(CleaningHistoryActivity.this, "암호가 변경되었습니다.", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }
}
