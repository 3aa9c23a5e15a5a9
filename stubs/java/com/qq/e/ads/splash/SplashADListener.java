/*
 * Stand-in for the GDT (Tencent ads) SDK's splash listener (com.qq.e.ads.splash).
 */
package com.qq.e.ads.splash;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(int errorCode);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);
}
