/*
 * Declares no members of its own, so all behavior comes from AbsWXPayCallbackActivity, placed in
 * the app's wxapi package.
 */
package com.valsania.mxsd.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
