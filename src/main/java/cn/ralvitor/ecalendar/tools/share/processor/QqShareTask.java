package cn.ralvitor.ecalendar.tools.share.processor;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.tools.share.ShareData;

/** Shares to QQ chat (scene 0) or Qzone (scene 1), through the QQ app. */
public class QqShareTask extends AppShare {

    public QqShareTask(int scene, ShareData data, int state) {
        super(data, scene, "com.tencent.mobileqq", R.string.qq_not_installed);
    }

    @Override
    String channel() {
        return type == 1 ? "QQ_ZONE" : "QQ";
    }
}
