/*
 * Keeps the note body as the children of one vertical LinearLayout inside the scroll view. Text
 * lives in EditText blocks. Pictures are ImageViews and recordings are TextViews, each tagged with
 * a two-element array of kind (img or audio) and file path. lastFocusEdit follows the focused
 * block and decides where splitAtCursor cuts when something is inserted. removePart undoes a cut
 * by merging neighbouring blocks, and ensureTrailingEdit keeps a text block at the end. loadHtml
 * and getHtmlText convert between this child list and html, relying on the tags to tell parts
 * apart.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.bean.AudioItem;
import cn.ralvitor.ecalendar.view.ETScrollView;

/**
 * The note body: text blocks with pictures and recordings between them, saved as html
 * (text with &lt;br&gt;, &lt;img src&gt;, &lt;audio&gt;&lt;source src&gt;). A picture or recording
 * is inserted at the cursor, splitting the text block there. Tapping a picture or recording is
 * reported to the listener; a long press deletes it.
 */
public class RichTextEditor extends ETScrollView {

    /** One part of the body: type 0 text, 1 picture, 2 recording. */
    public static class RichTextItem {
        /**
         * Any value other than 1 or 2 is handled as text by loadHtml and RecordView.
         */
        public int type;
        public String text = "";
        public String imagePath = "";
        public String mediaId = "";
        public String audioPath = "";
        public String audioName = "";
        public int audioSize;
        public long audioDuration;
    }

    public interface RichTextListener {
        /** A picture (pathName = its path, path "") or a recording (pathName "", path) was deleted. */
        void onDelete(String pathName, String path);

        void onImageClick(String imagepath);

        void onVoiceClick(String path);
    }

    private LinearLayout allLayout;
    private RichTextListener listener;
    /**
     * The block that receives inserts. It is null only between loadHtml clearing the layout and
     * ensureTrailingEdit. splitAtCursor still checks that it is a child before cutting it.
     */
    private EditText lastFocusEdit;
    /**
     * Stored so blocks created later get the same colours as those already shown.
     */
    private int hintColor = 0xffcfcfcf;
    private int textColor = 0xff222222;

    public RichTextEditor(Context context) {
        this(context, null);
    }

    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        allLayout = new LinearLayout(context);
        allLayout.setOrientation(LinearLayout.VERTICAL);
        addView(allLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The body starts with one hinted empty block, which takes inserts until another block
        // gains focus.
        EditText first = createEdit("写点什么吧", "");
        allLayout.addView(first);
        lastFocusEdit = first;
    }

    public void setRichEditTextListener(RichTextListener listener) {
        this.listener = listener;
    }

    public LinearLayout getAllLayout() {
        return allLayout;
    }

