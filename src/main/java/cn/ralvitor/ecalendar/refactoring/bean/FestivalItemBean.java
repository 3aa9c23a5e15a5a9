package cn.ralvitor.ecalendar.refactoring.bean;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestivalBean;

/**
 * subType 1003 stores its data in birthdayData, every other subType in festivalData. Set subType
 * before parseJson or getDataStr, or the other holder is used.
 */
public class FestivalItemBean extends CalendarEvent {

    public int year;
    public int month;
    public int date;
    public int lunarFlag;
    public int repeatType;
    public int remindDays;

    public DataFestival4BirBean birthdayData;
    public DataFestivalBean festivalData;

    /** A new birthday, memorial day or countdown reminds (its editors show "no notice" only for 0). */
    public FestivalItemBean() {
        isRing = 2;
    }

    /** The editors keep the date in year / month / date: the row's syear / smonth / sdate take it. */
    public void joinDate() {
        if (month > 0) {
            syear = year;
            smonth = month;
            sdate = date;
        }
    }

    /**
     * @return 数据转换为字符串
     */
    public String getDataStr() {
        if (subCatId == 1003) {
            if (birthdayData == null) birthdayData = new DataFestival4BirBean();
            return birthdayData.getDataStr();
        } else {
            if (festivalData == null) festivalData = new DataFestivalBean();
            return festivalData.getDataStr();
        }
    }

    /**
     * 解析json
     */
    @Override
    public void parseJson(String jsonStr) {
        // Parse errors are only printed. The holder keeps whatever state it had.
        try {
            if (subCatId == 1003) {
                if (birthdayData == null) birthdayData = new DataFestival4BirBean();
                birthdayData.json2DataBean(jsonStr);
            } else {
                if (festivalData == null) festivalData = new DataFestivalBean();
                festivalData.json2DataBean(jsonStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
