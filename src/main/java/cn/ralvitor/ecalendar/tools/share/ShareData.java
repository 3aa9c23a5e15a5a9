package cn.ralvitor.ecalendar.tools.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.share.processor.ShareProcessor;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

/**
 * The content being shared and the share targets of the open share panel, one instance for the app
 * (ShareDialog rebinds it to the newest panel). A target is a ShareProcessor stored under its key
 * ("wx", "pyq", "qq", "qq_zone", "weibo", "life_circle", "cpty_2_clip", "other_share_type").
 */
public class ShareData {

    private static ShareData instance;

    /** Set when a share finished well (WeChat's answer); read once by the calendar for share credits. */
    public static boolean shareSuccess = false;
    public static boolean shareCanceled = false;
    public static boolean shareFailed = false;
    public static String statKey = "";
    public static String statValue = "";
    public static String wxMchId = "";
    public static String wxAppId = "";

    public Context context;
    public Activity activity;
    public Handler handler;
    public IWXAPI wxApi;
    public Tencent tencent;

    public String title = "";
    public String content = "";
    public String message = "";
    public String contentBody = "";
    public String contentId = "";
    public String contentUrl = "";
    public String shareUrl = "";
    public String onlineShareUrl = "";
    public String imagePath = "";
    public String imageUrl = "";
    public String weiboImagePath = "";
    public String defaultImagePath = "";
    public String oneMessage = "";
    public String tag = "";
    public int shareType;
    public int shareCount;
    public boolean wxShareEnabled;
    public boolean pyqShareEnabled;

    private final HashMap<String, ShareProcessor> actions = new HashMap<String, ShareProcessor>();
    private ShareProcessor current;

    private ShareData(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ShareData getInstance(Context context) {
        if (instance == null) {
            instance = new ShareData(context);
        }
        if (context instanceof Activity) {
            instance.activity = (Activity) context;
        }
        return instance;
    }

    /** Drops the targets of an earlier panel and binds the platform clients again. */
    public void prepare() {
        actions.clear();
        current = null;
        wxApi = WXAPIFactory.createWXAPI(context, wxAppId, false);
        defaultImagePath = AppConfig.defaultShareImage;
    }

    public void clearContent() {
        title = "";
        content = "";
        message = "";
        contentBody = "";
        contentId = "";
        contentUrl = "";
        shareUrl = "";
        imagePath = "";
        imageUrl = "";
        weiboImagePath = "";
        oneMessage = "";
        shareType = 0;
    }

    /** A picture given as a web address is kept as imageUrl, a file path as the image to send. */
    public void setContent(String title, String content, String url, String pic) {
        this.title = title == null ? "" : title;
        this.content = content == null ? "" : content;
        this.contentBody = this.content;
        this.contentUrl = url == null ? "" : url;
        this.shareUrl = this.contentUrl;
        if (!TextUtils.isEmpty(url)) {
            int idx = url.lastIndexOf('/');
            contentId = url.substring(idx + 1);
        }
        setSharePic(pic);
    }

    /** The panel's chosen target for the picture being shared: shares to it. */
    public void setShareType(String key) {
        share(key);
    }

    public void setSharePic(String pic) {
        if (!TextUtils.isEmpty(pic) && (pic.startsWith("http://") || pic.startsWith("https://"))) {
            imageUrl = pic;
        } else {
            setImagePath(pic);
        }
    }

    public void setImagePath(String path) {
        imagePath = path == null ? "" : path;
        weiboImagePath = imagePath;
    }

    /** The picture a target sends: the content's own image file, else the app's default share image. */
    public String getShareImagePath() {
        if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
            return imagePath;
        }
        return TextUtils.isEmpty(defaultImagePath) ? AppConfig.defaultShareImage : defaultImagePath;
    }

    public void putAction(String key, ShareProcessor processor) {
        actions.put(key, processor);
    }

    /** Starts the target stored under the key; an unknown key does nothing. */
    public void share(String key) {
        ShareProcessor processor = actions.get(key);
        if (processor != null) {
            current = processor;
            processor.startWorker();
        }
    }

    public void autoShare(String key) {
        share(key);
    }

    /** The life detail page's names for share and setSharePic. */
    public void shareTo(String key) {
        share(key);
    }

    public void setImageUrl(String pic) {
        setSharePic(pic);
    }

    public void attachProcessor(ShareProcessor processor) {
        current = processor;
    }

    /** Stops the running target before it sends. */
    public void cancel() {
        if (current != null && current.worker != null) {
            current.worker.requestStop();
        }
    }

    public static void setStatKeys(String key, String value) {
        statKey = key == null ? "" : key;
        statValue = value == null ? "" : value;
    }

    /** The WeChat merchant and app ids the next WeChat share is attributed to. */
    public static void cloakAttribution(String mchId, String appId) {
        wxMchId = mchId == null ? "" : mchId;
        wxAppId = appId == null ? "" : appId;
    }

    /** A picture-and-text share to QQ goes through the QQ app; without it the user is told so. */
    public static void shareImageToQq(Activity activity, String content) {
        if (!CommonUtils.isAppInstalled(activity, "com.tencent.mobileqq")) {
            CommonUtils.showToast(activity, R.string.qq_not_installed);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.tencent.mobileqq");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content == null ? "" : content);
        activity.startActivity(intent);
    }

    /** A platform's answer for the running share: 0 done, 1 cancelled, anything else failed. */
    public static void onShareResult(Context context, int code) {
        ShareProcessor processor = instance == null ? null : instance.current;
        if (processor == null || processor.listener == null) {
            return;
        }
        if (code == 0) {
            processor.listener.onSuccess();
        } else if (code == 1) {
            processor.listener.onResult(0, "");
        } else {
            processor.listener.onResult(code, "");
        }
    }
}
