/*
 * Builds a horizontally scrolling strip of daily weather forecasts, with a temperature chart drawn
 * beneath the day columns. The constructor inflates the layout and sizes the columns. bindData
 * then picks a window of forecast days and fills one column view per day, creating or reusing
 * views as needed. It also collects each day's high and low temperatures and passes them to the
 * chart. Clicking a column opens a one-day detail dialog chosen by the view's tag, which is the
 * day's index in dayList, so dayList and the columns must stay in step. When there is no data,
 * resetItems blanks the existing columns instead.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.DailyWeather;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.common.customviews.CustomHorizontalScrollView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WeatherTrendPanel {

    private Context context;
    private LayoutInflater inflater;
    private View rootView;
    private CustomHorizontalScrollView scrollView;
    private RelativeLayout clickLayout;
    private TemperatureView4Detail temperatureView;
    private LinearLayout trendContainer;

    /**
     * These view fields are scratch references. bindData and resetItems reassign them for each
     * column, so after a bind they point only at the views of the last column processed.
     */
    private TextView weekText;

    private TextView dateText;
    private TextView dayWeatherText;
    private TextView nightWeatherText;
    private TextView tagText;
    private ImageView dayIconView;
    private ImageView nightIconView;
    private TextView windDirText;
    private TextView windPowerText;

    private TextView holidayText;
    private ETADLayout jumpLayout;

    private LinearLayout.LayoutParams itemLayoutParams;

    /**
     * Width in px of one day column, computed once in initViews. With a 1080 px screen and a 10 dp
     * margin that converts to 30 px, each column is (1080 - 30) / 6 = 175 px. The same width also
     * sizes the chart.
     */
    private int itemWidth;

    /**
     * Leftover width when six or fewer columns are shown, passed to the scroll view. With the
     * numbers above and 5 days, it is 1080 - 5 × 175 - 30 = 175 px.
     */
    private int trendWidth;

    /**
     * An empty value means there is no link to show. It controls the link row's visibility, its
     * click handling and exposure tracking.
     */
    private String webUrl = "";

    /**
     * The days currently shown, in column order. bindData rebuilds it on each bind and showDetail
     * reads it, so a column's tag indexes into it.
     */
    ArrayList<DailyWeather2> dayList = new ArrayList<>();

    /**
     * Holds the last data that had at least one forecast. A null or empty bind leaves it
     * unchanged.
     */
    private WeatherData weatherData;

    /**
     * Shared by clickLayout and every day column. It expects an Integer tag; a view without a tag
     * does nothing.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {
                int i = (int) v.getTag();
                showDetail(i);
            }
        }
    };

    public View getRootView() {
        return rootView;
    }

    /**
     * Views are built right here, so getRootView returns a usable view as soon as construction
     * finishes.
     */
    public WeatherTrendPanel(Context context) {
        this.context = context;
        initViews();
    }

    /**
     * Inflates the root with no parent, so the caller must add getRootView() to its own hierarchy.
     * The link row starts hidden until bindData finds a URL.
     */
    public void initViews() {
        // six day columns share the screen width
        itemWidth = (AppConfig.screenWidth - CommonUtils.dip2px(context, 10f)) / 6;
        itemLayoutParams = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);

        inflater = LayoutInflater.from(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.weather_temperature, null);
        scrollView = rootView.findViewById(R.id.horizontalScrollView);
        clickLayout = rootView.findViewById(R.id.layout);
        trendContainer = rootView.findViewById(R.id.linearLayout1);
        temperatureView = rootView.findViewById(R.id.temperatureView1);
        clickLayout.setOnClickListener(itemClickListener);
        jumpLayout = rootView.findViewById(R.id.rl_jump);
        jumpLayout.setAdEventData(-1031, 13, 0, "view", "");
        jumpLayout.setVisibility(View.GONE);

        jumpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Navigation happens only when a URL is set, but the log line runs either way.
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the context is not an
                // Activity.
                if(!TextUtils.isEmpty(webUrl)) {
                    StatisticsUtils.onEvent("click", -1031, 13, 0, "", "");
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("webUrl", webUrl);
                    intent.putExtra("webTitle", "");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                MLog.d("webView:show 30 days webView");
            }
        });
    }

    /**
     * Binds only when there is at least one forecast; otherwise it falls through to resetItems.
     * Steps: choose the link URL, choose the visible window of days, fill one column per day, drop
     * extra columns, then give the chart one temperature pair per column.
     */
    public void bindData(WeatherData localWeatherData) {
        if (localWeatherData != null && localWeatherData.forecasts != null && localWeatherData.forecasts.size() != 0) {
            weatherData = localWeatherData;
            // When trendLink is null, webUrl is cleared, and the jump
            // layout's visibility follows that value.
            if(localWeatherData.weatherUrls != null) {
                webUrl = localWeatherData.weatherUrls.forecast90Url;
            } else {
                webUrl = "";
            }
            if(!TextUtils.isEmpty(webUrl)) {
                jumpLayout.setVisibility(View.VISIBLE);
            } else {
                jumpLayout.setVisibility(View.GONE);
            }
            ArrayList<DailyWeather> temperatureList = new ArrayList<>();
            int todayIndex = findTodayIndex(localWeatherData.forecasts);
            int yesterdayIndex = -1;
            dayList.clear();
            // If today's date is not in the forecasts, every forecast is shown. Both indexes then
            // stay -1, so no column gets the yesterday or today label.
            if (todayIndex == -1) {
                dayList.addAll(localWeatherData.forecasts);
            } else {
                // start the list at yesterday, keeping at least six days when possible
                int index;
                // Example with 15 forecasts and today at index 3: the window starts at 2 and holds
                // 13 days. With today at index 12, the window from 11 holds only 4 days, so the
                // last 6 (indexes 9 to 14) are used instead. With just 5 forecasts, all 5 are
                // used.
                if (todayIndex - 1 < 0) {
                    index = 0;
                } else {
                    index = todayIndex - 1;
                }

                try {
                    dayList.addAll(localWeatherData.forecasts.subList(index, localWeatherData.forecasts.size()));
                    if (dayList.size() < 6) {
                        dayList.clear();
                        if (localWeatherData.forecasts.size() > 6) {
                            dayList.addAll(localWeatherData.forecasts.subList(localWeatherData.forecasts.size() - 6, localWeatherData.forecasts.size()));
                        } else {
                            dayList.addAll(localWeatherData.forecasts);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The window shift moves positions, so today is searched again in dayList.
                // yesterdayIndex becomes -1 when today is the first column or is not found.
                todayIndex = findTodayIndex(dayList);
                yesterdayIndex = todayIndex - 1;
            }
            // If any day has an AQI value, days without one keep an invisible tag slot so the rows
            // stay aligned. The chart is also moved down further to make room.
            boolean hasTag = false;
            for (DailyWeather2 data : dayList) {
                if (!TextUtils.isEmpty(data.aqi)) {
                    hasTag = true;
                    break;
                }
            }
            int listSize = dayList.size();

            // Up to six columns do not fill the screen, so the unused width is passed to the
            // scroll view. More than six columns overflow and pass 0.
            if (listSize <= 6) {
                trendWidth = AppConfig.screenWidth - itemWidth * listSize -
                        CommonUtils.dip2px(context, 10f);
                scrollView.setDelaWidth(trendWidth);
            } else {
                scrollView.setDelaWidth(0);
            }

            scrollView.setStatisticsData("cn.ralvitor.ecalendar.tools.weather.WeatherTrendView",
                    "day");

            // Existing children are reused by position, so a rebind re-inflates only the columns
            // it lacks. New ones get the shared itemWidth layout params.
            for (int i = 0; i < listSize; ++i) {
                View view;
                if (i < trendContainer.getChildCount()) {
                    view = trendContainer.getChildAt(i);
                    if (view == null) {
                        view = inflater.inflate(R.layout.weather_trend_view_item_up, null);
                    }
                } else {
                    view = inflater.inflate(R.layout.weather_trend_view_item_up, null);
                    trendContainer.addView(view, itemLayoutParams);
                }

                view.setTag(i);
                view.setOnClickListener(itemClickListener);
                weekText = view.findViewById(R.id.text_1);
                dateText = view.findViewById(R.id.text_2);
                dayWeatherText = view.findViewById(R.id.text_3);
                dayIconView = view.findViewById(R.id.imageView);
                tagText = view.findViewById(R.id.tv_text);
                holidayText = view.findViewById(R.id.tv_banjia);
                nightWeatherText = view.findViewById(R.id.text_4);
                nightIconView = view.findViewById(R.id.imageView_2);
                windDirText = view.findViewById(R.id.tv_fengxiang);
                windPowerText = view.findViewById(R.id.tv_fengli);

                DailyWeather2 data = dayList.get(i);

                // The yesterday column is dimmed. Every other column is set back to white
                // explicitly, because a reused view may still carry the dimmed colour from an
                // earlier bind.
                if (i == yesterdayIndex) {
                    weekText.setTextColor(context.getResources().getColor(R.color.white_80));
                    dateText.setTextColor(context.getResources().getColor(R.color.white_80));
                    dayWeatherText.setTextColor(context.getResources().getColor(R.color.white_80));
                    nightWeatherText.setTextColor(context.getResources().getColor(R.color.white_80));
                    windDirText.setTextColor(context.getResources().getColor(R.color.white_80));
                    windPowerText.setTextColor(context.getResources().getColor(R.color.white_80));
                } else {
                    weekText.setTextColor(context.getResources().getColor(R.color.white));
                    dateText.setTextColor(context.getResources().getColor(R.color.white));
                    dayWeatherText.setTextColor(context.getResources().getColor(R.color.white));
                    nightWeatherText.setTextColor(context.getResources().getColor(R.color.white));
                    windDirText.setTextColor(context.getResources().getColor(R.color.white));
                    windPowerText.setTextColor(context.getResources().getColor(R.color.white));
                }
                // Yesterday is checked before today. Any other day gets a weekday label, or an
                // empty string if its date cannot be parsed.
                if (i == yesterdayIndex) {
                    weekText.setText(R.string.yesterday);
                } else if (i == todayIndex) {
                    weekText.setText(R.string.today);
                } else {
                    weekText.setText(getWeekDay(data.date));
                }

                dateText.setText(formatMonthDay(dayList.get(i).date));

                // Gives {year, month, day} taken from the yyyyMMdd digits, or {0, 0, 0} when the
                // date is empty or not numeric.
                int[] dayInfo = splitDate(data.date);

                String province = AppPreferences2.getInstance(context).getProvince();

                // Day type -1 and any unlisted value hide the label. Type 0 shows fang_jia in the
                // lightly colour, and type 1 shows jia_ban in the moderate colour.
                switch (HolidayManager.queryDayType(context, dayInfo[0], dayInfo[1], dayInfo[2], province)) {
                    case -1:
                        holidayText.setVisibility(View.GONE);
                        break;
                    case 0:
                        holidayText.setVisibility(View.VISIBLE);
                        holidayText.setTextColor(context.getResources().getColor(R.color.environment_lightly));
                        holidayText.setText(R.string.fang_jia);
                        break;
                    case 1:
                        holidayText.setVisibility(View.VISIBLE);
                        holidayText.setText(R.string.jia_ban);
                        holidayText.setTextColor(context.getResources().getColor(R.color.environment_moderate));
                        break;
                    default:
                        holidayText.setVisibility(View.GONE);
                        break;
                }
                // The resolved value is an index into fifteenWeatherIcons. The last argument is
                // true here for the day icon and false below for the night icon.
                int dayDrawableId = WeatherIconUtil.resolveWeatherIconId(data.dayType, data.dayWeather, true);
                int dayIconId = WeatherIconUtil.fifteenWeatherIcons[dayDrawableId];
                dayIconView.setImageResource(dayIconId);

                String dayWeatherName = data.dayWeather;
                // Names longer than five characters are cut to four plus an ellipsis. A
                // six-character name therefore shows as its first four characters followed by "…".
                if (dayWeatherName.length() > 5) {
                    dayWeatherName = dayWeatherName.substring(0, 4) + "…";
                }
                dayWeatherText.setText(dayWeatherName);

                String nightWeatherName = data.nightWeather;
                if (nightWeatherName.length() > 5) {
                    nightWeatherName = nightWeatherName.substring(0, 4) + "…";
                }
                nightWeatherText.setText(nightWeatherName);

                int nightDrawableId = WeatherIconUtil.resolveWeatherIconId(data.nightType, data.nightWeather, false);
                int nightIconId = WeatherIconUtil.fifteenWeatherIcons[nightDrawableId];
                nightIconView.setImageResource(nightIconId);

                // Three cases: a day with AQI shows its tag; a day without AQI hides it but keeps
                // its space when other days have one; otherwise the tag is removed from the
                // layout.
                if (!TextUtils.isEmpty(data.aqi)) {
                    tagText.setVisibility(View.VISIBLE);
                    bindTag(tagText, data.aqi);
                } else if (hasTag) {
                    tagText.setVisibility(View.INVISIBLE);
                } else {
                    tagText.setVisibility(View.GONE);
                }

                // "--" marks a missing wind power or direction, so reused columns never keep old
                // text.
                if (!TextUtils.isEmpty(data.dayWindPower)) {
                    windPowerText.setText(data.dayWindPower);
                } else {

                    windPowerText.setText("--");
                }

                if (!TextUtils.isEmpty(data.dayWindDirection)) {
                    // This one direction value is shown with a different label. Every other value
                    // is shown as given.
                    if (data.dayWindDirection.equals("无持续风向")) {
                        windDirText.setText("风向不定");
                    } else {
                        windDirText.setText(data.dayWindDirection);
                    }
                } else {

                    windDirText.setText("--");
                }

                // An unparseable temperature becomes 1000 instead of breaking the loop, so temperatureList
                // keeps exactly one entry per column, in column order.
                DailyWeather dailyWeather = new DailyWeather();
                String tempText;
                tempText = CommonUtils.extractNumber(data.high);
                try {
                    dailyWeather.high = Integer.valueOf(tempText);
                } catch (Exception e) {
                    dailyWeather.high = 1000;
                }
                tempText = CommonUtils.extractNumber(data.low);
                try {
                    dailyWeather.low = Integer.valueOf(tempText);
                } catch (Exception e) {
                    dailyWeather.low = 1000;
                }

                temperatureList.add(dailyWeather);
            }

            // Extra columns from an earlier, longer bind are removed from the end backwards, so
            // removing one never shifts the index of a child still to be visited. Index 0 is never
            // removed by this loop.
            int childCount = trendContainer.getChildCount();

            if (childCount > listSize) {
                for (int i = childCount - 1; i >= listSize; i--) {
                    if (i < trendContainer.getChildCount() && i > 0) {
                        trendContainer.removeViewAt(i);
                    }
                }
            }
            // The top margin places the chart below the column text: 123 dp when an AQI row is
            // present, 96 dp otherwise.
            if(hasTag) {
                ((RelativeLayout.LayoutParams) temperatureView.getLayoutParams()).setMargins(0, CommonUtils.dip2px(context, 123f), 0, 0);
            } else {
                ((RelativeLayout.LayoutParams) temperatureView.getLayoutParams()).setMargins(0, CommonUtils.dip2px(context, 96f), 0, 0);
            }
            // todayIndex here is relative to dayList, the same list temperatureList was built from. The
            // chart width is columns × itemWidth, e.g. 7 × 175 = 1225 px.
            temperatureView.setData(temperatureList, todayIndex, temperatureList.size() * itemWidth, CommonUtils.dip2px(context, 160f));

        } else {
            resetItems();
        }
    }


    /**
     * Empties the chart with no today index and zero width. Each existing column is blanked and
     * its icons set to weather_no, while the number of children stays the same. The tag is bound
     * with the value "1000".
     */
    public void resetItems() {
        ArrayList<DailyWeather> list = new ArrayList();
        temperatureView.setData(list, -1, list.size() * itemWidth, CommonUtils.dip2px(context, 160f));
        for (int i = 0; i < trendContainer.getChildCount(); ++i) {
            View container = trendContainer.getChildAt(i);
            dateText = container.findViewById(R.id.text_1);
            weekText = container.findViewById(R.id.text_2);
            dayWeatherText = container.findViewById(R.id.text_3);
            dayIconView = container.findViewById(R.id.imageView);
            holidayText = container.findViewById(R.id.tv_banjia);
            tagText = container.findViewById(R.id.tv_text);
            nightWeatherText = container.findViewById(R.id.text_4);
            nightIconView = container.findViewById(R.id.imageView_2);
            dateText.setText("");
            dayWeatherText.setText("");
            weekText.setText("");
            dayIconView.setImageResource(R.drawable.weather_no);
            holidayText.setVisibility(View.GONE);
            nightWeatherText.setText("");
            nightIconView.setImageResource(R.drawable.weather_no);
            bindTag(tagText, "1000");
        }
    }

    /**
     * Takes the last four digits of a yyyyMMdd number and splits them into month and day. For
     * example, 305 gives month 3 and day 5, each passed through formatTwoDigits and joined with
     * "/". Empty or non-numeric input returns "".
     */
    private String formatMonthDay(String dateText) {
        String result = "";
        if (TextUtils.isEmpty(dateText)) {
            return result;
        }

        try {
            int date = Integer.parseInt(dateText);
            Calendar calendar = Calendar.getInstance();
            int md = date - (date / 10000) * 10000;
            int m = md / 100;
            int d = md - m * 100;
            return CommonUtils.formatTwoDigits(m) + "/" + CommonUtils.formatTwoDigits(d);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Rebuilds the date as year-month-day without padding and parses it with yyyy-MM-dd, which
     * accepts the shorter numeric fields. It then maps Calendar.DAY_OF_WEEK from 1 (Sunday) onward
     * to a label, with the default branch covering 7. Because the finally block returns, any parse
     * failure yields "".
     */
    private String getWeekDay(String strDate) {
        String weekDay = "";
        try {
            int date = Integer.parseInt(strDate);
            int year = date / 10000;
            int md = date - year * 10000;
            int month = md / 100;
            int day = md - month * 100;
            String dateTime = "" + year + "-" + month + "-" + day;
            Date datetime = new SimpleDateFormat("yyyy-MM-dd").parse(dateTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(datetime);
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case 1:
                    weekDay = "周日";
                    break;
                case 2:
                    weekDay = "周一";
                    break;
                case 3:
                    weekDay = "周二";
                    break;
                case 4:
                    weekDay = "周三";
                    break;
                case 5:
                    weekDay = "周四";
                    break;
                case 6:
                    weekDay = "周五";
                    break;
                default:
                    weekDay = "周六";
                    break;
            }
        } catch (Exception e) {
        } finally {
            return weekDay;
        }
    }

    /**
     * Uses the same yyyyMMdd arithmetic as getWeekDay. Failures are only logged, so callers always
     * get a three-element array.
     */
    private int[] splitDate(String dayTime) {
        int[] date = new int[3];
        try {
            if (!TextUtils.isEmpty(dayTime)) {
                int day = Integer.parseInt(dayTime);
                date[0] = day / 10000;
                int md = day - date[0] * 10000;
                date[1] = md / 100;
                date[2] = md - date[1] * 100;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Tags at or past the end of dayList are ignored. The dialog gets the day together with its
     * sunrise, sunset and air-forecast URL.
     */
    private void showDetail(int tag) {
        if (tag < dayList.size()) {
            OneDayDetailDialog detailDialog = new OneDayDetailDialog(context);
            DailyWeather2 data = dayList.get(tag);
            detailDialog.setWeather(data, data.sunrise, data.sunset, dayList.get(tag).forecastAirUrl);
            detailDialog.show();
        }
    }

    /**
     * Builds a digit string from the device's current date and compares it with the digits
     * extracted from each day's date. It returns the first match, or -1 if none match.
     */
    private int findTodayIndex(ArrayList<DailyWeather2> list) {
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);

        // Calendar.MONTH is zero-based, so 1 is added to get the calendar month number.
        int mMonth = c.get(Calendar.MONTH) + 1;
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        String current = mYear + CommonUtils.formatTwoDigits(mMonth) + CommonUtils.formatTwoDigits(mDay);
        String day;
        int len = list.size();
        for (int i = 0; i < len; ++i) {
            day = CommonUtils.extractNumber(list.get(i).date);
            if (day.equals(current)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both the text and the background are derived from the same AQI string, so they always
     * describe the same level.
     */
    private void bindTag(TextView textView, String aqiString) {
        textView.setText(WeatherIconUtil.getAqiLevelTextByValue(context, aqiString));
        textView.setBackgroundResource(WeatherIconUtil.getAqiBackgroundByText(aqiString));
    }

    /**
     * The visible area's top is the status bar height plus 44 dp. Exposure is reported only while
     * a link URL is set.
     */
    public void updateJumpLayout() {
        int top = CommonUtils.getStatusBarHeight(context) + CommonUtils.dip2px(context, 44f);
        if(!TextUtils.isEmpty(webUrl)) {
            ExposureTracker.trackExposure(jumpLayout, top, AppConfig.screenHeight);
        }
    }
}
