/*
 * Shows one day's weather in a dialog: a date title, a day row and a night row (condition,
 * temperature, wind, icon), optional sunrise and sunset rows, an air-quality badge and a row
 * linking to a web page. The constructor inflates the layout and binds the views once. setWeather
 * then fills them from a DailyWeather2 and stores the link, calling showAqi to turn the
 * air-quality value into a label and colour. Tapping the link row opens WebViewActivity with the
 * stored URL and closes the dialog, and each show also reports a view event.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.app.Dialog;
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
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 单日天气详情
 * 
 */
public class OneDayDetailDialog extends Dialog {
    private Context context;
    private LayoutInflater inflater;
    private View contentView;

    private TextView titleView, dayWeatherView, dayTempView, dayWindView,
            nightWeatherView, nightTempView, nightWindView, sunriseView, sunsetView, aqiView;
    private ImageView dayIcon, nightIcon;
    private LinearLayout sunLayout1, sunLayout2;
    private RelativeLayout detailLayout;

    /**
     * Input pattern for weather.date, an eight-digit year-month-day string. SimpleDateFormat is
     * not thread-safe, and both formatters are used only inside setWeather.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Title pattern: month and day with the 月 and 日 suffixes and no year.
     */
    private SimpleDateFormat dateFormatCn = new SimpleDateFormat("MM月dd日");
    /**
     * Starts as six nulls and is reloaded from the string-array resource at the start of each
     * setWeather call. showAqi reads indexes 0 to 5, so it only gets real labels after that load.
     */
    private String[] environmentLevels=new String[6];
    /**
     * Empty until setWeather stores a URL. While it is empty, tapping the link row only logs.
     */
    private String detailUrl = "";

