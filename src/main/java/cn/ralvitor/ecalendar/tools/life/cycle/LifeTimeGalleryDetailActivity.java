/*
 * Shows a horizontally swipeable gallery of day background cards, built either from the cached
 * life-cycle list (from == 1) or from a JSON array and start position passed in the intent.
 * MyFlowViewHorizontal recycles three MainBgView instances: loadData fills the current, previous
 * and next views around currentIndex, and onFlip moves currentIndex and refills the view that came
 * into range. Night-talk and ad-action data arrive later through the main-thread handler, which
 * pushes them into the views. Praise toggles run on a worker thread and report back through the
 * same handler. EventBus delivers the cache-loaded event that retries loadData and like or comment
 * changes from other screens, so registration in onCreate is paired with unregistration in
 * onDestroy.
 */
package cn.ralvitor.ecalendar.tools.life.cycle;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.MainBgView;
import cn.ralvitor.ecalendar.event.busEvent.LikeEvent;
import cn.ralvitor.ecalendar.event.busEvent.LifeTimeLoadedEvent;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.DateBean;
import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.OptionsDialog;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.common.AnalyticsHelper;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.night.NightModeHelper;
import cn.ralvitor.ecalendar.remind.UnLockView;
import cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity;
import cn.ralvitor.ecalendar.tools.life.LifeApiManager;
import cn.ralvitor.ecalendar.tools.life.network.LifeCycleLoader;
import cn.ralvitor.ecalendar.tools.share.ShareGalleryActivity;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片信息流详情
 */
public class LifeTimeGalleryDetailActivity extends EFragmentActivity {

    private Activity activity;

    private MyFlowViewHorizontal flowView;

    /**
     * Passed to each MainBgView constructor, so it must be set before the views are built in
     * onCreate.
     */
    private boolean isReadOnly;
    /**
     * Lets only one praise request run at a time; volatile because it is set on the UI thread and
     * cleared on the worker thread.
     */
    private volatile boolean isPraising;

    /**
     * Created lazily in loadData, only on the from == 1 path.
     */
    private LifeCycleLoader dataCache;

    private OptionsDialog optionsDialog;

    /**
     * Cards shown by the gallery, indexed by currentIndex; idList holds the date times already
     * added so buildBeanList keeps one card per day.
     */
    private ArrayList<LifeTimeMainBgBean> beanList = new ArrayList<>();
    private ArrayList<Long> idList = new ArrayList<>();

    /**
     * nightTalkBean (message 4005) goes to every view; selectedTalkBean (message 4007) goes only
     * to the view in front, on arrival and on each flip.
     */
    private AdList nightTalkBean;
    private AdList selectedTalkBean;

    /**
     * 1 means the cached life-cycle list is shown and the back label reads back_to_before; any
     * other value reads "array" and "position" from the intent.
     */
    private int from = 0; // 入口来源
    private TextView backTextView;

    /**
     * refreshMsg redraws the praise state of the view in front; toastMsg shows msg.obj as a toast.
     */
    private final int refreshMsg = 4003;
    private final int toastMsg = 4004;

    /**
     * Makes sure the LifeTimeLoadedEvent triggers only one reload.
     */
    private boolean hasLoaded = false;
    /**
     * Index in beanList of the view in front; the previous view shows currentIndex - 1 and the
     * next view shows currentIndex + 1.
     */
    private int currentIndex;

