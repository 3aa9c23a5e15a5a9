/*
 * A dialog that wraps a RepeatModeView. setData decodes an item's stored cycle and cycleWeek
 * through AdvanceFormatter into a mode and value for the selector. The selector's callback updates
 * cycleType and cycleValue as the user changes them, and Confirm re-encodes them with the calendar
 * type and hands the pair to the listener. Cancel only dismisses and calls onCancel. setData shows
 * stored mode 7 as selector mode 3, and the callback maps 3 back to 7 only when calendarType is 1.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.notebook.RepeatModeView;

/**
 * Repeat of a memorial day or countdown: the repeat selector (all repeats for a solar date,
 * yearly / monthly for a lunar one). Confirm answers the stored {cycle, cycleweek} codes.
 */
public class NoticeThreadPool extends Dialog {

    public interface RepeatListener {
        void onRepeatSelected(int cycle, int cycleWeek);

        void onCancel();
    }

    private final RepeatModeView selector;
    private RepeatListener listener;
    private int cycleType;
    private int cycleValue;
    /**
     * isNormal of the shown item; 1 is solar, and any other value takes the non-solar path.
     * Defaults to 1 before setData.
     */
    private int calendarType = 1;

    public NoticeThreadPool(Context context) {
        super(context);
        selector = new RepeatModeView(context);
        selector.setOnRepeatSelectedListener(new RepeatModeView.OnRepeatSelectedListener() {
            @Override
            public void onRepeatSelected(int mode, int value) {
                // For non-solar items the value drops to 0, so only the mode is kept.
                cycleType = calendarType == 1 && mode == 3 ? 7 : mode;
                cycleValue = calendarType == 1 ? value : 0;
            }
        });
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(selector.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before submit, so the listener runs while the dialog is
                // closing.
                dismiss();
                submit();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    public void setListener(RepeatListener listener) {
        this.listener = listener;
    }

    /**
     * Same as setListener.
     */
    public void setRepeatListener(RepeatListener listener) {
        setListener(listener);
    }

    /** Shows the item's repeat. */
    public void setData(FestivalItemBean item) {
        calendarType = item.isNormal;
        // decode gives {mode, value}. These seed the fields, so Confirm with no change re-encodes
        // the loaded repeat.
        int[] types = AdvanceFormatter.decode(item.cycle, item.cycleWeek);
        cycleType = types[0];
        cycleValue = types[1];
        selector.setData(calendarType == 1 ? 0 : 1, cycleType == 7 ? 3 : cycleType, cycleValue);
    }

    public void submit() {
        // Codes come back as {cycle, cycleWeek} for storing on the item.
        int[] codes = AdvanceFormatter.encode(cycleType, cycleValue, calendarType);
        if (listener != null) {
            listener.onRepeatSelected(codes[0], codes[1]);
        }
    }
}
