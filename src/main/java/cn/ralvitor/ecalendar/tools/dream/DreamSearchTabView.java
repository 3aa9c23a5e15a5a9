/*
 * Builds the search bar in code: a single-line keyword box that fills the width and a red "解梦"
 * button on its right. It sets only the two ids, so the page that holds it finds both views
 * through getView() and attaches its own listeners.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * The dream search bar: a keyword box (R.id.editText_dream_search, keyboard action "search") and
 * the search button (R.id.tv_dream). The page that holds it wires both.
 */
public class DreamSearchTabView {
    private final LinearLayout view;

    public DreamSearchTabView(Activity activity) {
        int pad = CommonUtils.dip2px(activity, 10);
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(pad, pad, pad, pad);
        EditText input = new EditText(activity);
        // The page locates the box by this id, so changing it breaks that lookup.
        input.setId(R.id.editText_dream_search);
        input.setHint("输入梦中的人、物、事，如：蛇");
        input.setSingleLine(true);
        // The keyboard shows a search action key; reacting to it is left to an editor action
        // listener set by the page.
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // A width of zero with weight 1 lets the box take all the space the button leaves.
        view.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView button = new TextView(activity);
        button.setId(R.id.tv_dream);
        button.setText("解梦");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.rgb(0xD0, 0x3D, 0x3D));
        // Vertical padding is half the horizontal: 10dp on the sides gives 5dp at top and bottom.
        button.setPadding(pad, pad / 2, pad, pad / 2);
        view.addView(button);
    }

    public View getView() {
        return view;
    }
}
