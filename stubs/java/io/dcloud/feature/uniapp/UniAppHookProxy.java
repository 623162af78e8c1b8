// Stand-in for the uni-app runtime (DCloud's SDK, not on these machines): the hook a plug-in's
// hooksClass implements; the runtime calls it when the app's processes start.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
