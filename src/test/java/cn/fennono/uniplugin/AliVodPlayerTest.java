/*
 * Drives AliVodPlayer through PluginHost, with a Js that keeps every reply so data() can read the
 * last one. Every test launches the app, and closeApp shuts it so that lifecycle counts start
 * again from nothing. The first test follows one overlay from creation through progress,
 * completion, dragging, back, a new video, toggling and destroy. The others cover a sticky restart
 * and refused or bad input.
 */
package cn.fennono.uniplugin;

import static cn.fennono.PluginHost.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import cn.fennono.PluginHost;
import cn.fennono.service.VideoFloatingService;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AliVodPlayerTest {
    /**
     * Serves both as input and as expected output. The shadow video never advances, so the
     * position read back on back is still 65432 and the reply equals this JSON.
     */
    private static final String VIDEO_3 = "{\"id\":3,\"url\":\"https://v.example/3.mp4\",\"currentPosition\":65432}";
    private final PluginHost.Js js = new PluginHost.Js();

    @After
    public void closeApp() {
        PluginHost.close();
    }

    @Test
    public void overlayPlaysJsVideoAndReportsEvents() throws Exception {
        AliVodPlayer player = PluginHost.module(PluginHost.launch(true), AliVodPlayer.class);
        VideoFloatingService service = serve(VideoFloatingService.class, () -> player.createVodPlayer(JSONObject.parseObject(VIDEO_3), js));

        ViewGroup window = (ViewGroup) PluginHost.window(service);
        VideoView video = (VideoView) window.getChildAt(0);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals("https://v.example/3.mp4", shadowVideo.getVideoURIString());
        // ShadowVideoView reports the last seekTo as the position, so this shows the start
        // position from JS was sought to.
        assertEquals(65432, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        assertTrue(player.isShow());
        // The stub posts a progress tick on start, so one reply is already there. The expected
        // position is 65432 ms in whole seconds, 65, and the expected duration is 0.
        assertEquals(JSONObject.parseObject("{\"action\":\"progress\",\"position\":65,\"duration\":0}"), data());

        // The stub's completion lambda ignores the media player, so null is enough here.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        assertEquals(JSONObject.parseObject("{\"action\":\"end\"}"), data());

        ViewGroup controls = (ViewGroup) window.getChildAt(1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        PluginHost.drag(controls, 30, -40);
        // The expected 80 and 960 are where the window must sit after a drag of 30 right and 40
        // up.
        assertEquals(80, params.x);
        assertEquals(960, params.y);

        // The back label starts MainActivity, hides the overlay and replies with the video as it
        // stands.
        controls.getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(player.isShow());
        assertEquals(JSONObject.parseObject("{\"action\":\"back\",\"video\":" + VIDEO_3 + "}"), data());

        // After back, a new video answers with the previous one under data and plays the new
        // address on the same VideoView.
        player.createVodPlayer(JSONObject.parseObject("{\"id\":4,\"url\":\"https://v.example/4.mp4\"}"), js);
        assertEquals("上一次播放", js.last().getString("message"));
        assertEquals(JSONObject.parseObject(VIDEO_3), js.last().getJSONObject("data"));
        assertEquals("https://v.example/4.mp4", shadowVideo.getVideoURIString());
        assertTrue(player.isShow());

        // Sending the showing id again toggles the overlay, first off and then on.
        player.createVodPlayer(JSONObject.parseObject("{\"id\":4}"), js);
        assertFalse(player.isShow());
        player.createVodPlayer(JSONObject.parseObject("{\"id\":4}"), js);
        assertTrue(player.isShow());
        player.destroyVodPlayer();
        assertFalse(player.isShow());
        // PAUSE rather than STOP shows that destroy paused the video and did not stop playback.
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
    }

    @Test
    public void overlayRestartedWithoutIntentKeepsRunning() {
        PluginHost.launch(true);
        // onStartCommand gets a null intent, as Android gives a sticky service on restart, and the
        // service must still ask to stay sticky.
        VideoFloatingService service = Robolectric.setupService(VideoFloatingService.class);
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void badArgumentsAndMissingPermissionReachJsAsErrors() throws Exception {
        AliVodPlayer player = PluginHost.module(PluginHost.launch(false), AliVodPlayer.class);
        // Null arguments with a callback produce no reply at all.
        player.createVodPlayer(null, js);
        assertTrue(js.replies.isEmpty());
        player.createVodPlayer(JSONObject.parseObject(VIDEO_3), js);
        js.assertError("权限不足");
        // With no callback passed, the error still reaches js, handed over by an earlier call.
        player.createVodPlayer(null, null);
        js.assertError("参数错误");
        player.onRequestPermissionsResult(999, new String[] {"p"}, new int[] {PackageManager.PERMISSION_DENIED});
        js.assertError("权限不足，请先授权");
    }

    private JSONObject data() {
        return js.last().getJSONObject("data");
    }
}
