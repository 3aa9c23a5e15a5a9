/*
 * Turns push messages into system notifications and keeps the device's push registration in step
 * with the server. refreshIfDue throttles registerAlias, which on a background thread sends signed
 * device and account parameters to the server, binds the returned alias with the push SDK and
 * passes the returned tag keys to setPushTags; that method maps the keys to device values and
 * sends them only when the set has changed. dispatchPushMessage filters a raw message, may load a
 * large icon, and calls postNotification. postNotification records private-message senders in a
 * static map, which cancelNotificationsAt later uses to remove their notifications.
 * openMessageActivity opens the app at once, with the extras a notification tap would carry.
 */
package cn.ralvitor.ecalendar.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.LoadingView2;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.net.PrivateMessageItemBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.NotificationIdStore;
import cn.ralvitor.ecalendar.common.RootChecker;
import cn.ralvitor.ecalendar.common.UmengPrefs;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.message.MessageState;
import cn.ralvitor.eloader.core.ImageOptions;
import cn.ralvitor.eloader.core.LoadError;
import cn.ralvitor.eloader.image.ImageLoader;
import cn.psea.sdk.PeacockManager;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息管理器
 * 
 */
public class PushNotifier {

    /**
     * Single shared instance, created lazily by getInstance under the class lock.
     */
    private static PushNotifier instance = null;
    private Context context;
    /**
     * Time in milliseconds of the last posted notification, shared by all calls; postNotification
     * compares against it to silence bursts of notifications.
     */
    private static long lastNotifyTime = 0;

