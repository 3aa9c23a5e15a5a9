/*
 * Builds a two-line list row in code, the server's description above a dimmer source line, and
 * bindData fills it from a WeatherData. getView returns the same root every time, so the caller
 * adds it once and then only rebinds it.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * The server's text about the city's weather (meta desc) and the data source line.
 */
public class ExtraInfoView {
    private LinearLayout rootView;
    private TextView descText;
    private TextView sourceText;

    public ExtraInfoView(Context context) {
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        // AbsListView layout params let the root be added as a row of a list view.
        rootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        int pad = CommonUtils.dip2px(context, 15);
        rootView.setPadding(pad, pad, pad, pad);
        descText = new TextView(context);
        descText.setTextColor(Color.WHITE);
        descText.setTextSize(14);
        sourceText = new TextView(context);
        // Alpha 150 of 255 makes the source line a translucent white below the description.
        sourceText.setTextColor(Color.argb(150, 255, 255, 255));
        sourceText.setTextSize(12);
        rootView.addView(descText);
        rootView.addView(sourceText);
    }

    public void bindData(WeatherData data) {
        // Null data leaves the text from the previous bind in place.
        if (data == null) {
            return;
        }
        descText.setText(data.desc);
        sourceText.setText(data.sourceTitle);
        // An empty source title removes the line so it takes no space.
        sourceText.setVisibility(TextUtils.isEmpty(data.sourceTitle) ? View.GONE : View.VISIBLE);
    }

    public View getView() {
        return rootView;
    }
}
