package cn.ralvitor.ecalendar.tools.locked;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;

/**
 * Asks for the note-lock pattern. The right pattern opens the lock and returns RESULT_OK; leaving
 * without it returns RESULT_CANCELED. With the extra "isReset" the right pattern goes on to the
 * create screen, so the user can draw a new one.
 */
public class UnlockGesturePasswordActivity extends EFragmentActivity {

    private GestureLockView lockView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean isReset = getIntent().getBooleanExtra("isReset", false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        title.setPadding(0, 30, 0, 30);
        title.setText(isReset ? "修改手势密码" : "验证手势密码");
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lockView = new GestureLockView(this, null);
        lockView.tipView.setText(isReset ? "请绘制原手势密码" : "请绘制手势密码");
        root.addView(lockView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setResult(RESULT_CANCELED);
        lockView.setPwdRightCallBack(new GestureLockView.RightCallback() {
            @Override
            public void onPasswordRight() {
                if (isReset) {
                    startActivity(new Intent(UnlockGesturePasswordActivity.this, CreateGesturePasswordActivity.class));
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
