package cn.ralvitor.ecalendar.settings;

import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;

import java.util.ArrayList;

/**
 * Picks a ring from the phone's sounds (the first entry is the default sound). A tap plays the
 * sound and marks it; leaving the screen keeps the choice: from the reminder settings
 * ("activityComeFrom" RemindSettingActivity) as the reminder ring (path and name), from an alarm
 * clock's settings as that alarm's ring (handed back through the temporary alarm ring path).
 * "selectedPath" is the ring chosen so far.
 */
public class NewChooseRingActivity extends EFragmentActivity {
    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> paths = new ArrayList<String>();
    private ListView list;
    private Ringtone playing;
    private boolean forAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forAlarm = !"RemindSettingActivity".equals(getIntent().getStringExtra("activityComeFrom"));
        String selected = getIntent().getStringExtra("selectedPath");
        names.add("默认");
        paths.add("");
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(forAlarm ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION);
        try {
            Cursor c = manager.getCursor();
            while (c != null && c.moveToNext()) {
                names.add(c.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                paths.add(manager.getRingtoneUri(c.getPosition()).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        int found = paths.indexOf(selected);
        int index = TextUtils.isEmpty(selected) ? 0 : Math.max(0, found);
        if (TextUtils.isEmpty(selected) || found >= 0) {
            list.setItemChecked(index, true);
            save(index);
        } else if (forAlarm) {
            AppPreferences2.getInstance(this).setTempAlarmRingPath(selected);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                save(position);
                play(position);
            }
        });
        setContentView(list);
    }

    private void save(int position) {
        String path = paths.get(position);
        if (forAlarm) {
            AppPreferences2.getInstance(this).setTempAlarmRingPath(path);
        } else {
            AppSettings settings = AppSettings.getInstance(this);
            settings.setRingPath(path);
            settings.setRingName(names.get(position));
        }
    }

    private void play(int position) {
        stop();
        Uri uri = TextUtils.isEmpty(paths.get(position))
                ? RingtoneManager.getDefaultUri(forAlarm ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION)
                : Uri.parse(paths.get(position));
        playing = RingtoneManager.getRingtone(this, uri);
        if (playing != null) {
            playing.play();
        }
    }

    private void stop() {
        if (playing != null) {
            playing.stop();
            playing = null;
        }
    }

    @Override
    protected void onPause() {
        stop();
        super.onPause();
    }
}
