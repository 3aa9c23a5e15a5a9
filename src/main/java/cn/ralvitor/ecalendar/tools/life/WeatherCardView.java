/*
 * Shows the current city's weather on a rounded card, reading the shared WeatherData from
 * ApplicationManager each time refresh is called. The card is redrawn only when the data's weather
 * key changes, so repeated refreshes with the same data leave the views untouched. Missing data
 * switches the card to the no-city layout. Today's date is taken when the card is built and is
 * used to pick today's forecast entry. Clicking the card reports the click and opens an intent
 * through CommonUtils.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.eloader.image.ETImageView;

import java.util.Calendar;

public class WeatherCardView implements View.OnClickListener {
    private Activity activity;
    private View rootView;
    private ETADLayout adLayout;
    private LinearLayout noCityLayout;
    private LinearLayout weatherLayout;
    private TextView cityView;
    private TextView aqiView;
    private TextView weatherView;
    private TextView tempView;
    private ImageView todayIcon;
    private TextView highLowView;
    private TextView descView;
    private ETNetworkImageView bgImage;

    private ApplicationManager appManager = null;
    /**
     * Key of the last rendered data; updateWeather compares against it to skip redundant redraws,
     * and resets it when data disappears so the next data is always drawn.
     */
    private String lastWeatherKey = "";
    private String[] envLevelNames; //空气质量等级描述
    private int[] aqiBackgrounds;   //空气质量背景图
    private int todayYear;
    private int todayMonth;
    private int todayDay;
    public WeatherCardView(Activity activity) {
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_life_timeline_weather, null);
        initViews(rootView);
    }

    public View getRootView() {
        return rootView;
    }

    private void initViews(View convertView) {
        // envLevelNames and aqiBackgrounds are both indexed by getAqiLevel, which returns 0 to 5,
        // so both need at least six entries; aqiBackgrounds has exactly six.
        envLevelNames = activity.getResources().getStringArray(R.array.time_line_weather_enviroment_level);
        aqiBackgrounds = new int[]{
                R.drawable.aqi_bg_1,
                R.drawable.aqi_bg_2,
                R.drawable.aqi_bg_3,
                R.drawable.aqi_bg_4,
                R.drawable.aqi_bg_5,
                R.drawable.aqi_bg_6};
        Calendar todayCalendar = Calendar.getInstance();
        todayYear = todayCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added: January gives 0 + 1 = 1, matching the
        // month passed to getDayIndex.
        todayMonth = todayCalendar.get(Calendar.MONTH) + 1;
        todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
        todayCalendar.add(Calendar.DATE, 1);
        adLayout = convertView.findViewById(R.id.layout);
        noCityLayout = convertView.findViewById(R.id.layout_no_city);
        weatherLayout = convertView.findViewById(R.id.layout_weather);
        todayIcon = convertView.findViewById(R.id.iv_today_weather);
        tempView = convertView.findViewById(R.id.tv_now_wendu);
        highLowView = convertView.findViewById(R.id.tv_high_low);
        cityView = convertView.findViewById(R.id.tv_city);
        aqiView = convertView.findViewById(R.id.tv_aqi);
        weatherView = convertView.findViewById(R.id.tv_weather);
        adLayout.setOnClickListener(this);
        descView = convertView.findViewById(R.id.text_desc);
        bgImage = convertView.findViewById(R.id.image_weather_bg);
        bgImage.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
        bgImage.setImageRoundedPixel(CommonUtils.dip2px(activity, 8));
    }

    /**
     * Redraws the weather if its key changed, then resets the card's ad info and position; the
     * host card calls this from its setData.
     */
    public void refresh() {
        updateWeather();
        adLayout.setAdInfo(-10000, 1, 0);
        adLayout.setCardPos(-1, "");
    }

    private void updateWeather() {
        if (appManager == null) {
            appManager = ApplicationManager.getInstance();
        }
        WeatherData weatherData = appManager.getWeatherData();
        if (weatherData != null) {
            String weatherKey = weatherData.getWeatherKey();
            // TextUtils.equals tolerates null keys; equal keys skip the whole redraw.
            if (!TextUtils.equals(weatherKey, lastWeatherKey)) {
                lastWeatherKey = weatherKey;
                weatherLayout.setVisibility(View.VISIBLE);
                noCityLayout.setVisibility(View.GONE);
                if (weatherData.airQuality != null && weatherData.airQuality.aqi != null) {
                    aqiView.setVisibility(View.VISIBLE);
                    // For example, an AQI of "120" falls in the 101–150 band, level 2. That
                    // selects aqi_bg_3 and the third level name, shown as "120" followed by that
                    // name.
                    int pmLevel = getAqiLevel(Integer.parseInt(weatherData.airQuality.aqi));
                    aqiView.setBackgroundResource(aqiBackgrounds[pmLevel]);
                    aqiView.setText(weatherData.airQuality.aqi + envLevelNames[pmLevel]);
                } else {
                    aqiView.setVisibility(View.GONE);
                }

                cityView.setText(weatherData.city);
                String advert = "";
                if (weatherData.forecasts != null && weatherData.forecasts.size() > 0) {
                    // Looks up the forecast entry for the stored date; an index outside the list
                    // shows the no-city layout instead.
                    int todayIndex = weatherData.getDayIndex(todayYear, todayMonth, todayDay);
                    if (todayIndex > -1 && todayIndex < weatherData.forecasts.size()) {
                        DailyWeather2 dailyWeather = weatherData.forecasts.get(todayIndex);
                        int currentDegree = 0;
                        try {
                            // An unparsable current temperature leaves the value at 0.
                            currentDegree = Integer.parseInt(weatherData.temp);
                        } catch (Exception e) {

                        }
                        // 当前温度限制在当天最高与最低温度之间
                        try {
                            // Clamps the current temperature into today's range: 30 with a high of
                            // 28 shows 28, and 10 with a low of 15 shows 15. The low is only
                            // checked when the value is not above the high, and an unparsable high
                            // or low skips the clamp.
                            int high = Integer.parseInt(dailyWeather.high);
                            if (currentDegree > high) {
                                currentDegree = high;
                            } else {
                                int low = Integer.parseInt(dailyWeather.low);
                                if (currentDegree < low) {
                                    currentDegree = low;
                                }
                            }
                        } catch (Exception e) {
                        }
                        tempView.setText(currentDegree + activity.getString(R.string.du));
                        highLowView.setText(dailyWeather.high + activity.getString(R.string.du) + "/" + dailyWeather.low + activity.getString(R.string.du));
                        String description;
                        int resId;
                        boolean isDay = CommonUtils.isDaytime(dailyWeather);
                        // The live description, when present, takes priority over the forecast's
                        // day or night text, and it also chooses the icon.
                        if (!TextUtils.isEmpty(weatherData.weatherDesc)) {
                            description = weatherData.weatherDesc;
                            resId = WeatherIconUtil.resolveWeatherIconId(weatherData.weatherType, weatherData.weatherDesc, isDay);
                        } else {
                            if (isDay) {
                                description = dailyWeather.dayWeather;
                            } else {
                                description = dailyWeather.nightWeather;
                            }
                            resId = WeatherIconUtil.resolveWeatherIconId(isDay ? dailyWeather.dayType : dailyWeather.nightType, description, isDay);
                        }
                        weatherView.setText(description);
                        // resId is an index into WeatherIconUtil.futureWeatherIcons, not a
                        // drawable id.
                        todayIcon.setImageResource(WeatherIconUtil.futureWeatherIcons[resId]);

                        String url = "";
                        // The background prefers the live day or night picture and falls back to
                        // the forecast's; the default drawable is passed to the loader as well.
                        // advert starts as the forecast's weather text for the same period.
                        if (isDay) {
                            if (!TextUtils.isEmpty(weatherData.dayBgPic)) {
                                url = weatherData.dayBgPic;
                            } else {
                                url = dailyWeather.dayBgPic;
                            }
                            advert = dailyWeather.dayWeather;
                        } else {
                            if (!TextUtils.isEmpty(weatherData.nightBgPic)) {
                                url = weatherData.nightBgPic;
                            } else {
                                url = dailyWeather.nightBgPic;
                            }
                            advert = dailyWeather.nightWeather;
                        }

                        bgImage.loadBackgroundImage(url, R.drawable.ic_local_tab_bg);
                    } else {
                        noCityLayout.setVisibility(View.VISIBLE);
                        weatherLayout.setVisibility(View.GONE);
                    }
                    //灾害
                    if (weatherData.alarm != null) {
                        // A weather alarm replaces that text with its type, its degree and the
                        // warning suffix.
                        advert = weatherData.alarm.type + weatherData.alarm.degree + activity.getString(R.string.weather_alarm_yujing);
                    }
                    if (TextUtils.isEmpty(advert)) {
                        // Only when the text is still empty and the data was updated less than two
                        // days ago are the wind direction and power, then the humidity with its
                        // label, appended.
                        if (weatherData.getDaysSinceUpdate() < 2) {
                            if (!TextUtils.isEmpty(weatherData.windDirection + weatherData.windPower)) {
                                advert = advert + weatherData.windDirection + weatherData.windPower;
                            }
                            if (!TextUtils.isEmpty(weatherData.humidity)) {
                                advert = advert + " " + activity.getString(R.string.str_shidu) + weatherData.humidity;
                            }
                        }
                    }
                    descView.setText(advert);
                }
            }
        } else {
            lastWeatherKey = "";
            noCityLayout.setVisibility(View.VISIBLE);
            weatherLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // reportCardClick runs before the intent is opened. The intent carries the home flag, md
        // 1, c_id -1, an empty pos and FLAG_ACTIVITY_NEW_TASK.
        if (v == adLayout) {
            adLayout.reportCardClick();

            Intent intent = new Intent();
            intent.putExtra("isFromHome", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("md", 1);
            intent.putExtra("c_id", -1);
            intent.putExtra("pos", "");
            CommonUtils.openIntent(activity, intent);
        }
    }

    /**
     * Maps an AQI value to a band index from 0 to 5, with upper limits of 50, 100, 150, 200 and
     * 300. Anything above 300, such as 350, gives 5, and zero or negative values give 0.
     */
    private int getAqiLevel(int aqiValue) {
        int level = 0;
        if (aqiValue <= 50) {
            level = 0;
        } else if (aqiValue <= 100) {
            level = 1;
        } else if (aqiValue <= 150) {
            level = 2;
        } else if (aqiValue <= 200) {
            level = 3;
        } else if (aqiValue <= 300) {
            level = 4;
        } else {
            level = 5;
        }
        return level;
    }
}
