/*
 * Hosts a floating video player overlay in its own window and lets a bound client start, toggle
 * and stop playback while hearing back about progress, completion and the back button. onCreate
 * adds the overlay, hidden, to the window manager and wires the player's progress, drag and back
 * listeners. The client binds, calls LocalBinder.getService to also install the completion
 * listener, registers a Callback, and then calls setupPlayer and stopPlayer. Progress reports,
 * "end" and "back" messages travel to the client as JSON through the binder's
 * sendPlayerViewToActivity. onStartCommand supplies the intent the back button launches.
 */
package cn.fennono.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import cn.fennono.model.Video;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.player.alivcplayerexpand.listener.OnSingleTagListener;
import com.aliyun.player.alivcplayerexpand.view.control.ControlView;
import com.aliyun.player.alivcplayerexpand.widget.AliyunVodPlayerView;
import com.aliyun.player.source.UrlSource;

import uni.dcloud.io.uniplugin_module.R;

public class VideoFloatingService extends Service {
    public static final String TAG = "FloatingWindowService";

    private WindowManager windowManager;
    private View floatingView;
    private AliyunVodPlayerView floatingPlayerView;
    /**
     * Video last set up in setupPlayer; its id decides whether a new source is loaded or a repeat
     * request stops playback, and the back button writes the playback position into it.
     */
    private Video currentVideo;

    private Intent activityIntent;

    private FragmentActivity fragmentActivity;

