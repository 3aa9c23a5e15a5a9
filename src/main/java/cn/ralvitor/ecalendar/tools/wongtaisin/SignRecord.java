package cn.ralvitor.ecalendar.tools.wongtaisin;

/** One drawn stick as the WongTaiSinRecord table keeps it. */
public class SignRecord {
    public int id;
    public int qianId;
    public String qianNum = "";
    public String xiongji = "";
    public long timestamp;
    public String timeText = "";
}
