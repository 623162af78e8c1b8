package com.jalvarex.iposprinterservice;

/**
 * Results the handheld printer service reports back to this process.
 */
oneway interface JalvaRexCallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String result);
}
