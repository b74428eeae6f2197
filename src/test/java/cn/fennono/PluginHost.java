package cn.fennono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.MainActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays, under Robolectric, what the uni-app runtime and Android do around the plug-in: launches
 * the app, creates modules on its page, starts and connects the services that the modules ask for,
 * and records what reaches the page's JS.
 */
public final class PluginHost {
    private static ActivityController<MainActivity> launched;

    private PluginHost() {
    }

    /** Launches the app with overlay permission granted or refused. */
    public static MainActivity launch(boolean canDrawOverlays) {
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        return launched.get();
    }

    /**
     * Closes the launched app and lets ProcessLifecycleOwner see it go, so that its counts, which
     * outlive each test, start from nothing again.
     */
    public static void close() {
        launched.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static <T extends UniModule> T module(MainActivity page, Class<T> type) throws ReflectiveOperationException {
        return new UniSDKInstance(page).createModule(type);
    }

    /**
     * Runs a module call that starts and binds the service type, then creates that service with
     * the module's start intent; its binder answers the module's bind.
     */
    public static <T extends Service> T serve(Class<T> type, Runnable moduleCall) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), controller.get().onBind(null));
        moduleCall.run();
        return controller.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** The window that the service added last. */
    public static View window(Service service) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger put down on view, away from its top-left corner, moved by dx, dy and lifted. */
    public static void drag(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        if (dx != 0 || dy != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /** The messages logged under tag, oldest first. */
    public static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The page's JS callback: keeps every reply. */
    public static class Js implements UniJSCallback {
        public final List<JSONObject> replies = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            replies.add((JSONObject) data);
        }

        public JSONObject last() {
            return replies.get(replies.size() - 1);
        }

        /** The last reply is the error JS sees: code 500 with message. */
        public void assertError(String message) {
            Assert.assertEquals(500, last().getIntValue("code"));
            Assert.assertEquals(message, last().getString("message"));
        }
    }
}
