/*
 * Holds a start Calendar and renders the elapsed time in update. Setting the start, attaching and
 * visibility changes all call update. Each update cancels the pending tick before perhaps posting
 * a new one, so at most one tick is queued.
 */
package com.ellazo.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Calendar;

/**
 * Shows the time passed since a moment as m:ss or h:mm:ss, ticking each second while it is
 * attached and visible. Without a moment it shows nothing.
 */
public class TextViewClock extends AppCompatTextView {

    Calendar startTime;

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public TextViewClock(Context context) {
        super(context);
    }

    public TextViewClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentTime(Calendar startTime) {
        this.startTime = startTime;
        update();
    }

    void update() {
        removeCallbacks(tick);
        if (startTime == null) {
            setText("");
            return;
        }
        // Clamped at 0, so a start in the future shows 0:00. For example, 3725 s gives hours 1,
        // 3725 / 60 % 60 = 2 and 3725 % 60 = 5, shown as 1:02:05.
        long seconds = Math.max(0, (System.currentTimeMillis() - startTime.getTimeInMillis()) / 1000);
        long hours = seconds / 3600;
        setText(hours > 0 ? String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60));
        if (isAttachedToWindow() && getVisibility() == VISIBLE) {
            // The delay lands the next tick on a whole second of uptime: at uptime 12345 ms it
            // waits 1000 - 345 = 655 ms.
            postDelayed(tick, 1000 - SystemClock.uptimeMillis() % 1000);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        // update is not called on detach, so the queued tick is removed here to keep it from
        // running once the view has left the window.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
