package cn.ralvitor.ecalendar.common;

import android.content.Context;

/**
 * The weather screens' prompt about the weather notification: it says the notification-bar
 * weather is off and where to turn it on; the screen adds "go to settings" and "I know".
 */
public class ConfirmDialog extends ConfirmDialog2 {
    public ConfirmDialog(Context context) {
        super(context);
        setTitle("通知栏天气");
        setMessage("打开通知栏天气，不用打开应用也能随时查看天气。");
    }
}
