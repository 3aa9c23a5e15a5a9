/*
 * Shows a full-screen preview of a shared screenshot, given by the "image_url" intent extra, with
 * a row of share buttons over a blurred copy of the same image. onCreate passes the activity to
 * ShareManager.setCurrentActivity, reads the URL and calls initViews. initViews binds the views,
 * wires every button to onClick and builds a ShareDialog from ShareManager's current activity;
 * loadShareImage then fills in the preview, the share text and the background. Each share button
 * only writes a type string into the dialog's shareData and then closes the page, while the close
 * button and the back key leave without writing a type.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.BitmapBlurUtils;

public class ShareScreenImageActivity extends EFragmentActivity implements View.OnClickListener {
    private ETIconButtonTextView closeButton;
    public LinearLayout lifeLayout;
    private RelativeLayout mbgLayout;
    public LinearLayout otherLayout;
    public LinearLayout qqLayout;
    public LinearLayout qzoneLayout;
    private RelativeLayout rootLayout;
    private ETNetworkImageView screenImage;
    private String imageUrl;
    public LinearLayout sinaLayout;
    public LinearLayout smsLayout;
    /**
     * Dialog built in initViews. onClick writes the chosen share type into its shareData, so it
     * must exist before any share button is handled.
     */
    private ShareDialog sd2;
    /**
     * Tips loaded from R.array.share_tips_array; loadShareImage picks one at random as the share
     * text.
     */
    private String[] tipsArray;
    private TextView titleView;
    public LinearLayout wxPyqLayout;
    public LinearLayout wxpyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_screen_image_activity);
        // initViews later reads ShareManager.getCurrentActivity to build the dialog, so this call
        // must come before it.
        ShareManager.setCurrentActivity(this);
        // May be null or empty, in which case loadShareImage finishes the activity without showing
        // anything.
        this.imageUrl = getIntent().getStringExtra("image_url");
        initViews();
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    @Override
    public boolean isScreenshotShare() {
        return false;
    }

    private void initViews() {
        this.rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        setThemeAttr(this.rootLayout);
        this.mbgLayout = (RelativeLayout) findViewById(R.id.rl_bg);
        this.titleView = (TextView) findViewById(R.id.tv_title);
        this.closeButton = (ETIconButtonTextView) findViewById(R.id.btn_close);
        CommonUtils.applyTextStyle(this.closeButton, getApplicationContext());
        CommonUtils.applyTextStyle(this.titleView, getApplicationContext());
        this.closeButton.setOnClickListener(this);
        this.screenImage = (ETNetworkImageView) findViewById(R.id.et_screen);
        this.smsLayout = (LinearLayout) findViewById(R.id.ll_sms);
        this.wxpyLayout = (LinearLayout) findViewById(R.id.ll_wxpy);
        this.wxPyqLayout = (LinearLayout) findViewById(R.id.ll_wx_pyq);
        this.sinaLayout = (LinearLayout) findViewById(R.id.ll_sina);
        this.qqLayout = (LinearLayout) findViewById(R.id.ll_qq);
        this.qzoneLayout = (LinearLayout) findViewById(R.id.ll_qzone);
        this.otherLayout = (LinearLayout) findViewById(R.id.ll_other);
        this.lifeLayout = (LinearLayout) findViewById(R.id.ll_life);
        this.smsLayout.setOnClickListener(this);
        this.wxpyLayout.setOnClickListener(this);
        this.wxPyqLayout.setOnClickListener(this);
        this.sinaLayout.setOnClickListener(this);
        this.qqLayout.setOnClickListener(this);
        this.qzoneLayout.setOnClickListener(this);
        this.otherLayout.setOnClickListener(this);
        this.lifeLayout.setOnClickListener(this);
        this.tipsArray = getResources().getStringArray(R.array.share_tips_array);
        // Without a current activity no dialog can be built, so the page finishes before sd2 is
        // created or any image is loaded.
        if (ShareManager.getCurrentActivity() == null) {
            finish();
            return;
        }
        this.sd2 = new ShareDialog(ShareManager.getCurrentActivity());
        // sd2 is configured and dismissed here, not shown; this activity's own buttons only update
        // its shareData.
        this.sd2.disableAllShare();
        this.sd2.setLifeCircle(true);
        this.sd2.dismiss();
        this.sd2.prepareShow();
        loadShareImage();
    }

    public void loadShareImage() {
        // A missing or empty URL finishes the page before the preview or any share content is set.
        if (TextUtils.isEmpty(this.imageUrl)) {
            finish();
            return;
        }
        this.screenImage.setImageUrl(this.imageUrl, -1);
        // Math.random() returns a value in [0, 1). With 5 tips the product lies between 0.0 and
        // 4.99, and the cast gives an index from 0 to 4, so the array must be non-empty.
        this.sd2.setShareContent("", this.tipsArray[(int) (Math.random() * ((double) this.tipsArray.length))], this.imageUrl, "");
        // Any failure while loading or blurring the bitmap is caught and printed. The preview
        // stays, and the background keeps whatever the layout gave it.
        try {
            // Blurred copy of the screenshot is used as the page background
            Bitmap blurBmp = BitmapBlurUtils.scaleDown(new BitmapLoader().loadBitmap(this.imageUrl, 720.0f, 1920.0f), 10);
            Bitmap blurBmp2 = BitmapBlurUtils.blur(blurBmp, 8, true);
            // setBackground exists only from API 16 (JELLY_BEAN), so older versions use the
            // deprecated setBackgroundDrawable with the same drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.mbgLayout.setBackground(new BitmapDrawable(blurBmp2));
            } else {
                this.mbgLayout.setBackgroundDrawable(new BitmapDrawable(blurBmp2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch ends in close(). The share buttons differ only in the type string written
        // to sd2.shareData first, and ll_sms and ll_other write the same string.
        switch (v.getId()) {
            case R.id.btn_close:
                close();
                return;
            case R.id.ll_other:
                this.sd2.shareData.setShareType("other_share_type");
                close();
                return;
            case R.id.ll_qq:
                this.sd2.shareData.setShareType("qq");
                close();
                return;
            case R.id.ll_qzone:
                this.sd2.shareData.setShareType("qq_zone");
                close();
                return;
            case R.id.ll_sina:
                this.sd2.shareData.setShareType("weibo");
                close();
                return;
            case R.id.ll_sms:
                this.sd2.shareData.setShareType("other_share_type");
                close();
                return;
            case R.id.ll_life:
                this.sd2.shareData.setShareType("life_circle");
                close();
                return;
            case R.id.ll_wx_pyq:
                this.sd2.shareData.setShareType("pyq");
                close();
                return;
            case R.id.ll_wxpy:
                this.sd2.shareData.setShareType("wx");
                close();
                return;
            default:
                close();
                return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the page on key-down instead of going through the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning true consumes the key, so the base class never handles this back press.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish() to affect this activity's exit transition.
        overridePendingTransition(-1, -1);
    }
}
