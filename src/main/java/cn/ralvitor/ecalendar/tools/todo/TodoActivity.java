/*
 * Forwards to UGCDataListActivity on page 0, passing on every extra it was started with, and
 * finishes at once so it leaves no screen of its own.
 */
package cn.ralvitor.ecalendar.tools.todo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.ralvitor.ecalendar.tools.record.UGCDataListActivity;

/** The to-do list: opens the lists screen on its to-do page (intent_pos 0). */
public class TodoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, UGCDataListActivity.class);
        intent.putExtra("intent_pos", 0);
        if (getIntent().getExtras() != null) {
            // Copied after intent_pos is set, so an intent_pos in the incoming extras replaces the
            // 0.
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
