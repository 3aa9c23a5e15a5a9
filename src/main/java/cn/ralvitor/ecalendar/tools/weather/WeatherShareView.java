/*
 * Builds the share picture's layout in code: a relative root that can take a background bitmap,
 * over a vertical column of city, current weather, upcoming days and a blank bottom strip.
 * setWeatherData fills the texts, and setBackgroundImage or setShareImage sets the picture behind
 * them. getContentView and getBottomView expose the parts the share code works with.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * The picture that is shared for a city's weather, laid out off screen: the page background, the
 * city with today's weather and the next days, and a bottom strip (the app's share footer is set
 * on it by the share code).
 */
public class WeatherShareView {
    private Context context;
    private RelativeLayout rootView;
    private LinearLayout contentView;
    private TextView cityText;
    private TextView nowText;
    private TextView daysText;
    private View bottomView;
    private WeatherData weatherData;
    private String backgroundUrl = "";

    public WeatherShareView(Context context) {
        this.context = context;
        rootView = new RelativeLayout(context);
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        int pad = CommonUtils.dip2px(context, 20);
        contentView.setPadding(pad, pad, pad, pad);
        cityText = text(24);
        nowText = text(18);
        daysText = text(14);
        contentView.addView(cityText);
        contentView.addView(nowText);
        contentView.addView(daysText);
        bottomView = new View(context);
        // A fixed 60 dp strip is kept empty here so the share footer has a place.
        contentView.addView(bottomView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                CommonUtils.dip2px(context, 60)));
        rootView.addView(contentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    private TextView text(int sp) {
        TextView t = new TextView(context);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        return t;
    }

    public View getView() {
        return rootView;
    }

    public View getContentView() {
        return contentView;
    }

    public View getBottomView() {
        return bottomView;
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    public void setWeatherData(WeatherData data) {
        // The data is stored before the null check, so a null call clears getWeatherData but
        // leaves the texts as they were.
        this.weatherData = data;
        if (data == null) {
            return;
        }
        cityText.setText(data.city);
        int index = data.getTodayIndex();
        // A -1 from getTodayIndex is treated as the first forecast.
        if (index == -1) {
            index = 0;
        }
        StringBuilder now = new StringBuilder();
        if (!TextUtils.isEmpty(data.temp)) {
            now.append(data.temp).append("° ");
        }
        now.append(data.weatherDesc);
        nowText.setText(now.toString().trim());
        StringBuilder days = new StringBuilder();
        // Lists at most three days starting at today. With index 2 and five forecasts, days 2, 3
        // and 4 are listed; with four forecasts, only 2 and 3.
        for (int i = index; i < data.forecasts.size() && i < index + 3; i++) {
            DailyWeather2 d = data.forecasts.get(i);
            days.append(d.date).append("  ").append(d.dayWeather).append("  ")
                    .append(d.low).append("~").append(d.high).append("°\n");
        }
        // trim removes the newline after the last day.
        daysText.setText(days.toString().trim());
    }

    /** The page's background picture goes behind the shared content. */
    public void setBackgroundImage(Bitmap bitmap, String url) {
        // The URL is remembered even when no bitmap comes with it.
        backgroundUrl = url == null ? "" : url;
        // A null bitmap keeps whatever background the root already has.
        if (bitmap != null) {
            rootView.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    public void setShareImage(Bitmap bitmap, String url) {
        // Does the same as setBackgroundImage.
        setBackgroundImage(bitmap, url);
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }
}
