/*
 * Adds nothing; all WeChat callback handling comes from the inherited DCloud activity.
 */
package com.android.hx.park.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
