package cn.ralvitor.ecalendar.bean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One day of a month page: the solar and lunar date, ganzhi, solar term, holiday type, the
 * events on it (filled by CalendarDataManager) and the labels the month and week views draw.
 */
public class CalendarDay {
    public int year;
    public int month;
    public int day;
    /** 0 Sunday .. 6 Saturday */
    public int weekIndex;
    public String weekName = "";
    public int lunarYear;
    public int lunarMonth;
    public int lunarDay;
    public boolean isLeapMonth;
    public String lunarYearText = "";
    public String lunarMonthText = "";
    public String lunarDayText = "";
    public String yearGanzhi = "";
    public String monthGanzhi = "";
    public String dayGanzhi = "";
    public int yearGanzhiIndex;
    public int monthGanzhiIndex;
    public int dayGanzhiIndex;
    public String animal = "";
    public String solarTerm = "";
    /** 数九 and 三伏 text of the day */
    public String shuJiu = "";
    public String shuFu = "";
    /** holiday type: -1 normal, 0 rest (holiday), 1 work day */
    public int dayType = -1;
    public int eventCount;
    public ArrayList<CalendarEvent> events = new ArrayList<>();
    public ArrayList<CalendarEvent> specialEvents = new ArrayList<>();
    /** public notices of the day (EventInfo), shown as notice cards in the day page */
    public ArrayList<EventInfo> notices = new ArrayList<>();
    public ArrayList<ExtraEvent> extraEvents = new ArrayList<>();
    /** {title, sub_catid, id} of the festivals and notices on the day, in the order added */
    public ArrayList<JSONObject> festivals = new ArrayList<>();
    // labels and marks for the views
    public String festivalText = "";
    public String almanacFestival = "";
    public String seasonalPeriod = "";
    public String seasonalPeriodAlt = "";
    public String primaryLabel = "";
    public String secondaryLabel = "";
    public String normalLabel = "";
    public String highlightLabel = "";
    public int labelHighlight;
    public int iconResId = -1;
    /** menstrual cycle mark: 0 none */
    public int cycleType;
    public int chineseZodiacIndex;
    public int dayAttribute;
    public String dayInfo = "";

    public void addEvent(CalendarEvent event) {
        if (events == null) {
            events = new ArrayList<>();
        }
        events.add(event);
        eventCount++;
    }

    /**
     * Records a festival or notice title of the day for the labels.
     */
    public void addEventInfo(String title, int subCatId, int id) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("title", title);
            obj.put("sub_catid", subCatId);
            obj.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        festivals.add(obj);
    }

    /**
     * @param all when true, "title" holds every title of the day joined by a space
     * @return the festival to label the day with: a public festival (999) first, then a user
     * festival or notice, then a traditional one (998); null when there is none
     */
    public JSONObject getFestivalJson(boolean all) {
        JSONObject pick = null;
        for (int pass = 0; pass < 3 && pick == null; pass++) {
            for (JSONObject obj : festivals) {
                int sub = obj.optInt("sub_catid");
                if ((pass == 0 && sub == 999) || (pass == 1 && sub != 999 && sub != 998) || (pass == 2 && sub == 998)) {
                    pick = obj;
                    break;
                }
            }
        }
        if (pick == null || !all) {
            return pick;
        }
        JSONObject result = new JSONObject();
        try {
            StringBuilder sb = new StringBuilder();
            for (JSONObject obj : festivals) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(obj.optString("title"));
            }
            result.put("title", sb.toString());
            result.put("sub_catid", pick.optInt("sub_catid"));
            result.put("id", pick.optInt("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public JSONObject getFestival(boolean all) {
        return getFestivalJson(all);
    }

    public JSONObject getSubCategoryJson(boolean all) {
        return getFestivalJson(all);
    }
}
