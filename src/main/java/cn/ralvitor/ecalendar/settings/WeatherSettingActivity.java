/*
 * Lets the user choose how often weather refreshes. A row shows the current choice from the
 * weatherCycle string array, and tapping it opens a ChoiceDialog with those names. The chosen
 * position is converted to milliseconds and saved in AppSettings, and loadCycleIndex converts the
 * saved value back to a position, so both mappings and the array order must match. Positions 1 to
 * 5 stand for 1, 3, 6, 12 and 24 hours; position 0 stores -1.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class WeatherSettingActivity extends EFragmentActivity implements View.OnClickListener{
    
    private LinearLayout cycleLayout, rootLayout;
    private TextView cycleText;
    private ETIconButtonTextView backButton;
    private AppSettings settings;
    private String[] cycleNames;
    /**
     * Position of the stored interval in cycleNames, recomputed by loadCycleIndex before the label
     * is set and before each dialog opens.
     */
    private int cycleIndex;
    
    /**
     * Rebuilt on every tap of the cycle row; the item listener closes the dialog through this
     * field.
     */
    private ChoiceDialog cycleDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_weather_setting);
        settings = AppSettings.getInstance(this);
        cycleNames = getResources().getStringArray(R.array.weatherCycle);
        initViews();
    }
    
    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        cycleLayout = (LinearLayout) findViewById(R.id.linearLayout_widgetSettings_weatherCycle);
        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        cycleText = (TextView) findViewById(R.id.textView_widgetSettings_weatherCycle);
        setTheme(rootLayout);
        loadCycleIndex();
        cycleText.setText(cycleNames[cycleIndex]);
        cycleLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        CommonUtils.applyThemeColor(backButton, this);
        CommonUtils.applyThemeColor((TextView) findViewById(R.id.textView1), this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.linearLayout_widgetSettings_weatherCycle:
            // Re-reading the stored interval here makes the dialog preselect the value last saved,
            // including one picked in an earlier dialog.
            loadCycleIndex();
            cycleDialog = new ChoiceDialog(WeatherSettingActivity.this);
            cycleDialog.setItems(cycleNames, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stays -1 for position 0 or any position without a case, and that value is
                    // what gets saved.
                    long refreshIntervalMillis = -1;
                    // The label is updated at once from the tapped name, without re-reading
                    // AppSettings.
                    cycleText.setText(cycleNames[position]);
                    switch (position) {
                    case 1:
                        refreshIntervalMillis = 60 * 60 * 1000;
                        break;
                    case 2:
                        refreshIntervalMillis = 3 * 60 * 60 * 1000;
                        break;
                    case 3:
                        refreshIntervalMillis = 6 * 60 * 60 * 1000;
                        break;
                    case 4:
                        refreshIntervalMillis = 12 * 60 * 60 * 1000;
                        break;
                    case 5:
                        // 24 * 60 * 60 * 1000 is 86,400,000, within int range, so computing these
                        // products in int before widening to long does not overflow.
                        refreshIntervalMillis = 24 * 60 * 60 * 1000;
                        break;
                    default:
                        break;
                    }
                    settings.setRefreshIntervalMillis(refreshIntervalMillis);
                    cycleDialog.cancel();
                }
            }, cycleIndex);
            cycleDialog.show();
            break;

        default:
            break;
        }
    }
    
    /**
     * Reverse of the dialog mapping; any stored value that is not exactly one of the five
     * intervals, such as -1, maps to position 0. Example: 10,800,000 ms equals 3 * 60 * 60 * 1000
     * and gives position 2.
     */
    private void loadCycleIndex() {
        long refreshIntervalMillis = settings.getRefreshIntervalMillis();
        if (refreshIntervalMillis == 60 * 60 * 1000) cycleIndex = 1;
        else if (refreshIntervalMillis == 3 * 60 * 60 * 1000) cycleIndex = 2;
        else if (refreshIntervalMillis == 6 * 60 * 60 * 1000) cycleIndex = 3;
        else if (refreshIntervalMillis == 12 * 60 * 60 * 1000) cycleIndex = 4;
        else if (refreshIntervalMillis == 24 * 60 * 60 * 1000) cycleIndex = 5;
        else cycleIndex = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass, since this screen starts no activity for a result.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        StatisticsUtils.logEvent("page_view", -404, 15, 0, "", "");
    }
}
