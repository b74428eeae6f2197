package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the uni-app runtime's WeChat Pay callback (billing is not rebuilt here): whatever
 * the intent says, it answers unpaid and finishes.
 */
public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WXPayCallback", "payment result: unpaid");
        setResult(RESULT_CANCELED);
        finish();
    }
}
