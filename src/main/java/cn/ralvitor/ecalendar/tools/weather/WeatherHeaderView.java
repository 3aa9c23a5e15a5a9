/*
 * Builds the page's top row in code from text views and fills it in bindData from a WeatherData,
 * picking today's forecast by getTodayIndex. bindData builds the read-out text last. The read-out
 * button passes that text to the HeaderListener only when it is not empty. The button stays hidden
 * until setSpeech(true). startLoadAnimation and pause start and stop a fade on the temperature and
 * weather lines.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Top row of a weather page: the current temperature and weather, today's range, humidity, wind and
 * feel, air quality, a weather alert, the update time and the read-out button, which hands the
 * text to speak to the listener (onItemClick). A refresh is started by pulling the page down.
 */
public class WeatherHeaderView {

    public interface HeaderListener {
        /** the read-out text of the current weather */
        void onItemClick(String str);

        void onRefreshClick();
    }

    private Context context;
    private LinearLayout rootView;
    private TextView tempText;
    private TextView weatherText;
    private TextView detailText;
    private TextView airText;
    private TextView alarmText;
    private TextView updateText;
    private TextView speechButton;
    private HeaderListener listener;
    private WeatherData weatherData;
    private String speechText = "";
    private AdBean iconUpAd;
    private AdBean iconDownAd;

