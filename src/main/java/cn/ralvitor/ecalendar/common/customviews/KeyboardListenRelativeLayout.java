/*
 * Detects the soft keyboard from size changes alone. onSizeChanged keeps the tallest height seen
 * so far and counts a drop of more than a quarter of the screen height below it as the keyboard
 * showing. The state starts at INIT, moves to SHOW or HIDE only through that check, and each
 * change goes to the single listener.
 */
package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that tells when the soft keyboard opens or closes, judged by the layout being
 * squeezed (adjustResize) below its tallest height by more than a quarter of the screen.
 */
public class KeyboardListenRelativeLayout extends RelativeLayout {
    public static final int KEYBOARD_STATE_INIT = -1;
    public static final int KEYBOARD_STATE_HIDE = -2;
    public static final int KEYBOARD_STATE_SHOW = -3;

    public interface OnKeyboardStateChangedListener {
        void onKeyboardStateChanged(int state);
    }

    private OnKeyboardStateChangedListener listener;
    /**
     * Only grows, so it holds the height with the keyboard closed once the layout has been that
     * tall.
     */
    private int maxHeight = 0;
    private int state = KEYBOARD_STATE_INIT;

    public KeyboardListenRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardListenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardStateChangedListener(OnKeyboardStateChangedListener listener) {
        this.listener = listener;
    }

    public int getKeyboardState() {
        return state;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > maxHeight) {
            maxHeight = h;
        }
        int threshold = getResources().getDisplayMetrics().heightPixels / 4;
        // With a 1920 px screen the threshold is 480; with maxHeight 1700, h 1000 drops by 700 and
        // gives SHOW, while h 1500 drops by 200 and gives HIDE, or stays INIT if nothing was shown
        // before.
        int newState = maxHeight - h > threshold ? KEYBOARD_STATE_SHOW
                : (state == KEYBOARD_STATE_INIT ? KEYBOARD_STATE_INIT : KEYBOARD_STATE_HIDE);
        // The first sizing has oldh 0 and never fires, and INIT is never reported, so the first
        // callback is always SHOW.
        if (oldh != 0 && newState != state && newState != KEYBOARD_STATE_INIT) {
            state = newState;
            if (listener != null) {
                listener.onKeyboardStateChanged(state);
            }
        }
    }
}
