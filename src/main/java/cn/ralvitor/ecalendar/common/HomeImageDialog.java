/*
 * Shows a full-screen, dimmed dialog holding one ad image, and reports the ad's page view,
 * impression and click. showAd binds the AdBean to the ETADLayout, picks a position code from the
 * page type, starts the image load and shows the dialog. A successful load records the ad as shown
 * in preferences, and 400 ms later message 1000 reports the impression through handlerMessage; a
 * failed load dismisses the dialog. show and dismiss keep AdSessionManager's dialog-showing flag
 * in step with visibility.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.manager.AdSessionManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.eloader.image.ETNetImageView;

public class HomeImageDialog extends Dialog implements View.OnClickListener, HandlerHelper.MessageCallback {
    private Context context;
    private AdBean adInfo;
    private int pageType = 0;
    private AppPreferences2 preferences;

    private View contentView;
    private ETNetworkImageView homeImage;
    private ImageView closeButton;
    private ETADLayout adLayout;

    /**
     * Built with this dialog as its callback, so the delayed message 1000 comes back to
     * handlerMessage.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    public HomeImageDialog(Context context) {
        super(context, R.style.no_background_dialog);
        this.context = context;
        preferences = AppPreferences2.getInstance(this.context);

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_home_image, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initViews();

        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // Dimming is applied only from API 14 up; the window is then sized to the stored screen
        // dimensions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            window.setDimAmount(0.7F);
        }
        lp.width = AppConfig.screenWidth;
        lp.height = AppConfig.screenHeight;
        window.setAttributes(lp);

        // Touches outside do not close it; the close button and the image do.
        setCanceledOnTouchOutside(false);
        setContentView(contentView);
    }

    private void initViews() {
        adLayout = (ETADLayout) contentView.findViewById(R.id.et_ad);
        LinearLayout.LayoutParams adLp = (LinearLayout.LayoutParams) adLayout.getLayoutParams();
        // The ad area is 60 dp narrower than the screen with a 3:4 width-to-height ratio; at 1080
        // px wide and density 3, that is 900 by 1200 px.
        int width = AppConfig.screenWidth - CommonUtils.dip2px(context, 60.0f);
        adLp.width = width;
        adLp.height = width * 4 / 3;
        homeImage = (ETNetworkImageView) contentView.findViewById(R.id.image_home);
        homeImage.setOnClickListener(this);
        closeButton = (ImageView) contentView.findViewById(R.id.image_close);
        closeButton.setOnClickListener(this);
    }

    /**
     * A null bean does nothing, not even showing. Types 0–4 each get a position code; any other
     * type sets none, and show() then reports no page view.
     */
    public void showAd(AdBean bean, int type) {
        if (bean != null) {
            pageType = type;
            adInfo = bean;
            adLayout.setAdInfo(adInfo.id, 18, adInfo.trackData);
            if (type == 0) {
                adLayout.setPosInfo("", "-2.1", "");
            } else if (type == 1) {
                adLayout.setPosInfo("", "-2.5", "");
            } else if (type == 2) {
                adLayout.setPosInfo("", "-2.2", "");
            } else if (type == 3) {
                adLayout.setPosInfo("", "-2.3", "");
            } else if (type == 4) {
                adLayout.setPosInfo("", "-2.4", "");
            }
            // show() runs right after the load starts, so the dialog is visible while the image
            // loads.
            homeImage.loadImage(adInfo.imageUrl, R.drawable.trans, new ETNetImageView.ImageLoadListener() {
                @Override
                public void onLoadSuccess(ETNetImageView image) {
                    preferences.setHomeImageIsShow(adInfo.id, true);
                    handler.sendEmptyMessageDelayed(1000, 400);
                }

                @Override
                public void onLoadFailed(ETNetImageView image, String url) {
                    dismiss();
                }
            });
            show();
        }
    }

    @Override
    public void show() {
        super.show();
        AdSessionManager.getInstance().setDialogShowing(true);
        // The page-view code mirrors the position code chosen in showAd for the same type.
        if (pageType == 0) {
            StatisticsUtils.reportEvent("page_view", -4, 18, 0, "-2.1", "");
        } else if (pageType == 1) {
            StatisticsUtils.reportEvent("page_view", -4, 18, 0, "-2.5", "");
        } else if (pageType == 2) {
            StatisticsUtils.reportEvent("page_view", -4, 18, 0, "-2.2", "");
        } else if (pageType == 3) {
            StatisticsUtils.reportEvent("page_view", -4, 18, 0, "-2.3", "");
        } else if (pageType == 4) {
            StatisticsUtils.reportEvent("page_view", -4, 18, 0, "-2.4", "");
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs on every dismissal, including the failed-load path, so the session flag is cleared.
        AdSessionManager.getInstance().setDialogShowing(false);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismiss();
        } else if (v == homeImage) {
            // The ad opens only when adInfo is set; the dialog dismisses either way.
            if (adInfo != null) {
                adLayout.openAd(adInfo);
            }
            dismiss();
        }
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            // The impression is reported only for message 1000, sent after a successful image
            // load.
            case 1000:
                adLayout.reportView(0, AppConfig.screenHeight);
                break;

            default:
                break;
        }
    }
}
