package cn.ralvitor.ecalendar.bean;

/**
 * An entry of the records grid (public notices, notes, schedules, festivals, birthdays, alarms,
 * to-dos): its name, a sub text, the icon (a resource, or the skin's icon file), what it opens
 * (type), a count and whether it shows.
 */
public class NoticeEntry {
    public String name = "";
    public String desc = "";
    public int iconRes;
    public int type;
    public int count;
    public boolean show = true;
    public String iconName = "";

    public NoticeEntry(String name, String desc, int iconRes, int type, int count, boolean show, String iconName) {
        this.name = name;
        this.desc = desc;
        this.iconRes = iconRes;
        this.type = type;
        this.count = count;
        this.show = show;
        this.iconName = iconName;
    }
}
