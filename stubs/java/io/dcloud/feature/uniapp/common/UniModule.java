// Stand-in for the uni-app runtime (DCloud's SDK, not on these machines): the base of native
// modules; the runtime sets the instance and forwards the host activity's results.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    /** The older name of the same instance. */
    public UniSDKInstance mWXSDKInstance;

    /** Called by the runtime when the module is created for a page. */
    public void bindInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
        mWXSDKInstance = instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
