/*
 * Runs the audio module, then the video module, then a refused permission, with both modules made
 * on the one launched page. Each overlay is reached through PluginHost.serve, which runs the
 * module's JS call before it creates the service from the intent that call started.
 * PluginHost.window then finds the view that service added. Buttons are pressed with performClick,
 * and the touch-handled cover and controls are pressed with PluginHost.drag.
 */
package cn.fennono;

import android.view.View;
import android.view.ViewGroup;

import cn.fennono.service.AudioFloatingService;
import cn.fennono.service.VideoFloatingService;
import cn.fennono.uniplugin.AliVodPlayer;
import cn.fennono.uniplugin.AudioPlayer;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uni.dcloud.io.uniplugin_module.R;

/**
 * The README's example, not a test: it plays the uni-app page's part. It launches the app,
 * creates both modules on its activity as the runtime does, calls their JS methods with sample
 * JSON, taps the overlays as a user would and prints every reply that reaches the page's JS.
 * Run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Only invokeAndKeepAlive is overridden, so replies are printed rather than kept.
     * PluginHost.Js.invoke forwards to this method, so one-shot replies are printed too.
     */
    private final PluginHost.Js js = new PluginHost.Js() {
        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println("  JS <- " + data);
        }
    };

    private static void say(String what) {
        System.out.println(what);
    }

    @Test
    public void run() throws Exception {
        // True grants overlay permission under Robolectric. With false, the modules answer with a
        // permission error and open no overlay.
        MainActivity page = PluginHost.launch(true);

        AudioPlayer audio = PluginHost.module(page, AudioPlayer.class);
        say("JS -> AudioPlayer.createAudioService({id:7, cover})");
        View audioWindow = PluginHost.window(PluginHost.serve(AudioFloatingService.class,
                () -> audio.createAudioService(JSONObject.parseObject("{\"id\":7,\"cover\":\"/sdcard/covers/7.png\"}"), js)));
        say("user taps play/pause, then the cover");
        audioWindow.findViewById(R.id.btn_pause_play).performClick();
        // A drag of 0, 0 sends only a down and an up at one point, which the overlay takes as a
        // tap on the cover.
        PluginHost.drag(audioWindow.findViewById(R.id.cover_image), 0, 0);
        say("JS -> AudioPlayer.switchAudio({id:8, cover}); user taps the cover");
        audio.switchAudio(JSONObject.parseObject("{\"id\":8,\"cover\":\"/sdcard/covers/8.png\"}"));
        PluginHost.drag(audioWindow.findViewById(R.id.cover_image), 0, 0);
        say("user closes the audio overlay");
        audioWindow.findViewById(R.id.btn_close).performClick();

        AliVodPlayer vod = PluginHost.module(page, AliVodPlayer.class);
        say("JS -> AliVodPlayer.createVodPlayer({id:3, url, currentPosition:65432})");
        ViewGroup videoWindow = (ViewGroup) PluginHost.window(PluginHost.serve(VideoFloatingService.class,
                () -> vod.createVodPlayer(JSONObject.parseObject("{\"id\":3,\"url\":\"https://v.example/3.mp4\",\"currentPosition\":65432}"), js)));
        say("JS -> AliVodPlayer.isShow(): " + vod.isShow());
        say("JS -> AliVodPlayer.createVodPlayer({id:4, url})");
        vod.createVodPlayer(JSONObject.parseObject("{\"id\":4,\"url\":\"https://v.example/4.mp4\"}"), js);
        say("user taps the player's back button");
        ((ViewGroup) videoWindow.getChildAt(1)).getChildAt(0).performClick();
        say("JS -> AliVodPlayer.isShow(): " + vod.isShow());

        say("the user refuses a permission");
        // Empty arrays are what Android passes when a permission request is interrupted. Whatever
        // the module answers is printed by js.
        vod.onRequestPermissionsResult(999, new String[0], new int[0]);
    }
}
