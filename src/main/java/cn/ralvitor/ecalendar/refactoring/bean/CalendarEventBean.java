/*
 * Models one day's event in the calendar and turns its raw JSON into typed data. parseJson picks
 * the target bean from lineType first and subCatId second. Records, notes, tasks, several notice
 * kinds, multi-time items and flights get a recordData. Festivals fill festivalData or the
 * birthday variant, and subCatId 5001 fills alarmData. The media counters, title builders and
 * getPlaceName read recordData, so before parseJson they return 0, an empty string or a media-less
 * label. prepareTitle and prepareContent differ only in whether a record's title is cut to 60
 * characters, and setTimeFromTimes takes the start time from timesJson.
 */
package cn.ralvitor.ecalendar.refactoring.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestival4BirBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFestivalBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFlightBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataMoreTimesBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataNoteBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataNoticeBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTaskBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.SysCalendarDataBean;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日历中返回的每天的事件Bean
 */
public class CalendarEventBean extends CalendarEvent {

    /**
     * parseJson never creates this for festival items (lineType 2) or for subCatId 5001 items, so
     * it stays null for them unless it is assigned directly.
     */
    public DataRecordBean recordData;

     public DataAlarmBean alarmData;
     public DataFestivalBean festivalData;
     public DataFestival4BirBean birthdayFestivalData;
    //航班信息
     public DataFlightBean flightData;

    //more_times
     public DataMoreTimesBean moreTimesData;


    //系统日历
     public SysCalendarDataBean sysCalendarData;
     public SystemCalendarEvent sysCalendarEvent;

    /**
     * @return 数据转换为字符串
     */
    public String getRecordDataStr() {
        if (recordData == null) recordData = new DataRecordBean();
        return recordData.getDataStr();
    }

    /**
     * 整理标题和内容，过长的标题会被截断
     */
    public void prepareTitle() {
        // lineType 1 goes through applyTextFormat and lineType 8 through buildTitle with
        // truncation. Every other type keeps its text and only has newlines turned into spaces.
        // title and note must be non-null here, or replace throws.
        if (lineType == 1) {
            applyTextFormat();
        } else if (lineType == 8) {
            buildTitle(true);
        }
        title = title.replace("\n", " ");
        note = note.replace("\n", " ");
    }

    /**
     * 整理标题和内容，记录的标题不截断
     */
    public void prepareContent() {
        // Same as prepareTitle, except that a lineType 8 title or note is kept at full length. A
        // lineType 1 title is still shortened by applyTextFormat.
        if (lineType == 1) {
            applyTextFormat();
        } else if (lineType == 8) {
            buildTitle(false);
        }
        title = title.replace("\n", " ");
        note = note.replace("\n", " ");
    }

