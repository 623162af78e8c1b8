/*
 * Exposes licence-plate recognition to uni-app JavaScript via the startPlate method, which stores
 * the caller's callback in a static field and launches NCNNPlateActivity with the options as a
 * JSON string. When that activity finishes, onActivityResult checks for RESULT_OK and request code
 * 1000, then packs the number, color and image extras into a JSON object for the stored callback.
 * bitmapToBase64 is a standalone helper that turns a Bitmap into a Base64 JPEG string.
 */
package uni.dcloud.io.uniplugin_lpr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.brivator.lpr.activity.NCNNPlateActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 车牌识别模块，通过@UniJSMethod注解暴露可被调用的方法
 */
public class PlateModule extends UniModule {

    private static final String TAG = "PlateModule";

    /**
     * Static, so every module instance shares it between startPlate and onActivityResult; each
     * startPlate call overwrites it, so only the most recent caller receives a result.
     */
    private static UniJSCallback callback;

    /**
     * Passed to startActivityForResult and matched in onActivityResult to pick out results from
     * the recognition activity.
     */
    public static int REQUEST_CODE = 1000;
    public static final int RESULT_OK = Activity.RESULT_OK;


    /**
     * Returns null when the bitmap is null or an IOException occurs; otherwise it encodes at JPEG
     * quality 100, and Base64.DEFAULT inserts line breaks into the output.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.JPEG,100,baos);

                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes,Base64.DEFAULT); //android.util
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // 处理返回值
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.i(TAG,"onActivityResult...");

        // Handles only a successful result for this request code with non-null data; cancellations
        // and other requests go to super, and the callback is never invoked for them.
        if (PlateModule.RESULT_OK == resultCode &&
                PlateModule.REQUEST_CODE == requestCode && data != null) {
            // A missing extra becomes an empty string, so the JavaScript side always gets all
            // three keys.
            String number = "";
            if (data.hasExtra("number")) {
                number = data.getStringExtra("number");
            }
            String color = "";
            if (data.hasExtra("color")) {
                color = data.getStringExtra("color");
            }
            String image = "";
            if (data.hasExtra("image")) {
                image = data.getStringExtra("image");
            }
            JSONObject resultData = new JSONObject();
            resultData.put("number", number);
            resultData.put("color", color);
            resultData.put("image", image);

            Log.i(TAG,"resultData：" + JSONObject.toJSONString(resultData));

            if (callback != null) {
                Log.i(TAG,"callback invoke...");
                callback.invoke(resultData);
            } else {
                // The result is dropped here, having only been logged above.
                Log.e(TAG,"callback 未找到！");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs on the UI thread, where the Activity is started.
     */
    @UniJSMethod(uiThread=true)
    public void startPlate(JSONObject options, UniJSCallback callback) {

        Log.i(TAG,"startPlate...");
        Log.i(TAG,"startPlate options ：" + JSONObject.toJSONString(options));

        // With no callback the result could not be delivered, so nothing is launched.
        if (callback == null) {
            return;
        }

        try {
            PlateModule.callback = callback;

            Log.i(TAG,"startPlate startActivityForResult...");

            // The context is cast to Activity; if it is not one, or launching fails, the exception
            // is only logged and the callback is never called.
            Intent intent = new Intent(mWXSDKInstance.getContext(),
                    NCNNPlateActivity.class);
            intent.putExtra("options", JSONObject.toJSONString(options));
            ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG,"startPlate exception：" + e.getMessage());
            e.printStackTrace();
        }
    }
}
