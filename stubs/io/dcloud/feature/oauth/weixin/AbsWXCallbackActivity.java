package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the uni-app runtime's WeChat sign-in callback (sign-in is not rebuilt here): it
 * passes the result that WeChat delivers in the intent on to logcat and finishes.
 */
public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle result = getIntent().getExtras();
        if (result != null) {
            for (String key : result.keySet()) {
                Log.i("WXCallback", "sign-in result " + key + "=" + result.get(key));
            }
        }
        finish();
    }
}
