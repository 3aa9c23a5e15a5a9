package cn.ralvitor.ecalendar.night;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshImageBg;
import cn.ralvitor.ecalendar.life.video.VideoPlayer;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * L23: the radio screen loads the programmes, the service plays today's one, and the sleep timer
 * pauses it when its time is up; the calendar's pull-down then shows its play scene.
 */
@RunWith(RobolectricTestRunner.class)
public class NightRadioTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void radioPlaysAndTheSleepTimerStopsIt() throws Exception {
        // Frames run only as the clock moves on (the loading spinners rotate forever).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String today = ApiUrls.wlhxBaseUrl + "/media/night/301.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(today), new ShadowMediaPlayer.MediaInfo(6000, 0));
        VideoPlayer.getInstance().reset();
        NightModeHelper.playingRadio = null;
        NightModeHelper.playView = null;
        NightPlayService service = Robolectric.buildService(NightPlayService.class).create().get();
        // The player view binds the running service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, NightPlayService.class), service.onBind(new Intent()));

        NightTalkMainActivity radio = Robolectric.buildActivity(NightTalkMainActivity.class).setup().get();
        VideoPlayer player = NightPlayService.player;
        for (int i = 0; i < 400 && !(today.equals(player.getUrl()) && player.getState() == 3); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
        assertEquals("冬夜里的一盏灯", NightModeHelper.currentItem.title);
        assertEquals(today, player.getUrl());
        assertEquals(3, player.getState());

        // Sleep timer: 10 minutes.
        Intent timer = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER");
        timer.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER", 10);
        app.sendBroadcast(timer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(10, NightModeHelper.getTimerMinutes());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 9 * 60 * 1000L);

        // The time is up.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(4, player.getState());
        assertEquals(-1, NightModeHelper.getTimerMinutes());

        // the calendar's pull-down shows the radio's play scene
        FrameLayout page = new FrameLayout(radio);
        new NightPlayController(null).showPlayView(page, new PullToRefreshImageBg(radio), null, 1, NightModeHelper.todayRadio);
        assertEquals(View.VISIBLE, ((NightPlayView) page.getChildAt(0)).getVisibility());
    }
}
