package cn.ralvitor.ecalendar.tools.pubnotice.model;

import org.json.JSONArray;

/** One public notice as DBManager.saveNoticeItems stores it. */
public class PublicNoticeItem {
    public long noticeId;
    public String title = "";
    public String img = "";
    public String desc = "";
    public int ptpcCount;
    public String countDesc = "";
    public int state = 1;
    public int noticeType;
    public int punchCircle;
    public long subTime;
    public JSONArray punchRecords;
    public String actText = "";
    public int times;
    public int loserCount;
    public String contentModel = "";
    public NoticeTimeSettings timeSetting = new NoticeTimeSettings();
}
