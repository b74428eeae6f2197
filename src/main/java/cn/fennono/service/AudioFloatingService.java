/*
 * Shows a draggable floating overlay with an audio cover image, a play/pause button and a close
 * button, and relays the user's taps on it to a bound client as JSON messages. The client binds,
 * gets the service through LocalBinder.getService, registers a Callback, and then drives the
 * overlay through playAudio, pauseAudio, switchAudio and stopAudio. The overlay is built and added
 * to the window manager in onCreate, so it is visible from the start. onStartCommand supplies the
 * intent that a cover tap launches. Taps send "resume", "play", "pause" or "stop" actions back
 * through the binder's callback. The service also observes the process lifecycle, but only logs
 * those events.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cn.fennono.model.Audio;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;

import uni.dcloud.io.uniplugin_module.R;

public class AudioFloatingService extends Service implements LifecycleEventObserver {
    public static final String TAG = "AudioFloatingService";

    private WindowManager windowManager;
    private View floatingView;
    private ImageView coverView;
    private ImageView ctrView;
    private ImageView closeView;
    /**
     * Last audio whose cover was loaded; switchAudio replaces it only for an audio with a
     * non-empty cover, and the cover-tap message reads its id and cover.
     */
    private Audio currentAudio;

    /**
     * Set only in onStartCommand, which runs after onCreate, so a cover tap relies on the service
     * having been started and not just bound.
     */
    private Intent activityIntent;

    private FragmentActivity fragmentActivity;

    /**
     * One binder instance for the service's lifetime, so the callback stored in it stays in place
     * across binds and is shared by every click handler below.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Shows the pause icon because audio is now playing; the play/pause click handler reads this
     * icon back as the playing state.
     */
    public void playAudio(Audio audio) {
        Log.i(TAG, "playAudio");
        ctrView.setImageResource(R.drawable.ic_pause);
        if (floatingView.getVisibility() == View.GONE) {
            floatingView.setVisibility(View.VISIBLE);
        }
        // A null audio leaves the cover and currentAudio as they were, because switchAudio ignores
        // it.
        switchAudio(audio);
    }

    public void pauseAudio() {
        Log.i(TAG, "pauseAudio");
        ctrView.setImageResource(R.drawable.ic_play);
    }

    /**
     * Hides the overlay without removing it from the window manager, so playAudio can show it
     * again.
     */
    public void stopAudio() {
        floatingView.setVisibility(View.GONE);
    }

    public void switchAudio(Audio audio) {
        Log.i(TAG, "switchAudio");
        // An audio with a null or empty cover changes nothing, not even currentAudio.
        if (audio != null && audio.getCover() != null && !audio.getCover().isEmpty()) {
            currentAudio = audio;
            Glide.with(this).load(currentAudio.getCover()).into(coverView);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.e(TAG, "onStartCommand");

        // The intent launched when the cover is clicked; each start command replaces it. A sticky
        // restart passes no intent, so the app's launch intent stands in.
        activityIntent = intent != null ? intent.getParcelableExtra("activity_intent") : getPackageManager().getLaunchIntentForPackage(getPackageName());

        return START_STICKY;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");

        // 监听应用程序的前后台状态变化
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = getLayoutParams();

        // 获取屏幕尺寸
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Converts the 80dp by 112dp cover size to pixels for the current density; at density 3
        // this gives 240 by 336 px.
        int cover_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        int cover_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 112, getResources().getDisplayMetrics());
        // 设置悬浮窗的初始位置
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Places the overlay against the right edge; on a 1080 px wide screen at density 3, x =
        // 1080 - 240 = 840.
        params.x = screenWidth - cover_width;
        // Places the overlay 1200 px above the cover's bottom-aligned position; on a 2340 px tall
        // screen at density 3, y = 2340 - 336 - 1200 = 804.
        params.y = (screenHeight - cover_height - 1200);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the window manager, not a view hierarchy, owns this
        // view.
        floatingView = inflater.inflate(R.layout.audio_float_window, null);
        floatingView.setVisibility(View.VISIBLE);

        windowManager.addView(floatingView, params);

        coverView = floatingView.findViewById(R.id.cover_image);
        coverView.setVisibility(View.VISIBLE);

        // 处理拖动
        coverView.setOnTouchListener(new View.OnTouchListener() {

            // A tap counts as a click only if the finger lifts within 200 ms and moves less than
            // 10 px on each axis; anything longer or farther is treated as a drag.
            private static final int MAX_CLICK_DURATION = 200;
            private static final int MAX_CLICK_DISTANCE = 10;

            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long startClickTime;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Records the window position and the raw screen touch point so that each move
                    // is computed from these origins and not added up step by step.
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        startClickTime = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        long clickDuration = System.currentTimeMillis() - startClickTime;
                        float moveDistanceX = Math.abs(event.getRawX() - initialTouchX);
                        float moveDistanceY = Math.abs(event.getRawY() - initialTouchY);
                        // performClick runs the cover's OnClickListener below, because consuming
                        // the touch events here would otherwise stop the normal click from firing.
                        if (clickDuration < MAX_CLICK_DURATION && moveDistanceX < MAX_CLICK_DISTANCE && moveDistanceY < MAX_CLICK_DISTANCE) {
                            // 处理点击事件
                            view.performClick();
                        }
                        return true;
                    // Moves the window by the finger's offset from the down point; with a down at
                    // raw (500, 800) and window (300, 400), a move to (520, 790) puts the window
                    // at (320, 390).
                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                }
                return false;
            }
        });
        // 处理点击
        coverView.setOnClickListener(view -> {
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP with
            // CLEAR_TOP brings back an existing instance instead of stacking a new one.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activityIntent);

            // 将信息发送给前端
            if (currentAudio != null) {
                ((LocalBinder) binder).sendMsgActivity(JSONObject.parseObject("{\"action\":\"resume\",\"id\":" + currentAudio.getId() + ",\"bg\":\"" + currentAudio.getCover() + "\"}"));
            } else {
                ((LocalBinder) binder).sendMsgActivity(JSONObject.parseObject("{\"action\":\"resume\"}"));
            }
        });

        // 处理关闭按钮点击
        closeView = floatingView.findViewById(R.id.btn_close);
        // Hides the overlay and tells the client to stop; the service keeps running and the
        // overlay stays attached for later playAudio calls.
        closeView.setOnClickListener(view -> {
            floatingView.setVisibility(View.GONE);
            stopAudio();

            ((LocalBinder) binder).sendMsgActivity(JSONObject.parseObject("{\"action\":\"stop\"}"));
        });

        // 处理播放按钮点击
        ctrView = floatingView.findViewById(R.id.btn_pause_play);
        ctrView.setOnClickListener(view -> {
            // The displayed icon is the only play state kept: the pause icon means playing, so a
            // tap pauses, and any other icon means paused, so a tap plays.
            if (ctrView.getDrawable().getConstantState().equals(getResources().getDrawable(R.drawable.ic_pause).getConstantState())) {
                pauseAudio();
                ((LocalBinder) binder).sendMsgActivity(JSONObject.parseObject("{\"action\":\"pause\"}"));
            } else {
                // Passing null only switches the icon and shows the overlay, keeping the current
                // cover.
                playAudio(null);
                ((LocalBinder) binder).sendMsgActivity(JSONObject.parseObject("{\"action\":\"play\"}"));
            }
        });

        startForegroundService();
    }

    /**
     * TYPE_APPLICATION_OVERLAY is the overlay type from Android O on and TYPE_PHONE is used before
     * it; FLAG_NOT_FOCUSABLE keeps key input going to the windows underneath, and the size wraps
     * the inflated layout.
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
     * Runs the service in the foreground on Android O and later only; older versions skip the
     * notification. The channel id and notification id 1 are the same ones the video service uses.
     */
    private void startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "floating_window_service";
            // IMPORTANCE_NONE creates the channel the foreground notification needs while keeping
            // that notification out of sight.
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
        // Unregisters from the process-wide lifecycle owner, which outlives this service, so the
        // destroyed service is no longer held or called.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        // removeView throws if the view is not attached, so the exception is caught to let
        // super.onDestroy still run.
        try {
            if (floatingView != null)
                windowManager.removeView(floatingView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
                Log.e(TAG, "onStateChanged: ON_CREATE");
                break;
            case ON_START:
                Log.e(TAG, "onStateChanged: ON_START");
                break;
            case ON_RESUME:
                Log.e(TAG, "onStateChanged: ON_RESUME");
                break;
            case ON_PAUSE:
                Log.e(TAG, "onStateChanged: ON_PAUSE");
                break;
            case ON_STOP:
                Log.e(TAG, "onStateChanged: ON_STOP");
                break;
            case ON_DESTROY:
                Log.e(TAG, "onStateChanged: ON_DESTROY");
                break;
            default:
                break;
        }
    }

    /**
     * Hands the service to a client in the same process and carries the one callback that every
     * overlay tap reports to.
     */
    public class LocalBinder extends Binder {
        public AudioFloatingService getService(FragmentActivity fa) {
            // Stores the client's activity in the service each time a client asks for the service.
            fragmentActivity = fa;
            return AudioFloatingService.this;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        private Callback callback;

        /**
         * Messages are dropped when no callback is set.
         */
        public void sendMsgActivity(JSONObject obj) {
            if (callback != null) {
                callback.onDataReceived(obj);
            }
        }
    }
}
