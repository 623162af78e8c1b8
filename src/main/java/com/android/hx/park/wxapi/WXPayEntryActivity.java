package com.android.hx.park.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * Adds nothing; all WeChat payment callback handling comes from the inherited DCloud activity.
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
