/*
 * Turns a tapped push notification into an activity launch. The string overload rebuilds an Intent
 * from a stored JSON payload and hands it to the Intent overload. That overload reports the click
 * to the push SDK and to two analytics trackers, reads the jump fields, and calls startPushTarget,
 * which picks the target screen from firstJumpType. When a back type was sent, the target intent
 * carries it so that handlePushBack can later route the back press through jumpByType. Missing
 * extras, or an exception while building or starting the target, send the user to MainActivity.
 */
package cn.ralvitor.ecalendar.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.net.PrivateMessageItemBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.message.LifeMessageActivity;
import cn.ralvitor.ecalendar.tools.life.message.LifePrivateMessageChatActivity;
import cn.psea.sdk.PeacockManager;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息点击处理
 */
public class PushClickHelper {
    
    /**
     * The push SDK feedback call uses these two extras as its message and task ids; both become
     * empty strings when absent.
     */
    public static String messageIdKey = "messageid";
    public static String taskIdKey = "taskid";

    /**
     * firstJumpType chooses the target page and backJumpType the page opened when leaving it (-1
     * when absent). tag picks the message screen when type 1 or 6 arrives without jump_data.
     */
    public static String firstJumpTypeKey = "firstJumpType";
    public static String backJumpTypeKey = "backJumpType";
    public static String jumpDataKey = "jump_data"; // 目标地址
    public static String isIntentFromPushKey = "isIntentFromPush";
    /**
     * msg_id and c_m feed only the click analytics event, apart from the messageid/taskid pair.
     */
    public static String msgIdKey = "msg_id";
    public static String cmKey = "c_m";
    public static String tagKey = "tag";

