package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the app the way the launcher does (ECalendar, the launch screen) when WeChat asks for
 * content from it, then goes away.
 */
public class LoadingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ECalendar.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
