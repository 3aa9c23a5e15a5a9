/*
 * Opens another app's launcher activity, or a web page for the "baidu" key, on behalf of the
 * caller. onCreate only builds launchIntent from the packageName and appActivityName extras. The
 * first time the window gains focus, the intent is started after 50 ms and this activity finishes.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class ThirdPartyProxyActivity extends EFragmentActivity {
    /**
     * Built in onCreate and read later in onWindowFocusChanged; it stays empty if onCreate returns
     * early.
     */
    final Intent launchIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = this.getIntent();

        final String packageName = intent.getStringExtra("packageName");
        final String appActivityName = intent.getStringExtra("appActivityName");

        if (packageName.equals("baidu")) {
            final Uri uri = Uri.parse("http://m.baidu.com?from=" + getString(R.string.baiduTradeId));
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.setData(uri);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        } else if (packageName.equals("") || appActivityName.equals("")) {
            // The empty launchIntent is still passed to startActivity once focus arrives; any
            // failure is logged and finish() still runs.
            return;// 包名或者包内的activity为空,则不做跳转
        } else {
            final ComponentName componentName = new ComponentName(packageName, appActivityName);
            launchIntent.setComponent(componentName);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Starting only after the window has focus, plus a 50 ms delay, puts the launch after
            // this activity is on screen.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        startActivity(launchIntent);
                    } catch (final Exception e) {
                        CommonUtils.log("e", "ThirdPartyProxyActivity", e.getMessage());
                    }
                    // Called after the try, so the activity closes whether or not the launch
                    // succeeded.
                    finish();
                }
            }, 50);
        }
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }
}
