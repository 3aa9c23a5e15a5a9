/*
 * Exposes calendar lookups to other apps through getType, which passes the URI to queryByPath and
 * returns a JSON string. The paths give a lunar date breakdown, a text list of today's, tomorrow's
 * and the day after's events and solar terms, weather for a day or a switch of the saved weather
 * city, and widget settings. query, insert, update and delete return null or 0 and store nothing.
 * A single CnNongLiManager is created lazily on first need and then reused by queryByPath and
 * getDayDescription.
 */
package cn.ralvitor.ecalendar.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.CalendarDataManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://cn.ralvitor.ecalendar.provider/");
    public CnNongLiManager nongLiManager = null;

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * Used here as the data channel: returns the JSON text that queryByPath builds, or null when
     * the path is not recognised or the JSON cannot be built.
     */
    @Override
    public String getType(Uri uri) {
        String re = null;
        try {
            re = queryByPath(uri);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return re;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Dispatches on the URI path prefix, parses the date digits that follow it, and returns a JSON
     * string. It returns null for a null URI, an unknown prefix, a path that is too short or
     * non-digit date text.
     */
    public String queryByPath(Uri uri) throws JSONException {
        if (uri != null) {
            String path = uri.getPath();
            // "/nongli/" is 8 characters, so a path "/nongli/yyyyMMdd" needs at least 16
            // characters; substring(8, 16) takes the 8 date digits, split as 4 year, 2 month and 2
            // day.
            if (path.startsWith("/nongli/") && path.length() >= 16) {
                String nongli = path.substring(8, 16);
                // The pattern accepts only digits, so Integer.valueOf below cannot throw; the
                // month and day values themselves are not range checked here.
                if (nongli.matches("[0-9]*")) {
                    int y = Integer.valueOf(nongli.substring(0, 4));
                    int m = Integer.valueOf(nongli.substring(4, 6));
                    int d = Integer.valueOf(nongli.substring(6, 8));
                    // Years rejected by CommonUtils.isYearValid give null before any lunar
                    // conversion is attempted.
                    if (!CommonUtils.isYearValid(y))
                        return null;
                    if (nongLiManager == null)
                        nongLiManager = new CnNongLiManager();
                    long lunar[] = nongLiManager.calGongliToNongli(y, m, d);
                    JSONObject obj = new JSONObject();
                    obj.put("nong_year", String.valueOf(lunar[0]));
                    // lunar[1] and lunar[2] are 1-based month and day, so 1 is subtracted to index
                    // the name tables. lunar[6] equal to 1 adds the leap prefix, and lunar[3] to
                    // lunar[5] are passed to cyclicalm for the year, month and day names.
                    obj.put("nong_month", (lunar[6] == 1 ? "闰" : "")
                            + CnNongLiManager.lunarMonth[(int) lunar[1] - 1]);
                    obj.put("nong_date", CnNongLiManager.lunarDate[(int) lunar[2] - 1]);
                    obj.put("nong_year_gz",
                            nongLiManager.cyclicalm((int) lunar[3]));
                    obj.put("nong_month_gz",
                            nongLiManager.cyclicalm((int) lunar[4]));
                    obj.put("nong_date_gz",
                            nongLiManager.cyclicalm((int) lunar[5]));
                    return obj.toString();
                }
            } else if (path.startsWith("/tixing/") && path.length() >= 16) {
                String tixing = path.substring(8, 16);
                if (tixing.matches("[0-9]*")) {
                    int y = Integer.valueOf(tixing.substring(0, 4));
                    int m = Integer.valueOf(tixing.substring(4, 6));
                    int d = Integer.valueOf(tixing.substring(6, 8));
                    JSONObject obj = new JSONObject();
                    obj.put("tixing", getDayDescription(getContext(), y, m, d));
                    return obj.toString();
                }
            } else if (path.startsWith("/weather/") && path.length() >= 17) {
                // "/weather/" is 9 characters, so the date digits sit at 9 to 16 and the path
                // needs at least 17 characters. The 8-digit string is kept in weather and later
                // matched against forecast dates.
                String weather = path.substring(9, 17);
                if (weather.matches("[0-9]*")) {
                    int y = Integer.valueOf(weather.substring(0, 4));
                    int m = Integer.valueOf(weather.substring(4, 6));
                    int d = Integer.valueOf(weather.substring(6, 8));
                    int type;
                    char typeChar;
                    // An optional single-digit type sits at index 18, after any one separator
                    // character, as in "/weather/yyyyMMdd/2". A missing type or a non-digit there
                    // means type 1.
                    if (path.length() >= 19 && (typeChar = path.substring(18, 19).charAt(0)) >= '0' && typeChar <= '9') {
                        type = Integer.valueOf(path.substring(18, 19));
                    } else {
                        type = 1;
                    }

                    // type 3: switch to the next saved weather city
                    if (type == 3) {
                        String cityName = AppSettings.getInstance(getContext()).getCityName();
                        String key = AppSettings.getInstance(getContext()).getCityKey();
                        boolean closeWeather = false;
                        Cursor c = DBManager.getInstance(getContext()).queryAllWeather();
                        // Saved cities come from the weather table, where column 1 holds the city
                        // key and column 2 the name. With one row or fewer there is nothing to
                        // switch to, and the request ends with code 1003 below.
                        if (c != null && c.moveToFirst()) {

                            if (c.getCount() <= 1) {
                                closeWeather = true;
                            } else {
                                do {
                                    // When the current key is found, the next row becomes the
                                    // selected city, wrapping to the first row after the last. If
                                    // no row matches the key, the selected city is left unchanged.
                                    if (c.getString(1).equals(key)) {
                                        if (!c.moveToNext()) {
                                            if (c.moveToFirst()) {
                                                AppSettings.getInstance(getContext()).setCity(c.getString(2), c.getString(1));
                                            }
                                        } else {
                                            AppSettings.getInstance(getContext()).setCity(c.getString(2), c.getString(1));
                                        }
                                        break;
                                    }
                                } while (c.moveToNext());
                            }
                        }
                        if (c != null)
                            c.close();

                        // This early return happens only for type 3 with at most one saved city.
                        // An empty table gives no switch, and weather is then loaded as for type
                        // 1.
                        if (closeWeather) {
                            JSONObject obj = new JSONObject();
                            obj.put("resultCode", "1003");
                            obj.put("city", "");
                            obj.put("nowTemp", "");
                            obj.put("weather", "");
                            return obj.toString();
                        }
                    }

                    WeatherData weatherData;
                    // Type 2 calls loadWeather and any other type calls getWeather, both for the
                    // currently selected city. This runs after any type 3 switch, so the new city
                    // is used. If either throws, the cached weather for that city key is used.
                    try {
                        if (type == 2) {
                            weatherData = WeatherLoader.loadWeather(getContext(), AppSettings.getInstance(getContext()).getCityName(), AppSettings.getInstance(getContext()).getCityKey());
                        } else {
                            weatherData = WeatherLoader.getWeather(getContext(), AppSettings.getInstance(getContext()).getCityName(), AppSettings.getInstance(getContext()).getCityKey());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        weatherData = WeatherLoader.getCachedWeather(getContext(), AppSettings.getInstance(getContext()).getCityKey());
                    }

                    // A null result becomes an empty WeatherData, so the code below can still
                    // report the city field and a result code.
                    if (weatherData == null) {
                        weatherData = new WeatherData();
                    }

                    if (weatherData.forecasts.size() > 0) {
                        int curWeatherNo = 0;
                        String curDay = weather;

                        // Linear scan for the first forecast whose date text starts with the
                        // requested 8 digits; curWeatherNo equals the list size when none matches.
                        while (curWeatherNo < weatherData.forecasts.size()) {
                            if (weatherData.forecasts.get(curWeatherNo).date.startsWith(curDay)) {
                                break;
                            }
                            curWeatherNo++;
                        }
                        if (curWeatherNo < weatherData.forecasts.size()) {
                            JSONObject obj = new JSONObject();
                            obj.put("resultCode", "1000");
                            obj.put("city", weatherData.city);
                            // The current temperature is reported only when the match is one of
                            // the first two forecasts; later days get an empty nowTemp.
                            if (curWeatherNo <= 1) {
                                obj.put("nowTemp", weatherData.temp);
                            } else {
                                obj.put("nowTemp", "");
                            }
                            obj.put("weather", weatherData.forecasts.get(curWeatherNo).getWeatherText());
                            return obj.toString();
                        } else {
                            JSONObject obj = new JSONObject();
                            // Code 1001: forecasts exist but none is for the requested day.
                            obj.put("resultCode", "1001");
                            obj.put("city", weatherData.city);
                            obj.put("nowTemp", "");
                            obj.put("weather", "");
                            return obj.toString();
                        }
                    } else {
                        JSONObject obj = new JSONObject();
                        // Code 1002: no forecasts at all, including the empty WeatherData created
                        // above.
                        obj.put("resultCode", "1002");
                        obj.put("city", weatherData.city);
                        obj.put("nowTemp", "");
                        obj.put("weather", "");
                        return obj.toString();
                    }
                }
            } else if (path.startsWith("/widgetSettings")) {
                // Any path starting with "/widgetSettings" returns the widget click package and
                // the 24-hour flag; no date is parsed.
                JSONObject obj = new JSONObject();
                obj.put("packageName", AppSettings.getInstance(getContext()).getWidgetClickPackage());
                obj.put("IsWidgetUse24Hours", AppSettings.getInstance(getContext()).isWidgetUse24Hours());
                return obj.toString();
            }
        }

        return null;
    }

    /**
     * Builds one text line covering today, tomorrow and the day after, each section listing its
     * solar term and formatted events. The tomorrow and day-after sections are added only when
     * that day has an event or a solar term. Today falls back to a shujiu or shufu name when it
     * has neither.
     */
    public String getDayDescription(Context ctx, int y, int m, int d) {
        if (nongLiManager == null)
            nongLiManager = new CnNongLiManager();
        // Only the lunar year is kept; formatEvents uses it to count ages and anniversaries for
        // events that are not on the normal calendar.
        int nly = (int) nongLiManager.calGongliToNongli(y, m, d)[0];
        StringBuffer dayDescription = new StringBuffer();
        CalendarDataManager cdb = new CalendarDataManager();
        CnJieQiManager calendar = new CnJieQiManager(y, m);
        ArrayList<CalendarEvent> today = cdb.getDayEvents(ctx, y, m, d);
        String jq = calendar.getJieQi(d);
        // With no events and no solar term, today's part comes from name[1] of getShuJiuOrShufu
        // and is added only when that entry exists and is not empty; otherwise today adds nothing.
        if (today.isEmpty() && jq.equals("")) {
            // 无事件、无节气
            String name[] = calendar.getShuJiuOrShufu(d);
            if (name != null && name.length > 1 && !name[1].equals("")) {

                dayDescription.append("今天是:" + name[1] + " ");
            }
        } else {
            dayDescription.append("今天:"
                    + ((jq.equals("") ? "" : jq + " ")
                    + formatEvents(y, nly, today) + " "));
        }

        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based, hence m - 1. add(DATE, 1) rolls over month and year ends,
        // so from the last day of December, tomorrow becomes January 1 of y + 1.
        cal.set(y, m - 1, d);
        cal.add(Calendar.DATE, 1);
        ArrayList<CalendarEvent> tomorrow = cdb.getDayEvents(ctx, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DATE));
        CnJieQiManager cnJieQiManager = null;
        // CnJieQiManager is built per year and month, so it is reused only when tomorrow is still
        // in month m; otherwise a new one is built for tomorrow's year and month.
        if (cal.get(Calendar.MONTH) + 1 != m) {
            cnJieQiManager = new CnJieQiManager(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        } else {
            cnJieQiManager = calendar;
        }
        jq = cnJieQiManager.getJieQi(cal.get(Calendar.DATE));
        if (!tomorrow.isEmpty() || !jq.equals("")) {
            dayDescription.append("明天:"
                    + ((jq.equals("") ? "" : jq + " ")
                    + formatEvents(cal.get(Calendar.YEAR), (int) nongLiManager.calGongliToNongli(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE))[0], tomorrow) + " "));
        }

        // Tomorrow's month is saved before the second add, so the day after is compared with
        // tomorrow's month rather than m when deciding whether cnJieQiManager must be rebuilt.
        int month = cal.get(Calendar.MONTH) + 1;
        cal.add(Calendar.DATE, 1);
        ArrayList<CalendarEvent> aftertomorrow = cdb.getDayEvents(ctx, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DATE));

        if (cal.get(Calendar.MONTH) + 1 != month) {
            cnJieQiManager = new CnJieQiManager(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        }
        jq = cnJieQiManager.getJieQi(cal.get(Calendar.DATE));
        if (!aftertomorrow.isEmpty() || !jq.equals("")) {
            dayDescription.append("后天:"
                    + ((jq.equals("") ? "" : jq + " ")
                    + formatEvents(cal.get(Calendar.YEAR), (int) nongLiManager.calGongliToNongli(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE))[0], aftertomorrow)));
        }
        return dayDescription.toString();
    }

    /**
     * Joins a day's events into one string, each followed by a space, walking the list from last
     * to first. Category codes 1003, 1004 and 1005 show a title and sometimes a year count, and
     * every other event shows its start time before the title.
     */
    public String formatEvents(int y, int nlyear, ArrayList<CalendarEvent> events) {
        StringBuffer sbDayEvent = new StringBuffer();
        for (int i = events.size() - 1; i >= 0; i--) {
            CalendarEvent e = events.get(i);
            if (e.subCatId == 1003 || e.subCatId == 1004 || e.subCatId == 1005) {
                if (e.subCatId == 1003) {
                    int year = y;
                    // isNormal equal to 0 counts years from the lunar year passed in; any other
                    // value uses the calendar year. For example, year 2020 with syear 1990 appends
                    // "[30周岁] ".
                    if (e.isNormal == 0) {
                        year = nlyear;
                    }
                    sbDayEvent.append(e.title);
                    if (e.syear > 0) {
                        sbDayEvent.append("[" + (year - e.syear) + "周岁] ");
                    } else {
                        sbDayEvent.append(" ");
                    }
                } else if (e.subCatId == 1004) {
                    int year = y;
                    if (e.isNormal == 0) {
                        year = nlyear;
                    }
                    // Unlike 1003, the count is appended even when syear is 0 or less, giving year
                    // - syear as it stands.
                    sbDayEvent.append(e.title + "[" + (year - e.syear)
                            + "周年] ");
                } else {
                    sbDayEvent.append(e.title + " ");
                }
            } else {
                // Hour and minute are padded to two digits, as in "08:05-" before the title.
                sbDayEvent.append(CommonUtils.formatTwoDigits(e.shour)
                        + ":" + CommonUtils.formatTwoDigits(e.sminute)
                        + "-" + e.title + " ");
            }
        }
        return sbDayEvent.toString();
    }
}
