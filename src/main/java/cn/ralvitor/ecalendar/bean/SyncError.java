package cn.ralvitor.ecalendar.bean;

/**
 * An item the server refused during sync.
 */
public class SyncError {
    public String id = "";
    public String act = "";
    public String type = "";
    public String errorCode = "";
}
