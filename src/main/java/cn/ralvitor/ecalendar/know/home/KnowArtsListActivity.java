/*
 * Builds a title bar and a FrameLayout container in code. Into the container it places one
 * KnowCategoryFragment for the cat_id extra, which does all loading and paging.
 */
package cn.ralvitor.ecalendar.know.home;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * "More" of a knowledge module: every article and topic of its category (cat_id, title
 * cat_name), paged like a category tab of the home.
 */
public class KnowArtsListActivity extends EFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to -1 when the extra is missing; the value goes to the fragment unchanged.
        long catId = getIntent().getLongExtra("cat_id", -1);
        String name = getIntent().getStringExtra("cat_name");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        int pad = CommonUtils.dip2px(this, 12);
        title.setPadding(pad, pad, pad, pad);
        title.setTextSize(18);
        // A missing or empty name leaves the title blank instead of showing null.
        title.setText(TextUtils.isEmpty(name) ? "" : name);
        root.addView(title);
        FrameLayout container = new FrameLayout(this);
        // The container needs an id so the fragment transaction can target it.
        container.setId(android.R.id.list_container);
        // Height 0 with weight 1 lets the list fill all the space under the title.
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // Added only on first creation. After a recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.list_container, KnowCategoryFragment.newInstance(catId));
            ft.commit();
        }
    }
}
