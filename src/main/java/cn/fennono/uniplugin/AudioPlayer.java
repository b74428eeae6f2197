/*
 * Connects uni-app JavaScript to audio playback running in AudioFloatingService.
 * createAudioService stores the newest Audio in lastAudio, checks overlay permission, then starts
 * and binds the service. When the connection arrives, the service plays lastAudio, and each
 * message it sends is forwarded to the current jsCallback. After binding, playAudio, pauseAudio,
 * switchAudio and stopAudio pass straight to the service; before binding, and after a disconnect,
 * they do nothing. The fields jsCallback, lastAudio, bound and audioFloatingService are shared
 * between the JS methods and the connection callbacks.
 */
package cn.fennono.uniplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import cn.fennono.model.Audio;
import cn.fennono.service.AudioFloatingService;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Arrays;

public class AudioPlayer extends UniModule implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = "AudioPlayer";
    /**
     * Replaced by each createAudioService call that has non-null urls. Service data and permission
     * results are sent to whichever callback is current when they arrive.
     */
    public JSCallback jsCallback;
    private Audio lastAudio;
    Intent serviceIntent;
    /**
     * Set only in onServiceConnected. A createAudioService call made before the connection arrives
     * runs the start-and-bind branch again.
     */
    private boolean bound = false;
    //公共的错误码
    private final static int ErrorCodeCommon = 500;
    private AudioFloatingService audioFloatingService;
    private FragmentActivity fragmentActivity;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");

            AudioFloatingService.LocalBinder binder = (AudioFloatingService.LocalBinder) service;
            audioFloatingService = binder.getService(fragmentActivity);
            bound = true;

            // Plays lastAudio, the newest audio requested, even if several calls arrived while
            // the bind was pending.
            audioFloatingService.playAudio(lastAudio);
            // Each service message is wrapped as code 0 with an empty message. invokeAndKeepAlive
            // allows the JS callback to be called repeatedly.
            binder.setCallback(data -> {
                Log.d(TAG, "onDataReceived:" + data.toString());
                jsCallback.invokeAndKeepAlive(buildResponse(0, data, ""));
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // With the reference cleared, all playback methods become no-ops until
            // createAudioService binds again.
            audioFloatingService = null;
            bound = false;
        }
    };

    //region audio player
    @UniJSMethod(uiThread = true)
    public void createAudioService(JSONObject urls, UniJSCallback callback) {
        // Null urls are reported only through a callback kept from an earlier call. The callback
        // passed now is dropped.
        if (urls == null) {
            if (jsCallback != null) {
                jsCallback.invokeAndKeepAlive(buildResponse(ErrorCodeCommon, null, "参数错误"));
            }
            return;
        }
        if (callback != null) {
            jsCallback = callback;
        } else {
            // Without a JS callback, responses are only logged, so later invokes never run on a
            // null field.
            jsCallback = new JSCallback() {
                @Override
                public void invoke(Object data) {
                    Log.e(TAG, "invokeAndKeepAlive: " + data);
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    Log.e(TAG, "invokeAndKeepAlive: " + data);
                }
            };
        }
        // lastAudio is replaced before the permission check, so playAudio later replays this audio
        // even if this call stops early.
        Audio audio = new Audio(urls);
        lastAudio = audio;
        if (!bound) {
            // The host context must be a FragmentActivity, or this cast throws.
            fragmentActivity = (FragmentActivity) mUniSDKInstance.getContext();
            serviceIntent = new Intent(fragmentActivity, AudioFloatingService.class);
            serviceIntent.putExtra("activity_intent", fragmentActivity.getIntent());
            // Without overlay permission the settings screen opens and this call ends, with
            // lastAudio already replaced. JS must call again after granting.
            if (!getAlertPermissions()) {
                Log.e(TAG, "init:not permissions");
                jsCallback.invokeAndKeepAlive(buildResponse(ErrorCodeCommon, null, "权限不足"));
                return;
            }
            // From API 26 a background-started service must be a foreground service, and Android
            // requires it to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fragmentActivity.startForegroundService(serviceIntent);
            } else {
                fragmentActivity.startService(serviceIntent);
            }
            // BIND_AUTO_CREATE creates the service if needed. playAudio runs later in
            // onServiceConnected, not here.
            fragmentActivity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        } else {
            // While bound, the new audio plays at once instead of waiting for a connection.
            if (audioFloatingService != null) {
                audioFloatingService.playAudio(audio);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void playAudio() {
        // Replays lastAudio, which is the audio last set by createAudioService or switchAudio.
        if (audioFloatingService != null) {
            audioFloatingService.playAudio(lastAudio);
        }
    }

    @UniJSMethod(uiThread = true)
    public void pauseAudio() {
        if (audioFloatingService != null) {
            audioFloatingService.pauseAudio();
        }
    }

    /**
     * Ignored before the service connects. lastAudio is then left unchanged as well.
     */
    @UniJSMethod(uiThread = true)
    public void switchAudio(JSONObject urls) {
        if (audioFloatingService != null) {
            Audio audio = new Audio(urls);
            lastAudio = audio;
            // lastAudio is updated before the switch, so a later playAudio plays the switched-to
            // audio.
            audioFloatingService.switchAudio(audio);
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopAudio() {
        if (audioFloatingService != null) {
            // Stops playback only. The service stays bound, so play and switch calls still reach
            // it.
            audioFloatingService.stopAudio();
        }
    }


    //endregion

    //region tools
    private JSONObject buildResponse(int code, Object data, String message) {
        // Every response has the shape {code, data, message}: code 0 for data, ErrorCodeCommon for
        // failures.
        JSONObject response = new JSONObject();
        response.put("code", code);
        response.put("data", data);
        response.put("message", message);
        return response;
    }

    /**
     * 获取浮窗权限
     */
    private boolean getAlertPermissions() {
        boolean granted = true;
        // Below API 23 the overlay permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0+采用这样的方法
            if (!Settings.canDrawOverlays(mUniSDKInstance.getContext())) {
                // Opens this package's overlay settings screen with request code 999 and returns
                // false at once. The user's choice is not waited for.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 999);
                granted = false;
            }
        } else {
            granted = true;
        }
        return granted;
    }


    //请求权限后回调的方法
    //参数： requestCode  是我们自己定义的权限管理码用来和其他申请权限申请返回结果区分
    //参数： permissions  是我们申请的权限数组
    //参数： grantResults 是我们申请权限的结果数据 里面存放的都是These values will be
    //PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //监测是否有 拒绝 权限的申请
        switch (requestCode) {
            case 999: {
                // An empty result array, as after a cancelled request, counts as denied and sends
                // the error to JS.
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "已有全部权限===");
                } else {
                    jsCallback.invokeAndKeepAlive(buildResponse(ErrorCodeCommon, null, "权限不足，请先授权"));
                }
                break;
            }
        }
        // Logged for every request code, including codes this switch does not handle.
        Log.e(TAG, "onRequestPermissionsResult: " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
//endregion
}
