/*
 * Drives one compose screen that, based on the "flag" extra, publishes a post with pictures, sends
 * a feedback report with a chosen type and phone number, or posts a comment under an article, with
 * optional sharing to outside services. Intent extras are read first and decide which views
 * initViews shows and which submit path the ok button takes. Picture picking, image viewing,
 * address choice and third-party login all come back through onActivityResult. Uploads and submits
 * run on plain worker threads that report every outcome to the UI-thread handler as a message
 * code. picturePaths and the submitting flag are shared between those threads and the UI, and the
 * list keeps an empty string as its last entry for the add tile.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.ConfigStore;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.NicknameDialog;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.bean.AccountInfo;
import cn.ralvitor.ecalendar.bean.CityItem;
import cn.ralvitor.ecalendar.event.busEvent.RefreshEvent;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ImageUploader;
import cn.ralvitor.ecalendar.settings.FeedBackListActivity;
import cn.ralvitor.ecalendar.settings.FeedbackTypeView;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.account.ThirdPartyTokenManager;
import cn.ralvitor.ecalendar.tools.life.bean.ShareInfo;
import cn.ralvitor.ecalendar.tools.notebook.AddressSelectActivity;
import cn.ralvitor.ecalendar.tools.notebook.CommunityApi;
import cn.ralvitor.ecalendar.tools.notebook.ImageDownloader;
import cn.ralvitor.ecalendar.tools.notebook.ImageItemView;
import cn.ralvitor.ecalendar.tools.notebook.PostManager;
import cn.ralvitor.ecalendar.tools.notebook.RecordPicturesLayout;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.ralvitor.ecalendar.tools.pubnotice.LoginNoticeDialog;
import cn.ralvitor.ecalendar.tools.share.QZoneShareActivity;
import cn.ralvitor.ecalendar.tools.share.WeiBoShareActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the base activity for settingsPrefs, navigationBarShown, setTheme, close and
 * onBeforeClose. All publishing state lives in the fields below and is set up in onCreate.
 */
public class LifePublishActivity extends EFragmentActivity {

