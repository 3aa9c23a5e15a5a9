/*
 * Base for every share target. A processor is built with a ShareData and a type; startWorker then
 * runs a background thread that fires onStart, attaches itself to the data and copies the data's
 * fields into its own public fields. Unless it has been stopped, the thread then calls the
 * subclass's performShare, but only when the activity is alive and isAvailable returns true.
 * Subclasses read the copied fields and usually post UI work to the bound handler. reportShare
 * sends a signed record of a finished share to a stats endpoint on a new thread. When the reply
 * status is 1000, it stores that record in the local sign record database.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.TokenEncoder;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sign.SignRecordDao;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.share.ShareData;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Base class for a share target: binds the share data on a worker thread and reports finished shares.
 */
public abstract class ShareProcessor {
    /**
     * Source of all share fields; reportShare reads its activity and context again later, so it
     * must stay set.
     */
    ShareData data;
    public int type;
    /**
     * Null until bindData runs on the worker thread; subclasses post to it from performShare,
     * which runs only after binding.
     */
    public Handler handler;
    public Activity activity;
    public Tencent tencent = null;
    public IWXAPI wxApi;
    public String contentId;
    public String contentBody;
    public String contentUrl;
    public String contentTitle;
    public String imagePath;
    /**
     * Thread from the latest startWorker call; its stop flag is checked only once, after binding.
     */
    public StoppableThread worker;
    public String oneMessage;
    public int flags;
    public ShareCallback listener;
    /**
     * Defaults to 0; some subclasses set 2 or 4 in their constructors.
     */
    public int platformType = 0;

    protected ShareProcessor(ShareData c1, int type) {
        this.data = c1;
        this.type = type;
    }

    /**
     * Returns this so calls can be chained, e.g. new SmsShare(d).setListener(cb).startWorker().
     */
    public ShareProcessor setListener(ShareCallback listener) {
        this.listener = listener;
        return this;
    }

    public void startWorker() {
        worker = new StoppableThread() {
            @Override
            public void run() {
                // A Thread built without a Runnable does nothing in super.run, so all the work is
                // below.
                super.run();

                // With no data or no activity the worker does nothing, and not even onStart fires.
                if (data != null && data.activity != null) {
                    if (listener != null)
                        listener.onStart();
                    data.attachProcessor(ShareProcessor.this);
                    bindData(data);

                    // A requestStop made before this point skips performShare; a later one has no
                    // effect on this share.
                    if (worker.isStopped()) {
                        CommonUtils.log("force stop share");
                    } else if (activity != null && !activity.isFinishing() && isAvailable()) {
                        performShare();
                    }
                }
            }
        };
        worker.start();
    }

    public abstract boolean isAvailable();

    public abstract void performShare();

