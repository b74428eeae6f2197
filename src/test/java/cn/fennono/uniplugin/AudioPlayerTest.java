/*
 * Drives AudioPlayer and its overlay through PluginHost. Each test launches the app, and closeApp
 * shuts it and tears Glide down so that no state passes to the next test. Cover images are real
 * PNG files, because the overlay loads them through Glide off the main thread and the test polls
 * until one is drawn. Touches on the cover go through drag, where a move turns a tap into a drag
 * that starts nothing.
 */
package cn.fennono.uniplugin;

import static cn.fennono.PluginHost.drag;
import static cn.fennono.PluginHost.idle;
import static cn.fennono.PluginHost.logged;
import static cn.fennono.PluginHost.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.fennono.PluginHost;
import cn.fennono.service.AudioFloatingService;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;

import io.dcloud.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final PluginHost.Js js = new PluginHost.Js();

    @After
    public void closeApp() {
        PluginHost.close();
        // Glide keeps a process-wide singleton, and tearing it down stops the loaded engine
        // carrying into the next test.
        Glide.tearDown();
    }

    @Test
    public void overlayFollowsJsAndReportsUserActions() throws Exception {
        MainActivity page = PluginHost.launch(true);
        AudioPlayer player = PluginHost.module(page, AudioPlayer.class);
        String cover = coverFile("a.png");
        AudioFloatingService service = serve(AudioFloatingService.class,
                () -> player.createAudioService(JSONObject.parseObject("{\"id\":7,\"cover\":\"" + cover + "\"}"), js));

        View window = PluginHost.window(service);
        ImageView coverView = window.findViewById(R.id.cover_image);
        ImageView button = window.findViewById(R.id.btn_pause_play);
        // The icon check waits for the cover, so the overlay is fully bound first.
        waitForCover(coverView);
        assertIcon(R.drawable.ic_pause, button);

        // A tap on the cover opens the app and replies resume, with the id and the cover path as
        // bg, under code 0.
        drag(coverView, 0, 0);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(JSONObject.parseObject("{\"action\":\"resume\",\"id\":7,\"bg\":\"" + cover + "\"}"), js.last().getJSONObject("data"));
        assertEquals(0, js.last().getIntValue("code"));

        // Each press flips the icon and reports the new state: pause shows the play icon, and play
        // shows the pause icon.
        button.performClick();
        assertIcon(R.drawable.ic_play, button);
        assertEquals("pause", js.last().getJSONObject("data").getString("action"));
        button.performClick();
        assertIcon(R.drawable.ic_pause, button);
        assertEquals("play", js.last().getJSONObject("data").getString("action"));

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = params.x;
        int y = params.y;
        // The expected 30 shows the 30.6 offset truncated.
        drag(coverView, 30.6f, -40f);
        assertEquals(x + 30, params.x);
        assertEquals(y - 40, params.y);
        // The resume tap's activity was already taken at 528, so null means the drag started none.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Close hides the window and replies stop. The service and its view stay, so playAudio can
        // show it again.
        window.findViewById(R.id.btn_close).performClick();
        assertEquals(View.GONE, window.getVisibility());
        assertEquals("stop", js.last().getJSONObject("data").getString("action"));

        player.playAudio();
        assertEquals(View.VISIBLE, window.getVisibility());
        player.pauseAudio();
        assertIcon(R.drawable.ic_play, button);
        // A switch must change what a later tap reports, here id 8.
        player.switchAudio(JSONObject.parseObject("{\"id\":8,\"cover\":\"" + coverFile("b.png") + "\"}"));
        drag(coverView, 0, 0);
        assertEquals(8, js.last().getJSONObject("data").getIntValue("id"));
        player.stopAudio();
        assertEquals(View.GONE, window.getVisibility());
    }

    @Test
    public void overlayRestartedWithoutIntentOpensAppOnTap() {
        PluginHost.launch(true);
        AudioFloatingService service = Robolectric.setupService(AudioFloatingService.class);
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        // With no intent, the service has no audio from JS, yet a tap must still open the app.
        drag(PluginHost.window(service).findViewById(R.id.cover_image), 0, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overlayLogsAppGoingToBackgroundAndForeground() throws Exception {
        AudioPlayer player = PluginHost.module(PluginHost.launch(true), AudioPlayer.class);
        // An empty object is enough, because only the running service's lifecycle logging is
        // checked.
        serve(AudioFloatingService.class, () -> player.createAudioService(new JSONObject(), js));

        PluginHost.close();
        // containsAll allows other messages under the tag, since only these two events must
        // appear.
        assertTrue(logged(AudioFloatingService.TAG).containsAll(Arrays.asList("onStateChanged: ON_PAUSE", "onStateChanged: ON_STOP")));
        // Clearing the log means the start and resume check sees only the relaunch.
        ShadowLog.clear();
        PluginHost.launch(true);
        assertTrue(logged(AudioFloatingService.TAG).containsAll(Arrays.asList("onStateChanged: ON_START", "onStateChanged: ON_RESUME")));
    }

    @Test
    public void badArgumentsAndMissingPermissionReachJsAsErrors() throws Exception {
        MainActivity page = PluginHost.launch(false);
        AudioPlayer player = PluginHost.module(page, AudioPlayer.class);
        player.createAudioService(null, js);
        assertTrue(js.replies.isEmpty());

        // With overlays refused, the module errors and opens the overlay settings for this
        // package, and starts no service.
        player.createAudioService(JSONObject.parseObject("{\"id\":1}"), js);
        js.assertError("权限不足");
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.valsania.mxsd", settings.getDataString());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // With no callback passed, the error still reaches js, held from an earlier call.
        player.createAudioService(null, null);
        js.assertError("参数错误");
        player.onRequestPermissionsResult(999, new String[0], new int[0]);
        js.assertError("权限不足，请先授权");
        player.onRequestPermissionsResult(999, new String[] {"p"}, new int[] {PackageManager.PERMISSION_DENIED});
        js.assertError("权限不足，请先授权");
        int replies = js.replies.size();
        // A grant answers nothing, so the count of replies must not change.
        player.onRequestPermissionsResult(999, new String[] {"p"}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(replies, js.replies.size());
    }

    private static void assertIcon(int expected, ImageView button) {
        // getDrawable gives a new instance each time, so the icons are compared by constant state.
        assertEquals(button.getResources().getDrawable(expected).getConstantState(), button.getDrawable().getConstantState());
    }

    private static void waitForCover(ImageView coverView) throws InterruptedException {
        // This waits at most about 5 s: 500 rounds of 10 ms. Each round idles the main looper so
        // that Glide's posted result is delivered.
        for (int i = 0; i < 500 && coverView.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(coverView.getDrawable());
    }

    private static String coverFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 PNG is enough for Glide to decode into a drawable.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