    /**
     * Keeps the application context rather than the caller's context, so the singleton does not
     * hold an activity; the first caller fixes the instance for the process.
     */
    public static synchronized PushNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new PushNotifier(context.getApplicationContext());
        }
        return instance;
    }

    private PushNotifier(Context context) {
        this.context = context;
    }

    /**
     * Guards registerAlias with a timestamp kept in UmengPrefs, and a call goes through only when
     * more than 3 seconds have passed since the stored time. Integer division truncates, so 3999
     * ms gives 3 and is rejected, while 4000 ms gives 4 and passes. The time is stored before the
     * request thread starts, so repeated calls within 3 seconds start only one request.
     */
    public synchronized void refreshIfDue() {
        UmengPrefs umengPrefs = new UmengPrefs(ApplicationManager.sContext);
        long lastRegistTime = umengPrefs.getLastRegisterPushTime();
        long dueTimeInSec = 3;// 两次注册之间至少间隔3秒
        if ((System.currentTimeMillis() - lastRegistTime) / 1000 > dueTimeInSec) {
            umengPrefs.setLastRegisterPushTime(System.currentTimeMillis());
            registerAlias(context);
        }
    }

    /**
     * With no network it only marks registration as not done and returns; otherwise the request
     * runs on a new thread so the caller does not block on I/O. An empty response, a status other
     * than 1000, a missing data object or any exception all set the same flag to false, and only a
     * non-empty device_alias sets it to true.
     */
    private void registerAlias(final Context context) {
        //读取用户uid
        final String uid = AccountManager2.getInstance(context).getUid();

        final UmengPrefs umengPrefsManager = new UmengPrefs(context);
        //如果没有网络
        if (!CommonParams.checkNetwork(context)) {
            umengPrefsManager.setUmengPushRegisterWithAppInfo(false);
            return;
        }

        //开线程请求接口
        new Thread() {
            @Override
            public void run() {
                try {
                    AppSettings appSettings = AppSettings.getInstance(context);
                    String app_key = "YOUR_APP_KEY";
                    //时间戳
                    String app_ts = System.currentTimeMillis() + "";
                    //devid -- 设备信息组合的md5
                    String sourceString = appSettings.getImei() + appSettings.getMacAddress() +
                            appSettings.getImsi();
                    // devid is an MD5 of IMEI, MAC address and IMSI joined together, so it stays
                    // the same while those three values do.
                    String devid = CommonUtils.md5(sourceString.getBytes());
                    //locale
                    String locale = "zh_CN";
                    //版本
                    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    String local_svc_version = versionCode + "";
                    //个推cid
                    String cid = PushManager.getInstance().getClientid(ApplicationManager.sContext);
                    // A null or empty client id is sent as an empty string, because Hashtable.put
                    // throws on a null value.
                    if (TextUtils.isEmpty(cid)) {
                        cid = "";
                    }
                    //appsign签名
                    Hashtable<String, String> signTable = new Hashtable<>();
                    signTable.put("app_key", app_key);
                    signTable.put("app_ts", app_ts);
                    signTable.put("uid", uid);
                    signTable.put("devid", devid);
                    signTable.put("locale", locale);
                    signTable.put("local_svc_version", local_svc_version);
                    signTable.put("cid", cid);
                    //公共参数
                    CommonParams.fillCommonParams(context, signTable);
                    String sign = CommonUtils.sign(signTable);
                    signTable.put("app_sign", sign);

                    //发送请求
                    String response = CommonParams.getInstance().post(ApiUrls.plistenUrl, signTable);

                    //处理响应
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = new JSONObject(response);
                        ArrayList<String> tags_list = new ArrayList<String>();
                        // Only the status string "1000" counts as success.
                        if (jsonObject.has("status") && jsonObject.getString("status").equals("1000")) {
                            JSONObject obj_data = jsonObject.optJSONObject("data");
                            if (obj_data != null) {
                                String device_alias = obj_data.optString("device_alias");
                                //保存标签
                                String pushIds = obj_data.optString("tags");
                                if (!TextUtils.isEmpty(pushIds)) {
                                    appSettings.updatePushIds(pushIds);
                                }
                                JSONArray jsonArray = obj_data.optJSONArray("tags");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    int len_tag = jsonArray.length();
                                    for (int i = 0; i < len_tag; i++) {
                                        String key = jsonArray.optString(i);
                                        tags_list.add(key);
                                    }
                                }
                                CommonUtils.logDebug("tag_net:" + tags_list.toString());
                                //注册别名
                                if (!TextUtils.isEmpty(device_alias)) {
                                    CommonUtils.logDebug("Push 别名获取成功  注册中...  device_alias:" + device_alias);
                                    PushManager.getInstance().bindAlias(ApplicationManager.sContext, device_alias);
                                    setPushTags(context, tags_list);
                                    umengPrefsManager.setLastRegisterPushTime(System.currentTimeMillis());
                                    umengPrefsManager.setUmengPushRegisterWithAppInfo(true);
                                }
                                //请求接口失败
                            } else {
                                umengPrefsManager.setUmengPushRegisterWithAppInfo(false);
                                CommonUtils.logDebug("Push 请求接口失败 （obj_data为null）result = " + response);
                            }
                            //请求接口失败
                        } else {
                            umengPrefsManager.setUmengPushRegisterWithAppInfo(false);
                            CommonUtils.logDebug("Push 获取别名错误 result=" + response);
                        }
                        //请求接口失败
                    } else {
                        umengPrefsManager.setUmengPushRegisterWithAppInfo(false);
                    }
                } catch (Exception e) {
                    umengPrefsManager.setUmengPushRegisterWithAppInfo(false);
                    CommonUtils.logError("Push 请求接口异常 ");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Each entry of tags_list is a key. A key found in tag_table is replaced by the device value
     * stored under it, and an unknown key is sent unchanged as a literal tag: ["channel", "vip"]
     * gives the channel name plus "vip". The resulting names are joined with commas, and the push
     * SDK gets them only when that string differs from the one last stored in AppPreferences2. Any
     * exception, from JSON parsing or a system call, is printed and ends the update.
     */
    public static void setPushTags(Context context, ArrayList<String> tags_list) {
        CommonUtils.logError("setTag tags_list:" + tags_list);
        try {

            // The city key comes from the stored city info's cityKey1 first, and falls back to
            // getCityKey when that is empty.
            String city_key = AppSettings.getInstance(context).getCityInfo().optString("cityKey1", "");
            if (TextUtils.isEmpty(city_key)) {
                city_key = AppSettings.getInstance(context).getCityKey();
            }
            ChannelUtils mChannelUtils = new ChannelUtils(context.getApplicationContext());
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String channel = ChannelUtils.getChannel(context.getApplicationContext());
            String operator = ChannelUtils.getOperator(context);
            String network = cm.getActiveNetworkInfo().getTypeName();
            String mobile = ChannelUtils.getMobile();
            String os_version = mChannelUtils.getOsVersion();
            String cliet_version = mChannelUtils.getClientVersion();
            String is_root = RootChecker.isRoot() ? "root" : "unroot";

            Hashtable<String, String> tag_table = new Hashtable<>();
            tag_table.put("city_key", city_key);
            tag_table.put("channel", channel);
            tag_table.put("operator", operator);
            tag_table.put("network", network);
            tag_table.put("mobile", mobile);
            tag_table.put("os_version", os_version);
            tag_table.put("client_version", cliet_version);
            tag_table.put("is_root", is_root);
            // w_city_key holds the raw tags text saved by updatePushIds; when requested it is
            // parsed as a JSON array and each element becomes its own tag.
            tag_table.put("w_city_key", AppSettings.getInstance(context).getPushIds());

            // A null or empty list sends nothing and leaves the stored tag string untouched.
            if (tags_list != null && tags_list.size() > 0) {
                int tag_size = tags_list.size();
                List<Tag> mTag = new ArrayList<>();
                for (int i = 0; i < tag_size; i++) {
                    String key = tags_list.get(i);
                    if (tag_table.containsKey(key)) {
                        String value = tag_table.get(key);
                        // Known keys with empty values are dropped rather than sent as empty tags.
                        if (!TextUtils.isEmpty(value)) {
                            if (key.equals("w_city_key")) {
                                JSONArray js = new JSONArray(value);
                                int lj = js.length();
                                for (int k = 0; k < lj; k++) {
                                    Tag tag1 = new Tag();
                                    tag1.setName(js.optString(k));
                                    mTag.add(tag1);
                                }
                            } else {
                                Tag tag1 = new Tag();
                                tag1.setName(value);
                                mTag.add(tag1);
                            }
                        }
                    } else {
                        Tag tag1 = new Tag();
                        tag1.setName(key);
                        mTag.add(tag1);
                    }
                }
                StringBuffer sb = new StringBuffer();
                int tagsize2 = mTag.size();
                Tag[] allTags = new Tag[tagsize2];
                for (int i = 0; i < tagsize2; i++) {
                    allTags[i] = mTag.get(i);
                    sb.append(allTags[i].getName());
                    if (i != tagsize2 - 1) {
                        sb.append(",");
                    }
                }
                CommonUtils.logDebug("tag_net2:" + sb.toString());
                AppPreferences2 nsp = AppPreferences2.getInstance(context);
                // The comparison depends on order, so the same tags in a different order give a
                // different string and are sent again.
                if (!TextUtils.equals(sb.toString(), nsp.getLastPushTagString())) {
                    nsp.setLastPushTagString(sb.toString());
                    PushManager.getInstance().setTag(context, allTags, "");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the payload has a "C" object whose "a" is 1, 6 or 13 and whose "h" message
     * type is enabled in AppPreferences2; anything else is dropped silently. Title and body come
     * from "A" and "B", and the other fields come from "C". The notification is posted at once
     * with no large icon when there is no image URL, the brand check matches or no cached path is
     * found. A local path is decoded right away, and a path starting with http or ftp is loaded
     * first.
     */
    static void dispatchPushMessage(final Context context, JSONObject jobjRaw, final String messageId, final String taskId) {
        JSONObject jobjC = jobjRaw.optJSONObject("C");
        if (jobjC != null) {
            final int firstJumpType = jobjC.optInt("a");
            if (firstJumpType == 1 || firstJumpType == 6 || firstJumpType == 13) {
                // A missing "h" gives -1, which picks the default id range in notificationId.
                final int tag = jobjC.optInt("h", -1);
                if (AppPreferences2.getInstance(context).isMessageTypeEnabled(tag)) {
                    final String title = jobjRaw.optString("A", "");
                    final String body = jobjRaw.optString("B", "");
                    final String jumpData = jobjC.optString("b", "");
                    final String cm = jobjC.optString("c_m", "");
                    final int backJumpType = jobjC.optInt("g", -1);
                    final String msgId = jobjC.optString("e", "");
                    final String imgUrl = jobjC.optString("img");
                    if (TextUtils.isEmpty(imgUrl) || Build.BRAND.equalsIgnoreCase("xiaomi")) {//无图片或小米手机时不加载大图
                        PushNotifier.postNotification(context, notificationId(context, tag), title, body, messageId, firstJumpType, backJumpType, jumpData, taskId, tag, cm, null, msgId);
                    } else {
                        final ImageLoaderManager imageLoaderManager = ImageLoaderManager.getInstance(context);
                        // Image size is 42 dp converted to pixels, the same size passed to the
                        // loader below.
                        final String imagePath = imageLoaderManager.getCachedPath(imgUrl, CommonUtils.dip2px(context, 42.0f));
                        if (!TextUtils.isEmpty(imagePath)) {
                            if (imagePath.startsWith("http") || imagePath.startsWith("ftp")) {
                                // The loader is started on the main looper through a Handler, so
                                // this method can be called from any thread; posting then happens
                                // in the loader's callback.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageLoaderManager.getImageLoader().load(imagePath, new ImageLoader.ImageLoadListener() {
                                            @Override
                                            public void onLoadComplete(ImageLoader.ImageResult imageResult, boolean arg1) {
                                                // Posts only when arg1 is false; a null result still
                                                // posts, without a large icon.
                                                if (!arg1) {
                                                    PushNotifier.postNotification(context, PushNotifier.notificationId(context, tag), title, body, messageId, firstJumpType, backJumpType, jumpData, taskId, tag, cm, imageResult == null ? null : imageResult.getBitmap(), msgId);
                                                }
                                            }

                                            @Override
                                            public void onLoadFailed(LoadError arg0) {
                                                // A failed load still posts the notification, just
                                                // without a large icon.
                                                PushNotifier.postNotification(context, PushNotifier.notificationId(context, tag), title, body, messageId, firstJumpType, backJumpType, jumpData, taskId, tag, cm, null, msgId);
                                            }
                                        }, CommonUtils.dip2px(context, 42.0f), ImageOptions.LoadMode.AUTO, false, false);
                                    }
                                });
                            } else {
                                // A path not starting with http or ftp is read as a local file; if
                                // decoding fails, decodeFile returns null and the notification has
                                // no large icon.
                                PushNotifier.postNotification(context, PushNotifier.notificationId(context, tag), title, body, messageId, firstJumpType, backJumpType, jumpData, taskId, tag, cm, BitmapFactory.decodeFile(imagePath), msgId);
                            }
                        } else {
                            PushNotifier.postNotification(context, PushNotifier.notificationId(context, tag), title, body, messageId, firstJumpType, backJumpType, jumpData, taskId, tag, cm, null, msgId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tags 1 and 4 each get one fixed id, so a new message of either type replaces the previous
     * notification. Tag 8 and all other tags subtract NotificationIdStore's next value for that
     * tag from a base. For example, tag 8 with a next value of 3 gives -90460 - 3 = -90463, so
     * different store values give different ids.
     */
    private static int notificationId(Context context, int tag) {
        int notificationId;
        if (tag == 1) {
            notificationId = -90400;
        } else if (tag == 4) {
            notificationId = -90100;
        } else {
            int startIndex;
            if (tag == 8) {//私信
                startIndex = -90460;
            } else {//其他默认处理
                startIndex = -90470;
            }
            notificationId = startIndex - NotificationIdStore.getInstance(context).nextNotificationId(tag);
        }
        return notificationId;
    }

    /**
     * Builds and shows one notification whose tap opens ECalendar with every push field as an
     * extra. It then reports the display to the push SDK and to analytics, and broadcasts a
     * feedback refresh. For tag 8, jumpData is parsed as a private message. If its sender equals
     * MessageState.lastMessageId, the message is broadcast and nothing is shown; otherwise the
     * notification id is recorded against the sender for cancelNotificationsAt. A parse failure is
     * ignored and the notification is posted as usual.
     */
    public static void postNotification(final Context context, int notificationId, String title, String body,
                                        String messageId, int firstJumpType, int backJumpType, String jumpData, String taskId, int tagRemote,
                                        String cm, Bitmap largeIcon, String msgId) {
        if (tagRemote == 8) {
            try {
                Gson gson = new Gson();
                PrivateMessageItemBean messageItemBean = gson.fromJson(jumpData, PrivateMessageItemBean.class);
                if (messageItemBean.userInfo.sender == MessageState.lastMessageId) {
                    Intent intent = new Intent("cn.ralvitor.ecalendar_ACTION_RECEIVE_PRIVATE_MESSAGE_PUSH");
                    intent.putExtra("privateMessage", jumpData);
                    context.sendBroadcast(intent);
                    context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_RECEIVE_SYS_FEEDBACK_MSG"));
                    return;
                } else {
                    // Created on first use; the same static map is read by cancelNotificationsAt.
                    if (senderByNotifyId == null) {
                        senderByNotifyId = new HashMap<Integer, Long>();
                    }
                    senderByNotifyId.put(notificationId, messageItemBean.userInfo.sender);
                }
            } catch (Exception ignored) {
            }
        }

        Intent intent = new Intent(context, ECalendar.class);
        intent.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 6);
        intent.putExtra(PushClickHelper.messageIdKey, messageId);
        intent.putExtra(PushClickHelper.taskIdKey, taskId);
        intent.putExtra(PushClickHelper.firstJumpTypeKey, firstJumpType);
        intent.putExtra(PushClickHelper.backJumpTypeKey, backJumpType);
        intent.putExtra(PushClickHelper.jumpDataKey, jumpData);
        intent.putExtra(PushClickHelper.cmKey, cm);
        intent.putExtra(PushClickHelper.msgIdKey, msgId);
        intent.putExtra(PushClickHelper.tagKey, tagRemote);
        intent.putExtra(ECalendar.FROM_CLASS_NAME, PushNotifier.class.getName());
        long now = System.currentTimeMillis();
        intent.setAction("push_" + now);// 不同的action,否则action相同,PendingIntent获取的Intent为一个
        // The request code is always 0, so only the action set above tells these PendingIntents
        // apart; FLAG_UPDATE_CURRENT matters only when two posts fall in the same millisecond.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        // An empty title falls back to the app name string.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name3);
        }
        mBuilder.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(CommonUtils.getNotificationIcon())
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setLargeIcon(largeIcon);
        // From 07:00 to 20:59 local time the notification is public, at top priority and uses
        // default sound, vibration and lights; outside that window it uses lights only. At 21:30,
        // for example, hour is 21 and only lights are set.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 7 && hour < 21) {
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        } else {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        }

        // A notification within 5000 ms of the previous one gets lights only, whatever the hour:
        // two messages 3 s apart leave the second without sound. The time is updated on every
        // call, so a steady stream of messages keeps each one silent.
        if (now - lastNotifyTime <= 5000) {
            mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        }
        lastNotifyTime = now;

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());

        // Reports the display to the push SDK with action code 90005 for this task and message id;
        // this happens even when notifications are disabled.
        PushManager.getInstance().sendFeedbackMessage(ApplicationManager.sContext, taskId, messageId, 90005);

        // 判断通知开关
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            //推送日志 针对个推推送展示事件统计
            JSONObject json_data = new JSONObject();
            // Reached only when app notifications are enabled; builds the msg_id and c_m payload
            // for the push-message-view event, and a JSON error still logs the event with whatever
            // fields were set.
            try {
                json_data.put("msg_id", msgId);
                json_data.put("c_m", cm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PeacockManager.getInstance(context, AppConfig.peacockAppKey).onEvent(context, "push-message-view", json_data, 1);
        }

        //广播消息更新
        context.sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_RECEIVE_SYS_FEEDBACK_MSG"));

    }

    /**
     * Maps notification id to private-message sender for notifications from postNotification;
     * entries are removed only by cancelNotificationsAt.
     */
    private static HashMap<Integer, Long> senderByNotifyId;

    private static void cancelNotification(Context context, int notificationId) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Cancels every recorded notification from the given sender and drops its entries. Matching
     * keys are collected first and removed after the loop, because removing from the map while
     * iterating its entry set would throw ConcurrentModificationException. Does nothing if no
     * private-message notification has been recorded yet.
     */
    public static void cancelNotificationsAt(Context context, long sender) {
        if (senderByNotifyId != null) {
            Iterator<Map.Entry<Integer, Long>> iter = senderByNotifyId.entrySet().iterator();
            ArrayList<Integer> toRemovedKeys = new ArrayList<>();
            while (iter.hasNext()) {
                Map.Entry<Integer, Long> entry = iter.next();
                int key = entry.getKey();
                if (sender == entry.getValue()) {
                    toRemovedKeys.add(key);
                }
            }
            for (Integer notifyId : toRemovedKeys) {
                cancelNotification(context, notifyId);
                senderByNotifyId.remove(notifyId);
            }
        }
    }

    /**
     * Uses the same filtering and the same extras as dispatchPushMessage and postNotification, but
     * starts the activity at once instead of posting a notification; title, body and image are not
     * read. FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an activity.
     */
    public static void openMessageActivity(Context context, JSONObject jobjRaw, String messageId, String taskId) {
        JSONObject jobjC = jobjRaw.optJSONObject("C");
        if (jobjC != null) {
            int firstJumpType = jobjC.optInt("a");
            if (firstJumpType == 1 || firstJumpType == 6 || firstJumpType == 13) {
                int tag = jobjC.optInt("h", -1);
                if (AppPreferences2.getInstance(context).isMessageTypeEnabled(tag)) {
                    String jumpData = jobjC.optString("b", "");
                    String cm = jobjC.optString("c_m", "");
                    int backJumpType = jobjC.optInt("g", -1);
                    String msgId = jobjC.optString("e", "");
                    Intent intent = new Intent(context, ECalendar.class);
                    intent.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 6);
                    intent.putExtra(PushClickHelper.messageIdKey, messageId);
                    intent.putExtra(PushClickHelper.taskIdKey, taskId);
                    intent.putExtra(PushClickHelper.firstJumpTypeKey, firstJumpType);
                    intent.putExtra(PushClickHelper.backJumpTypeKey, backJumpType);
                    intent.putExtra(PushClickHelper.jumpDataKey, jumpData);
                    intent.putExtra(PushClickHelper.cmKey, cm);
                    intent.putExtra(PushClickHelper.msgIdKey, msgId);
                    intent.putExtra(PushClickHelper.tagKey, tag);
                    intent.putExtra(ECalendar.FROM_CLASS_NAME, PushNotifier.class.getName());
                    intent.setAction("push_" + System.currentTimeMillis());// 不同的action,否则action相同,PendingIntent获取的Intent为一个
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

}
