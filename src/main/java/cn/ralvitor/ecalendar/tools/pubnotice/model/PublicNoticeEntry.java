package cn.ralvitor.ecalendar.tools.pubnotice.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** A public notice whose content model is kept as JSON (DBManager.saveNoticeEntry). */
public class PublicNoticeEntry {
    public long noticeId;
    public String title = "";
    public String img = "";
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
    public JSONObject contentModel;
    public NoticeTimeSettings timeSetting = new NoticeTimeSettings();
}
