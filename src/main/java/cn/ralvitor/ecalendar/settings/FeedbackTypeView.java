package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.notebook.PostManager;

import java.util.ArrayList;

/**
 * The feedback kinds to choose from (three a row); one can be picked. getSelect answers the
 * picked kind's id, or -1 while none is picked. selectId preselects a kind once the kinds arrive.
 */
public class FeedbackTypeView {
    private static final int COLUMNS = 3;
    private final Context context;
    private final LinearLayout root;
    private final ArrayList<TextView> cells = new ArrayList<>();
    private ArrayList<PostManager.Category> types = new ArrayList<>();
    private int selectedId;

    public FeedbackTypeView(Context context, int selectId) {
        this.context = context;
        this.selectedId = selectId;
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
    }

    public View getRoot() {
        return root;
    }

    public int getSelect() {
        for (PostManager.Category c : types) {
            if (c.id == selectedId) {
                return selectedId;
            }
        }
        return -1;
    }

    public void setType(ArrayList<PostManager.Category> list) {
        types = list == null ? new ArrayList<PostManager.Category>() : list;
        root.removeAllViews();
        cells.clear();
        int pad = CommonUtils.dip2px(context, 8);
        LinearLayout row = null;
        for (int i = 0; i < types.size(); i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                root.addView(row);
            }
            final PostManager.Category type = types.get(i);
            TextView cell = new TextView(context);
            cell.setText(type.name);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(pad, pad, pad, pad);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedId = type.id;
                    refresh();
                }
            });
            cells.add(cell);
            row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < cells.size(); i++) {
            boolean on = types.get(i).id == selectedId;
            types.get(i).selected = on;
            cells.get(i).setTextColor(on ? Color.WHITE : Color.parseColor("#666666"));
            cells.get(i).setBackgroundColor(on ? AppConfig.themeColor : Color.parseColor("#f4f4f4"));
        }
    }
}