    /**
     * One binder for the service's lifetime, so the callback set on it is shared by the progress,
     * completion and back listeners.
     */
    private final IBinder binder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * True only after onCreate has built the overlay and while it is visible; stopPlayer and the
     * back button make it false.
     */
    public boolean isShowing() {
        if (floatingView != null && floatingView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * Acts as a toggle: while the overlay is visible, a null video or one with the same id as
     * currentVideo stops playback instead of starting it.
     */
    public void setupPlayer(Video video) {
        Log.i(TAG, "setupPlayer");
        if (floatingView.getVisibility() == View.VISIBLE) {
            // 如果之前的播放界面存在
            if (video == null) {
                stopPlayer();
                return;
            }
            // 之前的播放界面存在且和当前一样，那么直接停止
            if (currentVideo != null && currentVideo.getId() == video.getId()) {
                stopPlayer();
                return;
            }
        }

        // Reached with null only when the overlay is hidden; it shows the overlay and resumes the
        // source already loaded, without changing currentVideo.
        if (video == null) {
            floatingView.setVisibility(View.VISIBLE);
            floatingPlayerView.start();
        } else {
            floatingView.setVisibility(View.VISIBLE);
            // 如果是两个id不一样的表示是才从列表中选择的
            if (currentVideo == null || (video.getId() != currentVideo.getId())) {
                UrlSource urlSource = new UrlSource();
                urlSource.setUri(video.getUrl());
                floatingPlayerView.setLocalSource(urlSource);
                floatingPlayerView.onStop();
            }
            Log.d(TAG, "Video：" + currentVideo);
            // 判断是否需要跳转
            if (video.getCurrentPosition() > 0) {
                floatingPlayerView.seekTo(video.getCurrentPosition());
            }

            currentVideo = video;

            floatingPlayerView.start();
        }
    }

    /**
     * Hides the overlay and stops the player but leaves currentVideo and the loaded source in
     * place; does nothing before onCreate has built the view.
     */
    public void stopPlayer() {
        if (floatingView != null) {
            Log.i(TAG, "stopPlayer");
            try {
                floatingView.setVisibility(View.GONE);
                floatingPlayerView.onStop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when the player view has not been created yet.
     */
    public int getCurrentPosition(){
        if (floatingPlayerView != null){
            return floatingPlayerView.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.e(TAG, "onStartCommand");

        // The intent launched by the back button; each start command replaces it. A sticky
        // restart passes no intent, so the app's launch intent stands in.
        activityIntent = intent != null ? intent.getParcelableExtra("activity_intent") : getPackageManager().getLaunchIntentForPackage(getPackageName());

        return START_STICKY;
    }

    @SuppressLint({"ClickableViewAccessibility", "CheckResult"})
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = getLayoutParams();
        // 设置悬浮窗的初始位置
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts the overlay 50 px from the left and 1000 px from the top in raw pixels, not
        // density-scaled values.
        params.x = 50;
        params.y = 1000;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        floatingView = inflater.inflate(R.layout.alivod_float_window, null);
        // Starts hidden, so nothing shows until setupPlayer is called.
        floatingView.setVisibility(View.GONE);

        windowManager.addView(floatingView, params);

        floatingPlayerView = floatingView.findViewById(R.id.aliVodPlayerView);
        floatingPlayerView.setOnControlViewHideListener(() -> Log.i(TAG, "onControlViewHide"));
        floatingPlayerView.setOnUpdateProgressListener(new AliyunVodPlayerView.OnProgressUpdateListener() {
            // Starts at 0, so the first progress update is always sent because the current time is
            // far more than 10 s past the epoch.
            private long startTime;

            @Override
            public void onUpdateProgress(long position, long duration) {
                long currentTime = System.currentTimeMillis();

                // 每 10 秒向页面发送一次进度
                if ((currentTime - startTime) > 10000) {
                    startTime = currentTime; // 更新上次执行的时间戳

                    Log.i(TAG, "onUpdateProgress：" + position + "，" + duration);

                    ((LocalBinder) binder).sendPlayerViewToActivity(JSONObject.parseObject("{\"action\":\"progress\",\"position\":" + (position / 1000) + ",\"duration\":" + (duration / 1000) + "}"));
                }
            }
        });
        // vod播放器中移动
        floatingPlayerView.setVlcMoveTouchListener(new ControlView.OnMoveTouchListener() {

            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onMoveTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Stores the window position and the raw touch point so that each move is an
                    // offset from this drag's start.
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    // Moves the window by the finger's offset from the down point; unlike the
                    // audio overlay there is no click test, so every move drags.
                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                }
                return false;
            }
        });
        // vod播放器中后退
        floatingPlayerView.setOnBackClickListener(new ControlView.OnBackClickListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onClick() {
                // 在新任务中启动，且若栈顶已是该 Activity 则复用现有实例
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(activityIntent);
                // 处理返回事件，例如导航到另一个活动或执行其他操作
                Log.i(TAG, "backButton click");
                try {
                    floatingView.setVisibility(View.GONE);
                    floatingPlayerView.onStop();

                    // Saves the player's position into currentVideo so the client can resume from
                    // it; with no currentVideo no "back" message is sent, though the overlay still
                    // hides.
                    if (currentVideo != null) {
                        currentVideo.setCurrentPosition(floatingPlayerView.getCurrentPosition());
                        JSONObject obj = new JSONObject();
                        obj.put("action", "back");
                        obj.put("video", currentVideo.toJSONObject());
                        ((LocalBinder) binder).sendPlayerViewToActivity(obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        startForegroundService();
    }

    /**
     * Overlay window type is TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before;
     * FLAG_NOT_FOCUSABLE leaves key input to the windows below.
     */
    private static WindowManager.LayoutParams getLayoutParams() {
        int layoutFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
        }
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * The foreground notification is posted only on Android O and later; its channel and id 1
     * match the audio service's.
     */
    private void startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "floating_window_service";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Floating Window Service",
                    NotificationManager.IMPORTANCE_NONE);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle("App is running")
                    .setContentText("Floating window is active")
                    .setCategory(Notification.CATEGORY_SERVICE)  // 标记为服务类通知
                    .build();

            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        try {
            // The view is removed from the window manager before the player is released; an
            // exception from either is printed so super.onDestroy still runs.
            if (floatingView != null)
                windowManager.removeView(floatingView);
            if (floatingPlayerView != null)
                floatingPlayerView.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Gives same-process clients the service and carries the single callback used for progress,
     * "end" and "back" messages.
     */
    public class LocalBinder extends Binder {
        public VideoFloatingService getService(FragmentActivity fa) {
            fragmentActivity = fa;
            // The completion listener is installed here, not in onCreate, and only once the player
            // view exists; each call replaces the previous listeners, and the single-tap listener
            // does nothing.
            if (floatingPlayerView != null) {
                floatingPlayerView.setOnSingleTagListener(new OnSingleTagListener() {
                    @Override
                    public void onSingleTag(int type) {
                    }
                });
                floatingPlayerView.setOnCompletionListener(() -> {
                    sendPlayerViewToActivity(JSONObject.parseObject("{\"action\":\"end\"}"));
                });
            }
            return VideoFloatingService.this;
        }

        /**
         * Drops the message when no callback has been set.
         */
        public void sendPlayerViewToActivity(JSONObject obj) {
            if (callback != null) {
                callback.onDataReceived(obj);
            }
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        private Callback callback;
    }
}
