package cn.ralvitor.ecalendar.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * An invisible step between a widget button and the widget: the tap opens this activity (which
 * also brings the app's process to the front, so the widget keeps being served), and it sends the
 * widget the broadcast named in the extra "actionType", then closes.
 */
public class KeepWidgetLiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent() == null ? null : getIntent().getStringExtra("actionType");
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(action);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        finish();
    }
}
