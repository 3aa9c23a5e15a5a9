package cn.ralvitor.ecalendar.bean;

/**
 * A picture of a note waiting for or done with its upload (UploadImage table).
 */
public class UploadImageBean {
    public String imagePath = "";
    public int flag;
    public String netUrl = "";
    public long size;
    public String media_id = "";
}
