package cn.ralvitor.ecalendar.tools.share.processor;

import android.content.Intent;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.share.ShareData;

/**
 * A share target that is another app (WeChat, QQ, Qzone): it sends the link through that app's own
 * share page, and without the app on the phone it tells the listener so (message and a failed
 * result) instead of sending.
 */
abstract class AppShare extends ShareProcessor {
    private final String packageName;
    private final int notInstalledText;

    AppShare(ShareData data, int type, String packageName, int notInstalledText) {
        super(data, type);
        this.packageName = packageName;
        this.notInstalledText = notInstalledText;
    }

    @Override
    public boolean isAvailable() {
        if (CommonUtils.isAppInstalled(activity, packageName)) {
            return true;
        }
        if (listener != null) {
            String msg = activity.getString(notInstalledText);
            listener.onMessage(msg);
            listener.onResult(-1, msg);
        }
        return false;
    }

    /** The title, text and link as one plain text. */
    String shareText() {
        String body = TextUtils.isEmpty(oneMessage) ? contentBody : oneMessage;
        StringBuilder sb = new StringBuilder(contentTitle == null ? "" : contentTitle);
        if (!TextUtils.isEmpty(body)) {
            sb.append('\n').append(body);
        }
        if (!TextUtils.isEmpty(contentUrl)) {
            sb.append('\n').append(contentUrl);
        }
        return sb.toString();
    }

    @Override
    public void performShare() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
                reportShare(channel());
            }
        });
    }

    /** The channel name the share report carries. */
    abstract String channel();
}
