// Plain stand-in for the UVC library's video recording settings, written for this project.
package com.herohan.uvcapp;

public class VideoCaptureConfig {
    int videoFrameRate;
    int bitRate;
    int iFrameInterval;
    boolean audioCaptureEnable;

    public VideoCaptureConfig setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
        return this;
    }

    public VideoCaptureConfig setBitRate(int bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    public VideoCaptureConfig setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
        return this;
    }

    public VideoCaptureConfig setAudioCaptureEnable(boolean audioCaptureEnable) {
        this.audioCaptureEnable = audioCaptureEnable;
        return this;
    }
}
