/*
 * Copies the bound link to the system clipboard on the handler's thread and shows a confirmation
 * toast. An empty or null link instead shows a not-supported toast and reports an error to the
 * listener. A successful copy is sent to the stats service under a fixed channel, and the
 * reportShare override then signals success to the listener.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.share.ShareData;

/**
 * Copies the share link to the clipboard.
 */
public class ClipboardShare extends ShareProcessor {
    public ClipboardShare(ShareData c1) {
        super(c1, 0);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void performShare() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(contentUrl)) {
                    CommonUtils.showToast(activity, R.string.share_not_support);
                    notifyFailure(0);
                } else {
                    // On API levels above HONEYCOMB the content-package ClipboardManager takes a
                    // ClipData; older devices use the text-package ClipboardManager's setText.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        android.content.ClipboardManager cm =
                            (android.content.ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip gets an empty label and carries only the link text.
                        ClipData data = ClipData.newPlainText("", contentUrl);
                        cm.setPrimaryClip(data);
                    } else {
                        android.text.ClipboardManager cp =
                            (android.text.ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        cp.setText(contentUrl);
                    }
                    CommonUtils.showToast(activity, R.string.copy_succuss);

                    // This one call starts the background stats report and, through the override
                    // below, calls onSuccess.
                    reportShare("ZHWNL");
                }
            }
        });
    }

    @Override
    public void reportShare(String channel) {
        super.reportShare(channel);
        // onSuccess runs right after the stats thread is started, so it does not wait for the
        // server's answer.
        if (listener != null)
            listener.onSuccess();
    }

    /**
     * The listener, if set, always receives code 0 and an empty message, whatever code is passed
     * in.
     */
    public void notifyFailure(int code) {
        if (listener != null)
            listener.onError(0, "");
    }

}
