/*
 * Hands the prepared share image to the in-app life publishing screen. On the handler thread it
 * reads the image path from the share data, loads the image through the image loader at two
 * widths, and starts the publish activity with the path and body text. It then reports the share
 * under the LIFE channel. If the image file does not exist, no screen opens, but the share is
 * still reported.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

import android.content.Intent;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.ecalendar.tools.life.LifePublishActivity;
import cn.ralvitor.ecalendar.tools.share.ShareData;

import java.io.File;

/**
 * Opens the life publish screen with the share image.
 */
public class LifeShare extends ShareProcessor {
    public LifeShare(ShareData c1) {
        super(c1, 1);
        platformType = 2;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void performShare() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                String tempDestPath = data.getShareImagePath();
                publishImage(tempDestPath);
                reportShare("LIFE");
            }
        });

    }

    /**
     * fileName must be non-null and have a parent directory, since getParentFile is used without a
     * null check.
     */
    private void publishImage(String fileName) {
        File localfile = new File(fileName);
        if (!localfile.getParentFile().exists()) {
            localfile.getParentFile().mkdirs();
        }
        if (localfile.exists()) {

            // Thumbnail width: the screen width less dip2px(24) and 40, divided by five. For
            // example, with a width of 1080 and dip2px returning 72, 1080 - 72 - 40 = 968 gives
            // 193.
            int margin_bottom = AppConfig.screenWidth - CommonUtils.dip2px(activity, 16 + 8) - 40;
            ImageLoaderManager.getInstance(activity).loadBitmap(fileName, margin_bottom / 5);
            // A second load at the full screen width.
            ImageLoaderManager.getInstance(activity).loadBitmap(fileName, AppConfig.screenWidth);

            Intent intent = new Intent(activity, LifePublishActivity.class);
            intent.putExtra("shareImgPath", fileName);
            intent.putExtra("flag", 0);
            intent.putExtra("isLifeShare", true);
            intent.putExtra("shareContent", contentBody);
            activity.startActivity(intent);
        }
    }

    @Override
    public void reportShare(String channel) {
        super.reportShare(channel);
    }
}
