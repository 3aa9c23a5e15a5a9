/*
 * Adapts a NativeADDataRef to AdData. Text and image getters, the app flag, and exposure and click
 * reports all forward to the wrapped object, while the source tag is the fixed string "gdt". The
 * reference passed to the constructor must be non-null, because those forwarding methods
 * dereference it.
 */
package cn.ralvitor.ecalendar.tools.life.bean;

import android.view.View;

import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.ArrayList;

public class GdtAdData extends AdData {
    private NativeADDataRef nativeAd;

    public GdtAdData(NativeADDataRef nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public String getTitle() {
        return nativeAd.getTitle();
    }

    @Override
    public String getDesc() {
        return nativeAd.getDesc();
    }

    @Override
    public String getIconUrl() {
        return nativeAd.getIconUrl();
    }

    @Override
    public String getImgUrl() {
        return nativeAd.getImgUrl();
    }

    @Override
    public ArrayList<String> getImageUrls() {
        // No multi-image list is offered, so callers of getImageUrls must handle a null result.
        return null;
    }

    @Override
    public boolean isApp() {
        return nativeAd.isAPP();
    }

    @Override
    public void reportExposure(View container) {
        nativeAd.onExposured(container);
    }

    @Override
    public void reportClick(View ad) {
        nativeAd.onClicked(ad);
    }

    @Override
    public String getSource() {
        return "gdt";
    }
}