    private UnLockView unLockView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.layout_life_time_gallery_detail);
        EventBus.getDefault().register(this);

        from = getIntent().getIntExtra("from", 0);
        backTextView = (TextView) findViewById(R.id.tv_back);
        if (from == 1) {
            backTextView.setText(getString(R.string.back_to_before));
        } else {
            backTextView.setText(getString(R.string.back_to_time_gallery));
        }

        unLockView = (UnLockView) findViewById(R.id.unLockView);

        flowView = (MyFlowViewHorizontal) findViewById(R.id.myflowview);
        // Flip limits are handled by refreshGestureState, not by animation settings.
        flowView.setIsUseAnimationWhenScroll(false);
        flowView.setMyFlowViewHorizontalListener(new MyFlowViewHorizontal.FlowListener() {
            // Runs after the flow view has rotated its three views, so getNowSelectView is already
            // the newly shown card.
            @Override public void onFlip(boolean isLeftToRightScrolled) {
                MainBgView mbView = (MainBgView) flowView.getNowSelectView();
                mbView.updateAdAction(selectedTalkBean, true);
                mbView.trackNightTalkView();
                // Moving forward raises currentIndex and preloads currentIndex + 1 into the next
                // view when it exists. Example: with 5 cards at index 2, a forward flip makes
                // index 3 and loads card 4; a flip from index 3 to 4 loads nothing.
                if (isLeftToRightScrolled) {//跳到下一张，向左滑动
                    currentIndex++;
                    if (currentIndex + 1 >= 0 && currentIndex + 1 < beanList.size()) {
                        AnalyticsHelper.logAppLaunchEvents();
                        MainBgView nextView = (MainBgView) flowView.getNextView();
                        nextView.setBgData(beanList.get(currentIndex + 1), 1);
                        nextView.setNightTalkBean(nightTalkBean);
                    }
                } else {//跳到上一张前滑
                    // Mirror of the forward case: currentIndex drops and currentIndex - 1 is
                    // preloaded into the previous view when it is not below 0.
                    currentIndex--;
                    if (currentIndex - 1 >= 0 && currentIndex - 1 < beanList.size()) {
                        AnalyticsHelper.logAppLaunchEvents();
                        MainBgView preView = (MainBgView) flowView.getPreView();
                        preView.setBgData(beanList.get(currentIndex - 1), 1);
                        preView.setNightTalkBean(nightTalkBean);
                    }
                }
                // The ends of the list may have changed, so the flip limits are recomputed.
                refreshGestureState();
            }
        });

        unLockView.setScrollOnListener(new UnLockView.UnLockScrollListener() {
            // Completing the unlock gesture closes this screen.
            @Override public void onUnlocked() {
                close();
            }

            @Override public void onLocked() {
            }
        });

        if (isReadOnlyMode) {
            isReadOnly = true;
        }
        // Three views are enough because only the current card and its two neighbours are ever
        // loaded.
        MainBgView bgView1 = new MainBgView(this, 1, isReadOnly, false);
        MainBgView bgView2 = new MainBgView(this, 1, isReadOnly, false);
        MainBgView bgView3 = new MainBgView(this, 1, isReadOnly, false);

        // The views must be registered before loadData, which fetches them through
        // getNowSelectView, getPreView and getNextView.
        flowView.setFlowViews(bgView1, bgView2, bgView3);
        bgView1.setMainBgViewCallBack(new GalleryActionListener());
        bgView2.setMainBgViewCallBack(new GalleryActionListener());
        bgView3.setMainBgViewCallBack(new GalleryActionListener());
        loadData();
    }

    /**
     * The swipe-back gesture view is enabled only on the first card and only while appManager
     * reports at least one activity. Both flip directions are allowed and then closed at the ends.
     * Example: with 3 cards, index 0 blocks right flips and index 2 blocks left flips; a single
     * card blocks both.
     */
    public void refreshGestureState() {
        if (currentIndex > 0 || appManager.getActivityCount() <= 0) {
            setIsGestureViewEnable(false);
        } else {
            setIsGestureViewEnable(true);
        }
        flowView.setIsCanFlip(true, true);
        if (currentIndex <= 0) {//最早时期,不可向最后又切换至第一张
            flowView.setIsCanRightFlip(false);
        }
        if (currentIndex >= beanList.size() - 1) {//到最后一张了,不可在向前滑动
            flowView.setIsCanLeftFlip(false);
        }
    }

    /**
     * Fills beanList from one of two sources and then binds the three views. An empty cache starts
     * a request and returns; its LifeTimeLoadedEvent calls this method again.
     */
    private void loadData() {
        if (from == 1) {
            if (dataCache == null) {
                dataCache = new LifeCycleLoader();
            }
            ArrayList<LifeTimeMainBgBean> tmpList = dataCache.getCachedData(activity);//需要缓存数据给这个页面使用
            if (tmpList == null || tmpList.size() == 0) {
                // The reply comes back as a LifeTimeLoadedEvent, handled by onEventMainThread.
                dataCache.requestData(activity);
                return;
            } else {
                buildBeanList(tmpList);
            }
        } else {
            currentIndex = getIntent().getIntExtra("position", 0);
            String arrayStr = getIntent().getStringExtra("array");
            if (TextUtils.isEmpty(arrayStr)) {
                close();
            }
            try {
                // Each array element is a JSON string parsed into its own bean, kept in the given
                // order.
                JSONArray array = new JSONArray(arrayStr);
                for (int i = 0; i < array.length(); i++) {
                    LifeTimeMainBgBean bean = new LifeTimeMainBgBean();
                    bean.parseJson(array.optString(i));
                    beanList.add(bean);
                }
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
        }

        try {
            if (beanList.size() > 0) {
                // Each bounds check lets a card at either end leave its missing neighbour view
                // unfilled.
                if (currentIndex >= 0 && currentIndex < beanList.size()) {
                    AnalyticsHelper.logAppLaunchEvents();
                    MainBgView viewNow = (MainBgView) flowView.getNowSelectView();
                    viewNow.setBgData(beanList.get(currentIndex), 1);
                }
                if (currentIndex - 1 >= 0 && currentIndex - 1 < beanList.size()) {
                    MainBgView viewPre = (MainBgView) flowView.getPreView();
                    viewPre.setBgData(beanList.get(currentIndex - 1), 1);
                }

                if (currentIndex + 1 >= 0 && currentIndex + 1 < beanList.size()) {
                    MainBgView viewNext = (MainBgView) flowView.getNextView();
                    viewNext.setBgData(beanList.get(currentIndex + 1), 1);
                }
                // Flip limits and night-talk requests follow only once data is bound; the requests
                // take this handler to receive their results.
                refreshGestureState();
                NightModeHelper.requestNightTalk(getApplicationContext(), handler);
                NightModeHelper.requestTalkAction(getApplicationContext(), handler);
            } else {
                // With no cards there is nothing to show, so the screen closes.
                close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    /**
     * Expands each item into one card per day it covers, skips items that start after today 23:59,
     * and keeps only the first card for each date. The result is sorted by date and the newest
     * card is selected. Example: an item spanning three days yields three copies with distinct
     * dates; a later item on one of those dates is dropped.
     */
    private void buildBeanList(ArrayList<LifeTimeMainBgBean> tmpList) {
        if (tmpList != null && tmpList.size() > 0) {
            idList.clear();
            beanList.clear();
            Calendar zero = Calendar.getInstance();
            // Today at 23:59; seconds and milliseconds keep their current values.
            zero.set(zero.get(Calendar.YEAR), zero.get(Calendar.MONTH), zero.get(Calendar.DATE), 23, 59);
            long allowTick = zero.getTimeInMillis();
            for (int i = 0; i < tmpList.size(); i++) {
                LifeTimeMainBgBean data = tmpList.get(i);
                if (data.startTime <= allowTick) {
                    ArrayList<DateBean> dates = CommonUtils.getDateList(data.startTime, data.endTime);

                    if (dates.size() > 1) {
                        for (int j = 0; j < dates.size(); j++) {
                            LifeTimeMainBgBean item = new LifeTimeMainBgBean();
                            // The JSON round trip gives each day its own bean, so setting date on
                            // one copy leaves the others unchanged.
                            item.parseJson(data.toJsonString());
                            item.date = dates.get(j);
                            // Dedupes by the date's millisecond time, so the first item seen for a
                            // day wins.
                            if (!idList.contains(item.date.time)) {
                                idList.add(item.date.time);
                                beanList.add(0, item);
                            }
                        }
                    } else {
                        data.date = dates.get(0);
                        if (!idList.contains(data.date.time)) {
                            idList.add(data.date.time);
                            beanList.add(0, data);
                        }
                    }
                }
            }
            if (beanList.size() > 0) {
                Comparator comparatorVac = new LifeTimeDateComparator();
                // Sorting makes the insertion order irrelevant; after it the last index holds the
                // latest day, which is the card shown first.
                Collections.sort(beanList, comparatorVac);
                currentIndex = beanList.size() - 1;
            }
        }
    }

    public void onEventMainThread(final LifeTimeLoadedEvent event) {
        // Only the first load event rebuilds the gallery; later ones are ignored.
        if (!hasLoaded) {
            hasLoaded = true;
            loadData();
        }
    }

    /**
     * Disables the base gesture view by default; refreshGestureState turns it on or off as the
     * index changes.
     */
    @Override public boolean isUseGestureView() {
        return false;
    }

    /**
     * Bound to the main looper, so messages sent from the praise thread or the loaders update
     * views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case refreshMsg:
                    ((MainBgView) flowView.getNowSelectView()).refreshZanState(true);
                    break;
                // Same value as toastMsg; the text arrives in msg.obj.
                case 4004:
                    try {
                        CommonUtils.showToast(activity, (String) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Stores the night-talk data, gives it to every MainBgView child, then records a
                // view for the card in front.
                case 4005:
                    nightTalkBean = (AdList) msg.obj;
                    int count = flowView.getChildCount();
                    for (int i = 0; i < count; i++) {
                        if (flowView.getChildAt(i) instanceof MainBgView) {
                            ((MainBgView) flowView.getChildAt(i)).setNightTalkBean(nightTalkBean);
                        }
                    }
                    ((MainBgView) flowView.getNowSelectView()).trackNightTalkView();
                    break;
                // Ad action data is applied only to the view in front; other views get it from
                // onFlip when they come forward.
                case 4007:
                    selectedTalkBean = (AdList) msg.obj;
                    int count2 = flowView.getChildCount();
                    for (int i = 0; i < count2; i++) {
                        if (flowView.getChildAt(i) instanceof MainBgView) {
                            MainBgView mbView = (MainBgView) flowView.getChildAt(i);
                            if (flowView.getNowSelectView() == mbView) {
                                mbView.updateAdAction(selectedTalkBean, true);
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * One instance per view; every action works on currentIndex or the view in front, whichever
     * view fired it.
     */
    private class GalleryActionListener implements MainBgView.MainBgViewCallback {

        @Override public void onCoverClick() {
            // Closes with the same exit animation used by onBackPressed.
            LifeTimeGalleryDetailActivity.this.finish();
            LifeTimeGalleryDetailActivity.this.overridePendingTransition(0, R.anim.life_time_gallery_exit);
        }

        @Override public void onZanClick() {
            togglePraise();
        }

        @Override public void onCommentClick() {
            if (currentIndex >= 0 && currentIndex < beanList.size()) {
                Intent intent = new Intent(activity, LifeDetailsActivity.class);
                // The id is passed as a string under "tid".
                intent.putExtra("tid", beanList.get(currentIndex).id + "");
                intent.putExtra("isFromLifeCircle", true);
                activity.startActivity(intent);
            }
        }

        @Override public void onShareClick() {
            // Shares the data of the card in front, not the data of the view that raised the
            // callback.
            ShareGalleryActivity.launch(LifeTimeGalleryDetailActivity.this, ((MainBgView) flowView.getNowSelectView()).getBgData(), false);
        }

        @Override public void onBgLongPress() {
            showSaveDialog();
        }
    }

    /**
     * The dialog is built on first use and reused afterwards.
     */
    private void showSaveDialog() {
        if (optionsDialog == null) {
            optionsDialog = new OptionsDialog(activity);
            optionsDialog.setTitle(R.string.save_to_photo_title);
            optionsDialog.setFirstButton(R.string.save_to_photo, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    StatisticsUtils.logEvent("click", -101, 10, 0, "", "");

                    // The save runs on appManager's executor; result toasts are posted back with
                    // runOnUiThread.
                    appManager.execute(new Runnable() {
                        @Override public void run() {
                            try {
                                File saveFile;
                                // Uses DCIM/Camera if it exists or can be created, otherwise
                                // Pictures under external storage.
                                File dcimFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                                if (!dcimFile.exists()) {
                                    if (dcimFile.mkdirs()) {
                                        saveFile = dcimFile;
                                    } else {
                                        File cameraFile = new File(Environment.getExternalStorageDirectory() + "/Pictures");
                                        if (!cameraFile.exists()) {
                                            cameraFile.mkdirs();
                                        }
                                        saveFile = cameraFile;
                                    }
                                } else {
                                    saveFile = dcimFile;
                                }
                                // Captures the rendered view in front, overlays included, rather
                                // than the raw background image.
                                Bitmap tmpBmp = ShareUtils.getViewBitmap(getApplicationContext(), ((MainBgView) flowView.getNowSelectView()).getRoot(), false);
                                String savedPath = CommonUtils.saveBitmap(saveFile.getAbsolutePath(), tmpBmp);
                                // An empty path is turned into an exception so the failure toast
                                // is shown.
                                if (TextUtils.isEmpty(savedPath)) {
                                    throw new Exception("save bitmap failed");
                                }
                                if (!TextUtils.isEmpty(savedPath)) {
                                    // The media scanner broadcast makes the new file visible to
                                    // gallery apps.
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Uri.fromFile(new File(savedPath)));
                                    activity.sendBroadcast(intent);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        CommonUtils.showToastRes(activity, R.string.save_to_photo_success);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        CommonUtils.showToastRes(activity, R.string.save_to_photo_fail);
                                    }
                                });
                            }
                        }
                    });
                }
            });
            optionsDialog.setSecondButton(R.string.save_to_wallpaper, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    StatisticsUtils.logEvent("click", -102, 10, 0, "", "");
                    // Runs on the UI thread; a failure is only logged and no toast is shown.
                    Bitmap tmpBmp = ShareUtils.getViewBitmap(getApplicationContext(), ((MainBgView) flowView.getNowSelectView()).getRoot(), false);
                    try {
                        WallpaperManager wpManager = WallpaperManager.getInstance(getApplicationContext());
                        wpManager.setBitmap(tmpBmp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        optionsDialog.show();
    }

    /**
     * Optimistic toggle: flips praiseState and praiseCount, redraws, calls the praise API, and
     * reverts with a toast if the reply is not status 1000.
     */
    private void togglePraise() {
        if (isPraising) {
            return;
        }
        isPraising = true;
        new Thread() {
            boolean success = false;

            @Override public void run() {
                if (isPraising) {
                    // The bean is read at currentIndex when the thread runs.
                    final LifeTimeMainBgBean bean = beanList.get(currentIndex);
                    // praiseState 0 means not yet praised, so this request praises; otherwise it
                    // unpraises.
                    boolean isZan = bean.praiseState == 0;
                    success = false;
                    //缓存赞或取消赞操作

                    if (isZan) {
                        bean.praiseState = 1;
                        bean.praiseCount = bean.praiseCount + 1;
                    } else {
                        bean.praiseState = 0;
                        bean.praiseCount = bean.praiseCount - 1;
                    }
                    // Redraws before the network call so the change shows at once.
                    handler.sendEmptyMessage(refreshMsg);
                    try {
                        String str = LifeApiManager.getInstance().praise(activity, bean.id + "", isZan, 0, true);
                        if (!TextUtils.isEmpty(str)) {
                            JSONObject json = new JSONObject(str);
                            int status = json.optInt("status", 0);
                            // Only status 1000 counts as success; an empty reply or an exception
                            // leaves success false.
                            success = status == 1000;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!success) {
                        // Undoes the optimistic change. Example: count 10, state 0 becomes 11,
                        // state 1; on failure it returns to 10, state 0 with the praise_failed
                        // toast.
                        if (isZan) {
                            Message msg = handler.obtainMessage();
                            msg.what = toastMsg;
                            msg.obj = activity.getString(R.string.praise_failed);
                            handler.sendMessage(msg);
                            bean.praiseState = 0;
                            bean.praiseCount = bean.praiseCount - 1;
                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = toastMsg;
                            msg.obj = activity.getString(R.string.unpraise_failed);
                            handler.sendMessage(msg);
                            bean.praiseState = 1;
                            bean.praiseCount = bean.praiseCount + 1;
                        }
                        handler.sendEmptyMessage(refreshMsg);
                    }
                    // Cleared on every path after the request, allowing the next toggle.
                    isPraising = false;
                }
            }
        }.start();
    }

    /**
     * Applies like and comment changes from other screens to the first bean whose id string equals
     * event.postId.
     */
    public void onEventMainThread(LikeEvent event) {
        if (beanList.size() > 0) {
            boolean freshData = false;
            for (int i = 0; i < beanList.size(); i++) {//遍历整个集合
                LifeTimeMainBgBean data = beanList.get(i);
                if (TextUtils.equals(data.id + "", event.postId)) {
                    // Type -1 is a like change and is applied only when the state differs, so a
                    // repeated event does not count twice; an unlike never takes the count below
                    // 0.
                    if (event.type == -1) {
                        if (event.isLiked) {
                            if (data.praiseState == 0) {
                                data.praiseState = 1;
                                data.praiseCount = data.praiseCount + 1;
                                freshData = true;
                            }
                        } else {
                            if (data.praiseState == 1) {
                                data.praiseState = 0;
                                if (data.praiseCount >= 1) {
                                    data.praiseCount = data.praiseCount - 1;
                                }
                                freshData = true;
                            }
                        }
                    } else {
                        // Type 0 adds a comment and type 1 removes one, with a floor of 0; any
                        // other type just triggers a redraw.
                        if (event.type == 0) {
                            data.commentCount++;
                        } else if (event.type == 1) {
                            if (data.commentCount >= 1) {
                                data.commentCount--;
                            }
                        }
                        freshData = true;
                    }
                    if (freshData) {
                        handler.sendEmptyMessage(refreshMsg);
                    }
                    // Stops at the first match, so other beans with the same id keep their old
                    // values.
                    break;
                }
            }
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Plays the same exit animation as a cover tap.
        overridePendingTransition(0, R.anim.life_time_gallery_exit);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
