/*
 * Runs a two-slot cup registration screen for a cleaning run. Tag reads from UsbNfcManager are
 * moved onto the UI thread and handled by handleNfcTag. It looks the tag up in UserDatabaseHelper
 * and fills the first empty CleaningSlot, using the start button's text as the status line. When
 * the start button is pressed, every filled slot is recorded in the local history and queued for
 * PostgresDirectSync, with the channel chosen from the t_channel1/t_channel2 labels; then the next
 * screen opens and "SG11" is sent over serial. A 25-minute idle timer, restarted by touches, keys
 * and onResume and cancelled in onPause, opens Dentyview2Activity when the hour check allows it.
 */
package com.example.ws_test4;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class NfcrdActivity extends AppCompatActivity {

    // UI Components
    Button btnStart;
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy only while it
     * still points at this instance.
     */
    public static Activity _NfcrdActivity;
    /**
     * Set to "XXX" in onCreate and to the user's name by setFilled. startCameraProcess resets it
     * to "XXX" only when both slots are empty.
     */
    public static String Save_name;
    // DB 및 NFC
    private UserDatabaseHelper dbHelper;
    private UsbNfcManager nfcManager;

    // 타임아웃 핸들러
    private Handler handler = new Handler();
    /**
     * 1,500,000 ms is 1,500 s, which is 25 minutes.
     */
    private static final long TIMEOUT = 1500000; // 25분

    // 슬롯 및 상태 변수
    private final List<CleaningSlot> slots = new ArrayList<>();
    private boolean isCleaning = false; // 숨겨진 불변수 (UI 개입 차단)

    Button t_channel1,t_channel2,t_back3,plaque1,gocamera;
    /**
     * Static copies of view labels, refreshed when startCleaningProcess and isAllowedTime read
     * them.
     */
    static  String Chanel_1,Chanel_2,Viewoff,plaqueLabel;
    private Button t_back,t_eduview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_nfcrd);
        // Pads the root view by the system bar insets, so content drawn edge to edge is not hidden
        // under the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main2), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // 1. DB 헬퍼 초기화
        dbHelper = new UserDatabaseHelper(this);

        // 2. UI 컴포넌트 초기화
        initViews();

        // 3. NFC 매니저 초기화
        initNfcManager();
        // initViews and initNfcManager have already run by this point, so slot setup does not
        // depend on these lookups.
        t_channel1=findViewById(R.id.t_channel1);
        t_channel2=findViewById(R.id.t_channel2);
        t_back= findViewById(R.id.t_back1);
        t_back3=findViewById(R.id.t_back3);
        t_eduview=findViewById(R.id.t_educ);
        plaque1=findViewById(R.id.plaque);
        gocamera=findViewById(R.id.gocamera);
        Save_name="XXX";
        _NfcrdActivity=this;
            /* Timeout1 Check */
            startTimeoutTimer();
        t_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The UI thread is blocked for 500 ms after sending "REE" and before the screen
                // closes.
                SerialSingleton.getInstance(getApplicationContext()).send("REE");
                SystemClock.sleep(500);
                finish();
            }

        });
        gocamera.setOnClickListener(v -> {
            // Runs before the camera screen starts, so Save_name still holds the last filled
            // user's name unless both slots are empty.
            startCameraProcess();
            Intent i=new Intent(NfcrdActivity.this,OcameraActivity.class);
            startActivity(i);
        });
        t_eduview.setOnClickListener(v -> {
            Intent i=new Intent(NfcrdActivity.this,DentyviewActivity.class);
            startActivity(i);

        });
        /* Plaque1 tggle .. */
        plaque1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The state is read back from the label: any text containing "OFF" switches to ON
                // and sends "RYZ". Any other text switches to OFF and sends "RYY".
                plaqueLabel=plaque1.getText().toString();
                if (plaqueLabel.contains("OFF")) {
                    plaque1.setText("플라그제거-ON");
                    plaque1.setBackgroundColor(Color.parseColor("#4CAF50"));
                    SerialSingleton.getInstance(getApplicationContext()).send("RYZ");
                    SystemClock.sleep(800);
                } else {
                    plaque1.setText("플라그제거-OFF");
                    plaque1.setBackgroundColor(Color.parseColor("#FFC107"));
                    SerialSingleton.getInstance(getApplicationContext()).send("RYY");
                    SystemClock.sleep(800);
                }

            }

        });
    }

    private void initViews() {
        // 메인 시작 버튼
        btnStart = findViewById(R.id.btn_start);
        // btnStart must be assigned before the slots are built, because each CleaningSlot
        // constructor calls setEmpty, which rewrites this button's text.
        btnStart.setOnClickListener(v -> startCleaningProcess());

        // 슬롯 초기화 (데이터만 로드)
        slots.add(new CleaningSlot(findViewById(R.id.slot_1), 1));
        // The list order sets the fill order: slot 1 is filled before slot 2.
        slots.add(new CleaningSlot(findViewById(R.id.slot_2), 2));

        setStartButtonDefaultText();
    }

    /**
     * NFC 매니저 초기화
     * UI 개입을 제거하고 콜백만 등록합니다.
     */
    private void initNfcManager() {
        // The callbacks may arrive off the main thread. Both handlers that touch views post their
        // work through runOnUiThread.
        nfcManager = new UsbNfcManager(this, new UsbNfcManager.NfcListener() {
            @Override
            public void onTagRead(String nfcId) {
                runOnUiThread(() -> handleNfcTag(nfcId));
            }

            @Override
            public void onStatus(String message) {
                // 상태 메시지 로그 등 필요시 처리 (현재는 빈칸으로 둠)
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> Toast.makeText(NfcrdActivity.this, "NFC Error: " + message, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * NFC 태그 처리 로직
     * - DB 조회, 빈 슬롯 할당 등의 데이터 처리만 수행
     * - 모든 슬롯이 찼을 때만 '시작 버튼' 텍스트 경고로 변경
     */
    private void handleNfcTag(String nfcId) {
        // 이미 동작 중이면 무시
        if (isCleaning) return;

        // 1. 이미 등록된 ID인지 확인 (중복 스캔 방지)
        for (CleaningSlot slot : slots) {
            // Empty slots are skipped, so their "" id from getUserNfcId is never compared.
            // Scanning the same cup twice changes only the button text.
            if (!slot.isEmpty() && slot.getUserNfcId().equals(nfcId)) {
                // 토스트 대신 시작 버튼 텍스트 변경
                SpannableString spanString = new SpannableString("세정 시작 (이미 태그가 완료된 컵입니다)");
                spanString.setSpan(new RelativeSizeSpan(3.0f), 0, "세정 시작".length(), 0);
                // The first five characters are shown three times larger and the rest in red.
                spanString.setSpan(new ForegroundColorSpan(Color.RED), "세정 시작".length(), spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                btnStart.setText(spanString);

                return;
            }
        }

        // 2. 빈 슬롯 찾기 (가장 먼저 빈 곳부터 할당 - 덮어쓰기 방지)
        CleaningSlot targetSlot = null;
        // Takes the first empty slot, so a filled slot is never overwritten. If slot 1 is
        // cancelled while slot 2 is filled, the next tag goes into slot 1.
        for (CleaningSlot slot : slots) {
            if (slot.isEmpty()) {
                targetSlot = slot;
                break;
            }
        }

        if (targetSlot != null) {
            // 빈 슬롯이 있다면 데이터 로드 및 할당
            User user = dbHelper.getUserByNfcId(nfcId);
            // An unregistered tag never occupies a slot: setUnknown clears the slot and shows a
            // warning instead.
            if (user != null) {
                // 등록된 유저
                targetSlot.setFilled(user);
                setStartButtonDefaultText(); // 정상 태그 시 기본 문구로 복구
            } else {
                // 등록되지 않은 유저 (Unknown 처리)
                User unknownUser = new User();
                unknownUser.setNfcId(nfcId);
                unknownUser.setName("?");
                unknownUser.setGender("?");
                targetSlot.setUnknown(unknownUser);
            }
        } else {
            /* 모두 찼을 경우: 시작 버튼 텍스트만 변경 (빨간색 처리) */
            SpannableString spanString = new SpannableString("세정 시작 (모든 슬롯이 꽉 찼습니다)");
            // Same two-span format as the duplicate warning, with a different red suffix.
            spanString.setSpan(new RelativeSizeSpan(3.0f), 0, "세정 시작".length(), 0);
            spanString.setSpan(new ForegroundColorSpan(Color.RED), "세정 시작".length(), spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            btnStart.setText(spanString);
        }
    }

    /**
     * 시작 버튼 텍스트를 정상 상태(안내 메시지)로 되돌리기
     */
    private void setStartButtonDefaultText() {
        // The default text has only the size span, so any red warning suffix is replaced here.
        SpannableString spanString = new SpannableString("세정 시작 (모든 컵의 등록이 완료되면 버튼을 눌러주세요)");
        spanString.setSpan(new RelativeSizeSpan(3.0f), 0, "세정 시작".length(), 0);
        btnStart.setText(spanString);
    }

    private void startCameraProcess() {
        // 모든 슬롯 확인
        for (CleaningSlot slot : slots) {
            // Returns as soon as any slot is filled, leaving Save_name unchanged.
            if (!slot.isEmpty()) {
                return;
            }
        }
        Save_name="XXX";
    }
    /**
     * 세정 시작 버튼 클릭 시 동작
     */
    private void startCleaningProcess() {
        // 현재 상태 가져오기
        for (CleaningSlot slot : slots) {
            // The outer loop only checks whether any slot is filled. The first filled slot found
            // triggers processing of all slots, then the method returns.
            if (!slot.isEmpty()) {
                // 1. 기록 시간 및 저장
                String startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                Chanel_1 = t_channel1.getText().toString();
                Chanel_2 = t_channel2.getText().toString();
                // 2. 슬롯 데이터 저장 및 초기화
                for (CleaningSlot s : slots) {
                    if(!s.isEmpty()) {
                        // Channel 1 is used when its label reads "1". Changing Chanel_1 to "5"
                        // makes the next filled slot fall through to the channel 2 test. For
                        // example, with labels "1" and "2" and both slots filled, the first gets 1
                        // and the second gets 2. With labels "X" and "2", the first gets 2 and the
                        // second matches neither and stays filled.
                        if("1".equals(Chanel_1)) {
                            int slotNum = 1;
                            // This overwrites the slot's stored number with the channel, while the
                            // slot's displayed number label is left unchanged.
                            s.slotNumber=slotNum;
                            String nfcId = s.getUserNfcId();
                            dbHelper.addCleaningHistory(nfcId, slotNum, startTime);
                            PostgresDirectSync.enqueue(NfcrdActivity.this, nfcId, slotNum, startTime);
                            Chanel_1="5";
                            s.setEmpty();
                        }else if("2".equals(Chanel_2))
                        {
                            int slotNum = 2;
                            s.slotNumber=slotNum;
                            String nfcId = s.getUserNfcId();
                            dbHelper.addCleaningHistory(nfcId, slotNum, startTime);
                            PostgresDirectSync.enqueue(NfcrdActivity.this, nfcId, slotNum, startTime);
                            Chanel_2="5";
                            s.setEmpty();
                        }
                    }
                }
                /* out ready NO DATA*/
             if(Chanel_1.equals("X") && Chanel_2.equals("X")) {
                    Intent i1=new Intent(getApplicationContext(), PopupCup2Activity.class);
                    startActivity(i1);
                }else {

                    Intent i2=new Intent(getApplicationContext(), Pjtgo_bActivity.class);
                    startActivity(i2);
                    SystemClock.sleep(800);
                    // The serial command is sent after the next screen is started and after an 800
                    // ms pause.
                    SerialSingleton.getInstance(getApplicationContext()).send("SG11");
                    finish();

                }

                return;
            }
        }
        /* 태그된 컵이 없을 경우 */
        SpannableString spanString = new SpannableString("세정 시작 (태그한 컵이 하나도 없습니다)");
        // Reached only when every slot is empty.
        spanString.setSpan(new RelativeSizeSpan(3.0f), 0, "세정 시작".length(), 0);
        spanString.setSpan(new ForegroundColorSpan(Color.RED), "세정 시작".length(), spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnStart.setText(spanString);
    }
    
    /* 라이프사이클 공통 */
    @Override
    protected void onStart() {
        super.onStart();
        // The reader is started and stopped with visibility. onResume asks for a fresh read each
        // time the screen returns to the front.
        if (nfcManager != null) nfcManager.start();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcManager != null) nfcManager.requestRead();
        startTimeoutTimer(); /* Timeout1 Check */
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here stops the idle timer from firing in the background. onResume posts a new
        // one.
        handler.removeCallbacks(timeoutRunnable); /* Timeout1 Check */
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (nfcManager != null) nfcManager.stop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared handle is let go, so a closed screen and its views are not kept.
        if (_NfcrdActivity == this) _NfcrdActivity = null;
    }
    
    /* Timeout1 Check */
    private void startTimeoutTimer() {
        // Removing first keeps at most one pending timeout.
        handler.removeCallbacks(timeoutRunnable); // 기존 타이머 취소
        handler.postDelayed(timeoutRunnable, TIMEOUT); // 새로운 타이머 시작
    }

    /* Timeout1 Check */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // 특정 시간일 때만 NfcrdActivity에서 이동
            if (isAllowedTime()) {
                // Nothing is re-posted after the move. The timer restarts only through onResume or
                // input when this screen comes back.
                moveToTimeoutActivity(); // 허용 시간일 때만 이동
            } else {
                // 허용 시간 외에는 타이머를 다시 시작하여 계속 체크
                startTimeoutTimer();
            }
        }
    };

    /* Timeout1 Check */
    private void moveToTimeoutActivity() {
        Intent intent = new Intent(NfcrdActivity.this, Dentyview2Activity.class);
        startActivity(intent);
    }

    /* Timeout1 Check */
    private boolean isAllowedTime() {
        // A t_back3 label of "0" turns off timeout navigation completely. Otherwise device-local
        // hours 9 through 19 allow it: 19:59 moves, 20:00 waits another 25 minutes.
        Viewoff =t_back3.getText().toString();
        if (Viewoff.equals("0")) {
            return false;          // Timeout1시간 결정
        } else {
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            return (hour >= 9 && hour < 20); // 오전 9시부터 오후 8시까지
        }
    }

    /* Timeout1 Check 터치  터치 있으면 초기화 */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch, including taps on buttons, restarts the 25-minute count before the event is
        // dispatched.
        startTimeoutTimer(); // 터치가 있으면 타이머 초기화
        return super.dispatchTouchEvent(ev);
    }

    /* Timeout1 Check 터치  키보드 있으면 초기화 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key presses restart the count in the same way.
        startTimeoutTimer(); // 키보드 입력이 있으면 타이머 초기화
        return super.dispatchKeyEvent(event);
    }

    /* 슬롯  관리 클래스*/
    private class CleaningSlot {
        /**
         * Binds one slot layout to its per-slot state: whether it is empty, which User fills it,
         * and the channel number recorded for it.
         */
        View rootView;
        CardView cardView;
        TextView tvSlotNumber, tvStatusTitle, tvNfcId, tvUserName, tvUserGender,tvType;
        ImageView ivItemIcon;
        Button btnCancel;
        int slotNumber;
        boolean empty = true;
        User currentUser;
        /**
         * Child views are looked up inside the slot's own root, so both slots can share the same
         * view ids. The cancel button clears only this slot.
         */
        CleaningSlot(View root, int number) {
            this.rootView = root;
            this.slotNumber = number;
            this.cardView = (root instanceof CardView) ? (CardView) root : null;
            this.tvSlotNumber = root.findViewById(R.id.tv_slot_number);
            this.ivItemIcon = root.findViewById(R.id.iv_item_icon);
            this.tvStatusTitle = root.findViewById(R.id.tv_status_title);
            this.btnCancel = root.findViewById(R.id.btn_cancel);
            this.tvNfcId = root.findViewById(R.id.tv_nfc_id);
            this.tvUserName = root.findViewById(R.id.tv_name);
            this.tvUserGender = root.findViewById(R.id.tv_gender);
            this.tvType=root.findViewById(R.id.tv_type);
            tvSlotNumber.setText(String.valueOf(number));
            btnCancel.setOnClickListener(v -> setEmpty());
            setEmpty();
        }
        boolean isEmpty(){ return empty; }

        /**
         * Returns "" when no user is held, so callers can call equals on it without a null check.
         */
        String getUserNfcId(){ return currentUser != null ? currentUser.getNfcId() : ""; }

        /**
         * Also runs after a slot is recorded and on cancel, so freeing a slot always resets the
         * start button text.
         */
        void setEmpty(){
            empty = true;
            currentUser = null;
            cardView.setCardBackgroundColor(0xFFEEEEEE);
            ivItemIcon.setImageResource(R.drawable.wait);
            ivItemIcon.clearColorFilter();
            tvStatusTitle.setText("NFC 태그 대기 중...");
            tvStatusTitle.setTextColor(Color.GRAY);
            tvNfcId.setText("NFC : ");
            tvUserName.setText("성명 : ");
            tvUserGender.setText("성별 : ");
            tvType.setText("분류 : ");
            btnCancel.setVisibility(View.GONE);

            setStartButtonDefaultText(); // 빈 슬롯이 생겼으니 버튼 텍스트도 정상화
        }

        /**
         * Also updates the shared Save_name, so the most recently filled slot decides the name the
         * camera step sees.
         */
        void setFilled(User user){
            empty = false;
            currentUser = user;
            cardView.setCardBackgroundColor(0xFFE3F2FD);
            ivItemIcon.setImageResource(R.drawable.reg_user);
            ivItemIcon.clearColorFilter();
            tvStatusTitle.setText("세정 준비 완료");
            tvStatusTitle.setTextColor(0xFF2196F3);
            tvNfcId.setText("NFC : " + user.getNfcId());
            tvUserName.setText("성명 : " + user.getName()+" / "+ user.getBirthDate());
            tvUserGender.setText("성별 : " + user.getGender());
            tvType.setText("분류 : "+user.getCleaningClass());
            Save_name=user.getName();
            btnCancel.setVisibility(View.VISIBLE);

        }

        /**
         * The slot ends up empty. The warning is set after setEmpty's default text, which is why
         * the warning stays visible, and the UI thread pauses 500 ms before it appears.
         */
        void setUnknown(User user){
            setEmpty();
            SystemClock.sleep(500);

            SpannableString spanString = new SpannableString("세정 시작 (등록되지 않은 컵입니다.등록후 사용 바랍니다)");
            spanString.setSpan(new RelativeSizeSpan(3.0f), 0, "세정 시작".length(), 0);
            spanString.setSpan(new ForegroundColorSpan(Color.RED), "세정 시작".length(), spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            btnStart.setText(spanString);
        }
    }
}
