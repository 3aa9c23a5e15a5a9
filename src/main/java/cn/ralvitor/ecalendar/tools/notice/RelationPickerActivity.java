/*
 * Shows a title with the passed name, a male/female radio pair preset from the sex extra, and a
 * list of relation words. Tapping a relation returns it with the current sex choice and finishes.
 * Leaving any other way sets no result, so the caller gets RESULT_CANCELED.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Who the birthday person is to the user (for the birthday greeting SMS): a relation and a sex.
 * Result: "relation" (text) and "sex" (1 male, 0 female).
 */
public class RelationPickerActivity extends Activity {
    private static final String[] RELATIONS = {"父亲", "母亲", "爷爷", "奶奶", "外公", "外婆", "丈夫", "妻子",
            "儿子", "女儿", "兄弟", "姐妹", "朋友", "同学", "同事", "老师", "领导", "客户"};

    /**
     * Started from the fragment, so the result is delivered to that fragment's onActivityResult.
     */
    public static void start(Fragment fragment, int requestCode, String name, int sex, String relation) {
        Intent intent = new Intent(fragment.getActivity(), RelationPickerActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("sex", sex);
        intent.putExtra("relation", relation);
        fragment.startActivityForResult(intent, requestCode);
    }

    private RadioGroup sexGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        String name = getIntent().getStringExtra("name");
        // Without a name the title falls back to TA.
        title.setText(TextUtils.isEmpty(name) ? "TA是我的" : name + "是我的");
        root.addView(title);
        sexGroup = new RadioGroup(this);
        sexGroup.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton male = new RadioButton(this);
        male.setText("男");
        // Generated ids let RadioGroup.check select a button by id.
        male.setId(View.generateViewId());
        RadioButton female = new RadioButton(this);
        female.setText("女");
        female.setId(View.generateViewId());
        sexGroup.addView(male);
        sexGroup.addView(female);
        // Only 0 selects female; a missing extra or any other value selects male.
        sexGroup.check(getIntent().getIntExtra("sex", 1) == 0 ? female.getId() : male.getId());
        root.addView(sexGroup);
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, RELATIONS));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("relation", RELATIONS[position]);
                // Reads the first child, the male button: checked gives 1, otherwise 0.
                data.putExtra("sex", ((RadioButton) sexGroup.getChildAt(0)).isChecked() ? 1 : 0);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // Weight 1 with zero height makes the list fill the space under the title and the radios.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
