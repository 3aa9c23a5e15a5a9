/*
 * Defines one surface for native feed ads from different sources: subclasses supply title, text,
 * images, an app flag and a source tag, and views report exposure and clicks back through it. The
 * four concrete methods at the end only forward to the abstract getters.
 */
package cn.ralvitor.ecalendar.tools.life.bean;

import android.view.View;

import java.util.ArrayList;

public abstract class AdData {
    /**
     * adType, displayStyle and loadTime are plain public fields with zero defaults, and no method
     * in this file reads or writes them.
     */
    public int adType = 0;
    public int displayStyle = 0;

    public long loadTime = 0;

    public abstract String getTitle();

    public abstract String getDesc();

    public abstract String getIconUrl();

    public abstract String getImgUrl();

    public abstract ArrayList<String> getImageUrls();

    public abstract boolean isApp();

    public abstract void reportExposure(View container);

    public abstract void reportClick(View ad);

    public abstract String getSource();

    // Names some feed views use for the values above.
    public String getImageUrl() { return getImgUrl(); }

    public boolean isDownloadApp() { return isApp(); }

    public String getDescription() { return getDesc(); }

    public String getSdkType() { return getSource(); }
}
