package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A title-bar button drawn as one icon glyph in text: clickable, centred, and dimmed while
 * pressed. setButtonType picks the glyph for the buttons the screens switch between.
 */
public class ETIconButtonTextView extends TextView {
    /** Back arrow. */
    public static final int TYPE_BACK = 2;
    /** Not collected: hollow star. */
    public static final int TYPE_COLLECT = 3;
    /** Back to the calendar home (the screen was opened from outside the app). */
    public static final int TYPE_HOME = 13;
    /** Collected: filled star. */
    public static final int TYPE_COLLECTED = 14;
    /** Enter edit mode. */
    public static final int TYPE_EDIT = 15;
    /** Leave edit mode. */
    public static final int TYPE_DONE = 16;

    private int buttonType = 0;

    public ETIconButtonTextView(Context context) {
        super(context);
        init();
    }

    public ETIconButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(true);
        setGravity(Gravity.CENTER);
    }

    /** Shows the glyph of type; an unknown type keeps the current text. */
    public void setButtonType(int type) {
        String glyph = glyphOf(type);
        if (glyph == null) {
            return;
        }
        buttonType = type;
        setText(glyph);
    }

    public int getButtonType() {
        return buttonType;
    }

    private static String glyphOf(int type) {
        switch (type) {
            case TYPE_BACK:
                return "\u2039";
            case TYPE_COLLECT:
                return "\u2606";
            case TYPE_HOME:
                return "\u2302";
            case TYPE_COLLECTED:
                return "\u2605";
            case TYPE_EDIT:
                return "\u270E";
            case TYPE_DONE:
                return "\u2713";
            default:
                return null;
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.5f : 1.0f);
    }
}
