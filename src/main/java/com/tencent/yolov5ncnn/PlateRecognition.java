/*
 * Wraps a YoloV5Ncnn detector so callers get null rather than exceptions. The result of init is
 * stored in initSuccess, and detect calls the native Detect only when that flag is true.
 */
package com.tencent.yolov5ncnn;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class PlateRecognition {

    public  boolean initSuccess = false;
    public  YoloV5Ncnn yolov5ncnn = new  YoloV5Ncnn();

    public  YoloV5Ncnn.Obj[] detect(Bitmap bitmap, boolean isVideo){
        try {
            if (initSuccess) {
                // The isVideo flag is passed through as Detect's use_gpu argument.
                return yolov5ncnn.Detect(bitmap,isVideo);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public boolean init(Context context, AssetManager mgr){
        boolean ret_init = false;
        try{
            ret_init = yolov5ncnn.Init(context,mgr);
        }catch (Exception e){
            e.printStackTrace();
        }
        // If Init returns false or throws, the flag stays false and every later detect returns
        // null.
        initSuccess = ret_init;
        return  ret_init;
    }
}
