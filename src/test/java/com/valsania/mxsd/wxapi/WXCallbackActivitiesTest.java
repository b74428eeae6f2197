/*
 * Opens the two WeChat callback activities by component name, as WeChat would, with an error code
 * extra of 0. It checks that each one finishes and what it logs.
 */
package com.valsania.mxsd.wxapi;

import static cn.fennono.PluginHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {
    /** WeChat opens the activities by name, so the manifest must export them under it. */
    private static Activity openedByWeChat(String name, String extra) throws Exception {
        ComponentName component = new ComponentName("com.valsania.mxsd", "com.valsania.mxsd.wxapi." + name);
        // getActivityInfo throws if the manifest has no such activity, so this also proves that it
        // is declared.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).exported);
        Intent intent = new Intent().setComponent(component).putExtra("_wxapi_errcode", extra);
        // The class is loaded from the component's name, so a class must exist under exactly that
        // name.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void callbacksHandleTheResultAndFinish() throws Exception {
        Activity signIn = openedByWeChat("WXEntryActivity", "0");
        assertTrue(signIn.isFinishing());
        assertEquals(List.of("sign-in result _wxapi_errcode=0"), logged("WXCallback"));

        Activity pay = openedByWeChat("WXPayEntryActivity", "0");
        assertTrue(pay.isFinishing());
        // RESULT_CANCELED is Android's default, so the payment activity finishes without setting
        // any other result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        assertEquals(List.of("payment result: unpaid"), logged("WXPayCallback"));
    }
}
