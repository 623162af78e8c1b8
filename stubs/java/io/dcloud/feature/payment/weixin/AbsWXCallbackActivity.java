// Stand-in for DCloud's WeChat feature (with the WeChat SDK, not on these machines): the screen
// WeChat opens with a login or share answer. Nothing here talks to WeChat: it closes at once.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
