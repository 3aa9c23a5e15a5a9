/*
 * Keeps one shared instance that fetches ad JSON from PeacockManager, parses it into an AdList,
 * takes the first ad that has an image URL and loads that image asynchronously. The ad and its
 * bitmap are published together only after the image arrives; only then is the caller's listener
 * notified. Each load first clears the previous result, so the getters return null until a new
 * image succeeds. reportView and reportClick send statistics only for the ad currently held, and
 * release drops the shared instance so the next getInstance builds a fresh one.
 */
package cn.ralvitor.ecalendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.eloader.core.ImageOptions;
import cn.ralvitor.eloader.core.LoadError;
import cn.ralvitor.eloader.image.ImageLoader;
import cn.psea.sdk.PeacockManager;

public class HolidayAdManager {

    public interface OnAdLoadListener {
        void onAdLoaded();
    }

    private Context mContext;
    public static HolidayAdManager mInstance;

    private Bitmap mHolidayBitmap;
    private AdBean mHolidayAd;

    /**
     * The first call creates the instance from the application context, so it does not hold on to
     * the caller's activity; later calls ignore their argument.
     */
    public static HolidayAdManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HolidayAdManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private HolidayAdManager(Context context) {
        mContext = context;
    }

    // 可能为空、也可能被回收
    public Bitmap getHolidayBitmap() {
        // A recycled bitmap is reported as null, so callers only need a null check.
        if (mHolidayBitmap != null && !mHolidayBitmap.isRecycled()) {
            return mHolidayBitmap;
        }
        return null;
    }

    // 可能为空
    public AdBean getHolidayAd() {
        return mHolidayAd;
    }

    public void load(final OnAdLoadListener listener) {
        // Clearing before the fetch means that while a load is in flight, or when it finds no
        // usable ad, the getters return null rather than the previous ad.
        mHolidayAd = null;
        mHolidayBitmap = null;
        String adJson = PeacockManager.getInstance(mContext, AppConfig.peacockAppKey).getCommonADJSONData(mContext, 36, "holiday");
        if (!TextUtils.isEmpty(adJson)) {
            final AdList adList = AdList.parse(adJson, AppPreferences2.getInstance(mContext));
            if (adList.ads != null && adList.ads.size() > 0) {
                // Only the first ad in the parsed list is used; any others are ignored.
                final AdBean ad = adList.ads.get(0);
                if (ad != null && !TextUtils.isEmpty(ad.imageUrl)) {
                    ImageLoaderManager.getInstance(mContext).getImageLoader().loadImage(ad.imageUrl, new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageResult imageResult, boolean immediate) {
                            // A response without a bitmap changes nothing and does not call the
                            // listener.
                            if (imageResult.getBitmap() != null) {
                                mHolidayAd = ad;
                                mHolidayBitmap = imageResult.getBitmap();
                                if (listener != null) {
                                    listener.onAdLoaded();
                                }
                            }
                        }

                        @Override
                        public void onError(LoadError loadError) {
                            // A failed image load leaves both fields null and does not call the
                            // listener.
                            mHolidayAd = null;
                            mHolidayBitmap = null;
                        }
                    }, AppConfig.imageMaxWidth, ImageOptions.LoadMode.AUTO, false, true);
                }
            }
        }
    }

    public static void release() {
        mInstance = null;
    }

    public void reportView() {
        // Nothing is reported when no ad has finished loading.
        if (mHolidayAd != null)
            StatisticsUtils.reportAdEvent("view", mHolidayAd.id, 99, mHolidayAd.trackingInfo, "", "");
    }

    public void reportClick() {
        if (mHolidayAd != null)
            StatisticsUtils.reportAdEvent("click", mHolidayAd.id, 99, mHolidayAd.trackingInfo, "", "");
    }
}