    public OneDayDetailDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.dialog_weather_onedaydetail, null);
        setContentView(contentView);
        bindViews(contentView);
        setCanceledOnTouchOutside(true);
    }

    public OneDayDetailDialog(Context context) {
        this(context, R.style.no_background_dialog);
    }

    /**
     * Looks up each child view once so setWeather and showAqi can write to the fields directly.
     * The link row's listener reads detailUrl when it is tapped, so it always uses the latest
     * stored URL.
     */
    private void bindViews(View contentView) {
        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        dayWeatherView = (TextView) contentView.findViewById(R.id.tv_day_weather);
        dayTempView = (TextView) contentView.findViewById(R.id.tv_day_temp);
        dayWindView = (TextView) contentView.findViewById(R.id.tv_day_wind);
        dayIcon = (ImageView) contentView.findViewById(R.id.iv_day);

        nightWeatherView = (TextView) contentView.findViewById(R.id.tv_night_weather);
        nightTempView = (TextView) contentView.findViewById(R.id.tv_night_temp);
        nightWindView = (TextView) contentView.findViewById(R.id.tv_night_wind);
        nightIcon = (ImageView) contentView.findViewById(R.id.iv_night);

        sunLayout1 = (LinearLayout) contentView.findViewById(R.id.layout_sun1);
        sunLayout2 = (LinearLayout) contentView.findViewById(R.id.layout_sun2);
        sunriseView = (TextView) contentView.findViewById(R.id.tv_sunrise);
        sunsetView = (TextView) contentView.findViewById(R.id.tv_sunset);
        aqiView=(TextView)contentView.findViewById(R.id.tv_aqi);
        
        detailLayout = (RelativeLayout) contentView.findViewById(R.id.rl_see_detail);
        detailLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(detailUrl)) {
                    StatisticsUtils.reportEvent("click", -1032, 13, 0, "", "");
                    Intent webpageIntent = new Intent(context, WebViewActivity.class);
                    webpageIntent.putExtra("webUrl", detailUrl);
                    webpageIntent.putExtra("webTitle", "");
                    // The stored context need not be an Activity, and starting an activity from a
                    // non-Activity context requires the new-task flag.
                    webpageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(webpageIntent);
                    dismiss();
                }
                MLog.d("webView:show weather day webView");
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Reported after super.show(), so every show of the same instance records another view
        // event.
        StatisticsUtils.reportEvent("view", -1032, 13, 0, "", "");
    }

    /**
     * A null weather leaves the dialog unchanged. All the work is in one try block, so any
     * exception stops the update at that point and is only printed. An example is a date that does
     * not match yyyyMMdd. Views set before the failure keep their new values, and later views keep
     * the previous day's data.
     */
    public void setWeather(DailyWeather2 weather, String sunrise, String sunset, String url) {
        if (weather != null) {
        	try {
            	 environmentLevels = context.getResources().getStringArray(R.array.time_line_weather_enviroment_level);
             
                 // Parsed before detailUrl is assigned, so a bad date keeps the previous link.
                 Date date = dateFormat.parse(weather.date);
                 String dateStr = dateFormatCn.format(date);
                 this.detailUrl = url;
                 titleView.setText(dateStr);
                 dayWeatherView.setText(weather.dayWeather);
                 dayTempView.setText(weather.high + "℃");
                 // Direction and power are joined with no separator. The temperatures above and
                 // below are shown as given, with ℃ appended.
                 dayWindView.setText(weather.dayWindDirection + weather.dayWindPower);
                 // resolveWeatherIconId returns an index into WeatherIconUtil.icons; true requests
                 // the daytime variant, and the night call below passes false.
                 dayIcon.setImageResource(WeatherIconUtil.icons[WeatherIconUtil
                         .resolveWeatherIconId(weather.dayType, weather.dayWeather, true)]);

                 nightWeatherView.setText(weather.nightWeather);
                 nightTempView.setText(weather.low + "℃");
                 nightWindView.setText(weather.nightWindDirection + weather.nightWindPower);
                 nightIcon.setImageResource(WeatherIconUtil.icons[WeatherIconUtil
                         .resolveWeatherIconId(weather.nightType, weather.nightWeather, false)]);

                 // Both times are needed. If either one is empty, both sun rows are hidden rather
                 // than showing half the pair.
                 if (!TextUtils.isEmpty(sunrise) && !TextUtils.isEmpty(sunset)) {
                     sunLayout1.setVisibility(View.VISIBLE);
                     sunLayout2.setVisibility(View.VISIBLE);
                     sunriseView.setText(sunrise);
                     sunsetView.setText(sunset);
                 } else {
                     sunLayout1.setVisibility(View.GONE);
                     sunLayout2.setVisibility(View.GONE);
                 }
                 // The badge is made visible before showAqi runs, because showAqi can still switch
                 // it to INVISIBLE for an out-of-range level.
                 if(!TextUtils.isEmpty(weather.aqi)){
                	 aqiView.setVisibility(View.VISIBLE);
                	 showAqi(weather.aqi);
                 }else{
                	 aqiView.setVisibility(View.GONE);
                 }
                 if (TextUtils.isEmpty(url)) {
                     detailLayout.setVisibility(View.GONE);
                 } else {
                     detailLayout.setVisibility(View.VISIBLE);
                 }
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Maps the level from CommonUtils.getAqiLevel to one of six labels and a matching background
     * colour, passing the same colour for both colour arguments. For example, level 2 shows
     * environmentLevels[2] on environment_lightly. A level of 6 or more is styled as level 0 and
     * then set INVISIBLE, which keeps its space in the layout. A negative level matches no case,
     * so the previous text and background stay.
     */
    private void showAqi( String aqi) {
		int res = CommonUtils.getAqiLevel(aqi);
		if (res < 6) {
			switch (res) {
			case 0:
				aqiView.setText(environmentLevels[0]);
				CommonUtils.setBackgroundShape(aqiView, 2,
						context.getResources().getColor(R.color.environment_good),
						context.getResources().getColor(R.color.environment_good));
				break;
			case 1:
				aqiView.setText(environmentLevels[1]);
				CommonUtils.setBackgroundShape(aqiView, 2,
						context.getResources().getColor(R.color.environment_moderate),
						context.getResources().getColor(R.color.environment_moderate));
				break;
			case 2:
				aqiView.setText(environmentLevels[2]);
				CommonUtils.setBackgroundShape(aqiView, 2,
						context.getResources().getColor(R.color.environment_lightly),
						context.getResources().getColor(R.color.environment_lightly));
				break;
			case 3:
				aqiView.setText(environmentLevels[3]);
				CommonUtils.setBackgroundShape(aqiView, 2,
						context.getResources().getColor(R.color.environment_moderately),
						context.getResources().getColor(R.color.environment_moderately));
				break;
			case 4:
				aqiView.setText(environmentLevels[4]);
				CommonUtils.setBackgroundShape(aqiView, 2,
						context.getResources().getColor(R.color.environment_heavily),
						context.getResources().getColor(R.color.environment_heavily));
				break;
			case 5:
				aqiView.setText(environmentLevels[5]);
				CommonUtils.setBackgroundShape(aqiView, 2,
						context.getResources().getColor(R.color.environment_severely),
						context.getResources().getColor(R.color.environment_severely));
				break;
			}
		} else {
			aqiView.setText(environmentLevels[0]);
			CommonUtils.setBackgroundShape(aqiView, 2,
					context.getResources().getColor(R.color.environment_good),
					context.getResources().getColor(R.color.environment_good));
			aqiView.setVisibility(View.INVISIBLE);
		}

	}
}
