/*
 * Lists the note groups with a fixed default entry first and returns the tapped one to the caller.
 * The ids and names lists run in parallel and back the adapter. load rebuilds both lists from the
 * database. addGroup and deleteGroup change the table and then call load, so the list matches it.
 * An input row for new names appears only when the caller asks for it, and a long press can't
 * remove the default entry.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.bean.GroupBean;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.tools.record.RecordTag;
import de.greenrobot.event.EventBus;

/**
 * Note groups (ecalendarNoteBookGroup): tap a group to choose it (result "catid", "name"; the
 * first row "默认" is -1), add a group by name ("isAdd"), long-press to delete one (its notes go
 * back to the default group and a RecordTag with action 2 is posted).
 */
public class NoteBookGroupActivity extends Activity {
    /**
     * Parallel to names: list position i holds group id ids[i] and title names[i]. After load,
     * position 0 is the default entry with id -1.
     */
    private final ArrayList<Integer> ids = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();
    /**
     * Wraps the names list itself, so load edits that list in place and then notifies the adapter
     * instead of building a new one.
     */
    private ArrayAdapter<String> adapter;
    private DBManager db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DBManager.getInstance(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The add row is built only when the caller sets the isAdd extra; without it the screen is
        // just a chooser.
        if (getIntent().getBooleanExtra("isAdd", false)) {
            LinearLayout addRow = new LinearLayout(this);
            final EditText nameEdit = new EditText(this);
            nameEdit.setHint("新分组");
            addRow.addView(nameEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button add = new Button(this);
            add.setText("添加");
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameEdit.getText().toString().trim();
                    // Names that trim to empty are ignored, so a blank or all-space entry adds
                    // nothing. The field is cleared only after addGroup has run.
                    if (!TextUtils.isEmpty(name)) {
                        addGroup(name);
                        nameEdit.setText("");
                    }
                }
            });
            addRow.addView(add);
            root.addView(addRow);
        }
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Both extras come from the same position in the two lists, so choosing the
                // default row returns catid -1.
                data.putExtra("catid", ids.get(position));
                data.putExtra("name", names.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false keeps the default entry from being deleted and leaves the long
                // press unconsumed.
                if (ids.get(position) == -1) {
                    return false;
                }
                deleteGroup(ids.get(position), names.get(position));
                return true;
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // load runs last because it calls notifyDataSetChanged on the adapter, which is created
        // above.
        load();
    }

    /**
     * Rebuilds the list with the default entry first, then one row per cursor row. The id comes
     * from column 0 and the title from column 4. A null cursor leaves only the default entry. The
     * cursor is closed in finally even if reading fails.
     */
    private void load() {
        ids.clear();
        names.clear();
        ids.add(-1);
        names.add("默认");
        Cursor c = null;
        try {
            c = db.queryNoteBookGroups();
            while (c != null && c.moveToNext()) {
                ids.add(c.getInt(0));
                names.add(c.getString(4));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** A new group, to be synced (flag 5). */
    public long addGroup(String name) {
        // labelName and name get the same text, and time is the creation moment in epoch
        // milliseconds. The returned id is whatever insertNoteGroup gives back, read before the
        // list reloads.
        GroupBean group = new GroupBean();
        group.labelName = name;
        group.name = name;
        group.flag = 5;
        group.isSyn = 0;
        group.time = System.currentTimeMillis();
        long id = db.insertNoteGroup(group);
        load();
        return id;
    }

    public void deleteGroup(int id, String name) {
        // The row is deleted before the event is posted, so subscribers that query groups already
        // see it gone. The list reloads last.
        db.deleteNoteGroup(id);
        EventBus.getDefault().post(new RecordTag(id, 2, name));
        load();
    }
}
