package cn.ralvitor.ecalendar.settings.skin;

import android.content.Context;

/**
 * Paths of the current skin's pictures, as SkinAssets resolves them.
 */
public class SkinManager {
    public static String getSkinFilePath(Context context, String name) {
        return SkinAssets.getUserSkinPath(context, name);
    }
}
