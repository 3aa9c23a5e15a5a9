/*
 * Reads alarm rows from the database, turns each cursor row into a bean with UgcBeanLoader, and
 * shows one text line per alarm in a plain ArrayAdapter. The lists alarms and rows are kept
 * parallel, so list position i in the adapter is alarms[i] and the click handlers index alarms by
 * that position. loadData runs when the view is built, on every resume and after the long-press
 * options report back, so edits made elsewhere show when the page returns.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.ugc.UgcBeanLoader;

/**
 * The alarm clocks (sub 5001, not deleted): time, name and repeat each. Tapping one opens its
 * detail; a long press offers edit / delete. Reloads when the data changes.
 */
public class AlarmListFragment extends BaseFragment {
    private ListView listView;
    private TextView emptyView;
    /**
     * Parallel to rows: both are rebuilt together in loadData, in the same order.
     */
    private final ArrayList<AlarmItemBean> alarms = new ArrayList<>();
    /**
     * The adapter's backing list, so it must be changed in place (clear and add); assigning a new
     * list here would leave the adapter showing the old one.
     */
    private final ArrayList<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static AlarmListFragment newInstance(boolean isSelect) {
        AlarmListFragment fragment = new AlarmListFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSelect", isSelect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.widget.FrameLayout root = new android.widget.FrameLayout(getActivity());
        listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        emptyView = new TextView(getActivity());
        emptyView.setText("还没有闹钟");
        // The ListView switches between itself and emptyView, so the text shows only while rows is
        // empty; both are children of the same FrameLayout.
        listView.setEmptyView(emptyView);
        root.addView(emptyView);
        root.addView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works only because rows was built from alarms in the same order.
                new ItemActionHandler(getActivity()).onItemClick(alarms.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The callback reloads the list so an edit or delete from the options shows at
                // once; the last argument is passed as an empty string.
                new ItemActionHandler(getActivity()).showOptions(alarms.get(position), new ItemActionHandler.ItemCallback() {
                    @Override
                    public void accept(CalendarEvent item) {
                        loadData();
                    }
                }, "");
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
        loadData();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void loadData() {
        // Nothing loads before onCreateView has built the adapter or while no activity is
        // attached.
        if (adapter == null || getActivity() == null) {
            return;
        }
        // Collected into a local list first and only then swapped into alarms, so alarms and rows
        // are replaced together.
        final ArrayList<AlarmItemBean> list = new ArrayList<>();
        Cursor c = DBManager.getInstance(getActivity()).queryAlarmSchedules();
        try {
            // A null cursor is treated as no alarms.
            while (c != null && c.moveToNext()) {
                CalendarEvent e = UgcBeanLoader.read(c);
                // Rows that load as another bean type, and rows with flag 7, are left out.
                if (e instanceof AlarmItemBean && e.flag != 7) {
                    list.add((AlarmItemBean) e);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        alarms.clear();
        alarms.addAll(list);
        rows.clear();
        for (AlarmItemBean a : alarms) {
            // Line text is time, title and repeat joined by two spaces; an alarm with is_polling 1
            // shows "轮班" instead of its repeat description.
            rows.add(AdvanceFormatter.formatTime(a.shour, a.sminute) + "  " + a.title + "  "
                    + (a.alarmData != null && a.alarmData.is_polling == 1 ? "轮班" : a.getAlarmDescription()));
        }
        // Called after both lists are replaced, so the ListView redraws from the new rows.
        adapter.notifyDataSetChanged();
    }
}
