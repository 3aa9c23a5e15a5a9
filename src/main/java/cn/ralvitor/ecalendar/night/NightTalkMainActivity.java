/*
 * Hosts the night-radio screen, which switches between a herald view listing programs and a player
 * view; one shared NightPlayActionListener drives both. onCreate reads the launch extras and calls
 * initViews. initViews sets the background, applies the lists cached in NightModeHelper through
 * applyRadioList, and then reloads them with loadData. A radio_id extra picks a program from the
 * list or fetches it by id; otherwise selectPlayback decides what to show. Playback is driven by
 * broadcasts to a service, and EventBus events plus a notice dialog react to playlist changes and
 * a new nightly story.
 */
package cn.ralvitor.ecalendar.night;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.night.bean.RadioItemBean;
import de.greenrobot.event.EventBus;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NightTalkMainActivity extends EFragmentActivity {
    private Activity activity;
    private ETNetworkCustomView bgView;
    private NightPlayView playView;
    private NightHeraldView heraldView;
    private LoadingView loadingView;
    private ArrayList<RadioItemBean> radioList;
    private boolean dataLoaded = false;
    private ConfirmDialog2 noticeDialog;
    /**
     * currentRadio is the program shown in the player. pendingRadio is the one the herald
     * advertises, and the notice dialog's positive button acts on it.
     */
    private RadioItemBean currentRadio, pendingRadio;
    /**
     * Holds the radio_from extra. A value of 1 makes onNewIntent reload, and the value is logged
     * as source in page statistics.
     */
    private int radioFrom = 0;
    private String radioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_night_talk_main);
        // Registered here and unregistered in onActivityFinish; the onEventMainThread methods
        // receive events only in between.
        EventBus.getDefault().register(NightTalkMainActivity.this);
        activity = this;

        radioFrom = getIntent().getIntExtra("radio_from", 0);
        radioId = getIntent().getStringExtra("radio_id");
        currentRadio = NightModeHelper.playingRadio;

        initViews();
        // Set after initViews and reset to false in onActivityFinish, so it is true while this
        // screen is open.
        NightPlayService.stopRequested = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        radioFrom = intent.getIntExtra("radio_from", 0);
        radioId = intent.getStringExtra("radio_id");
        // Only radio_from 1 reloads. The spinner shows only if no list has been applied yet.
        if (radioFrom == 1) {
            loadData(dataLoaded ? false : true);
        }
    }

    private void initViews() {
        bgView = (ETNetworkCustomView) findViewById(R.id.img_bg);
        bgView.setImageResource(R.drawable.shape_night_bg);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        loadingView.setClicklistener(new LoadingView.ClickListener() {
            @Override
            public void onClick() {
                loadData(true);
            }
        });
        playView = (NightPlayView) findViewById(R.id.view_night_play);
        heraldView = (NightHeraldView) findViewById(R.id.view_night_herald);

        Intent intent = getIntent();
        // A bg_bitmap extra is used directly for both the screen and the player's dialog. Without
        // it, the latest background is fetched asynchronously through loadBackground.
        if (intent != null) {
            String bgFile = intent.getStringExtra("bg_bitmap");
            if (!TextUtils.isEmpty(bgFile)) {
                bgView.loadImage(bgFile, R.drawable.shape_night_bg);
                if (playView != null)
                    playView.setDialogBgUrl(bgFile);
            } else {
                loadBackground();
            }
        }

        if (heraldView != null) {
            heraldView.setOnActionListener(actionListener);
        }
        if (playView != null) {
            playView.setOnActionListener(actionListener);
            playView.setBackgroundResource(0);
        }

        // The cached lists are shown first so the screen has content at once. loadData then asks
        // for fresh ones, with a spinner only while none are cached.
        applyRadioList();

        loadData(dataLoaded ? false : true);
    }

    private void applyRadioList() {
        radioList = NightModeHelper.radioList;
        currentRadio = NightModeHelper.playingRadio;
        // pendingRadio falls back from today's radio to the first herald entry, and stays null
        // when neither exists.
        pendingRadio = NightModeHelper.todayRadio != null ? NightModeHelper.todayRadio :
                (NightModeHelper.heraldRadios != null && NightModeHelper.heraldRadios.size() > 0 ? NightModeHelper.heraldRadios.get(0) : null);

        if (radioList != null && radioList.size() > 0) {
            if (heraldView != null)
                heraldView.setListData(radioList);
            dataLoaded = true;
        }
        if (pendingRadio != null && heraldView != null) {
            heraldView.bindRadioItem(pendingRadio);
        }
        if (currentRadio != null && playView != null) {
            playView.showRadioItem(currentRadio, dataLoaded);
        }

        /* 按传入的 radio_id 定位节目 */
        if (!TextUtils.isEmpty(radioId)) {
            if (radioList != null) {
                // Matching compares radioId with each item id converted to text, so radio_id "12"
                // finds the item with id 12. A match plays it through onItemClick, which also
                // shows the player.
                int index = -1;
                for (int i = 0; i < radioList.size(); i++) {
                    if (TextUtils.equals(radioId, String.valueOf(radioList.get(i).id))) {
                        currentRadio = radioList.get(i);
                        if (actionListener != null) {
                            actionListener.onItemClick(i);
                        }
                        index = i;
                        break;
                    }
                }
                // With no match, a numeric id such as "12" is fetched from the server by
                // fetchRadio. Text that Long.parseLong rejects, such as "abc", falls back to
                // selectPlayback.
                if (index == -1) {
                    try {
                        long loadId = Long.parseLong(radioId);
                        fetchRadio(loadId);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        selectPlayback();
                    }
                }
            } else {
                selectPlayback();
            }
        } else {
            selectPlayback();
        }
    }

    /**
     * Decides what to show when no program was requested. An existing current program opens the
     * player. Otherwise today's radio becomes current and plays at position 0. With neither, the
     * herald is shown.
     */
    private void selectPlayback() {
        if (currentRadio == null) {
            if (NightModeHelper.todayRadio == null) {
                showHerald();
            } else {
                currentRadio = NightModeHelper.playingRadio = NightModeHelper.todayRadio;
                if (actionListener != null) {
                    actionListener.onItemClick(0);
                }
                if (playView != null)
                    playView.showRadioItem(currentRadio, (radioList != null && radioList.size() > 0));
            }
        } else {
            showPlayer();
        }
    }

    /**
     * Asks NightModeHelper to refresh the shared radio lists. The results are read back from its
     * static fields, not from the callback data.
     */
    private void loadData(boolean showLoading) {
        if (showLoading)
            loadingView.showLoading();
        NightModeHelper.loadRadioList(activity, null, new BaseApi.BasicCallback() {
            @Override
            public void onStart() {
                loadingView.hideLoading();
            }

            @Override
            public void onSuccess(Object data) {

            }

            // The refreshed lists are applied here: this branch marks data as loaded, re-runs
            // applyRadioList and recomputes playIndex.
            @Override
            public void onFailure(Object data) {
                dataLoaded = true;
                loadingView.hideLoading();
                applyRadioList();
                updateCurrentIndex();
            }

            // Shows the loading view's error state. Retrying from that view calls loadData(true)
            // through the click listener set in initViews.
            @Override
            public void onFinish(Object data) {
                loadingView.showErrorView();
            }
        });
    }

    /* 更新当前播放index */
    private void updateCurrentIndex() {
        // Reset to -1 first, so a missing current program, or one absent from the list, leaves no
        // stale index. The first matching id wins.
        NightModeHelper.playIndex = -1;
        if (currentRadio != null) {
            for (int i = 0; radioList != null && i < radioList.size(); i++) {
                if (currentRadio.id == radioList.get(i).id) {
                    NightModeHelper.playIndex = i;
                    return;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Page views are logged only after the list has been applied. The code is -401 for a
            // visible herald, -402 with the source when today's radio is playing, and -403
            // otherwise. Any exception here is printed and ignored.
            if (dataLoaded) {
                if (heraldView != null && heraldView.getVisibility() == View.VISIBLE) {
                    StatisticsUtils.logEvent("page_view", -401, 10, 0, "", "");
                } else if (NightModeHelper.todayRadio != null && NightModeHelper.playingRadio.id == NightModeHelper.todayRadio.id) {
                    JSONObject upJson = new JSONObject();
                    upJson.put("source", radioFrom);
                    StatisticsUtils.logEvent("page_view", -402, 10, 0, "", upJson.toString());
                } else {
                    StatisticsUtils.logEvent("page_view", -403, 10, 0, "", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showHerald() {
        if (playView != null)
            playView.setVisibility(View.GONE);
        // The visibility checks make showHerald and showPlayer log their view events only when the
        // view actually appears, so repeated calls do not repeat those events.
        if (heraldView != null && heraldView.getVisibility() != View.VISIBLE) {
            heraldView.setVisibility(View.VISIBLE);
            heraldView.setListData(NightModeHelper.radioList);
            heraldView.adjustListOffset();
            StatisticsUtils.logEvent("page_view", -401, 10, 0, "", "");
            StatisticsUtils.logEvent("view", -4011, 10, 0, "", "");
        }
    }

    private void showPlayer() {
        if (playView != null && playView.getVisibility() != View.VISIBLE) {
            playView.setVisibility(View.VISIBLE);
            StatisticsUtils.logEvent("view", -4021, 10, 0, "", "");
            if (NightModeHelper.todayRadio != null && currentRadio != null && currentRadio.id == NightModeHelper.todayRadio.id) {
                JSONObject upJson = new JSONObject();
                try {
                    upJson.put("source", radioFrom);
                    StatisticsUtils.logEvent("page_view", -402, 10, 0, "", upJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                StatisticsUtils.logEvent("page_view", -403, 10, 0, "", "");
            }
        }
        // Unlike the events above, this one is logged on every call while the list is non-empty.
        if (radioList != null && radioList.size() > 0) {
            StatisticsUtils.logEvent("view", -4022, 10, 0, "", "");
        }
        if (heraldView != null)
            heraldView.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Returning true consumes back, so the activity is not finished
        // here and onBack decides between the herald and closing.
        if (i == KeyEvent.KEYCODE_BACK) {
            if (actionListener != null) {
                actionListener.onBack();
            }
            return true;
        }
        return super.onKeyDown(i, keyEvent);
    }

    @Override
    protected void onActivityFinish() {
        super.onActivityFinish();
        // Undoes the flag set in onCreate and the EventBus registration, then asks the service to
        // stop and cancels requests sent under this activity's tag.
        NightPlayService.stopRequested = false;
        EventBus.getDefault().unregister(NightTalkMainActivity.this);
        /* 直接退到主界面操作 */
        if (ActivityCounter.getCount() == 0) {
            // When ActivityCounter reports a count of zero, MainActivity is started on the way
            // out.
            startActivity(new Intent(NightTalkMainActivity.this, MainActivity.class));
        }
        sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.STOP.SERVICE"));
        HttpRequests.cancelRequest("NightTalkMainActivity", activity);
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    private void showNoticeDialog() {
        // Built once and reused. Its buttons read pendingRadio when clicked, not when the dialog
        // was created.
        if (noticeDialog == null) {
            noticeDialog = new ConfirmDialog2(activity);
            noticeDialog.setTitle(R.string.notice2);
            noticeDialog.setMessage("今晚新故事已开始播放，快去收听");
            noticeDialog.setPositiveButton("听新故事", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeDialog.dismiss();
                    // When pendingRadio is null, the positive button only dismisses the dialog.
                    if (pendingRadio != null) {
                        sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.COUNTDOWN"));
                        pendingRadio = null;
                        showPlayer();
                        loadData(false);
                    }
                }
            });
            noticeDialog.setNegativeButton("稍后再听", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeDialog.dismiss();
                    NightModeHelper.restorePlayingRadio();
                    // updateCurrentIndex searches with this activity's own currentRadio field.
                    updateCurrentIndex();
                    if (playView != null)
                        playView.setHistoryChecked(true);
                }
            });
        }
        noticeDialog.show();
    }

    /**
     * EventBus delivers these on the main thread, matched by method name and parameter type. A
     * playlist change always returns to the herald.
     */
    public void onEventMainThread(PlaylistChangedEvent event) {
        showHerald();
    }

    public void onEventMainThread(PositionHolder event) {
        int position = event.getValue();
        // The pause broadcast, with its extra set to false, is sent only for position 1 while a
        // program is loaded.
        if (NightModeHelper.playingRadio != null && position == 1) {
            Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PAUSE");
            intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.PAUSE", false);
            sendBroadcast(intent);
        }
    }

    private void loadBackground() {
        // The handler runs on the main looper, so loadLatestLifeBg can post its result from any
        // thread. msg.obj must be a LifeTimeMainBgBean, or the cast throws.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LifeTimeMainBgBean bgBean = (LifeTimeMainBgBean) msg.obj;
                if (bgView != null && bgBean != null) {
                    if (playView != null)
                        playView.setDialogBgUrl(bgBean.imageUrl);
                    bgView.loadImage(bgBean.imageUrl, R.drawable.shape_night_bg);
                }
            }
        };

        /** 加载生活页最新的背景图片 */
        NightUtils.loadLatestLifeBg(getApplicationContext(), handler);
    }

    /**
     * radioId is appended to radiosPrefixUrl. The signed common parameters go with the request
     * under this activity's tag, so onActivityFinish can cancel it.
     */
    private void fetchRadio(long radioId) {
        if (loadingView != null)
            loadingView.showLoading();

        HashMap<String, String> map = new HashMap<>();
        CommonParams.addCommonParams(activity, map);
        map.put("app_sign", CommonUtils.getSign(map));
        HttpRequests.requestString("NightTalkMainActivity", activity, ApiUrls.radiosPrefixUrl + radioId, map, new HttpRequests.RequestCallback() {
            @Override
            public void onSuccess(String json) {
                if (loadingView != null)
                    loadingView.hideLoading();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Status 1000 counts as success. Any other status, or JSON that fails to
                    // parse, goes through onError, which hides the spinner and falls back to
                    // selectPlayback.
                    if (jsonObject.optInt("status") == 1000) {
                        NightModeHelper.requestedRadio = RadioItemBean.fromJson(jsonObject.optJSONObject("data"));
                        // When the shared list is null, a new one is created here. The radioList
                        // field keeps its old value until applyRadioList runs again.
                        if (NightModeHelper.radioList == null)
                            NightModeHelper.radioList = new ArrayList<>();
                        NightModeHelper.radioList.add(NightModeHelper.requestedRadio);

                        // indexOf returns the first element equal to the added radio. For a radio
                        // appended to a list of 5, that is 5 unless an earlier element is equal to
                        // it.
                        int targetIndex = NightModeHelper.radioList.indexOf(NightModeHelper.requestedRadio);
                        if (actionListener != null) {
                            actionListener.onItemClick(targetIndex);
                        }

                    } else {
                        this.onError(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.onError(null);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (loadingView != null)
                    loadingView.hideLoading();
                selectPlayback();
            }

            @Override
            public void onCache(String data) {

            }
        });
    }

    /**
     * Initialised with the instance, before onCreate, so initViews and applyRadioList can rely on
     * it being set.
     */
    private NightPlayActionListener actionListener = new NightPlayActionListener() {
        @Override
        public void onItemClick(int position) {
            super.onItemClick(position);
            // The chosen list position goes to the service as an extra under the same action
            // string.
            Intent playIntent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.LISTCLICK");
            playIntent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.LISTCLICK", position);
            sendBroadcast(playIntent);
            /* 点击列表item，显示播放控制页面 */
            showPlayer();
        }

        @Override
        public void onNewStoryStart() {
            super.onNewStoryStart();
            NightModeHelper.updateTodayRadio();
            updateCurrentIndex();
            if (heraldView != null && heraldView.getVisibility() == View.VISIBLE) {
                if (radioList != null && radioList.size() > 0) {
                    sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.COUNTDOWN"));
                    showPlayer();
                    loadData(false);
                }
            } else {
                showNoticeDialog();
            }
        }

        @Override
        public void onBack() {
            // Back closes at once while today's radio is playing. Otherwise it returns from the
            // player to a non-empty herald list, and in every other case it closes.
            if (NightModeHelper.todayRadio != null && NightModeHelper.playingRadio != null && NightModeHelper.playingRadio.id == NightModeHelper.todayRadio.id) {
                close();
            } else {
                if (heraldView != null && heraldView.getVisibility() == View.GONE) {
                    if (NightModeHelper.radioList != null && NightModeHelper.radioList.size() > 0) {
                        showHerald();
                    } else {
                        close();
                    }
                } else {
                    close();
                }
            }
        }

        @Override
        public void onShowPlayList() {
            super.onShowPlayList();
        }
    };
}
