/*
 * Draws a clickable run in R.color.color_596ba0 with no underline. Its background is trans_gray
 * while the caller has set it highlighted and trans otherwise. A tap first notifies the optional
 * listener, then hands a non-empty url to CommonUtils.handleUrl.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * A #topic# in a post's text: link-coloured, grey while pressed; a tap tells the listener and
 * opens the topic's link (if it has one).
 */
public class TopicSpan extends ClickableSpan {

    public interface TopicClickListener {
        void onLinkClick();
    }

    private final Context context;
    private final String url;
    private boolean highlighted = false;
    private TopicClickListener clickListener;

    public TopicSpan(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setClickListener(TopicClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // The highlighted flag is read only when the text is redrawn, so a change made through
        // setHighlighted shows after the next redraw.
        ds.bgColor = context.getResources().getColor(highlighted ? R.color.trans_gray : R.color.trans);
        ds.setColor(context.getResources().getColor(R.color.color_596ba0));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(@NonNull View widget) {
        // The listener hears every tap, even when there is no url to open.
        if (clickListener != null) {
            clickListener.onLinkClick();
        }
        if (!TextUtils.isEmpty(url)) {
            CommonUtils.handleUrl(widget.getContext(), url);
        }
    }
}
