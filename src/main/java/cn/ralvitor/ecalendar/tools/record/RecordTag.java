/*
 * Plain holder that copies its three constructor values into paired public fields.
 */
package cn.ralvitor.ecalendar.tools.record;

public class RecordTag {
    public int reminderType = 1;
    public int id = -1;
    public String name = "";
    /** Callers' names of id (the group), reminderType (2 = group deleted) and name. */
    public int catId = -1;
    public int action = 1;
    public int position = 1;
    public String labelName = "";
    public String label = "";

    /**
     * The field initializers are always overwritten here, since this is the only constructor.
     */
    public RecordTag(int id, int reminderType, String name) {
        this.id = id;
        this.name = name;
        this.reminderType = reminderType;
        this.catId = id;
        this.action = reminderType;
        this.position = reminderType;
        this.labelName = name;
        this.label = name;
    }
}
