package cn.ralvitor.ecalendar.sync.event;

/** Account state: type 0 logged in, 1 logged out. */
public class AccountStateEvent {
    public int type;

    public AccountStateEvent(int type) {
        this.type = type;
    }
}
