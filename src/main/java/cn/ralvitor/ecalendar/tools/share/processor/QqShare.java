package cn.ralvitor.ecalendar.tools.share.processor;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.tools.share.ShareData;

/** Shares to QQ chat, through the QQ app. */
public class QqShare extends AppShare {

    public QqShare(ShareData data, int state) {
        super(data, 0, "com.tencent.mobileqq", R.string.qq_not_installed);
    }

    @Override
    String channel() {
        return "QQ";
    }
}
