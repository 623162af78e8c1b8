// Stand-in for DCloud's WeChat payment feature (with the WeChat SDK, not on these machines): the
// screen WeChat opens with a payment answer. It answers unpaid: no payment is reported, and it
// closes at once.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
