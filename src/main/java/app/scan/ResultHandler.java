/*
 * Receives FrameAnalyzer's messages on its Looper: what 0 passes the label string to callback if
 * one is set, what 1 only logs a failed recognition, and other codes are ignored.
 */
package app.scan;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.brivator.lpr.scanner.ScannerView;

public final class ResultHandler extends Handler {
    public ScannerView.ResultCallback callback;

    @Override
    public void handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case 0:
                if (callback != null) {
                    callback.onResult((String) msg.obj);
                }
                break;
            case 1:
                Log.d("OCR_FAILED", "未识别成功");
                break;
        }
    }
}