    private EditText createEdit(String hint, String text) {
        EditText edit = new EditText(getContext());
        // A transparent background makes the blocks read as one continuous page.
        edit.setBackgroundColor(0);
        edit.setGravity(Gravity.TOP);
        edit.setHint(hint);
        edit.setHintTextColor(hintColor);
        edit.setTextColor(textColor);
        edit.setText(text);
        // Gaining focus makes this block the insert target. Code paths that create blocks set
        // lastFocusEdit themselves.
        edit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    lastFocusEdit = (EditText) v;
                }
            }
        });
        return edit;
    }

    /** The body becomes this plain text. */
    public void setText(String text) {
        // Replaces every part, pictures and recordings included, with a single block.
        allLayout.removeAllViews();
        EditText edit = createEdit("写点什么吧", text == null ? "" : text);
        allLayout.addView(edit);
        lastFocusEdit = edit;
    }

    public void setHintTextColor(int color) {
        hintColor = color;
        // Only EditText children carry a hint, so the recording labels are skipped.
        for (int i = 0; i < allLayout.getChildCount(); i++) {
            if (allLayout.getChildAt(i) instanceof EditText) {
                ((EditText) allLayout.getChildAt(i)).setHintTextColor(color);
            }
        }
    }

    public void setTextColor(int color) {
        textColor = color;
        for (int i = 0; i < allLayout.getChildCount(); i++) {
            View v = allLayout.getChildAt(i);
            // EditText is a TextView, so this recolours both the text blocks and the recording
            // labels; pictures are untouched.
            if (v instanceof TextView) {
                ((TextView) v).setTextColor(color);
            }
        }
    }

    public void requestContentFocus() {
        if (lastFocusEdit != null) {
            lastFocusEdit.requestFocus();
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Shows saved html. The recordings' details come from voices. The handler hears 11 (loading),
     * 12 (done) and 15 (append the pictures missing from the html).
     */
    public void loadHtml(String html, Handler handler, ArrayList<AudioItem> voices) {
        if (handler != null) {
            // 11 is sent before any work; 12 and 15 are sent together only after the layout is
            // rebuilt.
            handler.sendEmptyMessage(11);
        }
        // The shared recording list is replaced, not added to, on every load. A size that is not a
        // whole number is stored as 0.
        AudioRecordCache.audioList = new ArrayList<>();
        if (voices != null) {
            for (AudioItem v : voices) {
                AudioRecordCache.AudioRecord r = new AudioRecordCache.AudioRecord();
                r.path = v.path;
                r.name = v.name;
                r.mediaId = "";
                try {
                    r.size = Integer.parseInt(v.size);
                } catch (Exception e) {
                    r.size = 0;
                }
                r.duration = String.valueOf(v.duration);
                AudioRecordCache.audioList.add(r);
            }
        }
        ArrayList<RichTextItem> items;
        try {
            items = HtmlParser.parse(html, null);
        } catch (Exception e) {
            items = new ArrayList<>();
            RichTextItem item = new RichTextItem();
            // On a parse failure the markup is stripped with Html.fromHtml and the whole body
            // becomes one text block.
            item.text = Html.fromHtml(html).toString();
            items.add(item);
        }
        allLayout.removeAllViews();
        lastFocusEdit = null;
        for (RichTextItem item : items) {
            if (item.type == 1) {
                addImageView(allLayout.getChildCount(), item.imagePath == null ? "" : item.imagePath.replace("file://", ""));
            } else if (item.type == 2) {
                addVoiceView(allLayout.getChildCount(), item.audioPath, item.audioName, (int) item.audioDuration);
            } else {
                View last = allLayout.getChildCount() > 0 ? allLayout.getChildAt(allLayout.getChildCount() - 1) : null;
                // Consecutive text items are appended to the same block, so a load does not leave
                // two text blocks side by side.
                if (last instanceof EditText) {
                    ((EditText) last).append(item.text);
                } else {
                    EditText edit = createEdit("", item.text);
                    allLayout.addView(edit);
                    // The last text block created ends up as the insert target.
                    lastFocusEdit = edit;
                }
            }
        }
        ensureTrailingEdit();
        if (handler != null) {
            handler.sendEmptyMessage(12);
            handler.sendEmptyMessage(15);
        }
    }

    private void ensureTrailingEdit() {
        // Adds an empty block when the body is empty or ends with a picture or recording, so there
        // is always somewhere to type after the last part. For example, [text, picture] becomes
        // [text, picture, empty]. The new block gets the hint only when it is the sole block.
        int n = allLayout.getChildCount();
        if (n == 0 || !(allLayout.getChildAt(n - 1) instanceof EditText)) {
            EditText edit = createEdit(n == 0 ? "写点什么吧" : "", "");
            allLayout.addView(edit);
            if (lastFocusEdit == null) {
                lastFocusEdit = edit;
            }
        }
        // Falls back to the last child, which the step above guarantees is an EditText.
        if (lastFocusEdit == null) {
            lastFocusEdit = (EditText) allLayout.getChildAt(allLayout.getChildCount() - 1);
        }
    }

    /** The body as html. */
    public String getHtmlText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < allLayout.getChildCount(); i++) {
            View v = allLayout.getChildAt(i);
            Object tag = v.getTag();
            if (v instanceof EditText) {
                String text = ((EditText) v).getText().toString();
                // Text is html-escaped before newlines become <br>, so typed characters such as <
                // and & are not read as markup.
                sb.append(TextUtils.htmlEncode(text).replace("\n", "<br>"));
            } else if (tag instanceof String[]) {
                String[] t = (String[]) tag;
                if ("img".equals(t[0])) {
                    sb.append("<img src=\"file://").append(t[1]).append("\"/>");
                } else {
                    sb.append("<audio controls=\"controls\"><source src=\"file://").append(t[1]).append("\"/></audio>");
                }
            }
        }
        return sb.toString();
    }

    /** Index of the cursor's text block in the body. */
    public int getCurrentCursorIndex() {
        // Returns the child count when there is no focused block, and -1 if that block is not a
        // child of the layout.
        return lastFocusEdit == null ? allLayout.getChildCount() : allLayout.indexOfChild(lastFocusEdit);
    }

    public int getLastIndex() {
        return allLayout.getChildCount() - 1;
    }

    /** The pictures among the body's parts from (included) to to (excluded). */
    public int countImages(int from, int to) {
        int n = 0;
        // from is clamped to 0 and to to the child count. For [text, picture, text, picture,
        // text], countImages(0, 3) is 1.
        for (int i = Math.max(0, from); i < to && i < allLayout.getChildCount(); i++) {
            Object tag = allLayout.getChildAt(i).getTag();
            if (tag instanceof String[] && "img".equals(((String[]) tag)[0])) {
                n++;
            }
        }
        return n;
    }

    /** Inserts the picture at the cursor (the text after the cursor moves below it). */
    public void insertImage(String path) {
        // Suppose block 0 holds abcdef with the cursor after c. It becomes abc at 0 and def at 1,
        // and the picture goes to index 1, giving [abc, picture, def]. The def block is now the
        // insert target.
        int index = splitAtCursor();
        addImageView(index, path);
    }

    public void insertImageAt(int index, String path) {
        // Places the picture after the part at index without splitting any text, clamped into the
        // layout. Index -1 puts it first. getLastIndex() appends it, and ensureTrailingEdit then
        // adds an empty block below.
        addImageView(Math.max(0, Math.min(index + 1, allLayout.getChildCount())), path);
        ensureTrailingEdit();
    }

    /** Inserts the recording at the cursor. */
    public void insertVoice(String path, String name, int duration, String mediaId, long size) {
        // Same cut as insertImage, so the recording sits between the two halves of the text block.
        int index = splitAtCursor();
        addVoiceView(index, path, name, duration);
    }

    public void removeImage(String path) {
        // Walks backwards because removePart shifts later children, including a merged block. Any
        // tagged part with this path is removed, picture or recording, and no listener is told.
        for (int i = allLayout.getChildCount() - 1; i >= 0; i--) {
            Object tag = allLayout.getChildAt(i).getTag();
            if (tag instanceof String[] && TextUtils.equals(((String[]) tag)[1], path)) {
                removePart(i);
            }
        }
    }

    /** Splits the cursor's block at the cursor; returns the index for the new part. */
    private int splitAtCursor() {
        // Without a usable target, the new part goes just before the trailing empty block, that
        // is, at the end of the content.
        if (lastFocusEdit == null || allLayout.indexOfChild(lastFocusEdit) < 0) {
            ensureTrailingEdit();
            return allLayout.getChildCount() - 1;
        }
        int index = allLayout.indexOfChild(lastFocusEdit);
        Editable text = lastFocusEdit.getText();
        // getSelectionStart can be -1 without a selection, and the clamp treats that as the
        // block's start. The min calls guard against a cursor past the end.
        int cursor = Math.max(0, lastFocusEdit.getSelectionStart());
        String before = text.subSequence(0, Math.min(cursor, text.length())).toString();
        String after = text.subSequence(Math.min(cursor, text.length()), text.length()).toString();
        lastFocusEdit.setText(before);
        // The new block gets no hint, even if empty, and takes over as insert target. Its index is
        // where the caller inserts, which pushes the block down one place.
        EditText next = createEdit("", after);
        allLayout.addView(next, index + 1);
        lastFocusEdit = next;
        return index + 1;
    }

    private void addImageView(int index, final String path) {
        ImageView image = new ImageView(getContext());
        image.setAdjustViewBounds(true);
        // The tag marks this child as a picture for getHtmlText, countImages and removeImage.
        image.setTag(new String[]{"img", path});
        try {
            image.setImageBitmap(BitmapFactory.decodeFile(path));
        } catch (Throwable ignored) {
        }
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageClick(path);
                }
            }
        });
        image.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Looks up the current index at press time, since later inserts and removals shift
                // positions after creation.
                removePart(allLayout.indexOfChild(v));
                if (listener != null) {
                    listener.onDelete(path, "");
                }
                return true;
            }
        });
        // An index past the end appends the picture.
        allLayout.addView(image, Math.min(index, allLayout.getChildCount()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addVoiceView(int index, final String path, String name, int duration) {
        TextView voice = new TextView(getContext());
        voice.setTag(new String[]{"audio", path});
        voice.setTextColor(textColor);
        voice.setPadding(0, 20, 0, 20);
        // The label falls back to the file name when no name is given and ends with the duration
        // followed by a double quote.
        voice.setText("♪ " + (TextUtils.isEmpty(name) ? AdvanceFormatter.getFileName(path) : name) + "  " + duration + "\"");
        voice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVoiceClick(path);
                }
            }
        });
        voice.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The listener gets the recording path as the second argument, with the first left
                // empty.
                removePart(allLayout.indexOfChild(v));
                if (listener != null) {
                    listener.onDelete("", path);
                }
                return true;
            }
        });
        // Recordings get default layout params, while pictures are given full width.
        allLayout.addView(voice, Math.min(index, allLayout.getChildCount()));
    }

    /** Removes a part and joins the text blocks around it. */
    private void removePart(int index) {
        // Out-of-range indexes, such as -1 from indexOfChild on a view already gone, do nothing.
        if (index < 0 || index >= allLayout.getChildCount()) {
            return;
        }
        allLayout.removeViewAt(index);
        // Joins the neighbours only when the removed part sat between two text blocks. [one,
        // picture, two] becomes a single block holding one followed by two, and focus held by the
        // second block moves to the first.
        if (index > 0 && index < allLayout.getChildCount()
                && allLayout.getChildAt(index - 1) instanceof EditText && allLayout.getChildAt(index) instanceof EditText) {
            EditText prev = (EditText) allLayout.getChildAt(index - 1);
            EditText next = (EditText) allLayout.getChildAt(index);
            String joined = prev.getText().toString() + next.getText().toString();
            prev.setText(joined);
            allLayout.removeViewAt(index);
            if (lastFocusEdit == next) {
                lastFocusEdit = prev;
            }
        }
        // Re-adds a trailing block if the removal left the body empty or ending in a picture or
        // recording.
        ensureTrailingEdit();
    }
}
