// Plain stand-in for the UVC camera device (no real frames), written for this project.
package com.herohan.uvcapp;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.serenegiant.usb.Size;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class CameraHelper implements ICameraHelper {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UsbManager usbManager;
    private final List<Object> surfaces = new ArrayList<>();
    private VideoCaptureConfig videoCaptureConfig = new VideoCaptureConfig();
    private StateCallback callback;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    // 0x07 = UVC MJPEG frame descriptor
    private Size previewSize = new Size(1920, 1080, 30, 7);
    private boolean previewing;
    private boolean recording;
    private VideoCapture.OutputFileOptions outputOptions;
    private VideoCapture.OnVideoCaptureCallback captureCallback;

    public CameraHelper() {
        usbManager = (UsbManager) appContext().getSystemService(Context.USB_SERVICE);
    }

    // new CameraHelper() gets no Context, so the application comes from ActivityThread.currentApplication() by reflection.
    private static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void post(Consumer<StateCallback> call) {
        main.post(() -> {
            StateCallback cb = callback;
            if (cb != null) {
                call.accept(cb);
            }
        });
    }

    @Override
    public VideoCaptureConfig getVideoCaptureConfig() {
        return videoCaptureConfig;
    }

    @Override
    public void setVideoCaptureConfig(VideoCaptureConfig config) {
        videoCaptureConfig = config;
    }

    @Override
    public void setStateCallback(StateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void selectDevice(UsbDevice device) {
        if (!usbManager.hasPermission(device)) {
            post(cb -> cb.onCancel(device));
            return;
        }
        if (connection != null) {
            connection.close();
        }
        connection = usbManager.openDevice(device);
        if (connection == null) {
            post(cb -> cb.onError(device, new CameraException("USB 장치를 열 수 없습니다.")));
            return;
        }
        this.device = device;
        post(cb -> cb.onDeviceOpen(device, true));
    }

    @Override
    public void openCamera() {
        if (connection == null) {
            throw new IllegalStateException("USB 장치가 열려 있지 않습니다.");
        }
        UsbDevice d = device;
        post(cb -> cb.onCameraOpen(d));
    }

    @Override
    public List<Size> getSupportedSizeList() {
        // Always a single fixed 1920x1080 entry, whereas the UVC library reports the sizes the
        // attached camera offers.
        return Collections.singletonList(new Size(1920, 1080, 30, 7));
    }

    @Override
    public void setPreviewSize(Size size) {
        previewSize = size;
    }

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    public void addSurface(Object surface, boolean isRecordable) {
        surfaces.add(surface);
    }

    @Override
    public void removeSurface(Surface surface) {
        surfaces.remove(surface);
    }

    @Override
    public void startPreview() {
        // Only sets a flag, and no frames reach the added surfaces, unlike the UVC library, which
        // streams the camera's preview to them.
        previewing = true;
    }

    @Override
    public void stopPreview() {
        previewing = false;
    }

    @Override
    public void closeCamera() {
        if (connection == null) {
            return;
        }
        UsbDevice d = device;
        previewing = false;
        connection.close();
        connection = null;
        device = null;
        post(cb -> cb.onCameraClose(d));
        post(cb -> cb.onDeviceClose(d));
    }

    @Override
    public void startRecording(VideoCapture.OutputFileOptions options, VideoCapture.OnVideoCaptureCallback callback) {
        if (connection == null || recording) {
            throw new IllegalStateException(recording ? "이미 녹화 중입니다." : "카메라가 열려 있지 않습니다.");
        }
        outputOptions = options;
        captureCallback = callback;
        recording = true;
        main.post(callback::onStart);
    }

    @Override
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        VideoCapture.OutputFileOptions o = outputOptions;
        VideoCapture.OnVideoCaptureCallback cb = captureCallback;
        try {
            Uri uri;
            if (o.file != null) {
                try (OutputStream out = new FileOutputStream(o.file)) {
                    out.write(emptyMp4());
                }
                uri = Uri.fromFile(o.file);
            } else {
                uri = o.contentResolver.insert(o.saveCollection, o.contentValues);
                if (uri == null) {
                    throw new IOException("MediaStore 저장 실패");
                }
                try (OutputStream out = o.contentResolver.openOutputStream(uri)) {
                    if (out == null) {
                        throw new IOException("OutputStream 생성 실패");
                    }
                    out.write(emptyMp4());
                }
            }
            Uri saved = uri;
            main.post(() -> cb.onVideoSaved(new VideoCapture.OutputFileResults(saved)));
        } catch (Exception e) {
            main.post(() -> cb.onError(1, e.getMessage(), e));
        }
    }

    // No frames exist, so the clip is ftyp plus a moov holding only an mvhd of duration 0: a valid empty MP4.
    private static byte[] emptyMp4() {
        ByteBuffer b = ByteBuffer.allocate(144);
        b.putInt(28).put(ascii("ftyp")).put(ascii("isom")).putInt(0x200).put(ascii("isomiso2mp41"));
        b.putInt(116).put(ascii("moov")).putInt(108).put(ascii("mvhd"));
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(0);
        b.putInt(0x00010000).putShort((short) 0x0100);
        b.position(b.position() + 10);
        for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) {
            b.putInt(m);
        }
        b.position(b.position() + 24);
        b.putInt(1);
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void release() {
        stopRecording();
        closeCamera();
        surfaces.clear();
    }
}
