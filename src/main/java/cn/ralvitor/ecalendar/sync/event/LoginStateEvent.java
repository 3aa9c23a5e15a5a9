package cn.ralvitor.ecalendar.sync.event;

/**
 * Login state: state 0 logged in, 1 logged out, 2 account data changed. tabId (-1: none) and
 * action 1 ask the life tabs to switch to that tab.
 */
public class LoginStateEvent {
    public int state = 0;
    public int tabId = -1;
    public int action = 0;

    public LoginStateEvent() {
    }

    public LoginStateEvent(int state) {
        this.state = state;
    }
}
