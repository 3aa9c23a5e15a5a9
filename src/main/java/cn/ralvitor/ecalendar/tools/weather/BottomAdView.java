package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;

/**
 * The ad row near the bottom of a weather page (ad slot 30); see WeatherAdRow.
 */
public class BottomAdView extends WeatherAdRow {
    public BottomAdView(Context context) {
        super(context, 120);
    }
}