    /**
     * 对事件json判空和解析
     *
     * @param jsondata
     */
    @Override
    public void parseJson(String jsondata) {
        // lineType is tested before subCatId. A lineType 8 or 2 item therefore never reaches the
        // alarm or notice branches, whatever its subCatId. Within lineType 2, subCatId 1003
        // selects the birthday bean.
        if (8 == lineType) {
            if (recordData == null) recordData = new DataRecordBean();
            recordData.json2DataBean(jsondata);
        } else if (2 == lineType) {
            if (subCatId == 1003) {
                if (birthdayFestivalData == null) birthdayFestivalData = new DataFestival4BirBean();
                birthdayFestivalData.json2DataBean(jsondata);
            } else {
                if (festivalData == null) festivalData = new DataFestivalBean();
                festivalData.json2DataBean(jsondata);
            }
        } else if (5001 == subCatId) {
            if (alarmData == null) {
                alarmData = new DataAlarmBean();
            }
            alarmData.json2DataBean(jsondata);
        } else {
            if (recordData == null) recordData = new DataRecordBean();
            // Notes and tasks are parsed into their own bean and then copied field by field into
            // recordData, so later readers only look at recordData.
            if (1 == lineType) {
                DataNoteBean bean = new DataNoteBean();
                bean.json2DataBean(jsondata);
                recordData.city = bean.city;
                recordData.weather = bean.weather;
                recordData.templ = bean.templ;
                recordData.temph = bean.temph;
                recordData.note_bg = bean.note_bg;
                recordData.medias = bean.medias;
            } else if (3 == lineType) {
                DataTaskBean bean = new DataTaskBean();
                bean.json2DataBean(jsondata);
                recordData.peoples = bean.peoples;
                recordData.place = bean.place;
                // The boolean isAllDayTask is stored as 1 or 0.
                recordData.is_allday = bean.isAllDayTask ? 1 : 0;
                recordData.medias = bean.medias;
                recordData.refer = bean.refer;
                recordData.advances = bean.advances;
                recordData.color = bean.color;
                if (bean.nDate != null) {
                    // nDate's month is 1-based and Calendar's is 0-based, hence the minus 1; for
                    // example month 3 is set as Calendar month 2. The end time is stored as epoch
                    // milliseconds.
                    Calendar c = Calendar.getInstance();
                    c.set(bean.nDate.year, bean.nDate.month - 1, bean.nDate.date,
                            bean.nDate.hour, bean.nDate.minute, 0);
                    recordData.end_date = c.getTimeInMillis();
                }
            } else if (5006 == subCatId
                    || 5007 == subCatId
                    || 5009 == subCatId
                    || 5014 == subCatId) {
                // From a notice item only the people and the place are copied into recordData.
                DataNoticeBean bean = new DataNoticeBean();
                bean.json2DataBean(jsondata);
                recordData.peoples = bean.peoples;
                recordData.place = bean.place;
            } else if (5017 == subCatId) {
                // A multi-time item turns needsRefresh off, as a flight item does below.
                // recordData has already been created for it, though nothing is copied into it.
                needsRefresh = false;
                if (moreTimesData == null) {
                    moreTimesData = new DataMoreTimesBean();
                }
                moreTimesData.json2DataBean(jsondata);
            } else if (5019 == subCatId) {
                //航班日程的 needRefresh 应该置为false
                needsRefresh = false;
                if (flightData == null) {
                    flightData = new DataFlightBean();
                }
                flightData.json2DataBean(jsondata);
            }
        }
    }


    /**
     * 获取第一张图片的地址
     */
    public String getFirstImagePath() {
        // medias must be non-null whenever recordData is set. The first type-1 item wins; with no
        // such item the result is an empty string.
        if (recordData != null && recordData.medias.size() != 0) {
            for (MediaItem item : recordData.medias) {
                if (item.type == 1) {
                    return item.path;
                }
            }
        }
        return "";
    }

    /**
     * 获取图片的数量
     */
    public int countPicMedia() {
        // Counts only type-1 items. The count is 0 when recordData is absent or has no media.
        int picMedias = 0;
        if (recordData != null && recordData.medias.size() != 0) {
            for (MediaItem item : recordData.medias) {
                if (item.type == 1) {
                    picMedias++;
                }
            }
        }
        return picMedias;
    }

    /**
     * 获取语音的数量
     */
    public int countVoiceMedia() {
        // Counts only type-2 items, with the same null and empty handling as countPicMedia.
        int voiceMedias = 0;
        if (recordData != null && recordData.medias.size() != 0) {
            for (MediaItem item : recordData.medias) {
                if (item.type == 2) {
                    voiceMedias++;
                }
            }
        }
        return voiceMedias;
    }

    /**
     * 获取地名的name字段，如果name字段为空就返回详细地址
     */
    public String getPlaceName() {
        // A null or empty name falls back to the address. A missing recordData or place yields an
        // empty string.
        if (recordData == null || recordData.place == null) {
            return "";
        }
        if (!TextUtils.isEmpty(recordData.place.name)) {
            return recordData.place.name;
        } else {
            return recordData.place.address;
        }
    }

