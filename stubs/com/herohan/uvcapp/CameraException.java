// Plain stand-in for the UVC library's camera error, written for this project.
package com.herohan.uvcapp;

public class CameraException extends Exception {
    public CameraException(String message) {
        super(message);
    }
}
