// Small working replacement of the UVC library's AspectRatioSurfaceView widget, written for this project.
package com.serenegiant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AspectRatioSurfaceView extends SurfaceView {
    private int ratioWidth;
    private int ratioHeight;

    public AspectRatioSurfaceView(Context context) {
        super(context);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (ratioWidth <= 0 || ratioHeight <= 0 || w <= 0 || h <= 0) {
            return;
        }
        // 측정된 크기 안에 들어가는 가장 큰 비율 사각형
        if ((long) w * ratioHeight > (long) h * ratioWidth) {
            w = (int) ((long) h * ratioWidth / ratioHeight);
        } else {
            h = (int) ((long) w * ratioHeight / ratioWidth);
        }
        setMeasuredDimension(w, h);
    }
}
