package cn.ralvitor.ecalendar.event.busEvent;

/**
 * Data and sync state. type: 0 local data changed (flag = change 5 add / 6 edit / 7 delete,
 * lineType, code = sub category), 1 sync finished (result 0 = success), 2 notebook changed,
 * 3 account changed, 9 refresh all, ...
 */
public class SyncStatusEvent {
    public int type;
    public int flag;
    public int lineType;
    public int code;
    public int result = 0;
    public int mode = 0;
    public String data = "";
    public String senderClass = "";

    public SyncStatusEvent(int type) {
        this.type = type;
    }

    public SyncStatusEvent(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public void setParams(int flag, int lineType, int code) {
        this.flag = flag;
        this.lineType = lineType;
        this.code = code;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
