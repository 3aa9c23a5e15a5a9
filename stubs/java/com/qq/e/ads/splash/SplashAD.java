/*
 * Stand-in for the GDT (Tencent ads) SDK's splash ad (com.qq.e.ads.splash.SplashAD). There is
 * no ad server here: it serves no ad. Like the SDK it answers asynchronously, on the main
 * thread, with onNoAD, so the caller falls through to its no-ad path.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class SplashAD {

    /** The SDK's "no ad filled" error code. */
    public static final int ERROR_NO_AD = 5004;

    public SplashAD(Activity activity, ViewGroup container, String appId, String posId, final SplashADListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onNoAD(ERROR_NO_AD);
                }
            });
        }
    }
}
