package cn.ralvitor.ecalendar.bean.event;

/** Sync dialog result: action 0 open url, 1 re-login. */
public class busEvent {
    public int action;
    public String url = "";
}
