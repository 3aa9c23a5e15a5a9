package cn.ralvitor.ecalendar.bean;

/**
 * A picture or voice attachment being edited (type 1 picture, 2 voice; action A add, D delete).
 */
public class AudioItem {
    public String action = "";
    public String path = "";
    public String url = "";
    public String size = "";
    public String name = "";
    public int duration;
    public String mediaType = "";
    public int type;
}