    /**
     * 处理推送消息的点击事件
     * @param context
     * @param intent 推送消息的intent
     */
    /** A stored push message (its payload as JSON text) opened again from the message list. */
    public static void handleClick(Context context, String pushData) {
        Intent intent = new Intent();
        try {
            org.json.JSONObject json = new org.json.JSONObject(pushData);
            java.util.Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals(firstJumpTypeKey) || key.equals(backJumpTypeKey) || key.equals(tagKey)) {
                    // Only these three keys are stored as ints, because the Intent overload reads
                    // them with getInt. A non-numeric value becomes -1 for backJumpType, meaning
                    // no back target, and 0 for the other two.
                    intent.putExtra(key, json.optInt(key, key.equals(backJumpTypeKey) ? -1 : 0));
                } else {
                    intent.putExtra(key, json.optString(key));
                }
            }
        } catch (Exception e) {
            // not JSON: opened like a push without extras
        }
        // An unparsable payload or an empty JSON object arrives here with no extras, so getExtras
        // is null and MainActivity opens.
        handleClick(context, intent);
    }

    public static void handleClick(Context context, Intent intent){
        if(intent==null||intent.getExtras()==null){
            context.startActivity(new Intent(context, MainActivity.class));
            return;
        }
        Bundle extras = intent.getExtras();

        String messageId = getStringOrDefault(extras, messageIdKey, "");
        String taskId = getStringOrDefault(extras, taskIdKey, "");

        // The feedback call sends the fixed action code 90004 with these ids, even when both are
        // empty.
        MLog.d("push消息点击 msg_id :"+messageId+"---task_id :"+taskId);
        // 推送反馈
        PushManager.getInstance().sendFeedbackMessage(ApplicationManager.sContext, taskId, messageId, 90004);

        // 推送消息点击打点
        JSONObject json = new JSONObject();
        // The catch only guards json.put. Both values default to empty strings, so the click event
        // is still sent.
        try {
            String msg_id = getStringOrDefault(extras, msgIdKey, "");
            String c_m = getStringOrDefault(extras, cmKey, "");
            json.put("msg_id", msg_id);
            json.put("c_m", c_m);
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        PeacockManager.getInstance(ApplicationManager.sContext, AppConfig.PEACOCK_APP_KEY).onEvent(ApplicationManager.sContext, "push-message-click", json, 1);
        
        // A missing firstJumpType or tag reads as 0, which startPushTarget routes to MainActivity.
        // A missing backJumpType reads as -1, so no back target is attached.
        int firstJumpType = extras.getInt(firstJumpTypeKey);
        int backJumpType = extras.getInt(backJumpTypeKey, -1);
        String jumpData = getStringOrDefault(extras, jumpDataKey, "");
        int tag = extras.getInt(tagKey);
        //跳转
        startPushTarget(context, firstJumpType, backJumpType, jumpData, messageId, tag);
        // 统计数据 从推送页进入
        UmengStats.logLaunchStart(ApplicationManager.sContext, "notification", "post");
        // The launch statistics are recorded after the target activity has been started, and they
        // mark this app start as coming from a push.
        PeacockManager.getInstance(ApplicationManager.sContext, AppConfig.PEACOCK_APP_KEY).onEvent(ApplicationManager.sContext, "app-start", UmengStats.buildStartParams("push_post"));
    }

    /**
     * 跳转到推送消息的目标页面
     */
    private static void startPushTarget(Context context, int firstJumpType, int backJumpType, String jumpData, String messageId, int tag){
        // Types 1 and 6 open jump_data as an in-app jump when it resolves, otherwise as a web
        // page; without jump_data they open a screen chosen by tag. Type 13 opens a private chat.
        // Any other value opens MainActivity.
        try {
            Intent intent = new Intent();
            // Type 6 never carries the back target, so handlePushBack reads -1 on such a page.
            // Other types carry it only when a back type was sent.
            if (6 != firstJumpType && backJumpType != -1) {
                intent.putExtra(isIntentFromPushKey, true);
                intent.putExtra(backJumpTypeKey, backJumpType);
            }
            
            if (1 == firstJumpType || 6 == firstJumpType) {
                // 能直接进入指定页面时进入该页面，否则打开webview
                if(!TextUtils.isEmpty(jumpData)) {
                    // resolveJumpIntent reports whether it could fill the intent for jumpData. On
                    // false the URL is shown in WebViewActivity instead.
                    if (!CommonUtils.resolveJumpIntent(context, jumpData, intent)) {
                        intent.setClass(context, WebViewActivity.class);
                        intent.putExtra("webUrl", jumpData);
                        intent.putExtra("fromLoadingView", true);
                        try {
                            // messageId is passed as the ad item id only when it parses as an int:
                            // "1024" is passed, "abc" is dropped.
                            intent.putExtra("ad_item_id", Integer.parseInt(messageId));
                        }catch ( Exception e ){
                            // messageId 不是数字时不传
                        }
                    }
                } else {
                    if (tag == 4) {
                        // With tag 4 the target is set by prepareIntent. If that leaves no
                        // component, the check below skips the launch.
                        CommonUtils.prepareIntent(context, intent, false);
                    } else {
                        intent.setClass(context, LifeMessageActivity.class);
                    }
                }
            } else if (13 == firstJumpType) { // 聊天页
                // 首先解析私聊的json
                try{
                    // Empty jumpData makes Gson return null, so reading userInfo throws. That
                    // case, and any parse failure, falls to the message list.
                    PrivateMessageItemBean bean = new Gson().fromJson(jumpData, PrivateMessageItemBean.class);
                    // 成功时跳转到 聊天页
                    intent.setClass(context, LifePrivateMessageChatActivity.class);
                    // sender is concatenated with "" so the chat screen always receives uid as a
                    // String extra.
                    intent.putExtra("uid", bean.userInfo.sender + "");
                    intent.putExtra("name", bean.userInfo.name);
                    intent.putExtra("avatar", bean.userInfo.avatar);
                    
                }catch ( Exception e ){
                    // 失败时跳转到 消息列表
                    intent.setClass(context, LifeMessageActivity.class);
                }
            } else { // 其他 默认跳转到首页
                intent.setClass(context, MainActivity.class);
            }
            // The launch happens only when a target class was set. An intent without a component
            // returns silently and does not fall back to MainActivity.
            if (intent.getComponent() == null || TextUtils.isEmpty(intent.getComponent().getClassName())) {
                return;
            }
            context.startActivity(intent);
        } catch (Exception e) {
            context.startActivity(new Intent(context, MainActivity.class));
            e.printStackTrace();
        }
    }
    
    /**
     * 处理推送消息一级页的回退事件
     */
    public static void handlePushBack(Context context, Intent intent){
        // This reads the backJumpType that startPushTarget put on the page's intent. The value is
        // -1 when absent, and jumpByType ignores it.
        if(intent!=null) {
            Bundle extras = intent.getExtras();
            if(extras!=null) {
                int backJumpType = extras.getInt(backJumpTypeKey, -1);
                jumpByType( context,  backJumpType);
            }
        }
    }

    public static void jumpByType(Context context, int backJumpType) {
        // 1、4 返回主页，7 进入消息列表
        Intent intent = new Intent();
        // The three checks are independent, so 1, 4 or 7 each start exactly one activity and any
        // other value starts none. Type 4 differs from type 1 only by asking MainActivity for tab
        // position 2.
        if(backJumpType==1){
            intent.setClass(context, MainActivity.class);
            context.startActivity(intent);
        }
        if(backJumpType==4){
            intent.setClass(context, MainActivity.class);
            intent.putExtra("currentTabPosition", 2);
            context.startActivity(intent);
        }
        if(backJumpType==7){
            intent.setClass(context, LifeMessageActivity.class);
            context.startActivity(intent);
        }
    }


    /**
     * Bundle.getString also returns null when the key holds a non-String value such as an int, so
     * that value reads as the default here.
     */
    public static String getStringOrDefault(Bundle bundle, String key, String defaultValue) {
        String result = bundle.getString(key);
        return result != null ? result : defaultValue;
    }

}
