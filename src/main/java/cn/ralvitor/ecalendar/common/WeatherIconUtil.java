/*
 * Turns a numeric weather code or a Chinese condition text into an index shared by four parallel
 * tables: weatherIcons, futureWeatherIcons, fifteenWeatherIcons and ICON_NAMES. These list the
 * same 21 conditions in the same order, and index 14, the "no" icon, stands for anything unknown.
 * The boolean b picks the day variant when true and the night (_n) variant when false. It also
 * names icon files by code, writes a drawable out as a white-backed JPEG for sharing, and turns
 * AQI values into one of six background drawables or level texts, using the bands up to 50,
 * 51–100, 101–150, 151–200, 201–300 and above 300.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.ShareImageManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/***
 * 根据天气状况返回相应的天气图标id
 * 
 */
public class WeatherIconUtil {
    /**
     * Indexed by digit value: digitIcons[7] is R.drawable.n7, matching digitImageNames[7], which
     * is "n7.png".
     */
    public static int[] digitIcons = {R.drawable.n0, R.drawable.n1, R.drawable.n2, R.drawable.n3, R.drawable.n4, R.drawable.n5, R.drawable.n6, R.drawable.n7, R.drawable.n8, R.drawable.n9};

    public static int[] weatherIcons = {R.drawable.weather_chancerain, R.drawable.weather_chancerain_n, R.drawable.weather_chancesnow, R.drawable.weather_chancesnow_n, R.drawable.weather_chancestorm,
            R.drawable.weather_chancestorm_n, R.drawable.weather_mostlycloudy, R.drawable.weather_dust, R.drawable.weather_fog, R.drawable.weather_fog_n, R.drawable.weather_icyrain,
            R.drawable.weather_lightrain, R.drawable.weather_mostlycloudy, R.drawable.weather_mostlycloudy_n, R.drawable.weather_no, R.drawable.weather_rain, R.drawable.weather_snow, R.drawable.weather_storm,
            R.drawable.weather_sunny, R.drawable.weather_sunny_n, R.drawable.weather_cloudy};

    public static int[] futureWeatherIcons = {R.drawable.future_weather_chancerain, R.drawable.future_weather_chancerain_n, R.drawable.future_weather_chancesnow, R.drawable.future_weather_chancesnow_n,
            R.drawable.future_weather_chancestorm, R.drawable.future_weather_chancestorm_n, R.drawable.future_weather_mostlycloudy, R.drawable.future_weather_dust, R.drawable.future_weather_fog,
            R.drawable.future_weather_fog_n, R.drawable.future_weather_icyrain, R.drawable.future_weather_lightrain, R.drawable.future_weather_mostlycloudy, R.drawable.future_weather_mostlycloudy_n,
            R.drawable.future_weather_no, R.drawable.future_weather_rain, R.drawable.future_weather_snow, R.drawable.future_weather_storm, R.drawable.future_weather_sunny, R.drawable.future_weather_sunny_n,
            R.drawable.future_weather_cloudy};

    public static int[] fifteenWeatherIcons = {R.drawable.fifteen_weather_chancerain, R.drawable.fifteen_weather_chancerain_n, R.drawable.fifteen_weather_chancesnow, R.drawable.fifteen_weather_chancesnow_n,
            R.drawable.fifteen_weather_chancestorm, R.drawable.fifteen_weather_chancestorm_n, R.drawable.fifteen_weather_mostlycloudy, R.drawable.fifteen_weather_dust, R.drawable.fifteen_weather_fog,
            R.drawable.fifteen_weather_fog_n, R.drawable.fifteen_weather_icyrain, R.drawable.fifteen_weather_lightrain, R.drawable.fifteen_weather_mostlycloudy, R.drawable.fifteen_weather_mostlycloudy_n,
            R.drawable.fifteen_weather_no, R.drawable.fifteen_weather_rain, R.drawable.fifteen_weather_snow, R.drawable.fifteen_weather_storm, R.drawable.fifteen_weather_sunny, R.drawable.fifteen_weather_sunny_n,
            R.drawable.fifteen_weather_cloudy};

    public static String[] digitImageNames = {"n0.png", "n1.png", "n2.png", "n3.png", "n4.png", "n5.png", "n6.png", "n7.png", "n8.png", "n9.png",};

    /** The weather icons under the name callers use; the same array as weatherIcons. */
    public static int[] icons = weatherIcons;

