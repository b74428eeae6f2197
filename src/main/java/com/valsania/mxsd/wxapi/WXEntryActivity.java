/*
 * Declares no members of its own, so all behavior comes from AbsWXCallbackActivity, placed in the
 * app's wxapi package.
 */
package com.valsania.mxsd.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {}
