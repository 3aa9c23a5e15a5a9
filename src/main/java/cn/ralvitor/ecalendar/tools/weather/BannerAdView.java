package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;

/**
 * The banner ad row under the trend panel (ad slot "weather_banner"); see WeatherAdRow.
 */
public class BannerAdView extends WeatherAdRow {
    public BannerAdView(Context context) {
        super(context, 90);
    }
}