    /** File names of the weatherIcons entries, in the same order. */
    public static final String[] ICON_NAMES = {"weather_chancerain.png", "weather_chancerain_n.png", "weather_chancesnow.png", "weather_chancesnow_n.png",
            "weather_chancestorm.png", "weather_chancestorm_n.png", "weather_mostlycloudy.png", "weather_dust.png", "weather_fog.png", "weather_fog_n.png",
            "weather_icyrain.png", "weather_lightrain.png", "weather_mostlycloudy.png", "weather_mostlycloudy_n.png", "weather_no.png", "weather_rain.png",
            "weather_snow.png", "weather_storm.png", "weather_sunny.png", "weather_sunny_n.png", "weather_cloudy.png"};

    /**
     * Same as resolveWeatherIconId.
     */
    public static int getIconIndex(int iconId, String iconName, boolean b) { return resolveWeatherIconId(iconId, iconName, b); }

    /** dayNight as CommonUtils.getDayNightType: 0 day, 1 night. */
    public static int getIconIndex(int iconId, int dayNight) { return getWeatherCodeIconId(iconId, dayNight == 0); }

    /** The icon of that file name (ICON_NAMES) written as the share image; "" when it can't be. */
    public static String getIconPath(Activity aty, String iconName) {
        // Every ".png" is stripped and the rest is looked up as a drawable in this app's package,
        // so "weather_fog_n.png" finds weather_fog_n. getIdentifier gives 0 for an unknown name,
        // which returns "" without writing anything.
        int rid = aty.getResources().getIdentifier(iconName.replace(".png", ""), "drawable", aty.getPackageName());
        return rid == 0 ? "" : saveShareImage(aty, rid);
    }

    /**
     * The numeric code wins, and the text is consulted only when the code gives 14 and iconName is
     * non-null. For example, code 32 with "晴" by day goes to 14, then to 18, while unknown text
     * leaves 14.
     */
    public static int resolveWeatherIconId(int iconId, String iconName, boolean b) {

        int id = getWeatherCodeIconId(iconId, b);
        // 14 is both the code table's default and the index of weather_no in the icon tables.
        if (id == 14 && iconName != null) {
            id = getWeatherTextIconId(iconName, b);
        }
        return id;
    }

