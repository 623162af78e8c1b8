/*
 * Java bindings for native detection code in the yolov5ncnn library, which loads when the class is
 * initialized; PlateRecognition calls Init before Detect.
 */
package com.tencent.yolov5ncnn;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class YoloV5Ncnn {
    public native boolean Init(Context context,AssetManager mgr);

    /**
     * This is a non-static inner class, so each Obj belongs to a YoloV5Ncnn instance; Detect
     * returns an array of them.
     */
    public class Obj
    {
        public String label;
        public String color;
        public float x;
        public float y;
        public float w;
        public float h;
        public float prob;
        public float p1x;
        public float p1y;
        public float p2x;
        public float p2y;
        public float p3x;
        public float p3y;
        public float p4x;
        public float p4y;

    }

    public native Obj[] Detect(Bitmap bitmap, boolean use_gpu);

    static {
        System.loadLibrary("yolov5ncnn");
    }
}
