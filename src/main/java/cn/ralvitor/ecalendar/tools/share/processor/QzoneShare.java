/*
 * Passes type 1 so the shared AppShare flow opens the QQ app's share page, and reports the share
 * under the Qzone channel.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.tools.share.ShareData;

/** Shares to Qzone, through the QQ app. */
public class QzoneShare extends AppShare {

    public QzoneShare(ShareData data, int state) {
        super(data, 1, "com.tencent.mobileqq", R.string.qq_not_installed);
    }

    @Override
    String channel() {
        return "QQ_ZONE";
    }
}
