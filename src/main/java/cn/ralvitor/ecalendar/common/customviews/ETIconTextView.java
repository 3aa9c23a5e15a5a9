package cn.ralvitor.ecalendar.common.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view showing an icon glyph beside counts (likes, comments, shares); the screens set its
 * text and colour to show the state.
 */
public class ETIconTextView extends TextView {
    public ETIconTextView(Context context) {
        super(context);
    }

    public ETIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
