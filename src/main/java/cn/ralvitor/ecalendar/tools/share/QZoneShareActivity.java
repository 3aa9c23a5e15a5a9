/*
 * Starts a QZone share from an intent. launchShare copies the caller's intent and points it at
 * this activity. onCreate reads the share extras and builds a ShareDialog from them. It then sets
 * "qq_zone" as the share type on the static ShareDialog.shareData. Once a share is prepared, the
 * activity closes at its next pause.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;

public class QZoneShareActivity extends EFragmentActivity {
    // Set once the share has been handed off, so the activity closes when it loses focus
    private boolean closeOnPause = false;

    public static void share(Activity activity, Intent intent) { launchShare(activity, intent); }

    public static void launchShare(final Activity activity, final Intent intent) {
        // The copy keeps the caller's extras while leaving the caller's intent untouched.
        final Intent in = new Intent(intent);
        in.setClass(activity.getApplicationContext(), QZoneShareActivity.class);
        activity.startActivity(in);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareFromIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This flag is set only after a share was prepared, so an intent without "share" true
        // leaves the activity open.
        if (closeOnPause) {
            close();
        }
    }

    private void shareFromIntent(final Intent intent) {
        if (intent != null && intent.getBooleanExtra("share", false)) {
            final String shareContent = intent.getStringExtra("share_content");
            final String shareDes = intent.getStringExtra("share_des");
            // When the extra is absent, the share_comment drawable is used.
            final int shareDawebleId = intent.getIntExtra("share_drawable_id", R.drawable.share_comment);
            final String sharePic = intent.getStringExtra("share_pic");
            final String shareLink = intent.getStringExtra("share_link");

            final ShareDialog dialog = new ShareDialog(this);
            dialog.enableWxShare();
            dialog.dismiss();
            dialog.prepareShow();
            dialog.setShareContentWithType(shareContent, shareDes, shareDawebleId, shareLink);

            // A null or empty share_pic skips setting the picture.
            if (!TextUtils.isEmpty(sharePic)) {
                ShareDialog.shareData.setSharePic(sharePic);
            }

            ShareDialog.shareData.setShareType("qq_zone");
            closeOnPause = true;
        }
    }
}
