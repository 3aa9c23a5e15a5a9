package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

/**
 * A note group (ecalendarNoteBookGroup row).
 */
public class GroupBean {
    public int id = -1;
    public String sid = "";
    public int flag;
    public int isSyn;
    public int accountType;
    public String account = "";
    public int groupId;
    public String name = "";
    public String labelName = "";
    public String image = "";
    public long time;

    /**
     * Two groups are the same when their server ids match, or, without server ids, their names.
     */
    public static boolean isSameGroup(GroupBean a, GroupBean b) {
        if (a == null || b == null) {
            return false;
        }
        if (!TextUtils.isEmpty(a.sid) && !TextUtils.isEmpty(b.sid)) {
            return a.sid.equals(b.sid);
        }
        return TextUtils.equals(a.name, b.name);
    }
}
