// Plain stand-in for the UVC library's camera helper interface, written for this project.
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.serenegiant.usb.Size;

import java.util.List;

public interface ICameraHelper {

    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean createNew);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);

        void onError(UsbDevice device, CameraException e);
    }

    VideoCaptureConfig getVideoCaptureConfig();

    void setVideoCaptureConfig(VideoCaptureConfig config);

    void setStateCallback(StateCallback callback);

    void selectDevice(UsbDevice device);

    void openCamera();

    List<Size> getSupportedSizeList();

    void setPreviewSize(Size size);

    Size getPreviewSize();

    void addSurface(Object surface, boolean isRecordable);

    void removeSurface(Surface surface);

    void startPreview();

    void stopPreview();

    void closeCamera();

    void startRecording(VideoCapture.OutputFileOptions options, VideoCapture.OnVideoCaptureCallback callback);

    void stopRecording();

    boolean isRecording();

    void release();
}
