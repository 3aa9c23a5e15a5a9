/*
 * Opens the almanac screen on its fortune tab (only_type 1) with a birth profile saved in
 * preferences. It compares what the screen shows with the fortune the rule's server route builds
 * for that profile and today's date. The first test checks the summary, wealth direction and total
 * score. The second seeds a cached response that lacks scores and checks that the screen still
 * opens and ends up with the server's direction.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.standin.ToolsRoutes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** T2: with a birth profile the fortune tab shows the server's fortune for that profile and today. */
@RunWith(RobolectricTestRunner.class)
public class YunshiFortuneTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void profileFortuneFromTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The profile must be stored before the activity is built, so the tab has one to request
        // with.
        AppPreferences2.getInstance(context).setHuangLiFeedInfoNew(
                "{\"name\":\"张三\",\"gender\":1,\"calendarType\":1,\"birthDate\":\"19900515\",\"birthTime\":\"0830\"}");
        Intent intent = new Intent(context, AlmanacActivity.class).putExtra("only_type", 1);
        AlmanacActivity activity = Robolectric.buildActivity(AlmanacActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Today's date as yyyyMMdd with Locale.ROOT, the same form as the profile's birthDate, so
        // the route is asked for the day the screen requests.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        JsonObject data = server.server().routes(ToolsRoutes.class)
                .fortune("张三", 1, "19900515", "0830", today).getAsJsonObject("data");
        String summary = data.getAsJsonObject("detail").getAsJsonObject("describes").get("summary").getAsString();
        TextView food = (TextView) activity.findViewById(R.id.tx_food);
        // Up to 400 rounds of looper idle and 25 ms sleep, stopping once tx_food shows the route's
        // detail.describes.summary.
        for (int i = 0; i < 400 && !summary.equals(food.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(summary, food.getText().toString());
        assertEquals(data.getAsJsonObject("detail").get("wealth_direction").getAsString(),
                ((TextView) activity.findViewById(R.id.tv_caiwei)).getText().toString());
        // Two more seconds of looper time pass before tv_fenshu is read, so delayed updates to the
        // score have run; it must show scores.total as plain digits.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(String.valueOf(data.getAsJsonObject("scores").get("total").getAsInt()),
                ((TextView) activity.findViewById(R.id.tv_fenshu)).getText().toString());
    }

    @Test
    public void cachedFortuneWithoutScoresOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences2.getInstance(context).setHuangLiFeedInfoNew(
                "{\"name\":\"张三\",\"gender\":1,\"calendarType\":1,\"birthDate\":\"19900515\",\"birthTime\":\"0830\"}");
        // The cached response has status 1000 and only detail.wealth_direction, with no scores
        // object, and is stamped with the current time.
        CacheManager.getInstance(context).saveCache("AlmanacView_YUNSHI",
                "{\"status\":1000,\"data\":{\"detail\":{\"wealth_direction\":\"缓存\"}}}", System.currentTimeMillis());
        Intent intent = new Intent(context, AlmanacActivity.class).putExtra("only_type", 1);
        AlmanacActivity activity = Robolectric.buildActivity(AlmanacActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        String today = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        JsonObject data = server.server().routes(ToolsRoutes.class)
                .fortune("张三", 1, "19900515", "0830", today).getAsJsonObject("data");
        String direction = data.getAsJsonObject("detail").get("wealth_direction").getAsString();
        TextView caiwei = (TextView) activity.findViewById(R.id.tv_caiwei);
        // Waits for the server's direction; a label still showing the cached 缓存 after 400 rounds
        // fails the final assert.
        for (int i = 0; i < 400 && !direction.equals(caiwei.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(direction, caiwei.getText().toString());
    }
}
