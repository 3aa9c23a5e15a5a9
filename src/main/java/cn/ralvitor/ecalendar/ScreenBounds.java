package cn.ralvitor.ecalendar;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * The part of the screen where list content can be seen, in pixels from the top: below the
 * status bar and the 48 dp title bar (headerOffset) down to the top of the bottom tab bar
 * (bottomOffset). Ad exposure checks count only views inside it.
 */
public class ScreenBounds {
    public static int headerOffset;
    public static int bottomOffset;

    static {
        if (ApplicationManager.sContext != null) {
            AppConfig.init(ApplicationManager.sContext);
            headerOffset = CommonUtils.getStatusBarHeight(ApplicationManager.sContext)
                    + CommonUtils.dip2px(ApplicationManager.sContext, 48);
        }
        bottomOffset = AppConfig.bottomOffset > 0 ? AppConfig.bottomOffset : AppConfig.screenHeight;
    }
}
