package cn.ralvitor.ecalendar.bean;

/**
 * A note group (category) as synced with the server and stored in ecalendarNoteBookGroup.
 */
public class CategoryBean2 {
    public String localId = "";
    public String sid = "";
    public String uuid = "";
    public String catId = "";
    public String catName = "";
    public String catImage = "";
    public String labelName = "";
    public String image = "";
    public long time;
}
