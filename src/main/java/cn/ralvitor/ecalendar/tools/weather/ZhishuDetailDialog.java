/*
 * Shows one IndexItem in a title-less dialog built in code: a padded white column of three texts
 * for its name, value and advice, each with its own size and colour. setData fills the texts and
 * keeps the item for getData; a click on the column dismisses the dialog, and a touch outside
 * cancels it.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.IndexItem;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * A life index (穿衣, 雨伞 ...) in full: its name, value and advice. A tap anywhere closes it.
 */
public class ZhishuDetailDialog extends Dialog {
    private TextView nameText;
    private TextView valueText;
    private TextView descText;
    private IndexItem item;

    public ZhishuDetailDialog(Context context) {
        super(context);
        // Must come before setContentView below, because Android accepts window features only
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = CommonUtils.dip2px(context, 20);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        nameText = new TextView(context);
        nameText.setTextSize(15);
        nameText.setTextColor(Color.GRAY);
        valueText = new TextView(context);
        valueText.setTextSize(20);
        valueText.setTextColor(Color.BLACK);
        descText = new TextView(context);
        descText.setTextSize(15);
        descText.setTextColor(Color.DKGRAY);
        root.addView(nameText);
        root.addView(valueText);
        root.addView(descText);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(root);
        if (getWindow() != null) {
            // A transparent window background leaves only the white column visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(true);
    }

    public void setData(IndexItem item) {
        // The item is stored even when it is null, so getData then returns null while the texts
        // keep what the previous item put there.
        this.item = item;
        if (item == null) {
            return;
        }
        nameText.setText(item.name);
        valueText.setText(item.value);
        descText.setText(item.desc);
    }

    public IndexItem getData() {
        return item;
    }
}
