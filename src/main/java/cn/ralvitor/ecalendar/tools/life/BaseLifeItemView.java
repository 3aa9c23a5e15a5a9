/*
 * Shared base for the life feed's card views. It holds the hosting activity, the signed-in
 * account, the app version code, and the card's list position and event source. Subclasses set
 * position while binding, then call reportClick, recordStat or showDislikeDialog from their click
 * handlers. A submitted dislike reason comes back through onReasonSubmit to reportFeedback, which
 * runs the onDismiss2 hook, posts an ApiConfig on the default EventBus and sends the reasons to
 * the dislike URL on a new thread. A read-history cache keeps viewed item ids with a timestamp
 * under the ZiXunItem type and treats them as recent for ten days.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.bus.event.SourceEvent;
import cn.ralvitor.ecalendar.bus.event.StatEvent;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.settings.PreferenceSettingActivity;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseLifeItemView implements ReasonPopup.OnReasonSubmitListener {
  protected Activity activity;
  protected LayoutInflater inflater;
  protected AccountManager2 accountInfo;
  protected int spacing;
  protected String versionCode;
  protected int position;
  protected ETADLayout.OnIntentListener adIntentListener;
  /**
   * Goes out as the tag of every ApiConfig and as the source of SourceEvent; setEventSource and
   * its four alias setters at the end of the class all write it.
   */
  protected String eventSource = ApiConfig.DEFAULT_SOURCE;
  protected LinearLayout preferencesLayout;
  protected LinearLayout lastReadLayout;
  protected TextView lastTimeText;
  protected boolean isRecyclerView = false;
  private ReasonPopup feedbackHelper;
  /**
   * Read only by recordStat, together with needStat; an empty key skips the per-tab bookkeeping.
   */
  protected String cacheKey = "";
  private boolean needStat = false;

  public BaseLifeItemView(Activity activity) {
    this.activity = activity;
    // Read once here and captured by the listener, so every intent opened through adIntentListener
    // carries the class name from the activity's starting intent.
    final String fromClassName = this.activity.getIntent().getStringExtra(ECalendar.FROM_CLASS_NAME);
    adIntentListener = new ETADLayout.OnIntentListener() {
      @Override
      public void customize(Intent intent) {
        intent.putExtra(ECalendar.FROM_CLASS_NAME, fromClassName);
      }
    };
    inflater = LayoutInflater.from(activity);
    this.accountInfo = AccountManager2.getInstance(this.activity);
    spacing = CommonUtils.dip2px(this.activity, 4.0F);
    // If the package lookup throws, versionCode stays null (sent as local_svc_version) and
    // clearExpiredCache is skipped for this instance.
    try {
      PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      versionCode = packageInfo.versionCode + "";
      clearExpiredCache();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setEventSource(String eventSource) {
    this.eventSource = eventSource;
  }

  /**
   * Posts the same ApiConfig that reportFeedback posts, with type as the item id, but makes no
   * network request.
   */
  protected void reportClick(int type) {
    UmengStats.onEvent(activity, "tag", "damnClick");
    ApiConfig apiConfig = new ApiConfig();
    apiConfig.position = position;
    apiConfig.itemId = type;
    apiConfig.tag = eventSource;
    EventBus.getDefault().post(apiConfig);
  }

  /**
   * The subclass dismiss hook runs first, then the ApiConfig goes to EventBus.getDefault().post, and last the HTTP
   * post runs off the calling thread.
   */
  private void reportFeedback(final int itemId, final int hadLook,
                              final int badContent, final String source, final JSONArray tags) {
    UmengStats.onEvent(activity, "tag", "damnClick");
    try {
      // A failure in the subclass hook is caught so the event and the request still go out.
      onDismiss2();
    } catch (Exception e) {
      e.printStackTrace();
    }

    ApiConfig apiConfig = new ApiConfig();
    apiConfig.position = position;
    apiConfig.itemId = itemId;
    apiConfig.tag = eventSource;
    EventBus.getDefault().post(apiConfig);
    // The request runs off the caller's thread, and its failures are only printed, with no retry
    // or result reported back.
    new Thread() {
      @Override
      public void run() {
        try {
          Hashtable<String, String> ht = new Hashtable<String, String>();
          ht.put("app_key", "YOUR_APP_KEY");
          ht.put("app_ts", System.currentTimeMillis() + "");
          ht.put("uid", accountInfo.getUid());
          ht.put("acctk", accountInfo.getAccessToken());
          ht.put("up", "android");
          ht.put("auth_token", CommonUtils.getAuthToken());
          ht.put("device", accountInfo.getDevice());
          ht.put("local_svc_version", versionCode);
          CommonParams.addCommonParams(ApplicationManager.sContext, ht);
          // app_sign is put in only after the signature is computed from the other entries, so it
          // is not part of its own input.
          String sign = CommonUtils.getAppSign(ht);
          ht.put("app_sign", sign);
          // The dislike details travel as a JSON body, while the signed parameters go separately
          // as ht.
          JSONObject object = new JSONObject();
          object.put("item_id", itemId);
          object.put("had_look", hadLook);
          object.put("bad_content", badContent);
          object.put("source", source);
          object.put("tags", tags);
          CommonParams.getInstance().postJson(ApiUrls.dislikeUrl, ht, object.toString());

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  public boolean isItemRecent(String itemId) {
    boolean isRecent = false;
    Cursor cursor = null;
    try {
      // Only the first matching row is checked; a missing row or any exception gives false, and
      // the cursor is closed in finally either way.
      cursor = CacheManager.getInstance(activity).queryItem(itemId, "ZiXunItem");
      if (cursor != null && cursor.moveToNext()) {
        // Column 3 holds the time written by markItemViewed. For example, an item stored at time T
        // stays recent until T + 864,000,000 ms.
        final long time = cursor.getLong(3);
        // an item counts as recent for 10 days after it was stored
        if (System.currentTimeMillis() <= time + 10 * 24 * 3600 * 1000) {
          isRecent = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) cursor.close();
    }
    return isRecent;
  }

  public void clearExpiredCache() {
    // The last cleanup time is read from and written back to AppPreferences2, so all instances
    // share the once-a-day limit.
    AppPreferences2 prefs = AppPreferences2.getInstance(activity);

    // at most once a day, drop stored items older than 10 days
    if (System.currentTimeMillis() > prefs.getDeleteMoreCacheFromCloseAd() + 24 * 3600 * 1000) {
      CacheManager.getInstance(activity).deleteItemsBefore(System.currentTimeMillis() - 10 * 24 * 3600 * 1000, "ZiXunItem");
      prefs.setDeleteMoreCacheFromCloseAd(System.currentTimeMillis());
    }
  }

  public void markItemViewed(String itemId) {
    // Overwrites the view time with now, which isItemRecent later compares against.
    CacheManager.getInstance(activity).saveItem("" + itemId, "ZiXunItem", System.currentTimeMillis());
  }

  public void openSettings() {
    Intent intent = new Intent(activity, PreferenceSettingActivity.class);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.dialog_enter_anim, R.anim.dialog_exit_anim);
  }

  public void postSourceEvent() {
    SourceEvent event = new SourceEvent();
    event.source = eventSource;
    EventBus.getDefault().post(event);
  }

  public String formatRelativeTime(long timeStamp) {
    String title = "刚刚";
    try {
      // The gap is in whole seconds. For example, 150 s gives 150/60 = 2 and "2分钟前", and 7,200 s
      // gives 120 minutes (not under 60), then 7,200/3600 = 2 and "2小时前". A negative gap or one of
      // a day or more keeps the initial "刚刚".
      final long time = (System.currentTimeMillis() - timeStamp) / 1000;

      if (time >= 0 && time < 60) {
        title = "刚刚";
      } else if (time / 60 > 0 && time / 60 < 60) {
        title = time / 60 + "分钟前";
      } else if (time / 3600 > 0 && time / 3600 < 24) {
        title = time / 3600 + "小时前";
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return title;
  }

  public void onDetach() {
  }

  public void setRecyclerView(boolean recyclerView) {
    isRecyclerView = recyclerView;
  }

  /**
   * One popup per view, created on first use and reused; the listener is set again on each show,
   * so submissions reach onReasonSubmit.
   */
  protected void showDislikeDialog(View view, int itemId, String imageUrl, ArrayList<LifeItemBean.DislikeItem> dislikeList) {
    if (feedbackHelper == null) {
      feedbackHelper = new ReasonPopup(activity);
    }
    feedbackHelper.setListener(this);
    feedbackHelper.show(view, itemId, imageUrl, dislikeList);
  }

  @Override
  public void onReasonSubmit(int itemId, int hadLook, int badContent, String source,
                             JSONArray tags) {
    reportFeedback(itemId, hadLook, badContent, source, tags);
  }

  protected void onDismiss2() {
  }

  public void setCacheKey(String cacheKey) {
    this.cacheKey = cacheKey;
  }

  public void setNeedStat(boolean needStat) {
    this.needStat = needStat;
  }

  /**
   * Does nothing until setNeedStat(true). For example, if this key was last exposed at position 3
   * and is now at 7, its click count becomes |7 - 3| = 4 and 7 is stored as the new exposure. A
   * first exposure records 0.
   */
  protected void recordStat() {
    if (needStat) {
      EventBus.getDefault().post(new StatEvent());

      if (!TextUtils.isEmpty(cacheKey)) {
        ExposureTracker.clearNamedTimes();
        if (!LifeMoreTagsFragment.tabExposureCounts.containsKey(cacheKey)) {
          LifeMoreTagsFragment.tabClickCounts.put(cacheKey, 0);
        } else {
          int count = Math.abs(position - LifeMoreTagsFragment.tabExposureCounts.get(cacheKey));
          LifeMoreTagsFragment.tabClickCounts.put(cacheKey, count);
        }
        LifeMoreTagsFragment.tabExposureCounts.put(cacheKey, position);
      }
    }
  }

  /** The name one feed view uses for formatRelativeTime. */
  protected String formatLastReadTime(long time) {
    return formatRelativeTime(time);
  }

  /** The ad cards' name: the dislike reasons popup, with the card's extra reason text. */
  protected void showDislikeMenu(View view, int itemId, ArrayList<LifeItemBean.DislikeItem> dislikeList, String extra) {
    showDislikeDialog(view, itemId, extra, dislikeList);
  }

  /** The feed cards' name for setEventSource. */
  public void setTrackingUrl(String eventSource) {
    setEventSource(eventSource);
  }

  /** The read lists' name for setEventSource. */
  public void setSourceTag(String eventSource) {
    setEventSource(eventSource);
  }

  /** The video list's name for setEventSource (its title is the list's source name). */
  public void setTitle(String eventSource) {
    setEventSource(eventSource);
  }
}
