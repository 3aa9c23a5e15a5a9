/*
 * Feeds the city-management list. setData hands over a list and the selected row id, and getView
 * binds each CityItem into a recycled item_weather_city row. setMode switches between mode 0 and
 * edit mode 1 and rebinds every row, which shows or hides the drag handle and delete button. A row
 * never removes itself: it reports its position through OnDeleteListener, and the listener changes
 * the list.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CityItem;

import java.util.ArrayList;

/**
 * Rows of the city list: name (the selected city marked), today's weather, range and air quality,
 * the weather icon and the current temperature. Mode 1 (edit) shows a delete button and the drag
 * handle on each row.
 */
public class CityListAdapter extends BaseAdapter {

    public interface OnDeleteListener {
        void onDelete(int position);
    }

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Starts empty, so getCount returns 0 until setData is called.
     */
    private ArrayList<CityItem> cities = new ArrayList<>();
    /**
     * Holds -1 until setData supplies the current city's id.
     */
    private int selectedId = -1;
    private int mode = 0;
    private OnDeleteListener deleteListener;

    public CityListAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    /** selectedId is the row id (CityItem.id) of the current city */
    public void setData(ArrayList<CityItem> cities, int selectedId) {
        // The list is kept by reference and setData does not refresh the view, so the caller has
        // to call notifyDataSetChanged afterwards.
        this.cities = cities;
        this.selectedId = selectedId;
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Rebinding every row is what makes the edit controls in getView follow the new mode.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns CityItem.id, the same id that getView compares against selectedId.
        return cities.get(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is set on each bind, both ways, to clear what a
        // previous city left behind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_weather_city, parent, false);
        }
        CityItem item = cities.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.tv_city_name);
        TextView weather = (TextView) convertView.findViewById(R.id.tv_city_weather);
        TextView temp = (TextView) convertView.findViewById(R.id.tv_city_temp);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_city_weather);
        ImageView delete = (ImageView) convertView.findViewById(R.id.iv_city_delete);
        ImageView drag = (ImageView) convertView.findViewById(R.id.iv_drag);

        String title = item.cityName;
        // The location city gets a leading arrow and the selected city a trailing check mark, and
        // one row can carry both.
        if (item.isLocation) {
            title = "\u27a4 " + title;
        }
        if (item.id == selectedId) {
            title = title + " \u2713";
        }
        name.setText(title);

        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(item.weatherType)) {
            sb.append(item.weatherType);
        }
        // A separating space is added only after the first piece, so there is no leading space.
        // For example, weatherType "Sunny", lowTemp "12", highTemp "20" and airQuality "Good" give
        // "Sunny 12~20° Good".
        if (!TextUtils.isEmpty(item.lowTemp) || !TextUtils.isEmpty(item.highTemp)) {
            sb.append(sb.length() > 0 ? " " : "").append(item.lowTemp).append("~").append(item.highTemp).append("°");
        }
        if (!TextUtils.isEmpty(item.airQuality)) {
            sb.append(sb.length() > 0 ? " " : "").append(item.airQuality);
        }
        weather.setText(sb.toString());
        temp.setText(TextUtils.isEmpty(item.currentTemp) ? "" : item.currentTemp + "°");
        if (item.weatherIcon != 0) {
            icon.setImageResource(item.weatherIcon);
            icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row when a city has no icon
            // id.
            icon.setVisibility(View.INVISIBLE);
        }

        boolean edit = mode == 1;
        // the location city cannot be dragged away from the top
        drag.setVisibility(edit && !item.isLocation ? View.VISIBLE : View.GONE);
        delete.setVisibility(edit ? View.VISIBLE : View.GONE);
        // A new listener is set on every bind so it holds the position this row shows now. A
        // recycled row would otherwise report its previous city's position.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onDelete(position);
                    // The rebind happens only when a listener exists, after it has changed the
                    // list.
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }
}
