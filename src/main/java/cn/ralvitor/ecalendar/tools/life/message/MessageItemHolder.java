package cn.ralvitor.ecalendar.tools.life.message;

import android.view.View;

import cn.ralvitor.ecalendar.bean.MessageBean;

/**
 * A row of the message centre lists: it shows one MessageBean (kept for the list's exposure
 * reports) and takes the row's click and long-click listeners.
 */
public abstract class MessageItemHolder {
    protected MessageBean messageItem;

    public MessageBean getMessage() {
        return messageItem;
    }

    public abstract View getView();

    public abstract void setListeners(View.OnClickListener listener, View.OnLongClickListener longListener);

    /** The second-level list's name for getView. */
    public View getContentView() {
        return getView();
    }

    /** The second-level list's name for setListeners. */
    public void setItemListeners(View.OnClickListener listener, View.OnLongClickListener longListener) {
        setListeners(listener, longListener);
    }
}
