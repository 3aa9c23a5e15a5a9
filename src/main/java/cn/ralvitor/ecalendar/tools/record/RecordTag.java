package cn.ralvitor.ecalendar.tools.record;

/**
 * Plain holder; the constructor overwrites every field default.
 */
public class RecordTag {
    public int reminderType = 1;
    public int id = -1;
    public String name = "";

    public RecordTag(int id, int reminderType, String name) {
        this.id = id;
        this.name = name;
        this.reminderType = reminderType;
    }
}
