package cn.ralvitor.ecalendar.push;

import android.content.Context;

import cn.ralvitor.ecalendar.common.MLog;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

import org.json.JSONObject;

/**
 * Receives what the push SDK delivers: a new client id (the alias and tags are registered again)
 * and pass-through messages (JSON), which PushNotifier turns into notifications.
 */
public class PushIntentService extends GTIntentService {

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        PushNotifier.getInstance(context).refreshIfDue();
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        byte[] payload = msg.getPayload();
        if (payload == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(payload, "UTF-8"));
            PushNotifier.dispatchPushMessage(context, json, msg.getMessageId(), msg.getTaskId());
        } catch (Exception e) {
            MLog.e("push message unreadable: " + e);
        }
    }
}
