package cn.ralvitor.ecalendar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.settings.skin.DiySkinActivity;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/** U16: a preset theme applies at once; an online skin from the server downloads and applies. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void presetThemeAppliesThenOnlineSkinDownloadsAndApplies() throws Exception {
        Context context = ApplicationManager.sContext;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the connectivity manager an active, connected Wi-Fi network, so the screen's
        // network checks see the device as online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // skinChanged is static and outlives tests, so it is cleared here; the later assertTrue
        // then proves that this click set it.
        MainActivity.skinChanged = false;

        Intent intent = new Intent(context, DiySkinActivity.class).putExtra("type", 1);
        final DiySkinActivity screen = Robolectric.buildActivity(DiySkinActivity.class, intent).setup().get();
        LinearLayout presets = (LinearLayout) screen.findViewById(R.id.ll_theme);
        assertEquals(3, presets.getChildCount()); // 12 presets, 4 a row

        // the second preset: 国潼 (icon colour E87754)
        presets.getChildAt(0).findViewById(R.id.ll_item1).performClick();
        // The click on row 0, item 1 is checked with no wait, so the test expects the preset to
        // apply synchronously.
        AppSettings settings = AppSettings.getInstance(context);
        assertEquals("bg_guotong", settings.getSkinName());
        assertEquals(Color.parseColor("#E87754"), AppConfig.themeColor);
        assertTrue(MainActivity.skinChanged);

        // online skins come from the server; the first one downloads and is applied
        final View section = screen.findViewById(R.id.ll_download);
        assertTrue(SettingsTestUtil.waitFor(new SettingsTestUtil.Check() {
            @Override
            public boolean ok() {
                return section.getVisibility() == View.VISIBLE;
            }
        }));
        LinearLayout online = (LinearLayout) screen.findViewById(R.id.ll_download_theme);
        online.getChildAt(0).findViewById(R.id.ll_item0).performClick();
        final AppSettings s = settings;
        // The download finishes off the main thread, so the stored skin name is polled, and the
        // colour and file are checked only after it matches.
        assertTrue(SettingsTestUtil.waitFor(new SettingsTestUtil.Check() {
            @Override
            public boolean ok() {
                return "bg_skin_101".equals(s.getSkinName());
            }
        }));
        assertEquals(Color.parseColor("#3F51B5"), AppConfig.themeColor);
        assertTrue(new File(AppConfig.skinDir + "bg_skin_101/skin_img_calendar_bg.jpg").exists());
        assertFalse(screen.isFinishing());
    }
}
