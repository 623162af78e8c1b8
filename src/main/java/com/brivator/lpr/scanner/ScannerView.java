package com.brivator.lpr.scanner;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import app.scan.ScanOverlayView;

/**
 * Scan view for CameraX screens: shows a ScanOverlayView over the preview and tells FrameAnalyzer
 * which part of a camera frame lies inside the scan frame.
 */
public class ScannerView extends FrameLayout {

    /**
     * Receives the plate that FrameAnalyzer read, through ResultHandler.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    public final ScanOverlayView overlayView;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        overlayView = new ScanOverlayView(context, null);
        overlayView.screenSize = new Point(metrics.widthPixels, metrics.heightPixels);
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The scan frame on a camera picture of width x height, which the screen shows turned a
     * quarter: left/right run along the picture's height and top/bottom along its width, as
     * FrameAnalyzer crops it (x = top, y = left) before turning the crop upright.
     */
    public Rect getFrameRect(int width, int height) {
        Rect frame = overlayView.getFrameRect();
        Point screen = overlayView.screenSize;
        return new Rect(frame.left * height / screen.x, frame.top * width / screen.y,
                frame.right * height / screen.x, frame.bottom * width / screen.y);
    }
}
