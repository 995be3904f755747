/*
 * Runs a screen that shows a live USB camera preview, connects and disconnects the camera, saves
 * still frames and starts or stops video recording. UsbCameraManager does the device work and
 * reports back through a Listener; each callback moves to the UI thread to set the status text,
 * the VID/PID line and which of the six buttons are enabled. Those callbacks, the SurfaceHolder
 * callback and the click handlers share two flags, previewStarted and recording, which the
 * handlers check before calling the manager. Still frames are copied from the view with PixelCopy
 * and written to MediaStore on a worker thread.
 */
package com.example.ws_test4;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.serenegiant.widget.AspectRatioSurfaceView;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OcameraActivity extends AppCompatActivity {
    private static final String TAG = "OralCamera";

    private TextView txtTitle;
    private TextView txtStatus;
    private TextView txtDevice;

    private AspectRatioSurfaceView cameraView;

    private Button btnConnect;
    private Button btnDisconnect;
    private Button btnCapture;
    private Button btnRecordStart;
    private Button btnRecordStop;
    private Button btnClose;

    private UsbCameraManager usbCameraManager;

    /**
     * Holds the Surface of cameraView while it exists. surfaceCreated sets it and surfaceDestroyed
     * clears it. The Connect handler refuses to open the camera while it is null or no longer
     * valid.
     */
    private Surface previewSurface;

    /**
     * Becomes true in onPreviewStarted. It goes false on disconnect, on detach and when the
     * surface is destroyed. While it is false, recording start and still capture are refused.
     */
    private boolean previewStarted = false;
    /**
     * Follows the recording state that the manager's callbacks report. Several handlers also ask
     * usbCameraManager.isRecording(), so either source being true blocks Disconnect, Close and a
     * second Start.
     */
    private boolean recording = false;

    /**
     * Read once, when the activity object is built, from a static field of NfcrdActivity. It is
     * used in the title and as the prefix of saved photo names.
     */
    String userName = NfcrdActivity.Save_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocamera);

        // The order matters. Views must be bound before the manager's callbacks can touch them.
        // The manager must exist before the surface callback hands it the preview surface. The
        // buttons are wired last, since their handlers use all of the above.
        initViews();
        initializeCameraManager();
        initializeSurface();
        initializeButtons();
    }

    /**
     * 화면 컴포넌트 초기화
     */
    private void initViews() {
        txtStatus = findViewById(R.id.txtStatus);
        txtTitle = findViewById(R.id.txtTitle);
        txtDevice = findViewById(R.id.txtDevice);

        cameraView = findViewById(R.id.cameraView);

        btnConnect = findViewById(R.id.btnConnect);
        btnDisconnect = findViewById(R.id.btnDisconnect);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecordStart = findViewById(R.id.btnRecordStart);
        btnRecordStop = findViewById(R.id.btnRecordStop);
        btnClose = findViewById(R.id.btnClose);

        // 초기 버튼 상태(화면이 나오자마자는 아직 카메라 연결 전)
        btnConnect.setEnabled(true);
        btnDisconnect.setEnabled(false);
        btnCapture.setEnabled(false);
        btnRecordStart.setEnabled(false);
        btnRecordStop.setEnabled(false);
        btnClose.setEnabled(true);

        txtTitle.setText(userName + "님 구강내시경 진행중");
    }

    /**
     * USB 카메라 매니저 초기화
     */
    private void initializeCameraManager() {
        // Every callback wraps its work in runOnUiThread. This way the views and the two flags are
        // changed on the main thread, whatever thread delivers the callback.
        usbCameraManager = new UsbCameraManager(this, new UsbCameraManager.Listener() {

            @Override
            public void onStatus(String message) {
                runOnUiThread(() -> txtStatus.setText(message));
            }

            @Override
            public void onDeviceDetected(UsbDevice device) {
                runOnUiThread(() -> {
                    // UI에 VID, PID 표시
                    txtDevice.setText(String.format(
                            Locale.US,
                            "VID: %04X / PID: %04X",
                            device.getVendorId(),
                            device.getProductId()
                    ));

                    // USB 장치 감지 후 기본 상태
                    btnConnect.setEnabled(true);
                    btnDisconnect.setEnabled(false);
                    btnCapture.setEnabled(false);
                    btnRecordStart.setEnabled(false);
                    btnRecordStop.setEnabled(false);

                    txtStatus.setText("구강내시경 감지됨 - 연결 버튼을 눌러주세요.");
                });
            }

            @Override
            public void onPreviewStarted(int width, int height) {
                runOnUiThread(() -> {
                    // Shapes the view to the preview size. For example, 1280 by 720 gives a 16:9
                    // view, so the frame is not stretched.
                    cameraView.setAspectRatio(width, height);

                    previewStarted = true;
                    // A new preview always starts out not recording, so the button set returns to
                    // the connected state.
                    recording = false;

                    // Connect was disabled on click. It stays disabled here, and Disconnect,
                    // Capture and Start become available.
                    updateConnectedButtons();
                });
            }

            @Override
            public void onCameraDisconnected() {
                runOnUiThread(() -> {
                    previewStarted = false;
                    recording = false;

                    // Connect comes back, so the camera can be reopened on the same device without
                    // replugging.
                    updateDisconnectedButtons();

                    txtStatus.setText("Camera 연결 해제 완료 - 다시 연결할 수 있습니다.");
                });
            }

            @Override
            public void onDeviceDetached() {
                runOnUiThread(() -> {
                    previewStarted = false;
                    recording = false;

                    updateDisconnectedButtons();

                    // Clears the ID line, because no device is present until onDeviceDetected
                    // fires again.
                    txtDevice.setText("VID: ---- / PID: ----");

                    txtStatus.setText("USB 구강내시경이 분리되었습니다.");
                });
            }

            @Override
            public void onRecordingStarted() {
                runOnUiThread(() -> {
                    recording = true;

                    // Locks every button except Stop, so the recording can only be ended through
                    // the Stop handler.
                    updateRecordingButtons();

                    // The 20-second figure is only status text; no timer in this activity enforces
                    // it.
                    txtStatus.setText("● 동영상 촬영 중 - 최대 20초");
                });
            }

            @Override
            public void onRecordingSaved(Uri uri) {
                runOnUiThread(() -> {
                    recording = false;

                    // Returns the buttons to the connected state whether recording ended by save
                    // or by error, because the preview is still running.
                    updateConnectedButtons();

                    txtStatus.setText("동영상 저장 완료");

                    Toast.makeText(
                            OcameraActivity.this,
                            "동영상 저장 완료\nMovies/OralCamera",
                            Toast.LENGTH_LONG
                    ).show();

                    Log.d(TAG, "Video URI=" + uri);
                });
            }

            @Override
            public void onRecordingError(String message) {
                runOnUiThread(() -> {
                    recording = false;

                    updateConnectedButtons();

                    txtStatus.setText("VIDEO ERROR: " + message);

                    Toast.makeText(
                            OcameraActivity.this,
                            "동영상 촬영 오류",
                            Toast.LENGTH_LONG
                    ).show();
                });
            }

            @Override
            public void onError(String message) {
                // General errors only change the status text; the button states and flags are left
                // as they were.
                runOnUiThread(() -> txtStatus.setText("ERROR: " + message));
            }
        });

        // Called only after the listener is in place, so events raised during initialization have
        // somewhere to go.
        usbCameraManager.initialize();
    }

    /**
     * Preview 화면 초기화
     */
    private void initializeSurface() {
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // The surface can be created again after being destroyed, for example when the
                // screen returns from the background. Each time, the new one is passed to the
                // manager.
                previewSurface = holder.getSurface();

                // 중요: 여기서 startPreview() 자동 실행하지 않음
                usbCameraManager.setPreviewSurface(previewSurface);

                // Picks the prompt from the manager's current detection state, because
                // onDeviceDetected may already have fired before the surface existed.
                if (usbCameraManager.isDeviceDetected()) {
                    txtStatus.setText("구강내시경 감지됨 - 연결 버튼을 눌러주세요.");
                } else {
                    txtStatus.setText("USB 구강내시경을 연결해주세요.");
                }
            }

            @Override
            public void surfaceChanged(
                    @NonNull SurfaceHolder holder,
                    int format,
                    int width,
                    int height
            ) {
                // 현재는 별도 처리하지 않음
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Clears the local surface and tells the manager there is none. previewStarted
                // goes false, so capture and record start are refused until a new preview starts.
                previewSurface = null;
                previewStarted = false;

                usbCameraManager.setPreviewSurface(null);
            }
        });
    }

    /**
     * 버튼 클릭 이벤트 초기화
     */
    private void initializeButtons() {

        /** Camera 연결 */
        btnConnect.setOnClickListener(v -> {

            // Ignores the tap silently while recording. The button is normally disabled in that
            // state anyway.
            if (recording) {
                return;
            }

            if (previewSurface == null || !previewSurface.isValid()) {
                showToast("Preview 화면이 준비되지 않았습니다.");
                return;
            }

            // Disabled before the open call so a double tap cannot start two opens. If the call
            // reports it did not start, the button is re-enabled. Otherwise later callbacks set
            // the buttons.
            btnConnect.setEnabled(false);

            boolean openStarted = usbCameraManager.connectCamera();

            if (!openStarted) {
                btnConnect.setEnabled(true);
            }
        });

        /** Camera 연결 해제 */
        btnDisconnect.setOnClickListener(v -> {

            // Checks both the local flag and the manager, so Disconnect cannot cut off a recording
            // in progress.
            if (recording || usbCameraManager.isRecording()) {
                showToast("동영상 촬영 중입니다.\n먼저 영상 STOP을 눌러주세요.");
                return;
            }

            // Stays disabled until onCameraDisconnected resets the whole button set.
            btnDisconnect.setEnabled(false);

            usbCameraManager.disconnectCamera();
        });

        /** 사진 촬영 */
        btnCapture.setOnClickListener(v -> {

            if (recording) {
                showToast("동영상 촬영 중에는 사진 촬영을 할 수 없습니다.");
                return;
            }

            captureCurrentFrame();
        });

        /** 동영상 촬영 START */
        btnRecordStart.setOnClickListener(v -> {

            // Recording needs a running preview, so the camera must have been connected first.
            if (!previewStarted) {
                showToast("먼저 Camera를 연결해주세요.");
                return;
            }

            if (recording || usbCameraManager.isRecording()) {
                showToast("이미 동영상 촬영 중입니다.");
                return;
            }

            // Start is disabled while the manager prepares. It is re-enabled only if
            // startRecording returns false. On success, onRecordingStarted switches the buttons to
            // the recording set.
            btnRecordStart.setEnabled(false);

            txtStatus.setText("동영상 촬영 준비 중...");

            boolean started = usbCameraManager.startRecording();

            if (!started) {
                btnRecordStart.setEnabled(true);
            }
        });

        /** 동영상 촬영 STOP */
        btnRecordStop.setOnClickListener(v -> {

            // Does nothing when neither the flag nor the manager reports a recording.
            if (!recording && !usbCameraManager.isRecording()) {
                return;
            }

            // Disabled so Stop cannot be sent twice. onRecordingSaved or onRecordingError then
            // restores the connected buttons.
            btnRecordStop.setEnabled(false);

            txtStatus.setText("동영상 촬영 종료 - 저장 중...");

            usbCameraManager.stopRecording();
        });

        /** 닫기 */
        btnClose.setOnClickListener(v -> {

            // Close is refused during recording for the same reason as Disconnect. Otherwise the
            // manager is released before the activity finishes.
            if (recording || usbCameraManager.isRecording()) {
                showToast("동영상 촬영 중입니다.\n먼저 영상 STOP을 눌러주세요.");
                return;
            }

            if (usbCameraManager != null) {
                usbCameraManager.release();
            }

            finish();
        });
    }

    /**
     * 카메라 연결 완료 후 버튼 상태
     */
    private void updateConnectedButtons() {
        btnConnect.setEnabled(false);
        btnDisconnect.setEnabled(true);
        btnCapture.setEnabled(true);
        btnRecordStart.setEnabled(true);
        btnRecordStop.setEnabled(false);
        btnClose.setEnabled(true);
    }

    /**
     * 카메라 연결 전 / 연결 해제 후 버튼 상태
     */
    private void updateDisconnectedButtons() {
        btnConnect.setEnabled(true);
        btnDisconnect.setEnabled(false);
        btnCapture.setEnabled(false);
        btnRecordStart.setEnabled(false);
        btnRecordStop.setEnabled(false);
        btnClose.setEnabled(true);
    }

    /**
     * 동영상 촬영 중 버튼 상태
     */
    private void updateRecordingButtons() {
        // Only Stop stays enabled. Connect, Disconnect, Capture, Start and Close are all blocked
        // until a saved or error callback arrives.
        btnConnect.setEnabled(false);
        btnDisconnect.setEnabled(false);
        btnCapture.setEnabled(false);
        btnRecordStart.setEnabled(false);
        btnRecordStop.setEnabled(true);
        btnClose.setEnabled(false);
    }

    /**
     * 현재 AspectRatioSurfaceView 화면을 캡처해서 갤러리 저장
     */
    private void captureCurrentFrame() {

        if (!previewStarted) {
            showToast("먼저 Camera를 연결해주세요.");
            return;
        }

        // The bitmap matches the on-screen view size, not the preview resolution. A 1080 by 608
        // view gives 656,640 ARGB pixels, about 2.6 MB.
        int w = cameraView.getWidth();
        int h = cameraView.getHeight();

        // Skips capture before layout, while the view still has no size, because createBitmap
        // rejects a zero width or height.
        if (w <= 0 || h <= 0) {
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        txtStatus.setText("사진 캡처 중...");

        // The result callback runs on the main looper through this Handler, so it can update
        // txtStatus directly.
        PixelCopy.request(
                cameraView,
                bitmap,
                copyResult -> {
                    if (copyResult == PixelCopy.SUCCESS) {
                        // On success, the bitmap is handed over to saveBitmapToGallery, which
                        // recycles it when done. On failure it is recycled here.
                        saveBitmapToGallery(bitmap);
                    } else {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }

                        txtStatus.setText("사진 캡처 실패");
                    }
                },
                new Handler(Looper.getMainLooper())
        );
    }

    /**
     * 캡처한 Bitmap을 갤러리(Pictures/OralCamera)에 저장
     */
    private void saveBitmapToGallery(Bitmap bitmap) {

        // MediaStore insert and JPEG encoding happen on a separate thread to keep disk work off
        // the UI thread.
        new Thread(() -> {
            Uri uri = null;
            try {
                // Milliseconds are included in the name, so two captures within the same second
                // still get different file names.
                String timeStamp =
                        new SimpleDateFormat(
                                "yyyyMMdd_HHmmss_SSS",
                                Locale.US
                        ).format(new Date());

                String displayName = userName + "_" + timeStamp + ".jpg";

                ContentValues values = new ContentValues();

                values.put(
                        MediaStore.Images.Media.DISPLAY_NAME,
                        displayName
                );

                values.put(
                        MediaStore.Images.Media.MIME_TYPE,
                        "image/jpeg"
                );

                // Pictures/OralCamera 폴더로 저장
                values.put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/OralCamera"
                );

                ContentResolver resolver = getContentResolver();

                uri = resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values
                );

                // Throwing routes a failed insert into the catch block, so the user sees the
                // failure status.
                if (uri == null) {
                    throw new Exception("MediaStore URI 생성 실패");
                }

                try (OutputStream outputStream =
                             resolver.openOutputStream(uri)) {

                    if (outputStream == null) {
                        throw new Exception("OutputStream 생성 실패");
                    }

                    // JPEG quality 95 on a 0 to 100 scale.
                    bitmap.compress(
                            Bitmap.CompressFormat.JPEG,
                            95,
                            outputStream
                    );

                    outputStream.flush();
                }

                // Status text and toasts are UI work, so they are posted back to the main thread.
                runOnUiThread(() -> {

                    txtStatus.setText("사진 저장 완료");

                    showToast("사진 저장 완료\nPictures/OralCamera");
                });

            } catch (Exception e) {

                Log.e(TAG, "Photo Save Error", e);

                // A row inserted before the failure would stay as an empty image, so it goes.
                if (uri != null) {
                    getContentResolver().delete(uri, null, null);
                }

                runOnUiThread(() ->
                        txtStatus.setText("사진 저장 실패")
                );

            } finally {

                // Runs on both the success and failure paths. After saving, the bitmap is no
                // longer needed.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }).start();
    }

    /**
     * 짧은 Toast 메시지 출력
     */
    private void showToast(String message) {
        Toast.makeText(
                OcameraActivity.this,
                message,
                Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    protected void onDestroy() {

        // Releases the manager and drops the reference. The null check keeps a second call from
        // failing.
        if (usbCameraManager != null) {
            usbCameraManager.release();
            usbCameraManager = null;
        }

        super.onDestroy();
    }
}