    private ETIconButtonTextView backButton;
    private TextView okButton;
    private EditText contentEdit;
    private LinearLayout picturesContainer;
    private TextView addressText;
    private RelativeLayout addressLayout;
    /**
     * Supplies the stored city info that uploadAndPublish falls back on when no live location has
     * arrived.
     */
    private AppSettings localDataManager;
    private ViewGroup shareContainer;
    private View shareDivider;
    /**
     * Called from the worker threads for each local picture. The returned JSON is read for status,
     * url, width and height.
     */
    private ImageUploader imageUploader;
    private Context appContext;
    private LoadingView loadingView;
    private TextView titleView, innerShareTitle, innerShareDesc;
    private RecordPicturesLayout picturesWidget;
    /**
     * address and cityKey start empty so the TextUtils.isEmpty checks treat them as "no location
     * yet". latitude and longitude stay null until the location listener or the address picker
     * fills them.
     */
    private String address = "", latitude, cityKey = "", longitude;
    private int adItemId;
    /**
     * loggedIn is true when a valid token is stored under SINA_TOKEN_KEY. It decides whether the
     * weibo button toggles sharing or opens the login screen. navBarVisible is copied in initViews
     * so the layout measurement can subtract the navigation bar height.
     */
    private boolean loggedIn, navBarVisible;
    private ImageView weiboButton, qzoneButton, fishButton;
    private RelativeLayout phoneLayout;
    private EditText phoneEdit;
    private LinearLayout feedbackTypeLayout;
    private FeedbackTypeView feedbackTypeView;
    private LoginNoticeDialog loginNoticeDialog;
    private CacheManager cacheManager;
    /**
     * Key for the cached feedback category list, read by loadFeedbackTypeCache and rewritten after
     * every successful network load.
     */
    private final String feedbackTypeCacheKey = "feedbacktypelist";
    private LinearLayout titleLayout;
    private LinearLayout innerShareLayout;
    private ETNetworkImageView innerShareImage;
    /**
     * Minimum trimmed text length. Feedback always needs it, and posts need it only when no
     * picture is attached.
     */
    private final int minContentLength = 10;
    /**
     * Request codes matched in onActivityResult. The weibo login uses the literal 1002 instead of
     * a field.
     */
    private final int dealImageRequestCode = 1000;
    private final int imageViewerRequestCode = 1005;
    private final int addressRequestCode = 1001;
    private final int thirdRequestCode = 2000;
    /**
     * Invariant: the last entry is always "" for the add tile, so the real picture count is size()
     * - 1. For example, two pictures give ["a.jpg", "b.jpg", ""] with size 3.
     */
    private ArrayList<String> picturePaths = new ArrayList<>();
    /**
     * Column count and picture limit handed to RecordPicturesLayout; the limit is also passed to
     * DealImageActivity.
     */
    private final int pictureColumns = 5;
    private final int maxPictures = 9;
    /**
     * Width limit passed to ImageDownloader when a picked picture is a remote address.
     */
    private int imageMaxWidth = 320;
    /**
     * Set on the UI thread before the worker thread starts a submit. Every failure message resets
     * it so the button works again.
     */
    private boolean submitting = false;
    /**
     * True once categories from the cache or the network are shown. It lets onEmpty keep an
     * already filled category row visible.
     */
    private boolean hasFeedbackTypes = false;
    /**
     * Set only by the success message. onBeforeClose reads it to post the refresh event.
     */
    private boolean published = false;
    private int publishType = 0;//0是生活圈，1是反馈，3是资讯评论
    private int fromSource = 0;//0是从设置进入，1是从生活圈进入，2来自详情页
    private String postId = "";//发帖文章的文章id
    /**
     * These reply fields, together with the share link, category id and base comment id below, are
     * forwarded to publishComment for comments.
     */
    private String replyToCommentId = "";
    private String replyToNick = "";
    private String userKey = "";
    private String shareLink = "";
    private int headlineCategoryId = -1;
    private String baseCommentId = "";
    /**
     * Text prefilled into the editor when an inner share is opened.
     */
    private String defaultShareContent;
    private boolean shareToWeibo = false;
    private boolean shareToQzone = false;//是否分享到QQ空间（资讯评论）
    private boolean shareToFish = false;//是否分享到鱼塘（资讯评论）
    private boolean isLifeShare = false;//是否为生活圈分享
    private String shareContent = "";//分享的内容
    /**
     * Local picture placed first in the grid for a post share. onDestroy deletes this file.
     */
    private String shareImagePath = "";
    private AccountManager accountManager;
    private int addressFlag = 0;//0-默认样式值，1-不显示地址，2-调到地址选择
    private ShareInfo innerShareBean;
    /**
     * A value above 0, together with a parsed innerShareBean, turns a post into a share card: the
     * picture grid is hidden and the bean's JSON is sent with the post.
     */
    private int innerShareType = 0;
    /**
     * True while addPictures prepares new pictures on its thread. It blocks the add tile until
     * message 10 rebuilds the grid.
     */
    private boolean uploading = false;
    private PostManager feedbackTypeManager;
    private ArrayList<PostManager.Category> feedbackTypes;
    private int feedbackSelectId = -1;//默认选择哪一个反馈类别
    /**
     * Only when this extra is set can the fish share start enabled from the saved preference.
     */
    private boolean showFishPool = false;
    /**
     * Routes taps on the header buttons, the address row and the share icons. For the ok button
     * the checks run in a fixed order, and the first failing check shows its toast and stops. For
     * example, a post with one picture (list size 2) and 5 characters passes, but the same text
     * with no picture (size 1) gets life_publish_error.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                CommonUtils.hideKeyboard(contentEdit);
                confirmExit();
            } else if (v == okButton) {
                // Ignores taps while a submit is running. The failure and success messages clear
                // the flag again.
                if (!submitting) {
                    StatisticsUtils.onEvent("click", -10321, 7, 0, "", "");
                    // Feedback can be sent without an account; posts and comments require one.
                    if (AccountUtils.isLoggedIn(getApplicationContext()) || publishType == 1) {
                        String content = contentEdit.getText().toString().trim();
                        if (publishType == 1 && content.length() < minContentLength) {
                            CommonUtils.showToast(appContext, getResources().getString(R.string.feed_back_error));
                        } else if (publishType == 3 && TextUtils.isEmpty(content)) {
                            CommonUtils.showToast(appContext, getString(R.string.canNotNull));
                        } else if (picturePaths.size() <= 1 && publishType != 3 && TextUtils.isEmpty(content)) {
                            CommonUtils.showToast(appContext, getResources().getString(R.string.canNotNull));
                        } else if (picturePaths.size() <= 1 && publishType != 3 && content.length() < minContentLength && publishType == 0) {// 没有图片时描述信息不能少于10个字
                            CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error));
                        } else if (!CommonUtils.isNetworkAvailable(appContext)) {
                            // Going through message 1003 shows the offline toast and also clears
                            // submitting and the loading view.
                            handler.sendEmptyMessage(1003);
                        } else {
                            CommonUtils.hideKeyboard(contentEdit);
                            // Posts and comments share one upload path; feedback has its own
                            // because it also sends a type and a phone number.
                            if (publishType == 0 || publishType == 3) {
                                uploadAndPublish();
                            } else if (publishType == 1) {
                                publishFeedback();
                            }
                        }
                    } else {
                        // The dialog is created once and reused on later taps. Each show sets
                        // notice type 2 before it appears.
                        if (loginNoticeDialog == null) {
                            loginNoticeDialog = new LoginNoticeDialog(LifePublishActivity.this);
                            loginNoticeDialog.setOnLoginClickListener(new LoginNoticeDialog.OnLoginClickListener() {
                                @Override
                                public void onLoginClick() {
                                    startActivity(new Intent(getApplicationContext(), RegistAndLoginActivity.class));
                                }
                            });
                        }
                        loginNoticeDialog.setNoticeType(2);
                        loginNoticeDialog.show();
                    }
                }

            } else if (v == addressLayout) {
                // Blocked during a submit. The current addressFlag is passed so the picker knows
                // whether the address was hidden or replaced.
                if (!submitting) {
                    CommonUtils.hideKeyboard(contentEdit);
                    Intent intent = new Intent(getApplicationContext(), AddressSelectActivity.class);
                    intent.putExtra("life_flag", 1);
                    intent.putExtra("address_flag", addressFlag);
                    startActivityForResult(intent, addressRequestCode);
                }
            } else if (v == weiboButton) {
                // With a token the button only toggles sharing. Without one, the OAuth screen
                // opens with request 1002, and its result turns sharing on and sets loggedIn.
                if (loggedIn) {
                    shareToWeibo = !shareToWeibo;
                    refreshShareIcons();
                } else {
                    CommonUtils.hideKeyboard(contentEdit);
                    Intent intent = new Intent(LifePublishActivity.this, OauthManagerActivity.class);
                    intent.putExtra("oauthType", 1);
                    startActivityForResult(intent, 1002);
                }
            } else if (v == qzoneButton) {
                shareToQzone = !shareToQzone;
                refreshShareIcons();
            } else if (v == fishButton) {
                shareToFish = !shareToFish;
                // The fish choice is saved in settingsPrefs, which setupPictureGrid reads to
                // preset the toggle the next time the screen opens.
                settingsPrefs.setFishShareEnabled(shareToFish);
                refreshShareIcons();
            }
        }
    };
    private final int coinsMessageCode = 6001;
    private final int feedChooseToastCode = 4004;
    /**
     * Created with the no-argument constructor while the activity is built, so it runs on the main
     * looper. Worker threads send it codes and it applies each one to the views. Every failure
     * code clears submitting and hides the loading view.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent when a picture upload returns no status, a status other than 1000, or no
                // usable url.
                case 1002:
                    submitting = false;
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(appContext, getResources()
                            .getString(R.string.server_error));
                    break;
                // Sent when the network check fails before a submit, or when the server reply is
                // empty.
                case 1003:
                    submitting = false;
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(appContext, getResources().getString(R.string.checknet));
                    break;
                // The first message a submit thread sends. It only shows the loading view with
                // wording for the publish type.
                case 1004:
                    if (publishType == 0 || publishType == 3) {//生活圈
                        loadingView.setText(R.string.life_publish_loading);
                    } else if (publishType == 1) {//反馈
                        loadingView.setText(R.string.feed_back_loading);
                    }
                    loadingView.showLoading();
                    break;
                // Server statuses 4000 to 4003 each map to their own toast. Only 4000 and 4003
                // have separate wording for posts, feedback and comments.
                case 4000:
                    submitting = false;
                    loadingView.setVisibility(View.GONE);
                    if (publishType == 0) {
                        CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_1));
                    } else if (publishType == 1) {//反馈
                        CommonUtils.showToast(appContext, getResources().getString(R.string.feed_back_error_1));
                    } else if (publishType == 3) {//资讯详情评论
                        CommonUtils.showToast(appContext, getResources().getString(R.string.city_life_publish_error_1));
                    }
                    break;
                case 4001:
                    submitting = false;
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_2));
                    break;
                case 4002:
                    submitting = false;
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_3));
                    break;
                case 4003:
                    submitting = false;
                    loadingView.setVisibility(View.GONE);
                    if (publishType == 0) {
                        CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_4));
                    } else if (publishType == 1) {//反馈
                        CommonUtils.showToast(appContext, getResources().getString(R.string.feed_back_error_4));
                    } else if (publishType == 3) {//资讯详情评论
                        CommonUtils.showToast(appContext, getResources().getString(R.string.city_life_publish_error_4));
                    }
                    break;
                // Sent for JSON exceptions during a submit and for any unrecognised server status.
                case 1001:
                    submitting = false;
                    loadingView.setVisibility(View.GONE);
                    CommonUtils.showToast(appContext, getResources()
                            .getString(R.string.life_publish_fail));
                    break;
                // Success. For feedback, fromSource 0 opens the feedback list; any other source
                // returns RESULT_OK to the caller.
                case 1000:
                    published = true;
                    submitting = false;
                    loadingView.setVisibility(View.GONE);
                    /*发布成功*/
                    if (publishType == 0) {
                        setResult(RESULT_OK);
                        CommonUtils.showToast(appContext, getResources()
                                .getString(R.string.life_publish_success));
                    } else if (publishType == 1) {//反馈
                        if (fromSource == 0) {
                            Intent mIntent = new Intent(appContext, FeedBackListActivity.class);
                            startActivity(mIntent);
                        } else {
                            setResult(RESULT_OK);
                        }
                        CommonUtils.showToast(appContext, getResources().getString(R.string.feed_back_success));
                    } else if (publishType == 3) {//资讯详情评论
                        CommonUtils.showToast(appContext, getResources().getString(R.string.life_msg_reply_success));
                        setResult(RESULT_OK);
                        // The outside shares start after the result is set and before close(),
                        // using the text still in the editor.
                        if (shareToWeibo || shareToQzone) {
                            shareToThirdParty();
                        }
                    }
                    close();
                    break;
                // Sizes the editor from the space measured in initViews and shows only the rows
                // used by the publish type. Example: with 32 dp as 96 px and a 1080 px screen,
                // itemH is (1080 - 96) / 5 + 8 = 204 using integer division.
                case 6000:
                    int containerH = (Integer) msg.obj;
                    picturesContainer.setVisibility(View.VISIBLE);
                    int itemH = (AppConfig.screenWidth - CommonUtils.dip2px(appContext, 32)) / 5 + 8;
                    int heightAll;
                    // For comments the picture grid is always hidden. From an article detail page
                    // (fromSource 2) the share row is hidden too and only 53 dp is reserved below
                    // the editor.
                    if (publishType == 3) {
                        picturesContainer.setVisibility(View.GONE);
                        if (fromSource == 2) {
                            heightAll = containerH - CommonUtils.dip2px(appContext, 53);
                            shareContainer.setVisibility(View.GONE);
                        } else {
                            heightAll = containerH - itemH - CommonUtils.dip2px(appContext, 98);
                            shareContainer.setVisibility(View.VISIBLE);
                        }
                        addressLayout.setVisibility(View.VISIBLE);
                        shareDivider.setVisibility(View.VISIBLE);
                    } else if (publishType == 1) {
                        addressLayout.setVisibility(View.GONE);
                        shareContainer.setVisibility(View.GONE);
                        shareDivider.setVisibility(View.GONE);
                        heightAll = CommonUtils.dip2px(appContext, 80);
                        phoneLayout.setVisibility(View.VISIBLE);
                    } else {
                        addressLayout.setVisibility(View.VISIBLE);
                        shareContainer.setVisibility(View.GONE);
                        shareDivider.setVisibility(View.GONE);
                        // 生活圈内部分享模块
                        if (innerShareType > 0 && innerShareBean != null) {
                            heightAll = containerH - CommonUtils.dip2px(appContext, 68);
                            picturesContainer.setVisibility(View.GONE);
                            innerShareLayout.setVisibility(View.VISIBLE);
                            innerShareTitle.setText(innerShareBean.shareTitle);
                            innerShareDesc.setText(innerShareBean.shareDesc);
                            if (!TextUtils.isEmpty(innerShareBean.imageUrl)) {
                                innerShareImage.loadImage(innerShareBean.imageUrl, R.drawable.icon);
                            } else {
                                innerShareImage.setImageResource(R.drawable.icon);
                            }
                        } else {
                            // Example: containerH of 1782, itemH of 204 and 53 dp as 159 px give
                            // 1419, which the clamp below cuts to 200 dp.
                            heightAll = containerH - itemH - CommonUtils.dip2px(appContext, 53);
                            picturesContainer.setVisibility(View.VISIBLE);
                            innerShareLayout.setVisibility(View.GONE);
                        }
                    }
                    // The editor's minimum height is always kept between 80 dp and 200 dp,
                    // whatever the screen size.
                    if (heightAll < CommonUtils.dip2px(appContext, 80)) {
                        heightAll = CommonUtils.dip2px(appContext, 80);
                    } else if (heightAll > CommonUtils.dip2px(appContext, 200)) {
                        heightAll = CommonUtils.dip2px(appContext, 200);
                    }
                    contentEdit.setMinHeight(heightAll);
                    break;
                // obj is the task name and arg1 the coin count, both taken from the success reply.
                case coinsMessageCode:
                    CommonUtils.showToast(appContext, msg.obj + getString(R.string.sign_task_complete)
                            + msg.arg1 + getString(R.string.sign_coins));
                    break;
                // Code 2 shows the resolved address; code 3 shows the retry text after a failed or
                // empty lookup.
                case 2:
                    addressText.setText(address);
                    break;
                case 3:
                    addressText.setText(R.string.findLocretry);
                    break;
                // Rebuilds the grid from picturePaths after pictures were added or deleted. It
                // clears uploading so the add tile works again.
                case 10:
                    uploading = false;
                    picturesContainer.setVisibility(View.VISIBLE);
                    picturesContainer.removeAllViews();
                    picturesWidget = new RecordPicturesLayout(LifePublishActivity.this);
                    picturesContainer.addView(picturesWidget.getRecordsPicturesView());
                    picturesWidget.initPictures(pictureColumns, picturePaths,
                            maxPictures, true);
                    picturesWidget.setRecordsPicturesListener(picturesListener);
                    break;
                // No loading view was shown for this case, so only submitting is cleared.
                case feedChooseToastCode:
                    submitting = false;
                    CommonUtils.showToast(appContext, getString(R.string.feed_choose_toast));
                    break;
            }
        }

        ;
    };
    /**
     * Receives the location requested in setupPictureGrid and onActivityResult. Coordinates and
     * city key go into fields read at submit time, and the readable address goes to the address
     * row.
     */
    ConfigStore.LocationListener locationListener = new ConfigStore.LocationListener() {
        @Override
        public void onLocationResult(String country, String province, String city, String cityKey, String latest_lat, String latest_lon, String district) {
            LifePublishActivity.this.cityKey = cityKey;
            LifePublishActivity.this.latitude = latest_lat;
            LifePublishActivity.this.longitude = latest_lon;
        }

        @Override
        public void onCityResult(CityItem cityData) {
            if (cityData != null) {
                // The shown address is the city name followed by the address name.
                address = cityData.cityName + cityData.addressName;
                // Only posts and comments show the address row, so feedback skips the UI update.
                if (publishType == 0 || publishType == 3) {//生活圈
                    if (!TextUtils.isEmpty(address)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                }
            }
        }

        @Override
        public void onLocationFailed() {
            if (publishType == 0 || publishType == 3) {
                handler.sendEmptyMessage(3);
            }
        }
    };
    /**
     * 图片列表的删除与点击监听，路径为空时是添加按钮
     */
    RecordPicturesLayout.RecordPicturesListener picturesListener = new RecordPicturesLayout.RecordPicturesListener() {
        @Override
        public void onPictureAction(String path, ImageItemView imageView, int array_position) {
            // The array position lines up with picturePaths because the add tile is always last,
            // so real pictures keep their indexes.
            if (picturePaths != null) {
                picturePaths.remove(array_position);
            }
        }

        @Override
        public void onPictureTap(String path, ImageItemView imageView) {
            // An empty path is the add tile. A picker opens only when no submit and no picture
            // preparation is running.
            if (TextUtils.isEmpty(path)) {//加号
                if (!submitting && !uploading) {
                    CommonUtils.hideKeyboard(contentEdit);
                    // Number of pictures already in the grid. For example, a list of size 4 passes
                    // 3.
                    int pictureNum = picturePaths.size() - 1;
                    Intent intent = new Intent(LifePublishActivity.this, DealImageActivity.class);
                    intent.putExtra("actionType", 2);
                    intent.putExtra("imagesNum", pictureNum);
                    intent.putExtra("canselectPicNums", maxPictures);
                    startActivityForResult(intent, dealImageRequestCode);
                }
            } else {
                if (picturePaths != null) {
                    // arr copies the real pictures without the trailing "". p becomes the last
                    // index whose entry contains the tapped path, so in ["x/a.jpg", "x/b.jpg", ""]
                    // a tap on b.jpg opens the viewer at 1.
                    int len = picturePaths.size() - 1;
                    String arr[] = new String[len];
                    int p = -1;
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = picturePaths.get(i);
                        if (arr[i].contains(path)) {
                            p = i;
                        }
                    }
                    if (p != -1) {
                        CommonUtils.hideKeyboard(contentEdit);
                        Intent intent = new Intent(LifePublishActivity.this,
                                ImageViewer.class);
                        intent.putExtra("pic_paths", arr);
                        intent.putExtra("isAddData", true);
                        intent.putExtra("position", p);
                        startActivityForResult(intent, imageViewerRequestCode);
                    }
                }
            }
        }
    };

    /**
     * Copies the launch extras into fields. Some keys are read from the bundle and some straight
     * from getIntent(). It runs before setContentView, so initViews can branch on publishType,
     * isLifeShare and innerShareType.
     */
    public void readIntentExtras(Bundle extras) {
        showFishPool = extras.getBoolean("Show_Fishpool", false);
        publishType = extras.getInt("flag", 0);
        fromSource = extras.getInt("from", 0);
        postId = CommonUtils.getBundleString(extras, "post_id");
        // An absent key gives -1, the value forwarded to publishComment.
        adItemId = getIntent().getIntExtra("ad_item_id", -1);
        userKey = CommonUtils.getBundleString(extras, "userKey");
        replyToCommentId = CommonUtils.getBundleString(extras, "reply_to_comment_id");
        replyToNick = CommonUtils.getBundleString(extras, "reply_to_nick");
        shareLink = CommonUtils.getBundleString(extras, "share_link");
        headlineCategoryId = getIntent().getIntExtra("headline_category_id", -1);
        baseCommentId = CommonUtils.getBundleString(extras, "base_comment_id");
        isLifeShare = extras.getBoolean("isLifeShare", false);
        // The share text and the image path are read only for a post share.
        if (isLifeShare) {
            shareContent = CommonUtils.getBundleString(extras, "shareContent");
            shareImagePath = CommonUtils.getBundleString(extras, "shareImgPath");
        }
        // Bundle.getInt returns 0 for a missing key, so the -1 field default is replaced with 0
        // whenever this method runs.
        feedbackSelectId = extras.getInt("feedBackSelectId");
        innerShareType = getIntent().getIntExtra("innerShareType", 0);
        if (innerShareType > 0) {
            defaultShareContent = getIntent().getStringExtra("defaultShareContent");
            String json = getIntent().getStringExtra("shareJson");
            if (!TextUtils.isEmpty(json)) {
                try {
                    // The bean is assigned before parsing, so a JSON error still leaves a non-null
                    // bean that may be only partly filled.
                    innerShareBean = new ShareInfo();
                    innerShareBean.parseJson(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read before initViews, because view setup and every later branch depend
        // on publishType.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                readIntentExtras(bundle);
            }
        }

        ThirdPartyTokenManager tokenManager = new ThirdPartyTokenManager(this);
        // Checked once here. onActivityResult sets loggedIn after a login through the weibo
        // button.
        loggedIn = tokenManager.hasValidToken(ThirdPartyTokenManager.SINA_TOKEN_KEY);
        setContentView(R.layout.life_publish_activity);
        appContext = getApplicationContext();
        localDataManager = AppSettings.getInstance(appContext);
        imageUploader = new ImageUploader(appContext);
        accountManager = AccountManager.getInstance(this);
        cacheManager = CacheManager.getInstance(appContext);
        // initViews must run first, because setupPictureGrid uses picturesContainer and
        // fishButton, which it looks up.
        initViews();
        setupPictureGrid();
        // The nickname check runs 500 ms after creation, from the handler's queue.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkNicknameRename();
            }
        }, 500);
    }

    /**
     * Seeds picturePaths with the optional share image and the trailing add tile, presets the fish
     * toggle, builds the picture grid and starts the location request.
     */
    private void setupPictureGrid() {
        if (isLifeShare) {
            picturePaths.add(shareImagePath);
        }
        picturePaths.add("");
        picturesContainer.removeAllViews();
        // The fish button is hidden here, but its flag and icon are still set from the saved
        // choice and showFishPool.
        fishButton.setVisibility(View.GONE);
        if (settingsPrefs.isFishShareEnabled() && showFishPool) {
            shareToFish = true;
            fishButton.setImageResource(R.drawable.fish_icon_share_enable);
        } else {
            shareToFish = false;

            fishButton.setImageResource(R.drawable.fish_icon_share_disable);
        }
        picturesWidget = new RecordPicturesLayout(LifePublishActivity.this);
        picturesContainer.addView(picturesWidget.getRecordsPicturesView());
        picturesWidget.initPictures(pictureColumns, picturePaths, maxPictures, true);
        picturesWidget.setRecordsPicturesListener(picturesListener);
        // Requests the location under this class's name. The results arrive in locationListener.
        ConfigStore.getInstance(appContext).requestLocation(this.getClass().getName(), locationListener);
    }

    private void initViews() {
        // Finds and themes the views, hides the picture grid and address row until message 6000
        // sizes the layout, and applies the hints and texts for the publish type.
        navBarVisible = navigationBarShown;
        setTheme((RelativeLayout) findViewById(R.id.ll_root));
        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        CommonUtils.applyThemeTextColor(backButton, appContext);
        backButton.setOnClickListener(clickListener);
        okButton = (TextView) findViewById(R.id.btn_ok);
        CommonUtils.applyThemeTextColor(okButton, appContext);
        okButton.setOnClickListener(clickListener);
        contentEdit = (EditText) findViewById(R.id.editText_content);
        picturesContainer = (LinearLayout) findViewById(R.id.ll_detials_picture);
        picturesContainer.setVisibility(View.GONE);
        addressText = (TextView) findViewById(R.id.text_address);
        addressText.setText(R.string.findLocing);
        titleView = (TextView) findViewById(R.id.tv_title);
        CommonUtils.applyThemeTextColor(titleView, appContext);

        addressLayout = (RelativeLayout) findViewById(R.id.ll_address);
        addressLayout.setVisibility(View.GONE);
        addressLayout.setOnClickListener(clickListener);
        shareContainer = (ViewGroup) findViewById(R.id.vg_share);
        shareDivider = findViewById(R.id.iv_line_below_share);

        loadingView = (LoadingView) findViewById(R.id.loadingView);
        // In Android, setting a click listener, even null, makes a view clickable, so taps on the
        // loading overlay do not reach the form beneath it.
        loadingView.setOnClickListener(null);
        weiboButton = (ImageView) findViewById(R.id.iv_weibo);
        qzoneButton = (ImageView) findViewById(R.id.iv_qzone);
        weiboButton.setOnClickListener(clickListener);
        qzoneButton.setOnClickListener(clickListener);

        phoneLayout = (RelativeLayout) findViewById(R.id.rl_feed_phone);
        feedbackTypeLayout = (LinearLayout) findViewById(R.id.ll_feed_type);
        phoneEdit = (EditText) findViewById(R.id.et_feed_phone);
        fishButton = (ImageView) findViewById(R.id.iv_fish);
        fishButton.setOnClickListener(clickListener);

        innerShareLayout = (LinearLayout) findViewById(R.id.ll_inner_share);
        innerShareImage = (ETNetworkImageView) findViewById(R.id.iv_inner_share_img);
        innerShareTitle = (TextView) findViewById(R.id.tv_inner_share_title);
        innerShareDesc = (TextView) findViewById(R.id.tv_inner_share_desc);
        // Only posts show the "publish to" header and a random hint. A post share also fills the
        // editor with the passed text.
        if (publishType == 0) { // 发布生活圈
            if (isLifeShare) {
                // 设置分享内容
                contentEdit.setText(shareContent);
                contentEdit.setSelection(shareContent.trim().length());
            }
            titleLayout = (LinearLayout) findViewById(R.id.ll_title);
            TextView tvPublishTo = (TextView) findViewById(R.id.tv_publish_to);
            CommonUtils.applyThemeTextColor(tvPublishTo, appContext);
            ETIconButtonTextView etIconTvArrowDown = (ETIconButtonTextView) findViewById(R.id.tv_arrow_down);
            CommonUtils.applyThemeTextColor(etIconTvArrowDown, appContext);
            titleLayout.setOnClickListener(clickListener);
            tvPublishTo.setVisibility(View.VISIBLE);
            etIconTvArrowDown.setVisibility(View.VISIBLE);
            setRandomHint();
        } else if (publishType == 1) {//反馈
            feedbackTypeManager = PostManager.getInstance();
            titleView.setText(R.string.settings_feedback_title);
            okButton.setText(getResources().getString(R.string.finish));
            contentEdit.setHint(R.string.settings_feedback_edit_hint);
            feedbackTypeView = new FeedbackTypeView(appContext, feedbackSelectId);
            // Cached categories are shown at once, then the network load replaces them when it
            // succeeds.
            loadFeedbackTypeCache();
            fetchFeedbackTypes();
            feedbackTypeLayout.addView(feedbackTypeView.getRoot());
        } else if (publishType == 3) {//资讯详细评论
            // A comment hint names the user being answered, or else picks a random prompt from
            // life_comment_arr.
            String[] prompts = getResources().getStringArray(R.array.life_comment_arr);
            titleView.setText(R.string.comment);
            if (!TextUtils.isEmpty(replyToNick)) {
                contentEdit.setHint(getString(R.string.life_msg_reply) + replyToNick);
            } else {
                contentEdit.setHint(prompts[new Random().nextInt(prompts.length)]);
            }
        }
        // The inner share text is applied after the type branches, so it replaces any share text
        // set above.
        if (innerShareType > 0 && !TextUtils.isEmpty(defaultShareContent)) {//内部分享
            contentEdit.setText(defaultShareContent);
            contentEdit.setSelection(defaultShareContent.length());
        }
        // Measures the visible window 400 ms after layout starts and sends the space left under a
        // 46 dp header, less any navigation bar, as message 6000.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Rect outRect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                int window_bottom = outRect.bottom;
                // If the visible frame has no bottom yet, the screen width is used as the height.
                if (window_bottom <= 0) {
                    window_bottom = AppConfig.screenWidth;
                }
                // Example: a bottom of 1920, 46 dp as 138 px and no navigation bar give 1782 for
                // message 6000.
                handler.obtainMessage(6000, window_bottom - CommonUtils.dip2px(appContext, 46) - ((navBarVisible ? CommonUtils.getNavigationBarHeight(appContext)
                        : 0))).sendToTarget();
            }
        }, 400);
    }

    private void setRandomHint() {
        String[] prompts = getResources().getStringArray(R.array.life_publish_arr);
        // Math.random() is below 1, so the truncated index runs from 0 to length - 1.
        int ram = (int) (Math.random() * prompts.length);
        contentEdit.setHint(prompts[ram]);
    }

    /**
     * Redraws the three share icons from the current flags; it is called after every toggle.
     */
    private void refreshShareIcons() {
        if (shareToWeibo) {
            weiboButton.setImageResource(R.drawable.iv_weibo_sel);
        } else {
            weiboButton.setImageResource(R.drawable.iv_weibo);
        }
        if (shareToQzone) {
            qzoneButton.setImageResource(R.drawable.iv_qzone_sel);
        } else {
            qzoneButton.setImageResource(R.drawable.iv_qzone);
        }
        if (shareToFish) {
            fishButton.setImageResource(R.drawable.fish_icon_share_enable);
        } else {
            fishButton.setImageResource(R.drawable.fish_icon_share_disable);
        }
    }

    /**
     * Runs after a comment is published. The weibo share gets the comment text with the article
     * link and tag, and the qzone share gets an intent describing the comment.
     */
    private boolean shareToThirdParty() {
        String iv = AppConfig.defaultShareImage;
        String content = getString(R.string.city_share_title) + contentEdit.getText().toString();

        if (shareToWeibo) {
            content = content + "\n" + getString(R.string.comment_share_desc) + shareLink + " " + "@示例应用";
            WeiBoShareActivity.share(this, content, iv);
        }

        if (shareToQzone) {
            Intent intent = new Intent();
            String key = iv;
            // Uses the first grid entry when a real picture exists, and otherwise the default
            // share image.
            if (picturePaths != null && picturePaths.size() > 1) {
                key = picturePaths.get(0);
            }
            intent.putExtra("share", true);
            intent.putExtra("share_content", content);
            intent.putExtra("share_des", getString(R.string.comment_share_desc) + shareLink);
            intent.putExtra("share_drawable_id", R.drawable.share_comment);
            intent.putExtra("share_pic", key);
            intent.putExtra("share_link", shareLink);
            QZoneShareActivity.share(this, intent);
            // Sets the result again, this time with the share intent as its data.
            setResult(RESULT_OK, intent);
        }
        return false;
    }

    /**
     * Uploads each local picture, builds the image JSON and location fields, then sends the
     * comment or post request and turns the reply status into a handler code. submitting is set
     * before the thread starts so a second tap is ignored at once.
     */
    public void uploadAndPublish() {
        submitting = true;
        Thread t = new Thread() {
            public void run() {
                try {
                    handler.sendEmptyMessage(1004);
                    submitting = true;
                    String jsonString = "";
                    String firstFileName = "";
                    String picWidth = "", picHeight = "";
                    // Real picture count, leaving out the trailing add tile.
                    int size = picturePaths.size() - 1;
                    if (size > 0) {
                        try {
                            JSONObject jsonObject;
                            JSONArray jsonArray = new JSONArray();
                            for (int ii = 0; ii < size; ii++) {
                                if (!picturePaths.get(ii).startsWith("http://")) {// 未上传到服务器的图片
                                    jsonObject = imageUploader.uploadImage(picturePaths.get(ii));
                                    if (jsonObject.has("status")) {
                                        int status = jsonObject.getInt("status");
                                        // An upload counts only with status 1000 and a non-empty
                                        // url. Any other reply sends 1002 and ends the thread,
                                        // leaving no request sent.
                                        if (status == 1000) {
                                            if (jsonObject.has("url")) {
                                                String url = jsonObject.getString("url");
                                                if (!TextUtils.isEmpty(url)) {
                                                    // Width, height and url are kept only for the
                                                    // picture at index 0, and only when it was uploaded
                                                    // in this run.
                                                    if (ii == 0) {
                                                        firstFileName = url;
                                                        picHeight = jsonObject.optString("height");
                                                        picWidth = jsonObject.optString("width");
                                                    }
                                                    jsonArray.put(jsonObject.getString("url"));
                                                    picturePaths.set(ii, jsonObject.getString("url"));
                                                } else {
                                                    handler.sendEmptyMessage(1002);
                                                    return;
                                                }
                                            } else {
                                                handler.sendEmptyMessage(1002);
                                                return;
                                            }

                                        } else {
                                            handler.sendEmptyMessage(1002);
                                            return;
                                        }
                                    } else {
                                        handler.sendEmptyMessage(1002);
                                        return;
                                    }
                                }
                            }
                            // Comments send the bare URL array; posts send it wrapped as {"img":
                            // [...]}.
                            if (publishType == 3) {
                                jsonString = jsonArray.toString();
                            } else {
                                jsonObject = new JSONObject();
                                jsonObject.put("img", jsonArray);
                                jsonString = jsonObject.toString();
                            }
                        } catch (Exception e) {
                            handler.sendEmptyMessage(1001);
                            e.printStackTrace();
                            return;
                        }
                    }
                    String str = "";
                    String address2 = "";
                    String cityKey2 = "";
                    String lat = "";
                    String lon = "";
                    // With no live city key, posts and feedback fall back to the stored city info;
                    // comments then send empty location fields.
                    if (TextUtils.isEmpty(cityKey)) {
                        if (publishType == 0 || publishType == 1) {
                            JSONObject jsonObject = localDataManager.getCityInfo();
                            // When addressFlag is 1, address2 takes str, which is still "" here,
                            // so no address is sent while str still receives the stored address.
                            address2 = addressFlag == 1 ? str : jsonObject
                                    .optString("address");// 1为不需要地址
                            str = jsonObject.optString("address");
                            cityKey2 = jsonObject.optString("cityKey2");
                            lat = jsonObject.optString("lat");
                            lon = jsonObject.optString("lon");
                        }
                    } else {
                        // The live or picked location fills every field; addressFlag 1 again
                        // leaves address2 empty.
                        address2 = addressFlag == 1 ? str : address;// 1为不需要地址
                        str = address;
                        cityKey2 = cityKey;
                        lat = latitude;
                        lon = longitude;
                    }
                    String res = "";
                    // Comments go through publishComment with the reply and article fields. The
                    // share link is passed only when the fish share is on.
                    if (publishType == 3) {
                        res = LifeApiManager.getInstance().publishComment(
                                appContext,
                                contentEdit.getText().toString().trim(), postId,
                                TextUtils.isEmpty(replyToCommentId) ? "" : replyToCommentId, jsonString, lat, lon, str,
                                address2, cityKey2, baseCommentId, adItemId,
                                shareToFish ? shareLink : "", headlineCategoryId, userKey);
                    } else {
                        String share_json = "";
                        // A share card adds the bean's JSON to the post; otherwise share_json
                        // stays empty.
                        if (innerShareType > 0 && innerShareBean != null) {
                            share_json += innerShareBean.toJsonString();
                        }
                        res = CommunityApi.getInstance().publishPost(
                                LifePublishActivity.this,
                                jsonString, firstFileName, picWidth, picHeight,
                                contentEdit.getText().toString().trim(), lat,
                                lon, str, address2, cityKey2, "", "", "",
                                share_json);
                    }
                    CommonUtils.printLog("tester--->str:" + res);
                    if (!TextUtils.isEmpty(res)) {
                        JSONObject responseObject = new JSONObject(res);
                        if (responseObject.has("status")) {
                            int status = responseObject.getInt("status");
                            if (status == 1000) {
                                // Success is queued before the coin message, so the coin toast
                                // follows the success toast, and it appears only when credits is
                                // above 0.
                                handler.sendEmptyMessage(1000);
                                JSONObject dataOjb = responseObject.optJSONObject("data");
                                if (dataOjb != null) {
                                    String task_name = dataOjb.optString("task_name");
                                    int coins = dataOjb.optInt("credits");
                                    if (coins > 0) {
                                        Message msg = handler.obtainMessage(coinsMessageCode, coins, coins, task_name);
                                        msg.sendToTarget();
                                    }
                                }
                            } else if (status == 4000) {
                                handler.sendEmptyMessage(4000);
                            } else if (status == 4001) {
                                handler.sendEmptyMessage(4001);
                            } else if (status == 4002) {
                                handler.sendEmptyMessage(4002);
                            } else if (status == 4003) {
                                handler.sendEmptyMessage(4003);
                            } else {
                                handler.sendEmptyMessage(1001);
                            }
                        }
                    } else {
                        // An empty reply is reported with the network message 1003.
                        handler.sendEmptyMessage(1003);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1001);
                }
            }
        };
        t.start();
    }

    /**
     * Fills the category row from the cached JSON before the network load finishes. If the cache
     * row has empty JSON, the row is hidden and hasFeedbackTypes stays false.
     */
    private void loadFeedbackTypeCache() {
        Cursor c = null;
        try {
            c = cacheManager.getCache(feedbackTypeCacheKey);
            if (c != null && c.moveToNext()) {
                // Column index 2 of the cache row holds the JSON text written by
                // fetchFeedbackTypes.
                String json = c.getString(2);
                if (!TextUtils.isEmpty(json)) {
                    // The anonymous TypeToken subclass keeps the generic list type so that Gson
                    // builds Category objects.
                    feedbackTypes = new Gson().fromJson(json, new TypeToken<ArrayList<PostManager.Category>>() {
                    }.getType());
                    feedbackTypeView.setType(feedbackTypes);
                    hasFeedbackTypes = true;
                    feedbackTypeLayout.setVisibility(View.VISIBLE);
                } else {
                    hasFeedbackTypes = false;
                    feedbackTypeLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally even when parsing throws; exceptions are only
            // printed.
            if (c != null)
                c.close();
        }
    }

    /**
     * Loads categories from the server. On success it shows them and saves them under the cache
     * key with the current time.
     */
    private void fetchFeedbackTypes() {
        feedbackTypeManager.loadCategories(new PostManager.ListCallback() {

            @Override
            public void onLoaded(ArrayList<PostManager.Category> categories) {
                if (!hasFeedbackTypes) {
                    hasFeedbackTypes = true;
                }
                feedbackTypeLayout.setVisibility(View.VISIBLE);
                feedbackTypes = categories;
                feedbackTypeView.setType(feedbackTypes);
                Gson gson = new Gson();
                String json = gson.toJson(feedbackTypes);
                cacheManager.saveCache(feedbackTypeCacheKey, json, System.currentTimeMillis());
            }

            @Override
            public void onEmpty() {
                // A failed load keeps cached categories visible and hides the row only when none
                // were shown. The network toast appears either way.
                if (!hasFeedbackTypes) {
                    feedbackTypeLayout.setVisibility(View.GONE);
                }
                CommonUtils.showToast(appContext, getString(R.string.net_error));
            }
        });
    }

    /**
     * Sends feedback on a worker thread. It uploads pictures like uploadAndPublish but always
     * wraps them as {"img": [...]} and sends the chosen type and phone number instead of location
     * fields.
     */
    private void publishFeedback() {
        submitting = true;
        Thread t = new Thread() {
            public void run() {
                try {
                    // The selected type is read on the worker thread. -1 means none was chosen.
                    int feedbackType = feedbackTypeView.getSelect();
                    // With no type selected, only a toast is shown. Loading never starts and
                    // the toast message clears submitting.
                    if (feedbackType == -1) {
                        handler.sendEmptyMessage(feedChooseToastCode);
                    } else {
                        handler.sendEmptyMessage(1004);
                        submitting = true;
                        String jsonString = "";
                        String firstFileName = "";
                        String picWidth = "", picHeight = "";
                        int size = picturePaths.size() - 1;
                        if (size > 0) {
                            try {
                                JSONArray jsonArray = new JSONArray();
                                for (int ii = 0; ii < size; ii++) {
                                    if (!picturePaths.get(ii).startsWith("http://")) {
                                        JSONObject jsonObject = imageUploader.uploadImage(picturePaths.get(ii));
                                        if (jsonObject.has("status")) {
                                            int status = jsonObject.getInt("status");
                                            if (status == 1000) {
                                                if (jsonObject.has("url")) {
                                                    String url = jsonObject.getString("url");
                                                    if (!TextUtils.isEmpty(url)) {
                                                        if (ii == 0) {
                                                            firstFileName = url;
                                                            picHeight = jsonObject.optString("height");
                                                            picWidth = jsonObject.optString("width");

                                                        }
                                                        jsonArray.put(jsonObject.getString("url"));
                                                        picturePaths.set(ii, jsonObject.getString("url"));
                                                    } else {
                                                        handler.sendEmptyMessage(1002);
                                                        return;
                                                    }
                                                } else {
                                                    handler.sendEmptyMessage(1002);
                                                    return;
                                                }

                                            } else {
                                                handler.sendEmptyMessage(1002);
                                                return;
                                            }
                                        } else {
                                            handler.sendEmptyMessage(1002);
                                            return;
                                        }
                                    }
                                }
                                JSONObject imageJSONObject = new JSONObject();
                                imageJSONObject.put("img", jsonArray);
                                jsonString = imageJSONObject.toString();
                            } catch (Exception e) {
                                handler.sendEmptyMessage(1001);
                                e.printStackTrace();
                                return;
                            }
                        }
                        // The phone number is trimmed and sent as typed, even when it is empty.
                        String phone = phoneEdit.getText().toString().trim();
                        CommonUtils.printLog(jsonString + " " + contentEdit.getText().toString().trim());
                        String res = feedbackTypeManager.submitFeedback(
                                appContext,
                                contentEdit.getText().toString().trim(), firstFileName, picWidth, picHeight, jsonString,
                                "", feedbackType, phone);
                        if (!TextUtils.isEmpty(res)) {
                            JSONObject responseObject = new JSONObject(res);
                            if (responseObject.has("status")) {
                                int status = responseObject.getInt("status");
                                if (status == 1000) {
                                    handler.sendEmptyMessage(1000);
                                } else if (status == 4000) {
                                    handler.sendEmptyMessage(4000);
                                } else if (status == 4001) {
                                    handler.sendEmptyMessage(4001);
                                } else if (status == 4002) {
                                    handler.sendEmptyMessage(4002);
                                } else if (status == 4003) {
                                    handler.sendEmptyMessage(4003);
                                } else {
                                    handler.sendEmptyMessage(1001);
                                }
                            }
                        } else {
                            // An empty reply is reported as a network failure.
                            handler.sendEmptyMessage(1003);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1001);
                }
            }
        };
        t.start();
    }

    /**
     * Handles results only when RESULT_OK. New pictures, viewer deletions, address choice and
     * weibo login each update their own state and then the matching view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            if (requestCode == dealImageRequestCode) {
                // The picker returns paths and their orientations, which addPictures prepares on a
                // worker thread.
                addPictures(intent.getStringArrayListExtra("pictures"), intent.getIntegerArrayListExtra("orientation"), intent.getIntExtra("actionType", 0));
            } else if (requestCode == imageViewerRequestCode) {
                // Each returned position is removed from picturePaths in the order given. Message
                // 10 then rebuilds the grid.
                ArrayList<Integer> delArray = intent.getIntegerArrayListExtra("DelPositionArray");
                if (delArray != null && delArray.size() > 0) {
                    int len = delArray.size();
                    for (int i = 0; i < len; i++) {
                        picturePaths.remove(delArray.get(i).intValue());
                    }
                    handler.sendEmptyMessage(10);
                }
            } else if (requestCode == addressRequestCode) {
                // 0 keeps the located address, 1 hides the address, and any other value means the
                // picker returned a chosen place.
                addressFlag = intent.getIntExtra("address_flag", 0); // 0为默认值
                // 1为不需要地址
                if (addressFlag == 0) {
                    // A known address is shown again right away. Without one, a new location
                    // request starts and the row shows the locating text.
                    if (!TextUtils.isEmpty(address)) {
                        handler.sendEmptyMessage(2);
                    } else {
                        addressText.setText(R.string.findLocing);
                        ConfigStore.getInstance(appContext).requestLocation(this.getClass().getName(), locationListener);
                    }
                } else if (addressFlag == 1) {
                    addressText.setText(R.string.city_no_address);
                } else {
                    // The picked place fills cityKey, so the next submit uses it instead of the
                    // stored city info.
                    address = intent.getStringExtra("name");
                    cityKey = intent.getStringExtra("cityKey");
                    latitude = intent.getStringExtra("lat");
                    longitude = intent.getStringExtra("lon");
                    handler.sendEmptyMessage(2);
                }
            } else if (requestCode == 1002) {
                // Request 1002 is the OAuth login started by the weibo button. Success also turns
                // weibo sharing on.
                shareToWeibo = true;
                loggedIn = true;
                refreshShareIcons();
            }
        }
    }

    /**
     * Prepares picked pictures off the UI thread. The trailing add tile is removed first, each
     * usable path is appended, the tile is added back and message 10 redraws the grid.
     */
    private void addPictures(final ArrayList<String> strings, final ArrayList<Integer> orents, final int actionType) {
        if (strings != null && strings.size() > 0) {
            Thread thread = new Thread() {
                public void run() {
                    uploading = true;
                    BitmapLoader loader = new BitmapLoader();
                    if (picturePaths.size() > 0) {
                        picturePaths.remove(picturePaths.size() - 1);
                    }
                    // orent carries over: if orents is [90] for two pictures, the second picture
                    // also uses 90.
                    int orent = 0;
                    for (int i = 0; i < strings.size(); i++) {
                        if (orents != null && i < orents.size()) {
                            orent = orents.get(i);
                        }
                        String path = strings.get(i);
                        if (!TextUtils.isEmpty(path)) {
                            // Remote pictures are downloaded into the cache folder. The URL itself
                            // is kept when no local path comes back.
                            if (path.startsWith("http")) {
                                String[] imageStrings = ImageDownloader.getInstance()
                                        .downloadImage(path, AppConfig.imageCacheDir,
                                                imageMaxWidth);
                                picturePaths.add(TextUtils.isEmpty(imageStrings[0]) ? path : imageStrings[0]);
                            } else {
                                // 按方向调整旋转角度
                                if (!TextUtils.isEmpty(loader.processImage(path,
                                        orent, false))) {
                                    // processImage runs a second time here, and it is this second
                                    // result that is stored; the first call only checked for a
                                    // non-empty path.
                                    picturePaths.add(loader.processImage(path,
                                            orent, false));
                                }
                            }
                        }
                    }
                    // Restores the trailing "" that the rest of the class relies on.
                    picturePaths.add("");
                    handler.sendEmptyMessage(10);
                }
            };
            thread.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The share image handed to a post share is deleted when the screen is destroyed, whether
        // or not it was posted.
        if (isLifeShare && !TextUtils.isEmpty(shareImagePath)) {
            File shareImage = new File(shareImagePath);
            if (shareImage.exists()) {
                shareImage.delete();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs view events on every resume, with one more event for feedback.
        StatisticsUtils.onEvent("page_view", -1032, 7, 0, "", "");
        StatisticsUtils.onEvent("view", -10321, 7, 0, "", "");
        if (publishType == 1) {
            StatisticsUtils.onEvent("page_view", -3052, 15, 0, "", "");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through the same exit check as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    @Override
    protected void onBeforeClose() {
        // A successful publish posts a RefreshEvent on the default EventBus before the screen
        // closes.
        if (published) {
            // 生活圈发布完成
            EventBus.getDefault().post(new RefreshEvent());
        }
        CommonUtils.hideKeyboard(contentEdit);
        super.onBeforeClose();
    }

    @Override
    protected boolean useImmersiveStatusBar() {
        return true;
    }

    /**
     * 返回监听
     */
    private void confirmExit() {
        // Closes at once when the text is blank and only the add tile remains, for example a list
        // of size 1. Otherwise a dialog asks before discarding the draft.
        if (TextUtils.isEmpty(contentEdit.getText().toString().trim()) && ((picturePaths.size() - 1) <= 0)) {
            close();
        } else {
            ConfirmDialog2 confirmDialog = new ConfirmDialog2(this);
            confirmDialog.setTitleText(getResources().getString(R.string.wenxintishi));
            confirmDialog.setMessageText(getResources().getString(R.string.is_exit_edit));
            confirmDialog.setPositiveButton(getResources().getString(R.string.menu_exit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            // The continue button is given no listener of its own.
            confirmDialog.setNegativeButton(getResources().getString(R.string.manager_continue), null);
            confirmDialog.show();
        }
    }

    /**
     * Offers a rename once when a new nickname is pending, renaming is allowed and an access token
     * exists. Feedback is excluded. The permission is cleared before the dialog shows, so the
     * offer is not repeated.
     */
    private void checkNicknameRename() {
        String hsa_nickname = AccountManager2.getInstance(appContext).getNewNickname(); // 是否有新昵称
        if (!TextUtils.isEmpty(hsa_nickname)) {
            boolean needRename = settingsPrefs.canRenameNickname(); // 是否有权限改昵称
            boolean hasToken = accountManager.hasAccessToken(); // 是否登录
            if (needRename && hasToken && publishType != 1) {
                settingsPrefs.setCanRenameNickname(false);
                showNicknameDialog();
            }
        }
    }

    /**
     * 更新昵称框
     */
    public void showNicknameDialog() {
        // The current name is captured before the dialog so that an unchanged entry sends no
        // request.
        final String oldName = accountManager.getNickName();
        NicknameDialog nicknameDialog = new NicknameDialog(this);
        nicknameDialog.setOnNicknameListener(new NicknameDialog.NicknameDialogListener() {
            @Override
            public void onNicknameConfirmed(String nickname) {
                if (!nickname.equals(oldName)) {
                    AccountInfo info = new AccountInfo();
                    info.modifyNickname = true;
                    info.nickname = nickname;
                    info.userId = accountManager.getUserId();
                    info.accessToken = accountManager.getAccessToken();
                    uploadNickname(info);
                }
            }
        });
        nicknameDialog.show();
    }

    /**
     * 更新昵称请求
     */
    private void uploadNickname(final AccountInfo info) {
        // The rename request runs on its own thread. Toasts go back through runOnUiThread, and the
        // stored nickname changes only on success.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AccountHelper.requestLogin(info, new AccountHelper.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        accountManager.setNickName(info.nickname);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.showToast(appContext, getString(R.string.rename_nice_success));
                            }
                        });
                    }

                    @Override
                    public void onFail(String errorMsg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.showToast(appContext, getString(R.string.net_error));
                            }
                        });
                    }
                }, appContext);
            }
        }).start();
    }
}
