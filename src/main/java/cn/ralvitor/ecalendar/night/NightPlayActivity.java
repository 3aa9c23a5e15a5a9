/*
 * Loads one night radio item by the id in the launching intent and plays it in a full-screen
 * NightPlayView. loadRadio shows the loading view and requests the item; on success it hides the
 * title bar and container, keeps the parsed bean in radio and hands it to showRadio, and on
 * failure it shows the empty text. The main-thread handler takes two messages: 0 carries a
 * background-image bean for the background and the play view's dialog, and 1 hides the play view's
 * history. The static NightModeHelper radio and index are copied in onCreate and written back in
 * onDestroy, because showRadio overwrites the radio while this screen is open.
 */
package cn.ralvitor.ecalendar.night;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.night.bean.RadioItemBean;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import de.greenrobot.event.EventBus;

import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 深夜电台播放页面，支持分享
 */
public class NightPlayActivity extends EFragmentActivity implements View.OnClickListener {
    private ViewGroup rootView;
    private LoadingView loadingView;
    private TextView emptyView;
    private ViewGroup titleBar;
    private View backButton;
    private View rightButton;
    private ETNetworkCustomView bgImage;

    private NightPlayView playView;
    /**
     * Last successfully loaded radio; the share button and the EventBus handler read it, and both
     * do nothing while it is null.
     */
    private RadioItemBean radio;
    /**
     * Snapshot of NightModeHelper's static radio and index taken before any load, put back in
     * onDestroy.
     */
    private RadioItemBean savedRadio;
    private int savedIndex;

    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    LifeTimeMainBgBean bean = ((LifeTimeMainBgBean) msg.obj);
                    // A null bean or a view not yet found ends handling, so the dialog background
                    // is also left untouched.
                    if (bgImage == null || bean == null) return;
                    if (playView != null) {
                        playView.setDialogBgUrl(bean.imageUrl);
                    }
                    bgImage.loadImage(bean.imageUrl, R.drawable.shape_night_bg);
                    break;
                // Sent 200 ms after showRadio adds a new play view, so history is hidden once that
                // view is in place.
                case 1:
                    if (playView != null) {
                        playView.setHistoryVisible(false);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_night);

        EventBus.getDefault().register(this);

        savedRadio = NightModeHelper.currentRadio;
        savedIndex = NightModeHelper.currentIndex;

        // initViews must run first: bindClickListeners and initTitleBar use the fields it fills.
        initViews();
        bindClickListeners();
        initTitleBar();

        // With no extra the id is 0, and the request URL ends in "0".
        long id = getIntent().getLongExtra("night_radio_id", 0);
        loadRadio(id);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the intent that triggered this reload.
        setIntent(intent);
        loadRadio(intent.getLongExtra("night_radio_id", 0));
    }

    private void bindClickListeners(){
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    private void initViews(){
        rootView = findViewById(R.id.root);
        loadingView = findViewById(R.id.load_view);
        emptyView = findViewById(R.id.tv_empty);
        emptyView.setVisibility(View.GONE);
        titleBar = findViewById(R.id.title_bar);
        backButton = findViewById(R.id.btn_back);
        rightButton = findViewById(R.id.btn_right);
        bgImage = findViewById(R.id.iv_bg);
    }

    private void initTitleBar(){
        if(isTablet){
            // On tablets the bar spans the full screen width and is as tall as the status bar plus
            // CommonUtils.dip2px(this, 46.0f).
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppConfig.screenWidth, CommonUtils.getStatusBarHeight(this) + CommonUtils.dip2px(this, 46.0f));
            findViewById(R.id.title_bar).setLayoutParams(params);
        }

        titleBar.setBackgroundColor(AppConfig.themeColor);
    }

    private void loadRadio(long loadId) {
        if (loadingView != null) {
            loadingView.showLoading();
        }

        HashMap<String, String> params = new HashMap<>();
        CommonParams.addCommonParams(NightPlayActivity.this, params);
        // The signature is computed over the common parameters before app_sign itself is added, so
        // it never covers its own value.
        String app_sign = CommonUtils.signParams(params);
        params.put("app_sign", app_sign);

        String url = ApiUrls.radiosPrefixUrl + loadId;

        HttpRequests.request("NightPlayActivity", NightPlayActivity.this, url, params, new HttpRequests.RequestCallback() {
            @Override
            public void onError(VolleyError error) {
                if (loadingView != null) {
                    loadingView.hideLoading();
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (rightButton != null) {
                    rightButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(String response) {
                if (loadingView != null) {
                    loadingView.hideLoading();
                }
                try {
                    // Runs before the response is parsed, so the background request is made even
                    // when the status is not 1000 or the JSON is bad.
                    requestPlayState();
                    JSONObject object = new JSONObject(response);
                    // Only status 1000 counts as success; any other status, or a parse failure,
                    // goes through onError(null), which shows the empty text and hides the share
                    // button.
                    if (object.optInt("status") == 1000) {
                        // The title bar and container are hidden because the play view added by
                        // showRadio fills the root and has its own close action.
                        titleBar.setVisibility(View.GONE);
                        findViewById(R.id.container).setVisibility(View.GONE);
                        RadioItemBean bean = RadioItemBean.fromJson(object.optJSONObject("data"));
                        radio = bean;
                        showRadio(bean);
                    } else {
                        onError(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(null);
                }
            }

            @Override
            public void onCache(String response) {
            }
        });
    }

    /**
     * greenrobot EventBus calls this on the main thread for each posted PositionHolder while the
     * activity is registered (between onCreate and onDestroy).
     */
    public void onEventMainThread(PositionHolder object) {
        // 收到事件后，重新交给播放视图处理当前电台
        if (radio != null && playView != null) {
            playView.playSpecialItem(radio);
        }
    }

    private void showRadio(RadioItemBean radio) {
        // 重置电台为即将播放的电台
        NightModeHelper.currentRadio = radio;
        // A radio loaded again through onNewIntent replaces the one shown before.
        if (playView != null) {
            rootView.removeView(playView);
        }
        // The close action of the play view finishes this screen the same way the back button
        // does.
        playView = new NightPlayView(NightPlayActivity.this);
        playView.setOnActionListener(new NightPlayActionListener() {
            @Override
            public void onClose() {
                super.onClose();
                NightPlayActivity.this.close();
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.addView(playView, params);
        handler.sendEmptyMessageDelayed(1, 200);
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                close();
                break;
            case R.id.btn_right:
                if (radio != null) {
                    // 标题、内容、图片和分享链接
                    ShareDialog dialog = new ShareDialog(this);
                    dialog.setShareContent(radio.title, radio.motto, radio.coverUrl, radio.shareLink);
                    // Share text joins title and motto, for example "Title——Motto".
                    dialog.setShareText(radio.title + "——" + radio.motto);
                    dialog.show();
                }
                break;
        }
    }

    private void requestPlayState() {
        // Passes the main-thread handler, whose case 0 expects a LifeTimeMainBgBean in msg.obj.
        NightUtils.loadLatestLifeBg(getApplicationContext(), handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The first broadcast carries the same action string as one of its extras (false) plus a
        // second flag (true).
        Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE");
        intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.CANCLE", false);
        intent.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEXT", true);
        sendBroadcast(intent);

        // Restores the snapshot taken in onCreate, undoing showRadio's overwrite before the second
        // broadcast goes out.
        NightModeHelper.currentIndex = savedIndex;
        NightModeHelper.currentRadio = savedRadio;
        sendBroadcast(new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.NEX_UI"));
    }

}
