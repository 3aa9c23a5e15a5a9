package cn.ralvitor.ecalendar.night;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.net.ApiResponse;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.night.bean.RadioItemBean;

import cn.psea.sdk.PeacockManager;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The night-talk radio state shared by the radio screens, the player view and NightPlayService:
 * the radio list from the server (radiosUrl), today's programme, the coming (herald) programmes,
 * the past ones (history), the list the service plays and the sleep timer.
 */
public class NightModeHelper {

    /** Every radio of the last load, newest first: today's programme, then the past ones. */
    public static ArrayList<RadioItemBean> radioList;
    /** The programme on air now (start_time passed, end_time not yet), or null. */
    public static RadioItemBean todayRadio;
    /** Programmes whose start lies ahead, soonest first. */
    public static ArrayList<RadioItemBean> heraldRadios;
    /** Programmes already aired, as the history dialog lists them. */
    public static ArrayList<RadioItemBean> historyItems;
    /** The list NightPlayService plays through, position by position. */
    public static ArrayList<RadioItemBean> playList;
    /** The list to switch to once today's new story starts (see useCountdownList). */
    public static ArrayList<RadioItemBean> countdownList;
    /** The service stops after this item instead of going on to the next one. */
    public static RadioItemBean finalItem;

    /** The item and position NightPlayService is playing (or last played). */
    public static RadioItemBean currentItem;
    public static int currentIndex = -1;
    /** The radio a stand-alone player (NightPlayActivity) was opened for. */
    public static RadioItemBean currentRadio;
    /** The radio the screen shows in the player, and its position in radioList. */
    public static RadioItemBean playingRadio;
    public static int playIndex = -1;
    /** The history row marked as playing; -1 for none. */
    public static int playingPosition = -1;
    /** A radio fetched by id because it was not in the loaded list. */
    public static RadioItemBean requestedRadio;
    /**
     * What the calendar's pull-down plays (NightPlayController shows its play scene only while this
     * is set): the latest player view once there is one, else tonight's programme from the last load.
     */
    public static Object playView;

    private static RadioItemBean savedPlayingRadio;
    private static int timerMinutes = -1;
    private static long timerStartTime = 0;