    /**
     * 构造title
     *
     * @param isTitle 是否截断过长的文本
     */
    public void buildTitle(boolean isTitle) {
        // Pictures (type 1), voice clips (2) and attachments (3) are counted in one pass, and
        // other types are ignored. The title wins over the note, and the note over a media label.
        // A label names a kind only when it is the sole kind present; for example 2 pictures plus
        // 1 voice clip give the no-title label.
        int picMedias = 0;
        int voiceMedias = 0;
        int attachs = 0;
        if (recordData != null && recordData.medias != null) {
            for (MediaItem item : recordData.medias) {
                if (item.type == 1) {
                    picMedias++;
                } else if (item.type == 2) {
                    voiceMedias++;
                } else if (item.type == 3) {
                    attachs++;
                }
            }
        }
        if (!TextUtils.isEmpty(title)) { //第一次判空的是title
            title = isTitle ? abbreviate(title) : title;
        } else if (!TextUtils.isEmpty(note.trim())) {
            title = isTitle ? abbreviate(note) : note;
        } else {
            if (voiceMedias <= 0 && picMedias > 0 && attachs <= 0) {
                title = ApplicationManager.sContext.getString(R.string.picNote);
            } else if (voiceMedias > 0 && picMedias <= 0 && attachs <= 0) {
                title = ApplicationManager.sContext.getString(R.string.voiceNote);
            } else if (attachs > 0 && picMedias <= 0 && voiceMedias <= 0) {
                title = ApplicationManager.sContext.getString(R.string.Attach_note);
            } else {
                title = ApplicationManager.sContext.getString(R.string.notitleNote);
            }
        }
    }

    /**
     * 整理短消息的标题和内容
     */
    private void applyTextFormat() {
        // The order of steps matters. The raw note is saved to backupContent before
        // buildContentFallback replaces it. The title is shortened last, after
        // buildContentFallback may already have copied the formatted title into note.
        title = CommonUtils.formatNoteText(title);

        backupContent = this.note;

        note = buildContentFallback();
        title = abbreviate(title);
    }

    /**
     * 内容为空时用标题或附件类型代替
     */
    private String buildContentFallback() {
        // Counts media the same way buildTitle does but prefers the note. An empty note falls back
        // to the shortened title, then to a media label, and title must be non-null for the trim.
        int picMedias = 0;
        int voiceMedias = 0;
        int attachs = 0;
        if (recordData != null && recordData.medias != null) {
            for (MediaItem item : recordData.medias) {
                if (item.type == 1) {
                    picMedias++;
                } else if (item.type == 2) {
                    voiceMedias++;
                } else if (item.type == 3) {
                    attachs++;
                }
            }
        }
        if (TextUtils.isEmpty(note)) {
            if (!TextUtils.isEmpty(title.trim())) {
                return abbreviate(title);
            } else {
                if (voiceMedias <= 0 && picMedias > 0 && attachs <= 0) {
                    return ApplicationManager.sContext.getString(R.string.picNote);
                } else if (voiceMedias > 0 && picMedias <= 0 && attachs <= 0) {
                    return ApplicationManager.sContext.getString(R.string.voiceNote);
                } else if (attachs > 0 && picMedias <= 0 && voiceMedias <= 0) {
                    return ApplicationManager.sContext.getString(R.string.Attach_note);
                } else {
                    return ApplicationManager.sContext.getString(R.string.notitleNote);
                }
            }

        } else {
            return abbreviate(note);
        }
    }

    /**
     * 限制某字符串的长度并把后续以...代替
     */
    public String abbreviate(final String content) {
        // Keeps at most 60 chars and appends "...". A 61-char string becomes 63 chars, while a
        // 60-char string is returned unchanged.
        return content.length() > 60 ? (content.substring(0, 60) + "...") : content;
    }


    /**
     * 从times中取第一个不早于给定分钟数的时间，没有时取最后一个
     */
    public void setTimeFromTimes(int mCurrentMinutes) {
        // times is a comma-separated list of minute offsets. For example "480,720,1080" with a
        // current value of 600 gives 720, so shour is 12 and sminute 0. With 1200, no entry
        // qualifies and the last entry, 1080, gives 18:00. Entries are scanned in stored order.
        // Without timesJson or a times key, shour and sminute stay unchanged.
        if (!TextUtils.isEmpty(timesJson)) {
            try {
                JSONObject object = new JSONObject(timesJson);
                if (object.has("times")) {
                    String str = object.getString("times");
                    String[] timeStrArr = str.split(",");
                    int length = timeStrArr.length;
                    for (int i = 0; i < length; i++) {
                        int total_minutes = Integer.parseInt(timeStrArr[i]);
                        if (total_minutes - mCurrentMinutes >= 0) {
                            shour = total_minutes / 60;
                            sminute = total_minutes % 60;
                            break;
                        } else if (i == length - 1) {
                            shour = total_minutes / 60;
                            sminute = total_minutes % 60;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
