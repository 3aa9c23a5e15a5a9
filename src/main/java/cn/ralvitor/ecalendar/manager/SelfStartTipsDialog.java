/*
 * Shows a dialog over this activity asking the user to enable the app's auto-start permission in
 * the phone's settings. start() launches the activity with a type; onCreate reads that type and
 * gets the settings screen name from AutoStartManager, and TipsDialog builds its text from both.
 * Back presses on both the activity and the dialog are ignored, and touches outside do not cancel
 * the dialog, so its two buttons are the only way out.
 */
package cn.ralvitor.ecalendar.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.StatisticsUtils;

public class SelfStartTipsDialog extends EFragmentActivity {

    private Activity activity;

    /**
     * Type 2 and type 3 each pick their own reminder wording. Any other value, including the
     * default 1, uses the general wording.
     */
    private int tipType = 1;

    private String appName;

    public static void start(Activity context, int type) {
        Intent intent = new Intent(context, SelfStartTipsDialog.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
        // Paired with the same call in finish(), so opening and closing use the same transition
        // setting.
        context.overridePendingTransition(-1, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.dialog_self_start_tips);
        tipType = getIntent().getIntExtra("type", 1);
        appName = AutoStartManager.getAutoStartTipTitle();
        TipsDialog tipsDialog = new TipsDialog(this);
        tipsDialog.show();
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(-1, -1);
    }

    @Override
    public void onBackPressed() {
    }

    private class TipsDialog extends Dialog implements View.OnClickListener {

        private View rootView;

        private Button okButton;

        private Button cancelButton;

        private TextView descText;

        public TipsDialog(Context context) {
            super(context, R.style.no_background_dialog);
            setContentView(R.layout.layout_self_start_tips);
            setCanceledOnTouchOutside(false);
            initViews();
        }

        @Override
        public void onClick(View v) {
            // Only the OK button logs the statistic and opens the auto-start settings. Both
            // buttons then dismiss the dialog and call close().
            if (v == okButton) {
                StatisticsUtils.onEvent("click",-801,22,0,"","");
                AutoStartManager.openAutoStartSettings(activity);
            }
            dismiss();
            close();
        }

        @Override
        public void onBackPressed() {
        }

        private void initViews() {
            rootView = findViewById(R.id.dialogRootView);
            okButton = findViewById(R.id.btn_ok);
            cancelButton = findViewById(R.id.btn_cancel);
            descText = findViewById(R.id.text_desc);
            okButton.setTextColor(AppConfig.themeColor);
            okButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            StringBuilder sb = new StringBuilder();
            if (tipType == 2) {
                sb.append("为了正常接收日程提醒，请前往手机");
            } else if (tipType == 3) {
                sb.append("为了正常接收生日、纪念日提醒，请前往手机");
            } else {
                sb.append("为了正常接收节假日等重要提醒，请前往手机");
            }

            // The settings screen name is wrapped in a font tag in the theme colour, and
            // Html.fromHtml renders it below.
            sb.append("<font color='#").append(AppSettings.getInstance(activity).getColorHexString()).append("'>")
                    .append(appName).append("</font>").append("中打开中华万年历自启动和关联启动权限");

            // From Android N onward the one-argument fromHtml is deprecated, so the flagged form
            // is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                descText.setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY));

            } else {

                descText.setText(Html.fromHtml(sb.toString()));

            }

            DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The dialog's root takes the screen width less 30 dp, converted to pixels by dip2px,
            // with height following its content.
            layoutParams.width = outMetrics.widthPixels - CommonUtils.dip2px(activity, 30.0f);
        }
    }
}