    /**
     * Loads the radio list. The callback hears onSuccess(null) before the request, onFailure(list)
     * with the applied list on status 1000, onFinish(error) on any other status or a network
     * error (the same naming the knowledge net units use).
     */
    public static void loadRadioList(final Context context, String tag, final BaseApi.BasicCallback callback) {
        if (callback != null) {
            callback.onSuccess(null);
        }
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        HttpRequests.requestString(TextUtils.isEmpty(tag) ? "NightModeHelper" : tag, context, ApiUrls.radiosUrl, params,
                new HttpRequests.RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.optInt("status") != 1000) {
                                if (callback != null) {
                                    callback.onFinish(null);
                                }
                                return;
                            }
                            ArrayList<RadioItemBean> list = new ArrayList<>();
                            JSONArray array = json.optJSONArray("data");
                            if (array == null && json.optJSONObject("data") != null) {
                                array = json.optJSONObject("data").optJSONArray("list");
                            }
                            for (int i = 0; array != null && i < array.length(); i++) {
                                JSONObject obj = array.optJSONObject(i);
                                if (obj != null) {
                                    list.add(RadioItemBean.fromJson(obj));
                                }
                            }
                            applyList(list, System.currentTimeMillis());
                            if (callback != null) {
                                callback.onFailure(radioList);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFinish(null);
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (callback != null) {
                            callback.onFinish(error);
                        }
                    }

                    @Override
                    public void onCache(String result) {
                    }
                });
    }

    /**
     * Sorts a loaded list into today's programme, the herald list and the history, and makes the
     * aired programmes (today's first) the play list. The service stops after the oldest one.
     */
    static void applyList(ArrayList<RadioItemBean> list, long now) {
        RadioItemBean today = null;
        ArrayList<RadioItemBean> herald = new ArrayList<>();
        ArrayList<RadioItemBean> history = new ArrayList<>();
        for (RadioItemBean bean : list) {
            if (bean.startTime > now) {
                herald.add(0, bean);
            } else if (today == null && (bean.endTime == 0 || bean.endTime > now)) {
                today = bean;
            } else {
                history.add(bean);
            }
        }
        ArrayList<RadioItemBean> aired = new ArrayList<>();
        if (today != null) {
            aired.add(today);
        }
        aired.addAll(history);

        todayRadio = today;
        if (!(playView instanceof NightPlayView)) {
            playView = today;
        }
        heraldRadios = herald;
        historyItems = aired;
        radioList = aired;
        countdownList = new ArrayList<>(aired);
        playList = aired;
        finalItem = aired.isEmpty() ? null : aired.get(aired.size() - 1);
        syncPlayingPosition();
    }

    /** The id of the item the service plays, 0 when there is none. */
    public static int getCurrentItemId() {
        return currentItem != null ? currentItem.id : 0;
    }

    /** Marks no history row as playing (the red circle replaces the playing mark). */
    public static void resetPlayingPosition() {
        playingPosition = -1;
    }

    /**
     * Today's new story has started (its countdown ran out): the first herald programme becomes
     * today's radio, the former one moves to the head of the history.
     */
    public static void updateTodayRadio() {
        if (heraldRadios == null || heraldRadios.isEmpty()) {
            return;
        }
        RadioItemBean next = heraldRadios.remove(0);
        ArrayList<RadioItemBean> aired = new ArrayList<>();
        aired.add(next);
        if (radioList != null) {
            aired.addAll(radioList);
        }
        savedPlayingRadio = playingRadio;
        todayRadio = next;
        playingRadio = next;
        radioList = aired;
        historyItems = aired;
        countdownList = new ArrayList<>(aired);
        finalItem = aired.get(aired.size() - 1);
        syncPlayingPosition();
    }

    /** The user stays with the story playing before the new one started. */
    public static void restorePlayingRadio() {
        if (savedPlayingRadio != null) {
            playingRadio = savedPlayingRadio;
            savedPlayingRadio = null;
        }
        syncPlayingPosition();
    }

    /** The service plays the countdown list from its start (today's new story first). */
    public static void useCountdownList() {
        if (countdownList != null) {
            playList = new ArrayList<>(countdownList);
            finalItem = playList.isEmpty() ? null : playList.get(playList.size() - 1);
            currentIndex = -1;
            currentItem = null;
        }
    }

    private static void syncPlayingPosition() {
        playingPosition = -1;
        RadioItemBean item = currentItem != null ? currentItem : playingRadio;
        for (int i = 0; item != null && historyItems != null && i < historyItems.size(); i++) {
            if (historyItems.get(i).id == item.id) {
                playingPosition = i;
                break;
            }
        }
    }

    /** Minutes of the sleep timer, -1 when none is set (0 = stop after the current story). */
    public static int getTimerMinutes() {
        return timerMinutes;
    }

    /** Sets the sleep timer; its countdown starts now. */
    public static void setTimerMinutes(int minutes) {
        timerMinutes = minutes;
        timerStartTime = minutes == -1 ? 0 : System.currentTimeMillis();
    }

    /** When the sleep timer was set (0 when none is). */
    public static long getStartTime() {
        return timerStartTime;
    }

    /** Likes (zan true) or unlikes the radio's discussion post. */
    public static void requestZan(String tag, long postId, boolean zan, HttpRequests.JsonCallback callback) {
        Context context = cn.ralvitor.ecalendar.common.ApplicationManager.sContext;
        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(context, params);
        params.put("post_id", String.valueOf(postId));
        HttpRequests.request(tag, context, 1, zan ? ApiUrls.postPraiseUrl : ApiUrls.postPraiseCancelUrl,
                params, true, ApiResponse.class, callback);
    }

    /**
     * The night-talk entry of the pulled-down background (ad slot 28): answers 4005 with the
     * parsed AdList when the ad service has one.
     */
    public static void requestNightTalk(Context context, Handler handler) {
        requestSlot(context, handler, "night_talk", 4005);
    }

    /** The night-talk action entry of the same slot: answers 4007. */
    public static void requestTalkAction(Context context, Handler handler) {
        requestSlot(context, handler, "night_talk_action", 4007);
    }

    private static void requestSlot(Context context, Handler handler, String key, int what) {
        try {
            String json = PeacockManager.getInstance(context, AppConfig.peacockAppKey)
                    .getCommonADJSONData(context, 28, key);
            AdList list = AdList.parse(json, AppPreferences2.getInstance(context));
            if (list != null && list.ads != null && list.ads.size() > 0 && handler != null) {
                handler.obtainMessage(what, list).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The service has stopped: nothing plays any more. */
    public static void clear() {
        currentItem = null;
        currentIndex = -1;
        playingPosition = -1;
        timerMinutes = -1;
        timerStartTime = 0;
    }
}
