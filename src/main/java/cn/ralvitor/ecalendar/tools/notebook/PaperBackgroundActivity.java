/*
 * Builds a title list in the same order as the style list, so a tapped position maps straight back
 * to its style. The entry matching the caller's current key is found in the same pass.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Chooses the note's stationery among StationeryManager's styles; the current one ("note_bg") is
 * checked. Result: "note_bg" = the chosen style's key.
 */
public class PaperBackgroundActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<StationeryManager.StationeryStyle> styles = StationeryManager.getInstance().getAllStyles(this);
        ArrayList<String> titles = new ArrayList<>();
        String current = getIntent().getStringExtra("note_bg");
        // Stays -1 when no key matches, including when note_bg is absent, and then nothing is
        // checked. A style with a null key never matches. If several keys match, the last one
        // wins.
        int checked = -1;
        for (int i = 0; i < styles.size(); i++) {
            titles.add(styles.get(i).title);
            if (styles.get(i).key != null && styles.get(i).key.equals(current)) {
                checked = i;
            }
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
        if (checked >= 0) {
            list.setItemChecked(checked, true);
        }
        // styles is final so this listener can read it. The returned key is null if the tapped
        // style has none.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("note_bg", styles.get(position).key);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(list);
    }
}
