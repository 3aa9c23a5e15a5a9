/*
 * Abstract RelativeLayout base for video views: it passes the three standard constructors through
 * and requires subclasses to implement prepareVideo.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class ETVideoBaseView extends RelativeLayout {

    public ETVideoBaseView(Context context) {
        super(context);
    }

    public ETVideoBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ETVideoBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    public abstract void prepareVideo();
}
