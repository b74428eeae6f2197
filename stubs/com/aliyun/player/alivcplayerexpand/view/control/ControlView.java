/*
 * The hide listener fires only when a single tap hides the back label, and the tap first reaches
 * the single-tap listener with its x. Every touch also goes to the move listener, whose result is
 * ignored, and onTouchEvent always consumes the event.
 */
package com.aliyun.player.alivcplayerexpand.view.control;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aliyun.player.alivcplayerexpand.listener.OnSingleTagListener;

/**
 * Stand-in for the Aliyun player's control layer (the player is not served here): a back button
 * over the video. Every touch goes to the move listener; a single tap goes to the single-tap
 * listener and shows or hides the controls.
 */
public class ControlView extends FrameLayout {
    public interface OnMoveTouchListener {
        boolean onMoveTouch(View v, MotionEvent event);
    }

    public interface OnBackClickListener {
        void onClick();
    }

    public interface OnControlViewHideListener {
        void onControlViewHide();
    }

    private final TextView backView;
    private final GestureDetector gestureDetector;
    private OnMoveTouchListener onMoveTouchListener;
    private OnSingleTagListener onSingleTagListener;
    private OnControlViewHideListener onControlViewHideListener;

    public ControlView(Context context) {
        super(context);
        backView = new TextView(context);
        backView.setText("Back");
        backView.setTextColor(Color.WHITE);
        backView.setBackgroundColor(0xCC263238);
        backView.setPadding(16, 8, 16, 8);
        addView(backView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onSingleTagListener != null) {
                    onSingleTagListener.onSingleTag((int) e.getX());
                }
                boolean hide = backView.getVisibility() == VISIBLE;
                backView.setVisibility(hide ? GONE : VISIBLE);
                if (hide && onControlViewHideListener != null) {
                    onControlViewHideListener.onControlViewHide();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        if (onMoveTouchListener != null) {
            onMoveTouchListener.onMoveTouch(this, event);
        }
        return true;
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        backView.setOnClickListener(v -> listener.onClick());
    }

    public void setOnMoveTouchListener(OnMoveTouchListener listener) {
        onMoveTouchListener = listener;
    }

    public void setOnSingleTagListener(OnSingleTagListener listener) {
        onSingleTagListener = listener;
    }

    public void setOnControlViewHideListener(OnControlViewHideListener listener) {
        onControlViewHideListener = listener;
    }
}
