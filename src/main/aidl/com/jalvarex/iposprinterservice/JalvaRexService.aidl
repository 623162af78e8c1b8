package com.jalvarex.iposprinterservice;

import android.graphics.Bitmap;
import com.jalvarex.iposprinterservice.JalvaRexCallback;

/**
 * The handheld printer service; every call answers through the callback.
 */
interface JalvaRexService {
    void printerInit(JalvaRexCallback callback);
    void printBlankLines(int type, int height, JalvaRexCallback callback);
    void PrintSpecFormatText(String text, String typeface, int fontsize, int format, JalvaRexCallback callback);
    void printSpecifiedTypeText(String text, String typeface, int fontsize, JalvaRexCallback callback);
    void setPrinterPrintAlignment(int alignment, JalvaRexCallback callback);
    void printBitmap(int width, int mode, in Bitmap bitmap, JalvaRexCallback callback);
    void printBarCode(String data, int symbology, int height, int width, int textposition, JalvaRexCallback callback);
    void printQRCode(String data, int modulesize, int mErrorCorrectionLevel, JalvaRexCallback callback);
    void printerPerformPrint(int feedlines, JalvaRexCallback callback);
}
