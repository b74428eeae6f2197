/*
 * The progress tick reposts itself only while the VideoView is playing, so pause, stop or
 * completion ends it. start removes any pending tick before posting, so two ticks never run at
 * once.
 */
package com.aliyun.player.alivcplayerexpand.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.aliyun.player.alivcplayerexpand.listener.OnSingleTagListener;
import com.aliyun.player.alivcplayerexpand.view.control.ControlView;
import com.aliyun.player.source.UrlSource;

/**
 * Stand-in for the Aliyun player's view (a renderer not served here): Android's VideoView plays
 * under a ControlView. While it plays, the position and duration in milliseconds go to the
 * progress listener once a second.
 */
public class AliyunVodPlayerView extends FrameLayout {
    public interface OnProgressUpdateListener {
        void onUpdateProgress(long position, long duration);
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    private static final long PROGRESS_INTERVAL_MS = 1000;

    private final VideoView videoView;
    private final ControlView controlView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnProgressUpdateListener onProgressUpdateListener;
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) {
                if (onProgressUpdateListener != null) {
                    onProgressUpdateListener.onUpdateProgress(videoView.getCurrentPosition(), videoView.getDuration());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public AliyunVodPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controlView = new ControlView(context);
        addView(controlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLocalSource(UrlSource source) {
        videoView.setVideoURI(Uri.parse(source.getUri()));
    }

    public void start() {
        videoView.start();
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    /**
     * Pauses and keeps the source, so start plays on from here.
     */
    public void onStop() {
        handler.removeCallbacks(progressTick);
        videoView.pause();
    }

    /**
     * Stops playback and releases the player.
     */
    public void onDestroy() {
        handler.removeCallbacks(progressTick);
        videoView.stopPlayback();
    }

    public void seekTo(int position) {
        videoView.seekTo(position);
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public void setOnUpdateProgressListener(OnProgressUpdateListener listener) {
        onProgressUpdateListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        videoView.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressTick);
            listener.onCompletion();
        });
    }

    public void setOnControlViewHideListener(ControlView.OnControlViewHideListener listener) {
        controlView.setOnControlViewHideListener(listener);
    }

    public void setVlcMoveTouchListener(ControlView.OnMoveTouchListener listener) {
        controlView.setOnMoveTouchListener(listener);
    }

    public void setOnBackClickListener(ControlView.OnBackClickListener listener) {
        controlView.setOnBackClickListener(listener);
    }

    public void setOnSingleTagListener(OnSingleTagListener listener) {
        controlView.setOnSingleTagListener(listener);
    }
}
