/*
 * Shows two equal columns, today and tomorrow, each a Box of title, icon, weather text, range and
 * air quality. bindData finds today's forecast with getTodayIndex, treats -1 as the first entry,
 * and binds that entry and the next one. Today's column picks day or night fields by the time of
 * day. Tomorrow's column always uses the day fields.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * Today and tomorrow side by side: name, weather icon and text, temperature range and air quality.
 */
public class WeatherInfoView {
    private Context context;
    private LinearLayout rootView;
    private Box today;
    private Box tomorrow;

    /**
     * The class is inner (not static) so it can use the outer context and the text helper.
     */
    private class Box {
        LinearLayout layout;
        TextView title;
        ImageView icon;
        TextView weather;
        TextView range;
        TextView air;

        Box(String name) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            title = text(14);
            title.setText(name);
            icon = new ImageView(context);
            int size = CommonUtils.dip2px(context, 36);
            icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            weather = text(14);
            range = text(16);
            air = text(12);
            layout.addView(title);
            layout.addView(icon);
            layout.addView(weather);
            layout.addView(range);
            layout.addView(air);
        }

        void bind(DailyWeather2 d, boolean current) {
            if (d == null) {
                // INVISIBLE keeps the column's half of the row, so the other column does not
                // stretch.
                layout.setVisibility(View.INVISIBLE);
                return;
            }
            layout.setVisibility(View.VISIBLE);
            // Only the current column checks the clock. A future day is always shown with its day
            // weather.
            boolean isDay = !current || CommonUtils.isDaytime(d);
            String text = isDay ? d.dayWeather : d.nightWeather;
            int type = isDay ? d.dayType : d.nightType;
            weather.setText(text);
            // resolveWeatherIconId turns the type, text and day flag into an index into
            // weatherIcons.
            icon.setImageResource(WeatherIconUtil.weatherIcons[WeatherIconUtil.resolveWeatherIconId(type, text, isDay)]);
            range.setText(d.low + "~" + d.high + "°");
            // An empty AQI leaves the line blank, but it still takes its place in the column.
            air.setText(TextUtils.isEmpty(d.aqi) ? "" : WeatherIconUtil.getAqiLevelTextByValue(context, d.aqi) + " " + d.aqi);
        }
    }

    public WeatherInfoView(Context context) {
        this.context = context;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        rootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        int pad = CommonUtils.dip2px(context, 10);
        rootView.setPadding(pad, pad, pad, pad);
        // Alpha 13 of 255 lays a faint dark tint behind both columns.
        rootView.setBackgroundColor(Color.argb(13, 0, 0, 0));
        today = new Box("\u4eca\u5929");
        tomorrow = new Box("\u660e\u5929");
        // Width 0 with weight 1 on both columns splits the row's width in half.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        rootView.addView(today.layout, lp);
        rootView.addView(tomorrow.layout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    private TextView text(int sp) {
        TextView t = new TextView(context);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    public void bindData(WeatherData data) {
        if (data == null) {
            return;
        }
        int index = data.getTodayIndex();
        if (index == -1) {
            index = 0;
        }
        // With one forecast and index 0, today is filled and tomorrow is hidden. An index at or
        // past the end hides both columns.
        today.bind(index < data.forecasts.size() ? data.forecasts.get(index) : null, true);
        tomorrow.bind(index + 1 < data.forecasts.size() ? data.forecasts.get(index + 1) : null, false);
    }

    public View getView() {
        return rootView;
    }

    public void updateLayout() {
        rootView.requestLayout();
    }
}
