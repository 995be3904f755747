// Plain stand-in for the UVC library's camera frame size, written for this project.
package com.serenegiant.usb;

public class Size {
    public int width;
    public int height;
    public int fps;
    public int type;

    public Size(int width, int height, int fps, int type) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.type = type;
    }
}
