package cn.ralvitor.ecalendar.tools.almanac;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for the almanac's large calligraphic texts (lunar day, month, year): uses the bundled
 * etouch_cg.ttf when the asset is there, the default face otherwise.
 */
public class ETAlmanacTextView extends TextView {
    private static Typeface almanacFace;
    private static boolean faceLoaded;

    public ETAlmanacTextView(Context context) {
        super(context);
        applyFace(context);
    }

    public ETAlmanacTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFace(context);
    }

    public ETAlmanacTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFace(context);
    }

    private void applyFace(Context context) {
        if (isInEditMode()) {
            return;
        }
        synchronized (ETAlmanacTextView.class) {
            if (!faceLoaded) {
                faceLoaded = true;
                try {
                    almanacFace = Typeface.createFromAsset(context.getAssets(), "etouch_cg.ttf");
                } catch (Exception e) {
                    almanacFace = null;
                }
            }
        }
        if (almanacFace != null) {
            setTypeface(almanacFace);
        }
    }
}
