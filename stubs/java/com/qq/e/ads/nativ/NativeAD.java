/*
 * Stand-in for the GDT (Tencent ads) SDK's native ad loader (com.qq.e.ads.nativ.NativeAD).
 * There is no ad server here: every load answers, asynchronously on the main thread,
 * onNoAD, so the caller falls through to its no-ad path.
 */
package com.qq.e.ads.nativ;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class NativeAD {

    /** The SDK's "no ad filled" error code. */
    public static final int ERROR_NO_AD = 5004;

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> ads);

        void onNoAD(int errorCode);

        void onADStatusChanged(NativeADDataRef ad);

        void onADError(NativeADDataRef ad, int errorCode);
    }

    private final NativeAdListener listener;

    public NativeAD(Activity activity, String appId, String posId, NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAD(int count) {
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
