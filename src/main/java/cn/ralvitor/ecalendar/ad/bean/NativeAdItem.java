package cn.ralvitor.ecalendar.ad.bean;

import java.util.ArrayList;

/**
 * A native ad delivered by an ad SDK: its texts and pictures, what a tap does (actionType) and the exposure and click reports owed to the SDK. The SDKs of this build
 * serve no ads, so the reports are kept here as state.
 */
public class NativeAdItem {
    public String title = "";
    public String desc = "";
    public String iconUrl = "";
    public String imgUrl = "";
    public ArrayList<String> imageUrls = new ArrayList<>();
    public int actionType;
    public String adSource = "";

    public boolean exposed = false;
    public int clickCount = 0;
    public long clickTime;
    public float downX, downY, upX, upY;

    public void reportExposure() {
        exposed = true;
    }

    public void setClickInfo(long time, float downX, float downY, float upX, float upY) {
        this.clickTime = time;
        this.downX = downX;
        this.downY = downY;
        this.upX = upX;
        this.upY = upY;
    }

    public void reportClick(boolean fromButton) {
        clickCount++;
    }

    public void reportClickAt(boolean fromButton, int position) {
        clickCount++;
    }
}
