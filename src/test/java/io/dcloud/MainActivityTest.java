/*
 * Launches MainActivity with and without an "appid" extra. It checks the chosen id, the log lines
 * from each start-up step, the page text and the runtime's callback.
 */
package io.dcloud;

import static cn.fennono.PluginHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRunsInitTaskAndHandsTheAppToTheRuntime() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("appid", "__UNI__A1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("__UNI__A1", activity.appId);
        // The path log tag is "Main_Path_" followed by the app id, so it changes with the extra.
        assertEquals(List.of("onCreate appid=__UNI__A1"), logged("Main_Path___UNI__A1"));
        assertTrue(logged("AppStats").get(0).startsWith("event ba_pull"));
        assertEquals(List.of("start Main_App"), logged("SplashManager"));
        assertEquals("__UNI__A1", pageText(activity));
        // Callback.run logs this once the runtime reports that it has started.
        assertEquals(List.of("runtime started"), logged("Main_App"));
    }

    @Test
    public void launchWithoutAppIdRunsTheAppItself() {
        // With no extra, appId keeps the application id, here com.valsania.mxsd, and the log tag
        // follows it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Main_Path_com.valsania.mxsd", activity.logTag);
        assertEquals("com.valsania.mxsd", pageText(activity));
    }

    private static String pageText(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
