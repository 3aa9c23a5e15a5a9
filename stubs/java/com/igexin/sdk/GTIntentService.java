/*
 * Stand-in for the Getui push SDK's receiving service (com.igexin.sdk.GTIntentService): the SDK
 * hands the client id and pass-through messages to the app's subclass. No push service exists
 * here, so the SDK never calls it; an intent carrying "payload" (bytes), "messageId" and "taskId"
 * is handed on as a message, and one carrying "clientId" as the client id, the way the SDK would.
 */
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends IntentService {

    public GTIntentService() {
        super("GTIntentService");
    }

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("clientId")) {
            onReceiveClientId(this, intent.getStringExtra("clientId"));
        }
        byte[] payload = intent.getByteArrayExtra("payload");
        if (payload != null) {
            onReceiveMessageData(this, new GTTransmitMessage(payload, intent.getStringExtra("messageId"),
                    intent.getStringExtra("taskId")));
        }
    }
}
