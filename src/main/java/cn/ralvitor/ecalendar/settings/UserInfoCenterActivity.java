package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.tools.vip.VipChargeActivity;

/**
 * The signed-in user's centre: name and signature, with their profile and membership. Without a
 * signed-in user it hands over to the login screen.
 */
public class UserInfoCenterActivity extends EFragmentActivity implements View.OnClickListener {
    private TextView nameText;
    private TextView signatureText;
    private TextView profileRow;
    private TextView vipRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(AccountManager.getInstance(this).getUserId())) {
            startActivity(new Intent(this, RegistAndLoginActivity.class));
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        nameText = new TextView(this);
        nameText.setTextSize(20);
        nameText.setGravity(Gravity.CENTER);
        nameText.setPadding(0, 60, 0, 10);
        root.addView(nameText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        signatureText = new TextView(this);
        signatureText.setGravity(Gravity.CENTER);
        signatureText.setPadding(0, 0, 0, 40);
        root.addView(signatureText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        profileRow = addRow(root, "个人资料");
        vipRow = addRow(root, "我的会员");
        setContentView(root);
        setTheme(root);
    }

    private TextView addRow(LinearLayout root, String text) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(Color.BLACK);
        row.setBackgroundColor(Color.WHITE);
        row.setPadding(40, 36, 40, 36);
        row.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 1;
        root.addView(row, lp);
        return row;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nameText == null) {
            return;
        }
        AccountManager account = AccountManager.getInstance(this);
        String name = account.getNickName();
        nameText.setText(TextUtils.isEmpty(name) ? account.getUserName() : name);
        signatureText.setText(account.getSignature());
    }

    @Override
    public void onClick(View v) {
        if (v == profileRow) {
            startActivity(new Intent(this, UserInfoSettingsActivity.class));
        } else if (v == vipRow) {
            startActivity(new Intent(this, VipChargeActivity.class));
        }
    }
}
