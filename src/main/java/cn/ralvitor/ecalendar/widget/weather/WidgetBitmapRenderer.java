/*
 * Paints the 4x2 skin widget into one ARGB bitmap. It draws the skin's background file, or its
 * plain colour when there is none, and then three text lines. Every position and text size is a
 * fraction of the bitmap size.
 */
package cn.ralvitor.ecalendar.widget.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.widget.bean.WidgetData;

import java.io.File;

/**
 * Draws the 4x2 weather widget in a downloaded skin: the skin's background picture (or colour),
 * the clock, the date with the lunar date and the weather line, where the skin places them.
 */
public class WidgetBitmapRenderer {

    public Bitmap render(Context context, String skinPath, WidgetSkin skin, WidgetData data) {
        int w = skin.width > 0 ? skin.width : 720;
        // An unset size falls back to 720 wide and half as tall; width 800 with no height gives
        // 800x400.
        int h = skin.height > 0 ? skin.height : w / 2;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap bg = null;
        if (!TextUtils.isEmpty(skin.background) && new File(skin.background).exists()) {
            bg = BitmapFactory.decodeFile(skin.background);
        }
        if (bg != null) {
            // The whole background picture is stretched onto w×h without keeping its aspect ratio.
            // It is recycled at once because the canvas already holds the copy.
            canvas.drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), new Rect(0, 0, w, h), null);
            bg.recycle();
        } else {
            canvas.drawColor(skin.bgColor);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(skin.textColor);
        float x = skin.left * w;
        // Sizes scale with the height; at h = 360 and clockSize 0.32 the clock is 115.2 px.
        paint.setTextSize(skin.clockSize * h);
        canvas.drawText(CommonUtils.formatTwoDigits(data.hour) + ":" + CommonUtils.formatTwoDigits(data.minute), x, skin.clockY * h, paint);
        paint.setTextSize(skin.textSize * h);
        canvas.drawText(data.month + "月" + data.day + "日 " + data.weekDay + " " + data.lunarMonth + data.lunarDay,
                x, skin.dateY * h, paint);
        // Without a city name the line is only weatherText, with no temperatures.
        String weather = TextUtils.isEmpty(data.cityName) ? data.weatherText
                : data.cityName + " " + data.currentTemp + "° " + data.weatherText + " " + data.lowTemp + "/" + data.highTemp + "°";
        canvas.drawText(weather, x, skin.weatherY * h, paint);
        return bitmap;
    }
}
