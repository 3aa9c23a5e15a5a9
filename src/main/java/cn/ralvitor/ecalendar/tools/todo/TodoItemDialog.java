/*
 * Builds its whole layout in code: a text box and a check box filled from the sub-item, and delete
 * and confirm buttons side by side. Both buttons dismiss the dialog first and then report through
 * the listener given to setListener. Confirm writes the edits into the same DataSubToDoBean the
 * dialog was given, so the caller sees them without copying.
 */
package cn.ralvitor.ecalendar.tools.todo;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean.DataSubToDoBean;

/**
 * Edits one sub-item of a to-do: its text, ticked or not, or deletes it. Confirm writes the text
 * (an emptied text keeps the old one) and the tick into the item and tells the listener what
 * changed.
 */
public class TodoItemDialog extends Dialog {

    /**
     * Each method receives the bean after it has been changed; onDeleted receives it unchanged.
     */
    public interface TodoItemListener {
        void onEdited(DataSubToDoBean data);

        void onDoneChanged(DataSubToDoBean data);

        void onDeleted(DataSubToDoBean data);
    }

    private final DataSubToDoBean data;
    private TodoItemListener listener;
    private final EditText textEdit;
    private final CheckBox doneBox;

    public TodoItemDialog(Context context, DataSubToDoBean data) {
        super(context);
        this.data = data;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        textEdit = new EditText(context);
        textEdit.setText(data.text);
        root.addView(textEdit);
        doneBox = new CheckBox(context);
        doneBox.setText("已完成");
        // done is an int flag where 1 means finished; any other value shows as unticked.
        doneBox.setChecked(data.done == 1);
        root.addView(doneBox);
        LinearLayout buttons = new LinearLayout(context);
        Button delete = new Button(context);
        delete.setText("删除");
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, delete only closes the dialog.
                dismiss();
                if (listener != null) {
                    listener.onDeleted(TodoItemDialog.this.data);
                }
            }
        });
        Button ok = new Button(context);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                confirm();
            }
        });
        // Zero width with weight 1 for each button splits the row evenly between the two.
        buttons.addView(delete, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }

    public void setListener(TodoItemListener listener) {
        this.listener = listener;
    }

    /** Applies the edits: the text first, then the tick. */
    public void confirm() {
        String text = textEdit.getText().toString().trim();
        // Text that is blank after trimming is ignored, and unchanged text fires no onEdited.
        if (!TextUtils.isEmpty(text) && !text.equals(data.text)) {
            data.text = text;
            if (listener != null) {
                listener.onEdited(data);
            }
        }
        // The tick is checked on its own, so one confirm can fire onEdited, onDoneChanged, both or
        // neither.
        int done = doneBox.isChecked() ? 1 : 0;
        if (done != data.done) {
            data.done = done;
            if (listener != null) {
                listener.onDoneChanged(data);
            }
        }
    }
}
