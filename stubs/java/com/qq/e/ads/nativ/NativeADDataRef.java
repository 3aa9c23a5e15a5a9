/*
 * Stand-in for the GDT (Tencent ads) SDK's native ad item (com.qq.e.ads.nativ.NativeADDataRef).
 * The stand-in NativeAD never loads one.
 */
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {
    String getTitle();

    String getDesc();

    String getIconUrl();

    String getImgUrl();

    boolean isAPP();

    void onExposured(View view);

    void onClicked(View view);
}
