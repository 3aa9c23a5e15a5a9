/*
 * Resolves file names inside the folder of the currently selected skin and decodes them into
 * bitmaps, remembering each decode in a static map keyed by the full path. getUserSkinPath builds
 * the path from AppConfig.skinDir and the stored skin name, and loadSkinBitmap uses that path as
 * its cache key, so the same name under two different skins is cached as two entries.
 * clearBitmapCache empties the shared map.
 */
package cn.ralvitor.ecalendar.settings.skin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;

import java.util.HashMap;
import java.util.Map;

public class SkinAssets {

    /**
     * Drawable ids for the preset theme previews; the theme settings screen pairs entry i with the
     * i-th preset theme and caps the preset count at the 12 entries listed here.
     */
    public static int[] avatarColors = new int[] {
            R.drawable.skin_img_avatar_item_yanzhi, R.drawable.skin_img_avatar_item_guotong,
            R.drawable.skin_img_avatar_item_zhusha, R.drawable.skin_img_avatar_item_qianhong,
            R.drawable.skin_img_avatar_item_tuofen, R.drawable.skin_img_avatar_item_konglan,
            R.drawable.skin_img_avatar_item_bilan, R.drawable.skin_img_avatar_item_tailan,
            R.drawable.skin_img_avatar_item_meizi, R.drawable.skin_img_avatar_item_zhuqing,
            R.drawable.skin_img_avatar_item_liuqing, R.drawable.skin_img_avatar_item_moqing
    };

    /**
     * Shared by every caller; a decode that returns null is stored as well, so that path keeps
     * answering null until clearBitmapCache runs.
     */
    public static Map<String, Bitmap> bitmapCache = new HashMap<>();

    public static String getUserSkinPath(Context context, String name) {
        // Uses getSkinName() at call time, so the same name resolves inside whichever skin is current.
        return AppConfig.skinDir + AppSettings.getInstance(context).getSkinName() + "/" + name;
    }

    public static Bitmap loadSkinBitmap(Context context, String name) {
        String path = getUserSkinPath(context, name);
        Bitmap result;
        // containsKey rather than a null check from get, so a cached null counts as a hit and the
        // file is not decoded again.
        if (bitmapCache.containsKey(path)) {
            result = bitmapCache.get(path);
        } else {
            result = BitmapFactory.decodeFile(path);
            bitmapCache.put(path, result);
        }
        return result;
    }

    public static void clearBitmapCache() {
        bitmapCache.clear();
    }

}
