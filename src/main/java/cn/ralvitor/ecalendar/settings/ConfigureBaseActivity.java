package cn.ralvitor.ecalendar.settings;

import android.os.Bundle;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;

/**
 * Base of the widget configuration screens the launcher opens when a widget is placed: they share
 * one layout (previews of each widget size over the wallpaper, a transparency slider, save/back and
 * "keep the widget updating" help links); each screen shows its own preview.
 */
public class ConfigureBaseActivity extends EFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config);
    }

    /** No unlock screen over a widget's configuration. */
    @Override
    public boolean isNeedUserInputPsw() {
        return false;
    }
}
