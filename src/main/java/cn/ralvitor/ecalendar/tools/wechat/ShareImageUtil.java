package cn.ralvitor.ecalendar.tools.wechat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.io.File;

/**
 * Shares a picture and/or a text straight to the WeChat app through its share pages (a chat,
 * or Moments), without the WeChat SDK. Without WeChat on the phone the user is told so.
 */
public class ShareImageUtil {

    private static final String WX_PACKAGE = "com.tencent.mm";
    private static final String WX_FRIEND_PAGE = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String WX_MOMENTS_PAGE = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

    /** To a WeChat chat: the picture when there is one, else the text. */
    public static void shareToWxFriend(Activity activity, File image, String text) {
        share(activity, WX_FRIEND_PAGE, image, text);
    }

    /** To WeChat Moments: the picture with the text as its description. */
    public static void shareToWxMoments(Activity activity, File image, String text) {
        share(activity, WX_MOMENTS_PAGE, image, text);
    }

    private static boolean isWeChatInstalled(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void share(Activity activity, String page, File image, String text) {
        if (activity == null) {
            return;
        }
        if (!isWeChatInstalled(activity)) {
            CommonUtils.showToast(activity, R.string.WXNotInstalled);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(WX_PACKAGE, page));
        Uri uri = null;
        if (image != null && image.exists()) {
            try {
                String stored = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                        image.getAbsolutePath(), image.getName(), text);
                if (stored != null) {
                    uri = Uri.parse(stored);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (uri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra("Kdescription", text == null ? "" : text);
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(text) ? "" : text);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            CommonUtils.showToast(activity, R.string.WXNotInstalled);
        }
    }
}
