/*
 * Builds a plain view tree for one stored note, loaded by id in the constructor, and hands it out
 * through getOldView. build lays out the header and then walks the parsed html items. Text becomes
 * TextViews, pictures become decoded ImageViews and recordings become tappable labels, and
 * newTitle is derived along the way. refreshGroupName reloads the note to update only the group
 * line, and prepareDestroy empties the tree and drops the listener.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.tools.ugc.UgcBeanLoader;

/**
 * Shows a note (rich html) read-only: title, group and date, then its text, pictures and
 * recordings in order. Tapping a recording asks the listener to play it.
 */
public class RecordView {

    public interface RecordClickListener {
        void playRecord(String path);
    }

    private final Activity activity;
    private final int noteId;
    private final ScrollView rootView;
    private final LinearLayout content;
    /**
     * Kept as a field so refreshGroupName can change its text without rebuilding the rest of the
     * content.
     */
    private final TextView groupView;
    private RecordClickListener listener;
    private CalendarEvent note;
    /**
     * Starts empty and is set only by build, so it stays empty when the note can't be loaded.
     */
    private String newTitle = "";

    public RecordView(Activity activity, int noteId) {
        this.activity = activity;
        this.noteId = noteId;
        rootView = new ScrollView(activity);
        // fills the old-data page in white: the page paints its container red behind it
        rootView.setBackgroundColor(android.graphics.Color.WHITE);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // These padding values are in pixels, not dp.
        content.setPadding(30, 30, 30, 30);
        rootView.addView(content);
        groupView = new TextView(activity);
        // build must come after this load because it reads note. A null note leaves the content
        // empty.
        note = UgcBeanLoader.load(activity, noteId);
        build();
    }

    public void setOnRecordClickListener(RecordClickListener listener) {
        this.listener = listener;
    }

    public View getOldView() {
        return rootView;
    }

    /** The title, or the first line of the text for a note without one. */
    public String getNewTitle() {
        return newTitle;
    }

    public void refreshGroupName() {
        // Reloads the whole note, not just its group, so later calls see the stored copy. The rest
        // of the layout is not rebuilt.
        note = UgcBeanLoader.load(activity, noteId);
        if (note != null) {
            groupView.setText("#" + AdvanceFormatter.getGroupName(activity, note.catId) + "#");
        }
    }

    public void prepareDestroy() {
        // After this, recording taps reach no listener, because the click handler checks for null.
        content.removeAllViews();
        listener = null;
    }

    private void build() {
        content.removeAllViews();
        if (note == null) {
            return;
        }
        TextView title = new TextView(activity);
        title.setTextSize(20);
        title.setText(note.title);
        content.addView(title);
        groupView.setText("#" + AdvanceFormatter.getGroupName(activity, note.catId) + "#");
        content.addView(groupView);
        TextView date = new TextView(activity);
        // isNormal equal to 1 is what marks the date as solar here; any other value passes false.
        date.setText(AdvanceFormatter.formatDate(note.syear, note.smonth, note.sdate, note.isNormal == 1)
                + " " + AdvanceFormatter.formatTime(note.shour, note.sminute));
        content.addView(date);
        ArrayList<RichTextEditor.RichTextItem> items;
        try {
            // A parse failure falls back to one text item holding the raw stored string, markup
            // and all.
            items = HtmlParser.parse(note.note, null);
        } catch (Exception e) {
            items = new ArrayList<>();
            RichTextEditor.RichTextItem item = new RichTextEditor.RichTextItem();
            item.text = note.note;
            items.add(item);
        }
        newTitle = note.title;
        for (RichTextEditor.RichTextItem item : items) {
            if (item.type == 1) {
                ImageView image = new ImageView(activity);
                image.setAdjustViewBounds(true);
                try {
                    image.setImageBitmap(BitmapFactory.decodeFile(item.imagePath.replace("file://", "")));
                } catch (Throwable ignored) {
                }
                content.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (item.type == 2) {
                // Copied to a final local so each label's click plays its own item's path.
                final String path = item.audioPath;
                TextView voice = new TextView(activity);
                voice.setPadding(0, 20, 0, 20);
                voice.setText("♪ " + (TextUtils.isEmpty(item.audioName) ? AdvanceFormatter.getFileName(path) : item.audioName));
                voice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.playRecord(path);
                        }
                    }
                });
                content.addView(voice);
            } else {
                TextView text = new TextView(activity);
                text.setText(item.text);
                content.addView(text);
                // Only a note with no title takes its title from text. The first text item with
                // visible characters supplies its trimmed first line: text "  Buy milk" followed
                // by a line "bread" gives "Buy milk".
                if (TextUtils.isEmpty(newTitle) && !TextUtils.isEmpty(item.text.trim())) {
                    newTitle = item.text.trim().split("\n")[0];
                }
            }
        }
    }
}
