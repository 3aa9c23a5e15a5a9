/*
 * Inflates a single tappable row; a tap opens the list screen with intent_pos 2, the same value
 * EntryGridHolder passes for a topic entry of type 2.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.ralvitor.ecalendar.R;

public class NotePasswordHolder implements View.OnClickListener {
    private Activity activity;
    private View rootView;

    public NotePasswordHolder(Activity activity) {
        this.activity = activity;
        this.rootView = this.activity.getLayoutInflater().inflate(R.layout.layout_notice_manager_note_psd, null);
        rootView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, UGCDataListActivity.class);
        intent.putExtra("intent_pos", 2);
        activity.startActivity(intent);
    }

    public View getRootView() {
        return rootView;
    }
}
