package cn.ralvitor.ecalendar.settings.skin;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.widget.weather.WidgetSkin;

import java.io.File;

import org.json.JSONObject;

/**
 * Builds the weather widget's skin from a skin folder (path ending in "/"): its background picture
 * bg.png and, when the folder has one, the colours and places in its skin_info.json
 * ("text_color", "widget_bg_color", "clock_y", "date_y", "weather_y" as fractions). The picture is
 * drawn at the screen's width and half of it (a 4x2 widget), whatever the orientation.
 */
public class SkinWallpaperBuilder {
    private final Context context;
    private final String skinPath;
    private final int width;
    private final int height;

    public SkinWallpaperBuilder(Context context, String skinPath, int width, int height) {
        this.context = context;
        this.skinPath = skinPath == null ? "" : skinPath;
        this.width = width;
        this.height = height;
    }

    public WidgetSkin build() {
        WidgetSkin skin = new WidgetSkin();
        String path = skinPath.endsWith("/") ? skinPath : skinPath + "/";
        skin.name = new File(path).getName();
        if (TextUtils.isEmpty(skin.name)) {
            skin.name = "default";
        }
        skin.width = Math.min(width, height);
        skin.height = skin.width / 2;
        File bg = new File(path + "bg.png");
        skin.background = bg.exists() ? bg.getAbsolutePath() : "";
        String info = SkinLoader.readSkinInfo(path);
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject json = new JSONObject(info);
                skin.textColor = color(json.optString("text_color"), skin.textColor);
                skin.bgColor = color(json.optString("widget_bg_color"), skin.bgColor);
                skin.clockY = (float) json.optDouble("clock_y", skin.clockY);
                skin.dateY = (float) json.optDouble("date_y", skin.dateY);
                skin.weatherY = (float) json.optDouble("weather_y", skin.weatherY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return skin;
    }

    /** "RRGGBB" or "AARRGGBB", with or without '#'; anything else keeps the default. */
    private static int color(String value, int def) {
        if (TextUtils.isEmpty(value)) {
            return def;
        }
        try {
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (Exception e) {
            return def;
        }
    }
}
