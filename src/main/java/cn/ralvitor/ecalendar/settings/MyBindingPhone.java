package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.BindPhoneActivity;

/**
 * Shows the phone bound to the account (extra "phone", shown with its middle digits hidden) and
 * lets the user bind another one (BindPhoneActivity).
 */
public class MyBindingPhone extends EFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = CommonUtils.dip2px(this, 16);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.bind_phone);
        title.setTextSize(18);
        root.addView(title);
        TextView phoneText = new TextView(this);
        String phone = getIntent().getStringExtra("phone");
        if (phone != null && phone.length() == 11) {
            phone = phone.substring(0, 3) + "****" + phone.substring(7);
        }
        phoneText.setText(phone == null ? "" : phone);
        root.addView(phoneText);
        Button change = new Button(this);
        change.setText(R.string.change_phone);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyBindingPhone.this, BindPhoneActivity.class);
                intent.putExtra("fromBind", true);
                startActivity(intent);
                close();
            }
        });
        root.addView(change);
        setContentView(root);
    }
}