    /**
     * Everything runs on a new thread, so callers return at once; any exception is only printed.
     */
    public void reportShare(final String channel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String contentId = "";
                // A null link is replaced by an empty string, and the field itself keeps that
                // empty string.
                if (contentUrl == null)
                    contentUrl = "";
                int idx;
                if (contentUrl.length() >= (idx = contentUrl.lastIndexOf("/") + 1)) {
                    contentId = contentUrl.substring(idx);
                }

                if (data.activity != null) {
                    Context mContext = data.activity;
                    // Device id: MD5 of IMEI, MAC address and IMSI joined together.
                    String usn = CommonUtils.md5(
                        (AppSettings.getInstance(mContext).getImei() + AppSettings.getInstance(mContext)
                            .getMacAddress() + AppSettings.getInstance(mContext).getImsi()).getBytes());
                    try {
                        PackageManager pm = mContext.getPackageManager();
                        String ver = String.valueOf(pm.getPackageInfo(mContext.getPackageName(), 0).versionCode);
                        pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                        String appKEY = "YOUR_APP_KEY";
                        // A Hashtable rejects null values, so a null uid or token throws. The
                        // catch below then drops the whole report.
                        Hashtable<String, String> hall = new Hashtable<String, String>();
                        hall.put("app_key", appKEY);
                        long ts = System.currentTimeMillis();
                        hall.put("app_ts", String.valueOf(ts));
                        String devid = usn;
                        hall.put("devid", devid);
                        String _uid = AccountManager2.getInstance(mContext).getUid();
                        hall.put("uid", _uid);
                        hall.put("platform", "android");
                        String post_id = contentId;
                        hall.put("post_id", post_id);
                        // The auth token is the JSON of access token, fixed platform tag and
                        // device, passed through TokenEncoder.
                        JSONObject json = new JSONObject();
                        json.put("acctk", AccountManager2.getInstance(mContext).getAccessToken());
                        json.put("up", "ANDROID");
                        json.put("device", AccountManager2.getInstance(mContext).getDevice());
                        String para = json.toString();
                        String atk = TokenEncoder.encode(para.getBytes());
                        hall.put("auth_token", atk);
                        hall.put("channel", channel);
                        hall.put("local_svc_version", ver);
                        hall.put("locale", Locale.getDefault().getLanguage());

                        // Common parameters are added before signing, so the signature covers them
                        // too.
                        CommonParams.addCommonParams(ApplicationManager.sContext, hall);

                        // The signature is computed over every entry present at this point, so it
                        // must stay the last put.
                        hall.put("app_sign", CommonUtils.buildSign(hall));

                        String result =
                            CommonParams.getInstance().request(ApiUrls.statsShareUrl, hall);
                        JSONObject obj = new JSONObject(result);
                        int status = obj.optInt("status");
                        // Only status 1000 counts as success; any other reply is just logged.
                        if (status == 1000) {
                            CommonUtils.debugLog("分享成功：" + channel + "--->result:" + result);

                            SignRecordDao db = SignRecordDao.getInstance(data.context);

                            JSONObject requestJSON = new JSONObject();
                            // Every request parameter, including the signature, goes into the
                            // stored record.
                            Enumeration<String> enu = hall.keys();
                            while (enu.hasMoreElements()) {
                                String key = enu.nextElement();
                                requestJSON.put(key, hall.get(key));
                            }
                            long currentTimeMillis = System.currentTimeMillis();
                            // The same timestamp is used both for the inserted record and for the
                            // user's last share time.
                            db.insertShareRecord(_uid, contentUrl, requestJSON.toString(), currentTimeMillis);
                            db.updateShareTime(_uid, currentTimeMillis);

                        } else {
                            CommonUtils.debugLog("分享失败：" + result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Copies the data's fields into this processor. An empty title falls back to the app name
     * string. It needs a non-null activity, which the worker checks before calling.
     */
    private ShareProcessor bindData(ShareData data) {
        wxApi = data.wxApi;
        activity = data.activity;
        contentBody = data.contentBody;
        contentId = data.contentId;
        contentUrl = data.contentUrl;
        imagePath = data.imagePath;
        if (TextUtils.isEmpty(data.title)) {
            contentTitle = activity.getResources().getString(R.string.app_name3);
        } else {
            contentTitle = data.title;
        }
        tencent = data.tencent;
        handler = data.handler;
        oneMessage = data.oneMessage;
        return this;
    }

    @Override
    public String toString() {
        return "ShareProcessorTemplate{" + "mContentId='" + contentId + '\'' + ", mContentBody='" + contentBody + '\''
            + ", mContentUrl='" + contentUrl + '\'' + ", mContentTile='" + contentTitle + '\'' + ", oneMsg='"
            + oneMessage + '\'' + '}';
    }

    /**
     * Stop flag that another thread can set; the synchronized accessors make the change visible to
     * the worker.
     */
    public class StoppableThread extends Thread {
        private boolean stopped = false;

        public synchronized void requestStop() {
            stopped = true;
        }

        public synchronized boolean isStopped() {
            return stopped;
        }
    }
}
