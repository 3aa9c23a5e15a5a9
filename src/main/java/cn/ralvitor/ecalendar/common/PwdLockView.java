/*
 * Builds a white, vertically stacked panel in code: a tip line, a digits-only password field and a
 * confirm button. The button runs check, which compares the typed text with the password stored in
 * AppSettings. On a match it hands control to the callback registered through setPwdRightCallBack;
 * otherwise it clears the field and turns the tip red.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The older note lock: a typed password (setting 23) laid over the private notes. The right
 * password calls the RightCallback; a wrong one is refused with a note in the tip line.
 */
public class PwdLockView extends LinearLayout {

    public interface RightCallback {
        void onPasswordRight();
    }

    private final TextView tipView;
    private final EditText pwdEdit;
    private RightCallback rightCallback;

    public PwdLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        // A clickable view consumes the touches it receives, so taps on the panel's empty areas do
        // not reach the notes laid out beneath it.
        setClickable(true);
        setPadding(40, 60, 40, 0);
        tipView = new TextView(context);
        tipView.setGravity(Gravity.CENTER);
        tipView.setText("请输入记事密码");
        addView(tipView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pwdEdit = new EditText(context);
        // The number class with the password variation gives a digit keyboard and masks the typed
        // characters.
        pwdEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        addView(pwdEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Button okButton = new Button(context);
        okButton.setText("确定");
        addView(okButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });
    }

    private void check() {
        String saved = AppSettings.getInstance(getContext()).getPassword();
        String typed = pwdEdit.getText().toString();
        // An empty entry always counts as wrong, whatever is stored; a null stored value also
        // fails, because equals(null) returns false.
        if (typed.length() > 0 && typed.equals(saved)) {
            // On a match the view itself changes nothing, so if no callback was set the panel
            // simply stays up.
            if (rightCallback != null) {
                rightCallback.onPasswordRight();
            }
        } else {
            // The field is emptied so the next attempt starts blank; the red tip is not reset
            // here.
            pwdEdit.setText("");
            tipView.setTextColor(Color.RED);
            tipView.setText("密码错误，请重新输入");
        }
    }

    public void setPwdRightCallBack(RightCallback callback) {
        rightCallback = callback;
    }
}
