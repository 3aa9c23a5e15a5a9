package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.channel.ChannelUtils;

/**
 * About: the app's version and the user agreement.
 */
public class AboutActivity extends EFragmentActivity implements View.OnClickListener {
    private TextView protocolRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView title = new TextView(this);
        title.setText("关于我们");
        title.setTextSize(18);
        title.setPadding(0, 30, 0, 60);
        root.addView(title);
        TextView version = new TextView(this);
        version.setText("版本 " + new ChannelUtils(this).getVersionName());
        version.setPadding(0, 0, 0, 60);
        root.addView(version);
        protocolRow = new TextView(this);
        protocolRow.setText("用户协议");
        protocolRow.setTextSize(16);
        protocolRow.setTextColor(Color.BLACK);
        protocolRow.setBackgroundColor(Color.WHITE);
        protocolRow.setPadding(40, 36, 40, 36);
        protocolRow.setOnClickListener(this);
        root.addView(protocolRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        setTheme(root);
    }

    @Override
    public void onClick(View v) {
        if (v == protocolRow) {
            startActivity(new Intent(this, UserProtocolActivity.class));
        }
    }
}
