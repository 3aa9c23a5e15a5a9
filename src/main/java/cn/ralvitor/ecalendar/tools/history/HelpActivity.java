/*
 * A pass-through screen: it reads the tab extra, opens WebViewActivity with the matching title and
 * URL, and finishes at once.
 */
package cn.ralvitor.ecalendar.tools.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.ralvitor.ecalendar.WebViewActivity;

/**
 * Help and feedback: opens the help pages (tab 0 the questions, 1 the feedback page) in the
 * app's web screen.
 */
public class HelpActivity extends Activity {
    public static final String HELP_URL = "http://www.app.example/s_html/help/index.html";
    public static final String FEEDBACK_URL = "http://www.app.example/s_html/help/feedback.html";

    /**
     * Puts the tab into the "tab" extra that onCreate reads.
     */
    public static void start(Activity activity, int tab) {
        Intent intent = new Intent(activity, HelpActivity.class);
        intent.putExtra("tab", tab);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 0, and any value other than 1 opens the help page.
        int tab = getIntent().getIntExtra("tab", 0);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("webTitle", tab == 1 ? "意见反馈" : "帮助");
        intent.putExtra("webUrl", tab == 1 ? FEEDBACK_URL : HELP_URL);
        startActivity(intent);
        // Finishing right away keeps this empty screen off the back stack, so back returns to the
        // caller.
        finish();
    }
}
