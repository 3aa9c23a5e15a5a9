package cn.ralvitor.ecalendar.push;

import com.igexin.sdk.PushService;

/**
 * The app's push connection service, as the push SDK requires it to be declared and named in
 * PushManager.initialize.
 */
public class GetuiPushService extends PushService {
}
