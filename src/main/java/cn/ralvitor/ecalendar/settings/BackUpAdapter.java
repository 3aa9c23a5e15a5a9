package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.CalendarEvent;

import java.util.ArrayList;

/**
 * The rows of a backup before it is restored: each item's title, with its kind and date below.
 */
public class BackUpAdapter extends BaseAdapter {
    private final ArrayList<CalendarEvent> list;
    private final Context context;

    public BackUpAdapter(ArrayList<CalendarEvent> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        CalendarEvent event = list.get(position);
        TextView titleText = (TextView) convertView.findViewById(android.R.id.text1);
        TextView infoText = (TextView) convertView.findViewById(android.R.id.text2);
        titleText.setText(event.title);
        StringBuilder info = new StringBuilder(kindName(event));
        if (event.syear > 0) {
            info.append("  ").append(event.syear).append("-").append(pad(event.smonth)).append("-")
                    .append(pad(event.sdate));
            if (event.isNormal == 0) {
                info.append("(农历)");
            }
        }
        infoText.setText(info.toString());
        return convertView;
    }

    private static String pad(int n) {
        return n < 10 ? "0" + n : "" + n;
    }

    /** lineType 1 note, 2 festival/birthday/memorial, 3 event, 4 to-do, 5 alarm, 8 schedule. */
    private static String kindName(CalendarEvent event) {
        switch (event.lineType) {
            case 1:
                return "记事";
            case 2:
                if (event.subCatId == 1003) {
                    return "生日";
                } else if (event.subCatId == 1004) {
                    return "纪念日";
                }
                return "节日";
            case 4:
                return "待办";
            case 5:
                return "闹钟";
            default:
                return "日程";
        }
    }
}
