package cn.ralvitor.ecalendar.tools.share.processor;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.tools.share.ShareData;

/** Shares to WeChat chat (scene 0) or Moments (scene 1), through the WeChat app. */
public class WxShareTask extends AppShare {

    public WxShareTask(int scene, ShareData data, int state) {
        super(data, scene, "com.tencent.mm", R.string.wx_not_installed);
    }

    @Override
    String channel() {
        return type == 1 ? "WX_PYQ" : "WX";
    }
}
