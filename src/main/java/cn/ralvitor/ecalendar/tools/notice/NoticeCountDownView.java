/*
 * Shows a title and a countdown to targetTime, refreshed by a Runnable posted to the main looper
 * once a second. setTime restarts the loop. The loop stops itself when the view is detached or the
 * target has passed, and attaching again restarts it for a target that was set.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar counting down to the next notice: its title and "N天 HH:MM:SS" to the given time,
 * ticking every second while shown.
 */
public class NoticeCountDownView extends LinearLayout {
    private final TextView titleView;
    private final TextView timeView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long targetTime = 0;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateTime();
            // Checked after the update, so the last text shown is 00:00:00 once the target passes.
            if (isAttachedToWindow() && targetTime > System.currentTimeMillis()) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public NoticeCountDownView(Context context) {
        this(context, null);
    }

    public NoticeCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        titleView = new TextView(context);
        timeView = new TextView(context);
        timeView.setTextSize(20);
        addView(titleView);
        addView(timeView);
    }

    public void setRootBackground(int resId) {
        setBackgroundResource(resId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** The time (ms) counted down to. */
    public void setTime(long time) {
        targetTime = time;
        // Pending ticks are removed first, so only one loop runs when setTime is called
        // repeatedly.
        handler.removeCallbacks(tick);
        tick.run();
    }

    /** The text shown for the time left, e.g. "3天 04:05:06". */
    public String getTimeText() {
        return timeView.getText().toString();
    }

    private void updateTime() {
        // Past targets clamp to 0 seconds. Example: 273906 s gives 3 days, and 273906 % 86400 =
        // 14706 gives 4 h, 5 min and 6 s, shown as 3天 04:05:06.
        long left = Math.max(0, targetTime - System.currentTimeMillis()) / 1000;
        long days = left / 86400;
        long h = left % 86400 / 3600;
        long m = left % 3600 / 60;
        long s = left % 60;
        // The day part is left out under one day, and hours then run from 00 to 23.
        timeView.setText((days > 0 ? days + "天 " : "") + String.format("%02d:%02d:%02d", h, m, s));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // targetTime 0 means it was never set, so no loop starts.
        if (targetTime > 0) {
            setTime(targetTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending ticks are dropped, so the handler stops updating a detached view.
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
