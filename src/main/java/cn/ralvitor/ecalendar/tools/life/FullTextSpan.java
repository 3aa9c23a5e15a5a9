/*
 * A clickable span for the "full text" link. It is drawn in the link color with no underline, and
 * gets a gray background while highlighted. A click opens LifeDetailsActivity for the post.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.tools.life.bean.LifeTimePost;

/** The "full text" link after a shortened post: opens the post's detail page. */
public class FullTextSpan extends ClickableSpan {
    private final Context context;
    private final LifeTimePost post;
    private boolean highlighted = false;

    public FullTextSpan(Context context, LifeTimePost post) {
        this.context = context;
        this.post = post;
    }

    /**
     * The new background shows only after the text is redrawn, because updateDrawState reads this
     * flag.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // The trans color is the background used when the link is not highlighted.
        ds.bgColor = context.getResources().getColor(highlighted ? R.color.trans_gray : R.color.trans);
        ds.setColor(context.getResources().getColor(R.color.color_596ba0));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(@NonNull View widget) {
        // Without a post, a click does nothing.
        if (post == null) {
            return;
        }
        Intent intent = new Intent(widget.getContext(), LifeDetailsActivity.class);
        // The post id is sent as a string in "tid", and "isFromLifeCircle" is set to true for the
        // detail page.
        intent.putExtra("tid", post.id + "");
        intent.putExtra("isFromLifeCircle", true);
        // Android refuses to start an activity from a non-Activity context unless
        // FLAG_ACTIVITY_NEW_TASK is set, so the flag is added only in that case.
        if (!(widget.getContext() instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        widget.getContext().startActivity(intent);
    }
}
