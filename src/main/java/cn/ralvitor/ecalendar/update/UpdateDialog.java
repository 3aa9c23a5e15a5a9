/*
 * Shows a dialog announcing a newer version and offering to download it. The constructor builds a
 * vertical layout with the message, an update button and a later button. setUpdateResult then
 * fills in the text and, when the stored force flag is set, hides "later" and blocks cancelling.
 * The update button starts a background download of the result's package and closes the dialog.
 */
package cn.ralvitor.ecalendar.update;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import suishen.mobi.market.download.DownloadMarketService;

/**
 * Tells about a newer version and offers to download it. A forced update (the installed build is
 * below the server's minimum) offers no "later". Type 1 is the check started from settings.
 */
public class UpdateDialog extends Dialog {
    private final Activity activity;
    private final int type;
    private final TextView messageText;
    private final Button laterButton;
    /**
     * Stays null until setUpdateResult runs, so download() checks it before use.
     */
    private UpdateResult updateResult;

    public UpdateDialog(final Activity activity, int type) {
        super(activity);
        this.activity = activity;
        this.type = type;
        setTitle("发现新版本");
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 30, 40, 30);
        root.setBackgroundColor(Color.WHITE);
        messageText = new TextView(activity);
        root.addView(messageText);
        Button updateButton = new Button(activity);
        updateButton.setText("立即更新");
        root.addView(updateButton);
        laterButton = new Button(activity);
        laterButton.setText("以后再说");
        root.addView(laterButton);
        setContentView(root);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download starts before the dialog closes because it needs the activity and
                // updateResult, which both outlive the dismiss.
                download();
                dismiss();
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Call this before show(). It replaces the whole message each time, and the description line
     * is added only when it is non-empty.
     */
    public void setUpdateResult(UpdateResult result) {
        updateResult = result;
        String text = "新版本：" + result.versionName;
        if (!TextUtils.isEmpty(result.description)) {
            text += "\n" + result.description;
        }
        messageText.setText(text);
        // The force decision comes from the stored UpdatePreferences flag, not from this result's
        // minVersionCode, so that flag must be saved before this call.
        boolean force = UpdatePreferences.getInstance(activity).isForceUpdate();
        laterButton.setVisibility(force ? View.GONE : View.VISIBLE);
        // When forced, the back key and outside taps cannot close the dialog either, so only the
        // update button closes it.
        setCancelable(!force);
    }

    private void download() {
        // With no result or an empty URL, it only shows a toast and starts nothing.
        if (updateResult == null || TextUtils.isEmpty(updateResult.downloadUrl)) {
            CommonUtils.showToast(activity, "暂时无法下载，请稍后再试");
            return;
        }
        CommonUtils.showToast(activity, "开始下载新版本");
        DownloadMarketService.startDownload(activity, updateResult.downloadUrl, false, AppConfig.tempDir,
                updateResult.fileSize, activity.getPackageName());
    }
}