    //根据天气编号解析图标
    public static int getWeatherCodeIconId(int iconId, boolean b) {
        // Code ranges share an index: 10–18 give 15, 20–26 give 16, 28–31 give 7, 6–7 give 10 and
        // 8–9 give 11. Codes 1–4, 19, 27 and 33 pick day or night, so 27 with b false gives 9.
        // Codes not in any case, such as 0, 32 or 35, keep 14.
        int id = 14;
        switch (iconId) {
            case 1:
                if (b) {
                    id = 18;
                } else {
                    id = 19;
                }
                break;
            case 2:
                if (b) {
                    id = 12;
                } else {
                    id = 13;
                }
                break;
            case 3:
                if (b) {
                    id = 0;
                } else {
                    id = 1;
                }
                break;
            case 4:
                if (b) {
                    id = 4;
                } else {
                    id = 5;
                }
                break;
            case 5:
                id = 17;
                break;
            case 6:
            case 7:
                id = 10;
                break;
            case 8:
            case 9:
                id = 11;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                id = 15;
                break;
            case 19:
                if (b) {
                    id = 2;
                } else {
                    id = 3;
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                id = 16;
                break;
            case 27:
            case 33:
                if (b) {
                    id = 8;
                } else {
                    id = 9;
                }
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                id = 7;
                break;
            case 34:
                id = 20;
                break;
        }

        return id;
    }

    /**
     * Matches iconName exactly against the listed names; any other text gives 14. Only the names
     * mapped to the pairs 18/19, 12/13, 0/1, 4/5, 2/3 or 8/9 depend on b. iconName must be
     * non-null, because equals is called on it.
     */
    public static int getWeatherTextIconId(String iconName, boolean b) {
        // This starting value is never returned as is: every branch, including the final else,
        // overwrites it.
        int id = 10;
        if (iconName.equals("晴")) {// 晴 
            if (b) {
                id = 18;
            } else {
                id = 19;
            }
        } else if (iconName.equals("多云")) {// 多云
            if (b) {
                id = 12;
            } else {
                id = 13;
            }
        } else if (iconName.equals("阴")) {// 阴
            if (b) {
                id = 12;
            } else {
                id = 13;
            }
        } else if (iconName.equals("阵雨")) {// 阵雨
            if (b) {
                id = 0;
            } else {
                id = 1;
            }
        } else if (iconName.equals("雷阵雨")) {// 雷阵雨
            if (b) {
                id = 4;
            } else {
                id = 5;
            }
        } else if (iconName.equals("雷阵雨伴有冰雹")) {// 雷阵雨伴有冰雹
            id = 17;
        } else if (iconName.equals("雨夹雪")) {// 雨夹雪
            id = 10;
        } else if (iconName.equals("小雨")) {// 小雨
            id = 11;
        } else if (iconName.equals("中雨")) {// 中雨
            id = 15;
        } else if (iconName.equals("大雨")) {// 大雨
            id = 15;
        } else if (iconName.equals("暴雨")) {// 暴雨
            id = 15;
        } else if (iconName.equals("大暴雨")) {// 大暴雨
            id = 15;
        } else if (iconName.equals("特大暴雨")) {// 特大暴雨
            id = 15;
        } else if (iconName.equals("阵雪")) {// 阵雪
            if (b) {
                id = 2;
            } else {
                id = 3;
            }
        } else if (iconName.equals("小雪")) {// 小雪
            id = 16;
        } else if (iconName.equals("中雪")) {// 中雪
            id = 16;
        } else if (iconName.equals("大雪")) {// 大雪
            id = 16;
        } else if (iconName.equals("暴雪")) {// 暴雪
            id = 16;
        } else if (iconName.equals("雾")) {// 雾
            if (b) {
                id = 8;
            } else {
                id = 9;
            }
        } else if (iconName.equals("冻雨")) {// 冻雨
            id = 10;
        } else if (iconName.equals("沙尘暴")) {// 沙尘暴
            id = 7;
        } else if (iconName.equals("小到中雨")) {// 小到中雨
            id = 11;
        } else if (iconName.equals("中到大雨")) {// 中到大雨
            id = 15;
        } else if (iconName.equals("大到暴雨")) {// 大到暴雨
            id = 15;
        } else if (iconName.equals("暴雨到大暴雨")) {// 暴雨到大暴雨
            id = 15;
        } else if (iconName.equals("大暴雨到特大暴雨")) {// 大暴雨到特大暴雨
            id = 15;
        } else if (iconName.equals("小到中雪")) {// 小到中雪
            id = 16;
        } else if (iconName.equals("中到大雪")) {// 中到大雪
            id = 16;
        } else if (iconName.equals("大到暴雪")) {// 大到暴雪
            id = 16;
        } else if (iconName.equals("浮尘")) {// 浮尘
            id = 7;
        } else if (iconName.equals("扬沙")) {// 扬沙
            id = 7;
        } else if (iconName.equals("强沙尘暴")) {// 强沙尘暴
            id = 7;
        } else if (iconName.equals("霾")) {// 霾
            id = 7;
        } else {
            id = 14;
        }
        return id;
    }

    /**
     * 根据天气状况返回相应的天气图标的名字
     */
    public static String getWeatherIconName(int id, boolean b) {
        // Mirrors getWeatherCodeIconId case for case, so the result always equals
        // ICON_NAMES[getWeatherCodeIconId(id, b)]. For example, id 2 with b false gives
        // "weather_mostlycloudy_n.png", which is ICON_NAMES[13], and an unknown id gives
        // "weather_no.png", which is ICON_NAMES[14].
        String name = "weather_no.png";

        switch (id) {
            case 1:
                if (b) {
                    name = "weather_sunny.png";
                } else {
                    name = "weather_sunny_n.png";
                }
                break;
            case 2:
                if (b) {
                    name = "weather_mostlycloudy.png";
                } else {
                    name = "weather_mostlycloudy_n.png";
                }
                break;
            case 3:
                if (b) {
                    name = "weather_chancerain.png";
                } else {
                    name = "weather_chancerain_n.png";
                }
                break;
            case 4:
                if (b) {
                    name = "weather_chancestorm.png";
                } else {
                    name = "weather_chancestorm_n.png";
                }
                break;
            case 5:
                name = "weather_storm.png";
                break;
            case 6:
            case 7:
                name = "weather_icyrain.png";
                break;
            case 8:
            case 9:
                name = "weather_lightrain.png";
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                name = "weather_rain.png";
                break;
            case 19:
                if (b) {
                    name = "weather_chancesnow.png";
                } else {
                    name = "weather_chancesnow_n.png";
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                name = "weather_snow.png";
                break;
            case 27:
            case 33:
                if (b) {
                    name = "weather_fog.png";
                } else {
                    name = "weather_fog_n.png";
                }
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                name = "weather_dust.png";
                break;
            case 34:
                name = "weather_cloudy.png";
                break;
        }
        return name;
    }

    /**
     * Draws resource rid onto a white bitmap of the same size, writes it as share.jpg under
     * AppConfig.CACHE_PATH and returns that path. It returns "" on any failure: a null bitmap,
     * external storage not mounted, or any exception.
     */
    public static String saveShareImage(Activity aty, int rid) {
        Bitmap bit = null;
        String path = "";
        try {
            // A drawable that is not a BitmapDrawable throws ClassCastException here, and the last
            // catch turns that into "".
            bit = ((BitmapDrawable) aty.getResources().getDrawable(rid)).getBitmap();
            if (bit == null)
                return "";
            Bitmap mMap = Bitmap.createBitmap(bit.getWidth(), bit.getHeight(), Bitmap.Config.ARGB_8888);
            // Filling with white before drawing turns transparent pixels white, since JPEG stores
            // no alpha.
            mMap.eraseColor(aty.getResources().getColor(R.color.white));
            Canvas mCav = new Canvas(mMap);
            mCav.drawBitmap(bit, 0, 0, null);
            // The file name is fixed, so each call overwrites the previous share image.
            File cacheFile = new File(AppConfig.CACHE_PATH +  "share.jpg");
            // Checked only after the drawing work; when storage is not mounted, nothing is
            // written.
            if (!ShareImageManager.isExternalStorageMounted())
                return "";
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            cacheFile.createNewFile();
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(cacheFile));
            try {
                // Quality 60. The finally block closes the stream even if compress or flush
                // throws, and that IOException then reaches the catch below.
                mMap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                out.flush();
            } finally {
                out.close();
            }
            // Set only after a complete write, so every failure path returns "".
            path = AppConfig.CACHE_PATH+ "share.jpg";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            path = "";
        } catch (IOException e) {
            e.printStackTrace();
            path = "";
        } catch (Exception e) {
            e.printStackTrace();
            path = "";
        }
        return path;
    }

    /**
     * Each band is chosen by its inclusive upper bound, so 50 gives aqi_bg_1, 51 gives aqi_bg_2
     * and 120 gives aqi_bg_3. Anything up to 50, negatives included, gives aqi_bg_1.
     */
    public static int getAqiBackground(int aqi) {
        int aqi_bg_grade;
        if (aqi <= 50) {
            aqi_bg_grade = R.drawable.aqi_bg_1;
        } else if (aqi > 50 && aqi <= 100) {
            aqi_bg_grade = R.drawable.aqi_bg_2;
        } else if (aqi > 100 && aqi <= 150) {
            aqi_bg_grade = R.drawable.aqi_bg_3;
        } else if (aqi > 150 && aqi <= 200) {
            aqi_bg_grade = R.drawable.aqi_bg_4;
        } else if (aqi > 200 && aqi <= 300) {
            aqi_bg_grade = R.drawable.aqi_bg_5;
        } else if (aqi > 300) {
            aqi_bg_grade = R.drawable.aqi_bg_6;
        } else {
            aqi_bg_grade = R.drawable.aqi_bg_1;
        }

        return aqi_bg_grade;
    }

    public static int getAqiBackgroundByText(String aqi) {
        int aqi_value;
        try {
            // Any parse failure, such as null, "abc" or " 80" with a space, becomes -1 and keeps
            // aqi_bg_1. A parsed -1 ends there too, which matches what getAqiBackground would give
            // for it.
            aqi_value = Integer.parseInt(aqi);
        } catch (Exception e) {
            e.printStackTrace();
            aqi_value = -1;
        }
        int aiq_bg = R.drawable.aqi_bg_1;
        if (aqi_value != -1) {
            aiq_bg = getAqiBackground(aqi_value);
        }

        return aiq_bg;
    }

    /**
     * Uses the same bands as getAqiBackground to index R.array.weather_enviroment_level, which
     * therefore needs six entries; for example, 250 gives entry 4. Every int falls into one band,
     * so the initial "" is never returned.
     */
    public static String getAqiLevelText(Context ctx, int aqi) {
        String[] weatherAqis = ctx.getResources().getStringArray(R.array.weather_enviroment_level);
        String aqi_level = "";
        if (aqi <= 50) {
            aqi_level = weatherAqis[0];
        } else if (aqi > 50 && aqi <= 100) {
            aqi_level = weatherAqis[1];
        } else if (aqi > 100 && aqi <= 150) {
            aqi_level = weatherAqis[2];
        } else if (aqi > 150 && aqi <= 200) {
            aqi_level = weatherAqis[3];
        } else if (aqi > 200 && aqi <= 300) {
            aqi_level = weatherAqis[4];
        } else if (aqi > 300) {
            aqi_level = weatherAqis[5];
        }
        return aqi_level;
    }

    /**
     * Unlike getAqiBackgroundByText, unparsable text gives "" rather than the first grade. The
     * catch also covers failures inside getAqiLevelText.
     */
    public static String getAqiLevelTextByValue(Context ctx, String value) {
        String level_text = "";
        try {
            level_text = WeatherIconUtil.getAqiLevelText(ctx, Integer.parseInt(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return level_text;
    }

}
