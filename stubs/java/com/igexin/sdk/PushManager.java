/*
 * Stand-in for the Getui push SDK (com.igexin.sdk.PushManager). There is no push service
 * here: calls are accepted and kept in memory, nothing is sent, no client id is ever issued
 * (getClientid answers null) and no message ever arrives.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    /** setTag result: accepted. */
    public static final int SET_TAG_SUCCESS = 0;

    private static final PushManager INSTANCE = new PushManager();

    private Class<?> pushServiceClass;
    private Class<?> intentServiceClass;
    private String alias;
    private Tag[] tags = new Tag[0];

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> userPushService) {
        pushServiceClass = userPushService;
    }

    public void registerPushIntentService(Context context, Class<?> userIntentService) {
        intentServiceClass = userIntentService;
    }

    /** Client id issued by the push service after registration: none here. */
    public String getClientid(Context context) {
        return null;
    }

    public boolean bindAlias(Context context, String alias) {
        this.alias = alias;
        return true;
    }

    public int setTag(Context context, Tag[] tags, String sn) {
        this.tags = tags != null ? tags.clone() : new Tag[0];
        return SET_TAG_SUCCESS;
    }

    /** Reports what happened to a delivered message; no message is ever delivered here. */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return false;
    }
}
