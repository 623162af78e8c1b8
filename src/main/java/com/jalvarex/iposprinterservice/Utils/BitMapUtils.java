package com.jalvarex.iposprinterservice.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitMapUtils {

    /***
     * 将Base64字符串转换成bitmap
     * @param string base64
     * @return bitmap
     */
    public static Bitmap base64ToBitmap(String string) {
        // 将字符串转换为byte数组
        byte[] bitmapArray;
        try {
            bitmapArray = Base64.decode(string, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Null for malformed Base64, and BitmapFactory returns null when the decoded bytes are not
        // an image.
        return BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
    }

}
