package com.jalvarex.iposprinterservice;

/**
 * What printService passes on from the printer service's callback.
 */
public interface PrinterCallback {
    void onRunResult(boolean isSuccess);

    void onReturnString(String result);
}
