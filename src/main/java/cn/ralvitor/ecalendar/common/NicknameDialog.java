/*
 * Adds an EditText under ConfirmDialog2's message and takes over the positive button after show,
 * so a blank name keeps the dialog open and only a trimmed, non-blank name reaches the listener.
 * Finding that button depends on the card that holds the message ending with a button row whose
 * last child is the positive button.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Asks for a nickname before a first post. The name is trimmed; an empty one is refused with a
 * hint and the dialog stays open. At most 16 characters.
 */
public class NicknameDialog extends ConfirmDialog2 {
    public interface NicknameDialogListener {
        void onNicknameConfirmed(String nickname);
    }

    private static final int MAX_LENGTH = 16;
    private final EditText input;
    private NicknameDialogListener listener;

    public NicknameDialog(Context context) {
        super(context);
        setTitle("设置昵称");
        setMessage("发布前请先设置一个昵称");
        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint("请输入昵称");
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // LengthFilter keeps the field at 16 characters or fewer as text is entered.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        LinearLayout card = (LinearLayout) messageView.getParent();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(20);
        lp.rightMargin = dp(20);
        lp.bottomMargin = dp(12);
        // The field is inserted right after the message, inside the same card.
        card.addView(input, card.indexOfChild(messageView) + 1, lp);
        setNegativeButton("取消", null);
        setPositiveButton("确定", null);
    }

    public void setOnNicknameListener(NicknameDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        // The confirm button checks the name before closing, so it is wired after the base set it up.
        View ok = findPositiveButton();
        // If no button is found, the name is neither checked here nor passed to the listener.
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, "  ab  " is delivered as "ab", and a name made only of spaces
                    // is refused.
                    String name = input.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        Toast.makeText(getContext(), "昵称不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The dialog is dismissed before the listener runs.
                    dismiss();
                    if (listener != null) {
                        listener.onNicknameConfirmed(name);
                    }
                }
            });
        }
    }

    private View findPositiveButton() {
        LinearLayout card = (LinearLayout) messageView.getParent();
        // Both casts need LinearLayouts, and a view of any other type there throws
        // ClassCastException.
        LinearLayout buttons = (LinearLayout) card.getChildAt(card.getChildCount() - 1);
        return buttons.getChildAt(buttons.getChildCount() - 1);
    }
}
