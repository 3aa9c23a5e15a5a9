/*
 * Builds the charging-screen settings page entirely in code: a title, a checkbox for the enabled
 * flag and a radio group for the style. Each control starts from the value in ChargingPreferences,
 * and every change is written straight back there, so there is no save step.
 */
package cn.ralvitor.ecalendar.charging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * Settings of the charging screen (reached from the reminder settings): on/off and its style.
 */
public class ChargeSettingActivity extends EFragmentActivity {
    /** Opened from the charging screen itself (then closing returns there). */
    public static final String EXTRA_FROM_CHARGING = "fromCharging";

    /**
     * Passes fromCharging as the EXTRA_FROM_CHARGING extra of the started activity.
     */
    public static void launch(Activity activity, boolean fromCharging) {
        Intent intent = new Intent(activity, ChargeSettingActivity.class);
        intent.putExtra(EXTRA_FROM_CHARGING, fromCharging);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ChargingPreferences prefs = ChargingPreferences.getInstance(this);
        int pad = CommonUtils.dip2px(this, 16f);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("充电保护");
        title.setTextSize(18);
        root.addView(title);

        CheckBox enabled = new CheckBox(this);
        enabled.setText("充电时显示充电保护屏");
        // The stored state is applied before the listener is attached, so the initial check does
        // not write back to the preferences.
        enabled.setChecked(prefs.isEnabled());
        enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setEnabled(isChecked);
            }
        });
        root.addView(enabled);

        RadioGroup style = new RadioGroup(this);
        RadioButton simple = new RadioButton(this);
        // Each button needs a real id, because the group's initial check and the listener's
        // comparison both go by ids.
        simple.setId(View.generateViewId());
        simple.setText("简洁：时间和电量");
        RadioButton feed = new RadioButton(this);
        feed.setId(View.generateViewId());
        feed.setText("时间、电量和今日资讯");
        style.addView(simple);
        style.addView(feed);
        // Stored style 1 selects the feed button, and any other value selects the simple one. As
        // with the checkbox, the selection is set before the listener exists.
        style.check(prefs.getStyle() == 1 ? feed.getId() : simple.getId());
        final int feedId = feed.getId();
        style.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the feed button saves style 0.
                prefs.setStyle(checkedId == feedId ? 1 : 0);
            }
        });
        root.addView(style);
        setContentView(root);
    }
}