    public WeatherHeaderView(Context context) {
        this.context = context;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        int pad = CommonUtils.dip2px(context, 15);
        rootView.setPadding(pad, pad, pad, pad);

        tempText = text(64);
        weatherText = text(18);
        detailText = text(14);
        airText = text(14);
        alarmText = text(14);
        // The alert line is drawn in a yellow tone instead of white.
        alarmText.setTextColor(Color.rgb(255, 210, 80));
        updateText = text(12);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        speechButton = text(14);
        speechButton.setText("\u25b6 \u64ad\u62a5");
        speechButton.setPadding(0, 0, pad, 0);
        // Stays hidden until setSpeech allows read-out.
        speechButton.setVisibility(View.GONE);
        buttons.addView(speechButton);

        rootView.addView(tempText);
        rootView.addView(weatherText);
        rootView.addView(detailText);
        rootView.addView(airText);
        rootView.addView(alarmText);
        rootView.addView(updateText);
        rootView.addView(buttons);

        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing before bindData has built a text, or when no listener is set.
                if (listener != null && !TextUtils.isEmpty(speechText)) {
                    listener.onItemClick(speechText);
                }
            }
        });
    }

    private TextView text(int sp) {
        TextView t = new TextView(context);
        t.setTextColor(Color.WHITE);
        t.setTextSize(sp);
        t.setGravity(Gravity.LEFT);
        return t;
    }

    public void setListener(HeaderListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return rootView;
    }

    public void bindData(WeatherData data, AdBean iconUp, AdBean iconDown) {
        // The data and ads are stored before the null check. A null bind therefore replaces them
        // but leaves the previous bind's text on screen.
        this.weatherData = data;
        this.iconUpAd = iconUp;
        this.iconDownAd = iconDown;
        if (data == null) {
            return;
        }
        DailyWeather2 today = null;
        int index = data.getTodayIndex();
        // An index outside the forecast list leaves today null, and the code below then uses the
        // current values alone.
        if (index >= 0 && index < data.forecasts.size()) {
            today = data.forecasts.get(index);
        }
        // Without a forecast for today, the day texts are used.
        boolean day = today == null || CommonUtils.isDaytime(today);
        // The current description wins. Only when it is empty does today's day or night weather
        // fill in, chosen by isDaytime.
        String weather = !TextUtils.isEmpty(data.weatherDesc) ? data.weatherDesc
                : today == null ? "" : (day ? today.dayWeather : today.nightWeather);
        tempText.setText(TextUtils.isEmpty(data.temp) ? "--" : data.temp + "°");
        StringBuilder w = new StringBuilder(weather);
        if (today != null) {
            // For example, weather "Sunny" with low 12 and high 20 gives "Sunny  12~20°". trim
            // drops the leading spaces when weather is empty.
            w.append("  ").append(today.low).append("~").append(today.high).append("°");
        }
        weatherText.setText(w.toString().trim());

        StringBuilder d = new StringBuilder();
        if (!TextUtils.isEmpty(data.humidity)) {
            d.append("\u6e7f\u5ea6 ").append(data.humidity).append("  ");
        }
        if (!TextUtils.isEmpty(data.windDirection)) {
            // Wind direction and power are joined with no space between them, and are added only
            // when a direction exists.
            d.append(data.windDirection).append(data.windPower).append("  ");
        }
        if (!TextUtils.isEmpty(data.feelsLike)) {
            d.append("\u4f53\u611f ").append(data.feelsLike).append("°");
        }
        detailText.setText(d.toString().trim());

        String air = "";
        // The current air quality with its AQI is preferred, and today's forecast AQI is the
        // fallback. With neither, the line is removed.
        if (data.airQuality != null && !TextUtils.isEmpty(data.airQuality.aqi)) {
            air = "\u7a7a\u6c14 " + data.airQuality.quality + " " + data.airQuality.aqi;
        } else if (today != null && !TextUtils.isEmpty(today.aqi)) {
            air = "\u7a7a\u6c14 AQI " + today.aqi;
        }
        airText.setText(air);
        airText.setVisibility(TextUtils.isEmpty(air) ? View.GONE : View.VISIBLE);

        if (data.alarm != null && !TextUtils.isEmpty(data.alarm.type)) {
            // The alert reads type, then degree, then a fixed suffix.
            alarmText.setText(data.alarm.type + data.alarm.degree + "\u9884\u8b66");
            alarmText.setVisibility(View.VISIBLE);
        } else {
            alarmText.setVisibility(View.GONE);
        }
        // The update time falls back to the cache time, and with neither the line is blank. The
        // value is read as milliseconds, as Date takes it.
        long time = data.updateTime > 0 ? data.updateTime : data.cacheTime;
        updateText.setText(time > 0 ? new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time)) + " \u66f4\u65b0" : "");
        // The text is built from the same weather string shown above, so the spoken and shown
        // weather agree.
        speechText = buildSpeechText(data, today, weather);
    }

    /** e.g. "北京，今天晴，12到20度，现在15度，东北风3级，空气质量良。" */
    static String buildSpeechText(WeatherData data, DailyWeather2 today, String weather) {
        StringBuilder sb = new StringBuilder();
        // Parts follow a fixed order: city and today's weather, today's range, the current
        // temperature, wind, air quality, then the alert text as its own sentence. Each optional
        // part is left out when its value is missing.
        sb.append(data.city).append("\uff0c\u4eca\u5929").append(weather);
        if (today != null) {
            sb.append("\uff0c").append(today.low).append("\u5230").append(today.high).append("\u5ea6");
        }
        if (!TextUtils.isEmpty(data.temp)) {
            sb.append("\uff0c\u73b0\u5728").append(data.temp).append("\u5ea6");
        }
        if (!TextUtils.isEmpty(data.windDirection)) {
            sb.append("\uff0c").append(data.windDirection).append(data.windPower);
        }
        if (data.airQuality != null && !TextUtils.isEmpty(data.airQuality.quality)) {
            sb.append("\uff0c\u7a7a\u6c14\u8d28\u91cf").append(data.airQuality.quality);
        }
        if (data.alarm != null && !TextUtils.isEmpty(data.alarm.desc)) {
            sb.append("\u3002").append(data.alarm.desc);
        }
        sb.append("\u3002");
        return sb.toString();
    }

    public String getSpeechText() {
        return speechText;
    }

    public void setSpeech(boolean allow) {
        speechButton.setVisibility(allow ? View.VISIBLE : View.GONE);
    }

    /** Fades the current weather in (after a load requested with animation). */
    public void startLoadAnimation() {
        // One animation object runs on both lines, so they fade together from 20% to full opacity
        // over 600 ms.
        AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
        anim.setDuration(600);
        tempText.startAnimation(anim);
        weatherText.startAnimation(anim);
    }

    /** Stops running animations (page hidden or scrolled away). */
    public void pause() {
        tempText.clearAnimation();
        weatherText.clearAnimation();
    }

    public void updateLayout() {
        rootView.requestLayout();
    }
}
