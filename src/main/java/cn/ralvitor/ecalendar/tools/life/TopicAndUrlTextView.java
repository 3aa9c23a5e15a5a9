/*
 * A TextView that renders a list of text pieces, optionally cuts them to a line limit with a
 * clickable "...全文" link, and dispatches taps to topic, link and full-text spans itself.
 * setTextWithExpand fills the text and then posts appendExpandLink, which needs a finished layout
 * to count lines and measure the last allowed line. onTouchEvent uses findSpanAt to pick the span
 * under the finger on DOWN, keeps it in pressedSpan with highlighting, drops it if a MOVE leaves
 * it, and fires its onClick only on UP.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.bean.LifeTimePost;

import java.util.ArrayList;

public class TopicAndUrlTextView extends TextView {

    /**
     * Given to a pressed TopicSpan just before its click fires on ACTION_UP.
     */
    private TopicSpan.TopicClickListener customClickListener;

    /**
     * Set on ACTION_DOWN and returned from onTouchEvent, so the gesture is consumed only when it
     * started on a span.
     */
    private boolean spanPressed = false;
    private String topicName = "";
    public ClickableSpan pressedSpan;
    /**
     * When true, all touches go to TextView's own handling and span pressing is skipped.
     */
    private boolean useDefaultTouch = false;
    /**
     * Line limit for truncation; 0 or less means no limit and no expand link.
     */
    public int ownMaxLine = 0;

    public TopicAndUrlTextView(Context context) {
        super(context);
        initView();
    }

    public TopicAndUrlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public TopicAndUrlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    private void initView() {
        // The custom typeface is skipped on devices whose brand matches the fixed string.
        if (!Build.BRAND.equalsIgnoreCase("smartisan")) {
            Typeface fromAsset = Typeface.createFromAsset(getResources().getAssets(), "icomoon.ttf");
            setTypeface(fromAsset);
        }
        // Measured once here with the paint the view has at construction; appendExpandLink uses it
        // as the room needed after the last line.
        fullTextWidth = CommonUtils.measureText(this.getPaint(), "...全文");
    }

    public void setOwnMaxLine(int ownMaxLine) {
        this.ownMaxLine = ownMaxLine;
        // Values of 0 or less are stored but leave the TextView's own max lines unchanged.
        if (ownMaxLine > 0)setMaxLines(ownMaxLine);
    }

    public void setText(ArrayList<CharSequence> data) {
        setTextWithExpand(data, null);
    }

    /**
     * A null or empty list leaves the view empty; a null post means no truncation.
     */
    public void setTextWithExpand(ArrayList<CharSequence> data, final LifeTimePost post) {
        setText("");
        int length = data != null ? data.size() : 0;
        for (int i = 0; i < length; i++) {
            append(data.get(i));
        }
        // Posted so that getLineCount and getLayout reflect the newly appended text once the view
        // has been laid out.
        this.post(new Runnable() {
            @Override
            public void run() {
                appendExpandLink(post);
            }
        });
    }

    private int fullTextWidth = 0;

    private void appendExpandLink(LifeTimePost post) {
        // Both a positive ownMaxLine and a post are needed, since the post is what the "全文" span
        // opens.
        if (ownMaxLine <= 0 || post == null) return; //如果没有控制最大行
        int lineCount = getLineCount(); //获取这一段内容的全部行数
        int maxLine = ownMaxLine; //当前最大行数
        try {
            if (lineCount > maxLine) { //如果超过限定的行数
                int paddingRight = fullTextWidth; //"...全文"的宽度
                // If the last allowed line's right edge plus the suffix width reaches the layout
                // width, characters are cut from that line's end; the layout is read again after
                // each setText, so the second check measures the already shortened text.
                if (getLayout().getLineRight(ownMaxLine - 1) + paddingRight >= getLayout().getWidth()) {
                    //如果这行末尾加上 “...全文” 超出范围了，就截掉这行末尾的5个字符
                    setText(getText().subSequence(0, getLayout().getLineEnd(ownMaxLine - 1) - 5));
                    if (getLayout().getLineRight(ownMaxLine - 1) + paddingRight >= getLayout().getWidth()) {
                        //还超出范围的话，再截掉4个字符
                        setText(getText().subSequence(0, getLayout().getLineEnd(ownMaxLine - 1) - 4));
                    }
                } else {
                    // The line has room, so the text is cut exactly at the end of the last allowed
                    // line.
                    setText(getText().subSequence(0, getLayout().getLineEnd(ownMaxLine - 1)));
                }
                // A trailing newline would push "..." onto a new line, so it is dropped first.
                if (getText().toString().endsWith("\n") && getText().length() >= 1)
                    setText(getText().subSequence(0, getText().length() - 1));
                append("...");
                SpannableString sp = new SpannableString("全文");
                FullTextSpan span = new FullTextSpan(getContext(), post);
                // Only the "全文" part carries the span, so only it reacts to taps via findSpanAt.
                sp.setSpan(span, 0, sp.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                append(sp);
            }
        }catch(Exception e){

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (useDefaultTouch) {
            return super.onTouchEvent(event);
        }
        CharSequence text = getText();
        // Spans are looked up in this Spannable built from the current text.
        Spannable stext = Spannable.Factory.getInstance().newSpannable(text);

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            // CANCEL and UP both clear the highlight; only UP goes on to fire the click.
            case MotionEvent.ACTION_UP:
                if (pressedSpan != null) {
                    if (pressedSpan instanceof TopicSpan) {
                        ((TopicSpan) pressedSpan).setHighlighted(false);
                    } else if (pressedSpan instanceof LinkSpan) {
                        ((LinkSpan) pressedSpan).setHighlighted(false);
                    } else if (pressedSpan instanceof FullTextSpan) {
                        ((FullTextSpan) pressedSpan).setHighlighted(false);
                    }
                    if (action == MotionEvent.ACTION_UP) {
                        if (pressedSpan instanceof TopicSpan) {
                            ((TopicSpan) pressedSpan).setClickListener(customClickListener);
                        } else if (pressedSpan instanceof LinkSpan) {
                        }
                        pressedSpan.onClick(this);
                    }
                }
                pressedSpan = null;
                Selection.removeSelection(stext);
                break;
            case MotionEvent.ACTION_DOWN:
                // findSpanAt returns null when no span is under the touch, and then the gesture is
                // not consumed.
                pressedSpan = findSpanAt(this, stext, event);
                if (pressedSpan != null) {
                    if (pressedSpan instanceof TopicSpan) {
                        ((TopicSpan) pressedSpan).setHighlighted(true);
                    } else if (pressedSpan instanceof LinkSpan) {
                        ((LinkSpan) pressedSpan).setTag(topicName);
                        ((LinkSpan) pressedSpan).setHighlighted(true);
                    } else if (pressedSpan instanceof FullTextSpan) {
                        ((FullTextSpan) pressedSpan).setHighlighted(true);
                    }
                    Selection.setSelection(stext, stext.getSpanStart(pressedSpan), stext.getSpanEnd(pressedSpan));
                    spanPressed = true;
                } else {
                    spanPressed = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                ClickableSpan tempSpan = findSpanAt(this, stext, event);
                // Sliding off the pressed span cancels it, so a later UP fires nothing.
                if (pressedSpan != null && tempSpan != pressedSpan) {
                    if (pressedSpan instanceof TopicSpan) {
                        ((TopicSpan) pressedSpan).setHighlighted(false);
                    } else if (pressedSpan instanceof LinkSpan) {
                        ((LinkSpan) pressedSpan).setHighlighted(false);
                    } else if (pressedSpan instanceof FullTextSpan) {
                        ((FullTextSpan) pressedSpan).setHighlighted(false);
                    }
                    pressedSpan = null;
                    Selection.removeSelection(stext);
                }
                break;
        }

        return spanPressed;
    }

    /**
     * Turns the touch point into a text offset by removing padding and adding scroll, then picks a
     * span there in the order TopicSpan, LinkSpan, FullTextSpan. getOffsetForHorizontal gives the
     * nearest offset, so a touch past a line's end maps to that line's last character.
     */
    private ClickableSpan findSpanAt(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        TopicSpan topicSpans[] = buffer.getSpans(off, off, TopicSpan.class);
        if (topicSpans.length > 0) return topicSpans[0];
        LinkSpan linkSpans[] = buffer.getSpans(off, off, LinkSpan.class);
        if (linkSpans.length > 0) return linkSpans[0];
        FullTextSpan spans[] = buffer.getSpans(off, off, FullTextSpan.class);
        ClickableSpan span = null;
        if (spans.length > 0) span = spans[0];
        return span;
    }

    public void setCustomClickListener(TopicSpan.TopicClickListener customClickListener) {
        this.customClickListener = customClickListener;
    }
}
