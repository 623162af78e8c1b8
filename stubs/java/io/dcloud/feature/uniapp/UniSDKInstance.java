// Stand-in for the uni-app runtime (DCloud's SDK, not on these machines): the page instance a
// module belongs to; its context is the host activity.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
