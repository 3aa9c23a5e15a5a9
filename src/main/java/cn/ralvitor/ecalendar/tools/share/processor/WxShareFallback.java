package cn.ralvitor.ecalendar.tools.share.processor;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.tools.share.ShareData;

/** Shares to WeChat chat (scene 0 or 2) or Moments (scene 1) when the WeChat SDK share is off: the same app share page. */
public class WxShareFallback extends AppShare {

    public WxShareFallback(int scene, ShareData data, int state) {
        super(data, scene, "com.tencent.mm", R.string.wx_not_installed);
    }

    @Override
    String channel() {
        return type == 1 ? "WX_PYQ" : "WX";
    }
}
