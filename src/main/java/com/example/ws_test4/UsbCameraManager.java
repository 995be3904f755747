/*
 * Finds one USB video camera by vendor and product ID, opens it only after the user asks, shows a
 * 1920x1080 preview on a caller-supplied Surface and records MP4 clips that stop on their own
 * after 20 seconds. The public methods set a group of boolean flags, and the helper's state
 * callbacks read those flags to decide whether to keep going through device open, camera open and
 * preview. The expected call order is constructor, initialize, setPreviewSurface, connectCamera,
 * then startRecording or stopRecording, disconnectCamera and finally release. Every outcome goes
 * to the caller through the Listener and to the log.
 */
package com.example.ws_test4;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.herohan.uvcapp.CameraException;
import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.herohan.uvcapp.VideoCapture;
import com.herohan.uvcapp.VideoCaptureConfig;
import com.serenegiant.usb.Size;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UsbCameraManager {

    private static final String TAG = "OralUsbCamera";

    /**
     * The vendor and product IDs that isTargetDevice compares against, so only this one device
     * triggers detection and connection logic.
     */
    public static final int TARGET_VID = 7119;
    public static final int TARGET_PID = 2825;

    /**
     * Preferred preview size, searched for exactly in find1920x1080; also the size reported to the
     * listener when the helper returns no current preview size.
     */
    private static final int PREVIEW_WIDTH = 1920;
    private static final int PREVIEW_HEIGHT = 1080;

    // 녹화 설정
    private static final int VIDEO_FRAME_RATE = 30;
    /**
     * Together with the frame rate, these values are written into the helper's VideoCaptureConfig
     * once, in initialize, so changing them only affects managers initialized afterwards.
     */
    private static final int VIDEO_BIT_RATE = 8_000_000;

    /**
     * Delay in milliseconds (20 000 ms = 20 s) between the capture callback's onStart and the
     * automatic stop posted on recordHandler.
     */
    private static final long MAX_RECORD_TIME_MS = 20_000;

    // Stop버튼 같은 역할.
    // Start 하면 20초 후 자동으로 녹화 종료.
    private final Handler recordHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper; the recording check makes a late run harmless if the clip was
     * already saved or failed, and passing true only changes the status text shown while saving.
     */
    private final Runnable autoStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                Log.d(TAG, "20초 경과 -> 자동 녹화 STOP");
                notifyStatus("20초 촬영 완료 - 동영상 저장 중...");
                stopRecording(true);
            }
        }
    };

    // 저장 파일명 기본값.
    // 실제 저장명은 파일명_날짜_시간.mp4
    String userName = NfcrdActivity.Save_name;

    /**
     * Callbacks the manager raises; every method here may be called with a null listener absent,
     * since each call site checks for null first.
     */
    public interface Listener {
        void onDeviceDetected(@NonNull UsbDevice device);
        void onDeviceDetached();
        void onPreviewStarted(int width, int height);
        void onCameraDisconnected();
        void onStatus(@NonNull String message);
        void onError(@NonNull String message);

        void onRecordingStarted();
        void onRecordingSaved(@Nullable Uri savedUri);
        void onRecordingError(@NonNull String message);
    }

    /**
     * Application context, so the manager can outlive an Activity without holding it; it is used
     * for the USB service, the content resolver and the app's external files directory.
     */
    private final Context context;

    private Listener listener;

    private ICameraHelper cameraHelper;

    private Surface previewSurface;

    private UsbDevice targetDevice;

    /**
     * Set only by connectCamera; onDeviceOpen and onCameraOpen return early while it is false, so
     * a device that merely attaches or is granted permission is never opened automatically.
     */
    private boolean userRequestedConnect = false;

    /**
     * True from the selectDevice request until the camera opens or a failure callback clears it;
     * connectCamera refuses a second request while it is set.
     */
    private boolean connecting = false;

    private boolean cameraOpened = false;

    private boolean previewStarted = false;

    /**
     * Marks a close the user started; onCameraOpen refuses to start preview while it is set, and
     * onDeviceClose uses it to report onCameraDisconnected only for user-initiated closes.
     */
    private boolean manualDisconnecting = false;

    // VideoCapture 녹화 진행 여부
    private boolean recording = false;

    public UsbCameraManager(
            @NonNull Context context,
            @Nullable Listener listener
    ) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    // =========================================================
    // 초기화
    // =========================================================
    public void initialize() {
        // Calling initialize twice is a no-op; after release sets cameraHelper to null, initialize
        // builds a fresh helper.
        if (cameraHelper != null) {
            return;
        }

        cameraHelper = new CameraHelper();

        // A failure while configuring video capture is only logged, so the helper still gets its
        // state callback and the preview can work even if recording settings were not applied.
        try {
            VideoCaptureConfig videoCaptureConfig = cameraHelper.getVideoCaptureConfig();

            videoCaptureConfig
                    .setVideoFrameRate(VIDEO_FRAME_RATE)
                    .setBitRate(VIDEO_BIT_RATE)
                    .setIFrameInterval(1)
                    .setAudioCaptureEnable(false);       // 오디오 녹음 사용 안 함

            cameraHelper.setVideoCaptureConfig(videoCaptureConfig);

            Log.d(TAG, "VideoCaptureConfig 설정 완료");
        } catch (Exception e) {
            Log.e(TAG, "VideoCaptureConfig Error", e);
        }

        // Connection sequence through this callback: connectCamera calls selectDevice, the helper
        // reports onDeviceOpen, openCamera is requested, then onCameraOpen starts the preview;
        // each step is abandoned if the device does not match or the user has not asked to
        // connect.
        cameraHelper.setStateCallback(new ICameraHelper.StateCallback() {

            @Override
            public void onAttach(UsbDevice device) {
                // Every attached USB device is logged, but only the matching one is stored and
                // announced.
                logDevice(device);

                if (isTargetDevice(device)) {
                    targetDevice = device;
                    notifyStatus("구강내시경 감지됨 - 연결 버튼을 눌러주세요.");

                    if (listener != null) {
                        listener.onDeviceDetected(device);
                    }
                }
            }

            @Override
            public void onDeviceOpen(UsbDevice device, boolean createNew) {
                if (!isTargetDevice(device)) {
                    return;
                }

                // 사용자가 연결 누른 경우에만 Camera Open 진행
                if (!userRequestedConnect) {
                    return;
                }

                notifyStatus("UVC Camera Open 중...");

                // If openCamera throws, all connection flags are cleared so the next connectCamera
                // call starts from a clean state.
                try {
                    cameraHelper.openCamera();
                } catch (Exception e) {
                    connecting = false;
                    cameraOpened = false;
                    previewStarted = false;
                    userRequestedConnect = false;
                    notifyError("Camera Open 실패: " + e.getMessage());
                }
            }

            @Override
            public void onCameraOpen(UsbDevice device) {
                if (!isTargetDevice(device)) {
                    return;
                }

                // 수동 해제 중이면 startPreview 하면 안 됨
                if (!userRequestedConnect || manualDisconnecting) {
                    return;
                }

                cameraOpened = true;
                connecting = false;

                notifyStatus("UVC Camera Open 성공");

                // 장치가 지원하는 크기 목록 확인
                printSupportedSizes();

                // 1920x1080 Preview 시작
                start1920x1080Preview();
            }

            // Camera close clears the open and preview flags but keeps userRequestedConnect; only
            // onDeviceClose, onDetach, onCancel and onError reset that request.
            @Override
            public void onCameraClose(UsbDevice device) {
                cameraOpened = false;
                previewStarted = false;
                connecting = false;

                Log.d(TAG, "Camera Closed");
            }

            @Override
            public void onDeviceClose(UsbDevice device) {
                cameraOpened = false;
                previewStarted = false;
                connecting = false;

                // Only a close started by disconnectCamera produces onCameraDisconnected; a close
                // from any other cause just clears the flags silently.
                if (manualDisconnecting) {
                    manualDisconnecting = false;
                    userRequestedConnect = false;

                    notifyStatus("카메라 연결 해제 완료");

                    if (listener != null) {
                        listener.onCameraDisconnected();
                    }
                }
            }

            @Override
            public void onDetach(UsbDevice device) {
                // Unplugging the target device clears every flag, including recording, and cancels
                // the pending 20-second stop, because the capture callbacks may not arrive once
                // the device is gone.
                if (isTargetDevice(device)) {
                    cancelAutoStop();
                    recording = false;

                    targetDevice = null;
                    userRequestedConnect = false;
                    connecting = false;
                    cameraOpened = false;
                    previewStarted = false;
                    manualDisconnecting = false;

                    notifyStatus("USB 구강내시경 분리됨");

                    if (listener != null) {
                        listener.onDeviceDetached();
                    }
                }
            }

            // The user dismissed the USB permission request, so the pending connect is dropped and
            // must be started again.
            @Override
            public void onCancel(UsbDevice device) {
                connecting = false;
                userRequestedConnect = false;
                notifyError("USB 권한 요청이 취소되었습니다.");
            }

            @Override
            public void onError(UsbDevice device, CameraException e) {
                connecting = false;
                cameraOpened = false;
                previewStarted = false;
                userRequestedConnect = false;

                notifyError("Camera Error: " + e.getMessage());
            }
        });

        // Scanning once at the end picks up a device that was already plugged in before the helper
        // was created and so would not produce an attach event.
        detectTargetDevice();
    }

    // =========================================================
    // Preview Surface 설정
    // =========================================================
    public void setPreviewSurface(@NonNull Surface surface) {
        // The surface must be set before connectCamera, which rejects a null or invalid surface;
        // the same reference is later removed from the helper on disconnect and release.
        this.previewSurface = surface;
    }

    // =========================================================
    // USB 장치 감지
    // =========================================================
    public boolean detectTargetDevice() {
        // Scans the current USB device list and keeps the first match; on a match the listener is
        // told and true is returned, otherwise targetDevice is cleared and false is returned.
        UsbManager usbManager =
                (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            return false;
        }

        Map<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        // An empty or missing list also clears any previously stored device, so a stale reference
        // is not reused.
        if (deviceMap == null || deviceMap.isEmpty()) {
            targetDevice = null;
            return false;
        }

        Collection<UsbDevice> devices = deviceMap.values();

        for (UsbDevice device : devices) {
            if (isTargetDevice(device)) {
                targetDevice = device;
                if (listener != null) {
                    listener.onDeviceDetected(device);
                }
                return true;
            }
        }

        targetDevice = null;
        return false;
    }

    // =========================================================
    // 카메라 연결
    // =========================================================
    public boolean connectCamera() {
        if (cameraHelper == null) {
            notifyError("CameraHelper가 초기화되지 않았습니다.");
            return false;
        }

        if (previewStarted) {
            notifyStatus("이미 Camera가 연결되어 있습니다.");
            return false;
        }

        if (connecting) {
            notifyStatus("Camera 연결 처리 중입니다.");
            return false;
        }

        if (recording) {
            notifyStatus("녹화 중에는 연결할 수 없습니다.");
            return false;
        }

        if (previewSurface == null || !previewSurface.isValid()) {
            notifyError("Preview Surface가 준비되지 않았습니다.");
            return false;
        }

        // A device stored earlier by onAttach or detection is reused; otherwise the list is
        // rescanned once before giving up.
        if (targetDevice == null) {
            boolean found = detectTargetDevice();

            if (!found) {
                notifyError("0C45:636B 구강내시경을 찾지 못했습니다.");
                return false;
            }
        }

        // The flags are set before selectDevice because the helper's callbacks read them and may
        // fire as a result of that call.
        userRequestedConnect = true;
        connecting = true;
        manualDisconnecting = false;

        notifyStatus("USB Camera 연결 중...");

        try {
            cameraHelper.selectDevice(targetDevice);
            return true;
        } catch (Exception e) {
            connecting = false;
            userRequestedConnect = false;

            notifyError("Camera 연결 실패: " + e.getMessage());
            return false;
        }
    }

    // =========================================================
    // 카메라 연결 해제
    // =========================================================
    public boolean disconnectCamera() {
        // 녹화 중에는 연결 해제하지 않음
        if (recording || isRecording()) {
            notifyStatus("동영상 촬영 중입니다. 먼저 영상 STOP을 눌러주세요.");
            return false;
        }

        if (cameraHelper == null) {
            return false;
        }

        // Nothing to do when neither the open flag nor the preview flag is set, for example before
        // the first connect or after the camera has already closed.
        if (!cameraOpened && !previewStarted) {
            notifyStatus("현재 연결된 Camera가 없습니다.");
            return false;
        }

        // manualDisconnecting is raised before anything is closed so that a late onCameraOpen does
        // not restart the preview and onDeviceClose knows to report the disconnect.
        manualDisconnecting = true;
        userRequestedConnect = false;
        connecting = false;

        notifyStatus("Camera 연결 해제 중...");

        try {
            // Failures of stopPreview and removeSurface are swallowed so closeCamera is still
            // reached; only a failure of closeCamera itself clears manualDisconnecting and reports
            // an error.
            if (previewStarted) {
                try {
                    cameraHelper.stopPreview();
                } catch (Exception e) {
                    // 연결 해제 과정에서는 무시해도 됨
                }
            }

            previewStarted = false;

            if (previewSurface != null) {
                try {
                    cameraHelper.removeSurface(previewSurface);
                } catch (Exception e) {
                    // 무시
                }
            }

            cameraHelper.closeCamera();

            cameraOpened = false;

            // True means the close was requested; the listener's onCameraDisconnected comes later
            // from onDeviceClose.
            return true;
        } catch (Exception e) {
            manualDisconnecting = false;
            notifyError("Camera 해제 실패: " + e.getMessage());
            return false;
        }
    }

    // =========================================================
    // 1920x1080 Preview 시작
    // =========================================================
    private void start1920x1080Preview() {
        // Called from onCameraOpen; the surface is checked again because it may have become
        // invalid between connectCamera and the camera opening.
        if (cameraHelper == null || previewSurface == null || !previewSurface.isValid()) {
            notifyError("Preview Surface가 준비되지 않았습니다.");
            return;
        }

        try {
            Size size1920x1080 = find1920x1080();

            // When the device lists no exact 1920x1080 entry, or setting it fails, the helper
            // keeps whatever preview size it already had.
            if (size1920x1080 != null) {
                try {
                    cameraHelper.setPreviewSize(size1920x1080);
                } catch (Exception e) {
                    // setPreviewSize 가 실패해도 preview 자체가 실패하지 않도록 경고만 남김.
                    Log.w(TAG, "1920x1080 설정 실패", e);
                }
            }

            // Surface 연결 후 Preview 시작
            cameraHelper.addSurface(previewSurface, false);
            cameraHelper.startPreview();

            // previewStarted becomes true only after startPreview returns, so startRecording and
            // connectCamera see a preview that is really running.
            previewStarted = true;

            int width = PREVIEW_WIDTH;
            int height = PREVIEW_HEIGHT;

            // The size passed to the listener is the one the helper reports; for example, a device
            // that only offers 1280x720 leads to onPreviewStarted(1280, 720), while a null result
            // falls back to 1920 × 1080.
            Size current = cameraHelper.getPreviewSize();
            if (current != null) {
                width = current.width;
                height = current.height;
            }

            notifyStatus("Preview 시작: " + width + " × " + height);

            if (listener != null) {
                listener.onPreviewStarted(width, height);
            }

        } catch (Exception e) {
            previewStarted = false;
            notifyError("Preview 시작 실패: " + e.getMessage());
        }
    }

    // =========================================================
    // 녹화 시작
    // =========================================================
    public boolean startRecording() {
        // Recording needs the helper, an open camera and a running preview, and is refused while
        // the local flag or the helper already reports a recording.
        if (cameraHelper == null) {
            notifyRecordingError("CameraHelper가 없습니다.");
            return false;
        }

        // preview 꺼져 있거나 카메라 열려 있지 않으면 녹화 불가
        if (!previewStarted || !cameraOpened) {
            notifyRecordingError("먼저 Camera를 연결해주세요.");
            return false;
        }

        if (recording || cameraHelper.isRecording()) {
            notifyStatus("이미 동영상 촬영 중입니다.");
            return false;
        }

        try {
            String timeStamp =
                    new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                            .format(new Date());

            // The file name follows the pattern userName_yyyyMMdd_HHmmss.mp4, with one file per
            // second at most. Locale.US keeps the digits ASCII whatever the device locale.
            String fileName = userName + "_" + timeStamp + ".mp4";

            VideoCapture.OutputFileOptions outputFileOptions;

            // Android 10 이상:
            // MediaStore를 통해 Movies/OralCamera에 저장한다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                contentValues.put(
                        MediaStore.Video.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_MOVIES + "/OralCamera"
                );

                ContentResolver resolver = context.getContentResolver();

                outputFileOptions =
                        new VideoCapture.OutputFileOptions.Builder(
                                resolver,
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                contentValues
                        ).build();

            } else {
                // Android 9 이하:
                // 앱 전용 외부 저장소에 저장
                File moviesDir =
                        context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);

                if (moviesDir == null) {
                    notifyRecordingError("동영상 저장 폴더를 생성할 수 없습니다.");
                    return false;
                }

                File oralCameraDir =
                        new File(moviesDir, "OralCamera");

                // mkdirs runs only when the folder is missing; its failure stops the recording
                // before the helper is asked to write anything.
                if (!oralCameraDir.exists()) {
                    if (!oralCameraDir.mkdirs()) {
                        notifyRecordingError("OralCamera 폴더 생성 실패");
                        return false;
                    }
                }

                File videoFile =
                        new File(oralCameraDir, fileName);

                outputFileOptions =
                        new VideoCapture.OutputFileOptions.Builder(videoFile)
                                .build();
            }

            // The recording flag is not set here but in onStart, so between this call and onStart
            // only the helper's own isRecording guards against a second start.
            cameraHelper.startRecording(
                    outputFileOptions,
                    new VideoCapture.OnVideoCaptureCallback() {

                        @Override
                        public void onStart() {
                            // The auto-stop timer is armed only once capture has really begun;
                            // cancelling first keeps at most one pending stop.
                            recording = true;

                            notifyStatus("동영상 촬영 시작 - 최대 20초");
                            cancelAutoStop();
                            recordHandler.postDelayed(
                                    autoStopRunnable,
                                    MAX_RECORD_TIME_MS
                            );

                            if (listener != null) {
                                listener.onRecordingStarted();
                            }
                        }

                        @Override
                        public void onVideoSaved(VideoCapture.OutputFileResults outputFileResults) {
                            // Both the saved and error paths clear the flag and the timer, so the
                            // next startRecording is accepted.
                            recording = false;
                            cancelAutoStop();

                            // The URI may be null, which is why the listener parameter is
                            // nullable.
                            Uri savedUri = outputFileResults.getSavedUri();

                            notifyStatus("동영상 저장 완료");

                            if (listener != null) {
                                listener.onRecordingSaved(savedUri);
                            }
                        }

                        @Override
                        public void onError(int videoCaptureError,
                                            String message,
                                            Throwable cause) {
                            recording = false;
                            cancelAutoStop();

                            String errorMessage =
                                    "동영상 Error(" + videoCaptureError + "): " + message;

                            Log.e(TAG, errorMessage, cause);
                            notifyRecordingError(errorMessage);
                        }
                    }
            );

            return true;

        } catch (Exception e) {
            // A failure while building options or starting capture leaves no recording state and
            // no pending auto-stop behind.
            recording = false;
            cancelAutoStop();
            notifyRecordingError("동영상 촬영 시작 실패: " + e.getMessage());
            return false;
        }
    }

    // =========================================================
    // 녹화 종료
    // =========================================================
    public boolean stopRecording() {
        // The user's stop button path; it differs from the timer path only in the status message.
        return stopRecording(false);
    }

    /**
     * Asks the helper to stop but leaves the recording flag set; the flag is cleared by
     * onVideoSaved or onError once the file is finished, so isRecording stays true while saving.
     */
    private boolean stopRecording(boolean autoStopped) {
        if (cameraHelper == null) {
            return false;
        }

        // Returns false when neither the local flag nor the helper reports a recording, so a
        // repeated stop has no effect.
        if (!recording && !cameraHelper.isRecording()) {
            return false;
        }

        try {
            cancelAutoStop();

            if (autoStopped) {
                notifyStatus("20초 경과 - 동영상 저장 중...");
            } else {
                notifyStatus("동영상 촬영 종료 - 저장 중...");
            }

            cameraHelper.stopRecording();
            return true;

        } catch (Exception e) {
            recording = false;
            cancelAutoStop();
            notifyRecordingError("동영상 STOP 실패: " + e.getMessage());
            return false;
        }
    }

    private void cancelAutoStop() {
        recordHandler.removeCallbacks(autoStopRunnable);
    }

    /**
     * Combines the local flag with the helper's state; if the helper query throws, only the local
     * flag is used.
     */
    public boolean isRecording() {
        if (cameraHelper == null) {
            return recording;
        }

        try {
            return recording || cameraHelper.isRecording();
        } catch (Exception e) {
            return recording;
        }
    }

    /**
     * Returns the first supported entry whose width and height both match exactly, skipping null
     * entries; null means no match or no list.
     */
    private Size find1920x1080() {
        if (cameraHelper == null) {
            return null;
        }

        List<Size> sizes = cameraHelper.getSupportedSizeList();

        if (sizes == null) {
            return null;
        }

        for (Size size : sizes) {
            if (size == null) {
                continue;
            }
            if (size.width == PREVIEW_WIDTH && size.height == PREVIEW_HEIGHT) {
                return size;
            }
        }

        return null;
    }

    /**
     * Logs each supported size with its frame rate and type, for diagnosing which modes the device
     * offers.
     */
    private void printSupportedSizes() {
        if (cameraHelper == null) {
            return;
        }

        List<Size> sizes = cameraHelper.getSupportedSizeList();

        if (sizes == null) {
            return;
        }

        for (Size size : sizes) {
            Log.d(TAG, "Supported=" + size.width + "x" + size.height
                    + " fps=" + size.fps
                    + " type=" + size.type);
        }
    }

    /**
     * A null device never matches, so callbacks that pass null are ignored by every caller of this
     * check.
     */
    private boolean isTargetDevice(UsbDevice device) {
        return device != null
                && device.getVendorId() == TARGET_VID
                && device.getProductId() == TARGET_PID;
    }

    public boolean isDeviceDetected() {
        return targetDevice != null;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public boolean isPreviewStarted() {
        return previewStarted;
    }

    /**
     * Logs vendor and product IDs as four-digit hexadecimal, followed by each interface's class
     * and subclass.
     */
    @SuppressLint("DefaultLocale")
    private void logDevice(UsbDevice device) {
        if (device == null) {
            return;
        }

        Log.d(TAG, String.format(Locale.US,
                "VID=%04X PID=%04X",
                device.getVendorId(),
                device.getProductId()));

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            android.hardware.usb.UsbInterface itf = device.getInterface(i);
            Log.d(TAG, "Interface[" + i + "] class=" + itf.getInterfaceClass()
                    + " subclass=" + itf.getInterfaceSubclass());
        }
    }

    /**
     * Each notify helper logs the message first and then forwards it to the listener when one is
     * set.
     */
    private void notifyStatus(String message) {
        Log.d(TAG, message);

        if (listener != null) {
            listener.onStatus(message);
        }
    }

    private void notifyError(String message) {
        Log.e(TAG, message);

        if (listener != null) {
            listener.onError(message);
        }
    }

    private void notifyRecordingError(String message) {
        Log.e(TAG, message);

        if (listener != null) {
            listener.onRecordingError(message);
        }
    }

    // =========================================================
    // 종료 정리
    // =========================================================
    public void release() {
        // Cleanup order: cancel the timer, stop any recording, clear every flag, stop the preview,
        // detach the surface, then release the helper and drop it so initialize can build a new
        // one.
        cancelAutoStop();

        try {
            if (cameraHelper != null && cameraHelper.isRecording()) {
                cameraHelper.stopRecording();
            }
        } catch (Exception ignored) {
        }

        recording = false;
        userRequestedConnect = false;
        connecting = false;
        manualDisconnecting = false;
        previewStarted = false;
        cameraOpened = false;

        try {
            if (cameraHelper != null) {
                try {
                    cameraHelper.stopPreview();
                } catch (Exception ignored) {
                }

                if (previewSurface != null) {
                    try {
                        cameraHelper.removeSurface(previewSurface);
                    } catch (Exception ignored) {
                    }
                }

                // Any failure up to here is logged, and the surface and device references are
                // still cleared afterwards.
                cameraHelper.release();
                cameraHelper = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "release Error", e);
        }

        previewSurface = null;
        targetDevice = null;
    }
}
