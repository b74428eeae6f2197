/*
 * Connects uni-app JavaScript to a floating video player running in VideoFloatingService.
 * createVodPlayer stores the requested Video in lastVideo, checks overlay permission, then starts
 * and binds the service. When the connection arrives, the service is given the newest lastVideo,
 * and every message it sends is forwarded to the current jsCallback. Once bound, later
 * createVodPlayer calls go straight to the service, and isShow and destroyVodPlayer query or stop
 * it. The fields jsCallback, lastVideo, bound and videoFloatingService are shared between the JS
 * methods and the connection callbacks.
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

import cn.fennono.model.Video;
import cn.fennono.service.Callback;
import cn.fennono.service.VideoFloatingService;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Arrays;

public class AliVodPlayer extends UniModule implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = "AliVodPlayer";
    /**
     * Replaced by each createVodPlayer call that has non-null urls. Service events and permission
     * results are sent to whichever callback is current when they arrive.
     */
    public JSCallback jsCallback;
    private Video lastVideo;
    Intent serviceIntent;
    /**
     * Becomes true only in onServiceConnected. Between bindService and the connection it stays
     * false, so a createVodPlayer call in that window takes the start-and-bind branch again.
     */
    private boolean bound = false;
    //公共的错误码
    private final static int ErrorCodeCommon = 500;
    private VideoFloatingService videoFloatingService;
    private FragmentActivity fragmentActivity;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");

            VideoFloatingService.LocalBinder binder = (VideoFloatingService.LocalBinder) service;
            videoFloatingService = binder.getService(fragmentActivity);
            bound = true;

            // Reads lastVideo when the connection arrives, so the video set up is the newest one
            // requested, not the one that triggered the bind.
            videoFloatingService.setupPlayer(lastVideo);
            binder.setCallback(new Callback() {
                @Override
                public void onDataReceived(JSONObject data) {
                    Log.d(TAG, "onDataReceived:" + data.toString());
                    // Every service message is sent as code 0 with an empty message.
                    // invokeAndKeepAlive lets the same JS callback fire many times.
                    jsCallback.invokeAndKeepAlive(buildResponse(0, data, ""));
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Clearing both fields turns isShow and destroyVodPlayer into no-ops, and the next
            // createVodPlayer binds again.
            videoFloatingService = null;
            bound = false;
        }
    };

    //region vod player
    @UniJSMethod(uiThread = true)
    public void createVodPlayer(JSONObject urls, UniJSCallback callback) {
        // With null urls the error goes only to a callback kept from an earlier call. The callback
        // passed now is not stored.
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
        // Before the new video replaces it, the previous video is reported with its position
        // refreshed from the service, when the service is connected.
        if (lastVideo != null) {
            if (videoFloatingService != null) {
                lastVideo.setCurrentPosition(videoFloatingService.getCurrentPosition());
            }
            jsCallback.invokeAndKeepAlive(buildResponse(0, lastVideo.toJSONObject(), "上一次播放"));
        }
        Video video = new Video(urls);
        lastVideo = video;
        if (!bound) {
            // The host context must be a FragmentActivity, or this cast throws.
            fragmentActivity = (FragmentActivity) mUniSDKInstance.getContext();
            serviceIntent = new Intent(fragmentActivity, VideoFloatingService.class);
            serviceIntent.putExtra("activity_intent", fragmentActivity.getIntent());
            // lastVideo is already replaced at this point, so after granting permission JS must
            // call createVodPlayer again to start the service.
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
            // BIND_AUTO_CREATE creates the service if needed. The result arrives later through
            // connection, not during this call.
            fragmentActivity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        } else {
            if (videoFloatingService != null) {
                videoFloatingService.setupPlayer(video);
            }
        }
    }


    @UniJSMethod(uiThread = false)
    public boolean isShow() {
        // Runs off the UI thread so JS gets the value directly. It is false until the service
        // connects.
        if (videoFloatingService != null) {
            return videoFloatingService.isShowing();
        }
        return false;
    }


    @UniJSMethod(uiThread = true)
    public void destroyVodPlayer() {
        // Only the player is stopped. The service stays bound and bound stays true, so the next
        // createVodPlayer uses setupPlayer directly.
        if (videoFloatingService != null) {
            videoFloatingService.stopPlayer();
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
                // Opens this package's overlay settings screen and returns false at once. The
                // user's choice is not waited for.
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
                // An empty result array, as after a cancelled request, counts as denied.
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "已有全部权限===");
                } else {
                    jsCallback.invokeAndKeepAlive(buildResponse(ErrorCodeCommon, null, "权限不足，请先授权"));
                }
                break;
            }
        }
        Log.e(TAG, "onRequestPermissionsResult: " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
//endregion
}
