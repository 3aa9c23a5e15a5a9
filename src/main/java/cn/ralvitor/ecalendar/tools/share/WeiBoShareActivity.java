/*
 * Shares text and an image to Weibo through the Weibo share SDK; start or share launch it with
 * "text" and "img" extras. onCreate shows a LoadingView, registers the SDK with a key chosen by
 * CommonUtils.getAppFlavor, and calls loadShareImage. loadShareImage treats an http or https "img"
 * value as a URL to download and any other value as a local path. shareToWeibo then builds a
 * WeiboMultiMessage and sends it. The SDK's answer comes in through onNewIntent, or through
 * onCreate after recreation. onResponse reports it with a toast and the static shareCallback, then
 * finishes. A second onResume or a tap on the loading view also finishes the activity.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.ecalendar.tools.share.processor.ShareCallback;
import cn.ralvitor.eloader.core.ImageOptions;
import cn.ralvitor.eloader.core.LoadError;
import cn.ralvitor.eloader.image.ImageLoader;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

public class WeiBoShareActivity extends EFragmentActivity implements View.OnClickListener, IWeiboHandler.Response {
    /**
     * Set from outside before launch. onResponse nulls it after its single success or failure
     * call, so each callback is notified at most once.
     */
    public static ShareCallback shareCallback;
    public LoadingView loadingView;
    private String imagePath;
    private String imageUrl;
    private String shareText;
    /**
     * Lets the first onResume pass; any later resume finishes the activity.
     */
    boolean firstResume = true;
    private IWeiboShareAPI weiboApi = null;
    /**
     * Read from the "key_share_type" extra and defaults to 1; shareToWeibo sends a request only
     * when the value is 1.
     */
    private int shareType = 1;

    public static void share(Activity activity, String text, String imagePath) { start(activity, text, imagePath); }

    public static void start(Activity activity, String text, String imagePath) {
        Intent intent = new Intent(activity, WeiBoShareActivity.class);
        intent.putExtra("text", text);
        intent.putExtra("img", imagePath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.loadingView = new LoadingView(this, null);
        setContentView(this.loadingView);
        this.loadingView.setOnClickListener(this);
        this.shareType = getIntent().getIntExtra("key_share_type", 1);
        // Flavor codes 0 to 3 each select their own key; any other code passes an empty string to
        // createWeiboAPI.
        int type = CommonUtils.getAppFlavor(this);
        String app_key = "";
        if (type == 1) {
            app_key = "WEIBO_APP_KEY_TYPE_1";
        } else if (type == 0) {
            app_key = "WEIBO_APP_KEY_TYPE_0";
        } else if (type == 2) {
            app_key = "WEIBO_APP_KEY_TYPE_2";
        } else if (type == 3) {
            app_key = "WEIBO_APP_KEY_TYPE_3";
        }
        this.weiboApi = WeiboShareSDK.createWeiboAPI(this, app_key);
        this.weiboApi.registerApp();
        // After recreation, the current intent goes to handleWeiboResponse, which can call back
        // onResponse on this activity.
        if (savedInstanceState != null) {
            this.weiboApi.handleWeiboResponse(getIntent(), this);
        }
        loadShareImage();
    }

    private void loadShareImage() {
        String dataString = getIntent().getStringExtra("img");
        if (TextUtils.isEmpty(dataString) || !(dataString.startsWith("http://") || dataString.startsWith("https://"))) {
            this.imagePath = dataString;
        } else {
            this.imageUrl = dataString;
        }
        this.shareText = getIntent().getStringExtra("text");
        // A local path is shared at once and the loading view is hidden. With no image at all,
        // shareToWeibo gets a null bitmap and the loading view stays. Otherwise the URL is
        // downloaded first, and sharing happens in the listener.
        if (!TextUtils.isEmpty(this.imagePath)) {
            shareToWeibo(null);
            this.loadingView.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(this.imageUrl)) {
            shareToWeibo(null);
        } else {
            ImageLoaderManager.getInstance(this).getImageLoader().loadImage(this.imageUrl, new ImageLoader.ImageLoadListener() {
                @Override
                public void onError(LoadError errorCode) {
                    // A failed download closes the activity without sending anything.
                    WeiBoShareActivity.this.close();
                }

                @Override
                public void onResponse(ImageLoader.ImageResult result, boolean fromCache) {
                    // A cached result is posted again as non-cached, so it takes the bitmap branch
                    // after the current callback has returned.
                    if (fromCache) {
                        // Deliver the result again once the view is ready
                        WeiBoShareActivity.this.loadingView.post(new Runnable() {
                            @Override
                            public void run() {
                                onResponse(result, false);
                            }
                        });
                    } else if (result.getBitmap() != null) {
                        WeiBoShareActivity.this.loadingView.setVisibility(View.GONE);
                        WeiBoShareActivity.this.shareToWeibo(result.getBitmap());
                    }
                }
            }, AppConfig.imageMaxWidth, ImageOptions.LoadMode.AUTO, false, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleWeiboResponse passes the SDK's answer in the new intent to onResponse, then the
        // page closes.
        this.weiboApi.handleWeiboResponse(intent, this);
        close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.firstResume) {
            this.firstResume = false;
        } else {
            finish();
        }
        CommonUtils.logDebug("WeiBoShareActivity onResume");
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        CommonUtils.logDebug("WeiBoShareActivity onResponse");
        if (baseResponse != null) {
            // Going by the toast each one shows, codes 0, 1 and 2 are success, cancel and failure;
            // other codes only drop the callback. Every path, including a null response, ends in
            // finish.
            switch (baseResponse.errCode) {
                case 0:
                    CommonUtils.showToast(this, R.string.share_success);
                    if (shareCallback != null) {
                        shareCallback.onShareSuccess();
                        shareCallback = null;
                        break;
                    }
                    break;
                case 1:
                    CommonUtils.showToast(this, R.string.share_cancel);
                    if (shareCallback != null) {
                        // Cancel and failure both report -1 and an empty message to the callback.
                        shareCallback.onShareFailed(-1, "");
                        shareCallback = null;
                        break;
                    }
                    break;
                case 2:
                    CommonUtils.showToast(this, getString(R.string.share_fail) + "Error Message: " + baseResponse.errMsg);
                    if (shareCallback != null) {
                        shareCallback.onShareFailed(-1, "");
                        shareCallback = null;
                        break;
                    }
                    break;
                default:
                    shareCallback = null;
                    break;
            }
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    private void shareToWeibo(Bitmap bitmap) {
        WeiboMultiMessage weibomessage = new WeiboMultiMessage();
        // Text is attached only when it is non-empty.
        if (!TextUtils.isEmpty(this.shareText)) {
            weibomessage.textObject = new TextObject();
            weibomessage.textObject.text = this.shareText;
        }
        BitmapLoader loader = new BitmapLoader();
        // An image object is attached in both branches. Without a local path it wraps the bitmap
        // argument, which loadShareImage passes as null when no image was given.
        if (TextUtils.isEmpty(this.imagePath)) {
            weibomessage.imageObject = new ImageObject();
            weibomessage.imageObject.setImageObject(bitmap);
        } else {
            weibomessage.imageObject = new ImageObject();
            weibomessage.imageObject.setImageObject(BitmapFactory.decodeFile(this.imagePath));
        }
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds gives each request its own transaction string.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weibomessage;
        // For any other share type nothing is sent, and the activity stays on the loading view
        // until it is tapped or resumed again.
        if (this.shareType == 1) {
            try {
                this.weiboApi.sendRequest(this, request);
            } catch (Exception e) {
                // If sending throws, the activity closes and shows the failure toast;
                // shareCallback is not told here.
                close();
                CommonUtils.showToast(this, R.string.share_fail);
            }
        }
    }
}
