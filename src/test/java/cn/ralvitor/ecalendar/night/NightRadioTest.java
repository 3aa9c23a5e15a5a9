/*
 * Runs the night radio through Robolectric against the server rule. It covers the calendar's guide
 * and pull-down play scene from a full launch, the radio screen with its sleep timer, and the play
 * page receiving a new intent. Each test starts with onWifiWithTodaysAudio, which pauses frames,
 * reports Wi-Fi, registers programme 301's audio and clears the shared player and the static
 * NightModeHelper fields, since those outlive a single test. playsToday polls the main looper
 * until NightPlayService's player is on programme 301. launch waits until tonight's radio is
 * known, and frames moves the clock to run view animations.
 */
package cn.ralvitor.ecalendar.night;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.StartSteps;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.GuidePrefs;
import cn.ralvitor.ecalendar.life.video.VideoPlayer;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.testutil.Views;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * L23: the radio screen loads the programmes, the service plays today's one, and the sleep timer
 * pauses it when its time is up. C23: from the launcher, the calendar offers tonight's programme,
 * and its pull-down plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class NightRadioTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * The audio of programme 301; the media info registered for it lets the shadow MediaPlayer
     * prepare it.
     */
    private static final String TODAY = ApiUrls.wlhxBaseUrl + "/media/night/301.wav";

    /** On wifi, with programme 301's audio known. */
    private static Context onWifiWithTodaysAudio() {
        // Frames run only as the clock moves on (the loading spinners rotate forever).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Registers 6000 ms of audio with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TODAY), new ShadowMediaPlayer.MediaInfo(6000, 0));
        VideoPlayer.getInstance().reset();
        // NightModeHelper keeps these in static fields that survive between tests, so they are
        // cleared before any screen reads them.
        NightModeHelper.playingRadio = null;
        NightModeHelper.currentItem = null;
        NightModeHelper.playView = null;
        return app;
    }

    /** Lets the main thread run until the service's player plays programme 301. */
    private static VideoPlayer playsToday() throws InterruptedException {
        VideoPlayer player = NightPlayService.player;
        // Allows up to 400 rounds of 20 ms of looper time plus 25 ms of real sleep, about 8 s of
        // clock and 10 s of wall time, so background replies can arrive.
        for (int i = 0; i < 400 && !(TODAY.equals(player.getUrl()) && player.getState() == 3); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
        // Asserting after the loop turns a timeout into a failure that names the wrong URL or
        // state.
        assertEquals(TODAY, player.getUrl());
        assertEquals(3, player.getState());
        return player;
    }

    /**
     * The launcher's start: the splash, then the home screen on its calendar tab. The clock stands
     * still until tonight's radio is in (a quick network), before the calendar's arrow guide is due.
     */
    private static MainActivity launch() throws InterruptedException {
        // Cleared so the loop below waits for this launch's own radio rather than one left by an
        // earlier launch.
        NightModeHelper.todayRadio = null;
        ECalendar splash = Robolectric.buildActivity(ECalendar.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Takes the intent the splash starts and builds the home screen from it, as the launcher
        // path would.
        Intent next = StartSteps.waitForNextActivity(splash, Duration.ofSeconds(5));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // idle runs only what is already due without moving the clock, so work timed on the clock
        // stays back while the radio loads; 250 rounds of 20 ms sleep allow about 5 s.
        for (int i = 0; i < 250 && NightModeHelper.todayRadio == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StartSteps.settle(Duration.ofSeconds(1));
        return main;
    }

    /** Runs the views' animations frame by frame (drawing the screen would stop them). */
    private static void frames(Duration duration) {
        // Each step is one 16 ms frame: one second takes 63 steps, with t running from 0 to 992,
        // giving 1008 ms of clock.
        for (long t = 0; t < duration.toMillis(); t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void calendarOffersTonightsRadio() throws Exception {
        // a user who has seen the calendar's first-run guide, which would hide tonight's
        GuidePrefs.getInstance(onWifiWithTodaysAudio()).setCalendar2WeekGuide(false);
        MainActivity main = launch();
        View root = main.getWindow().getDecorView();
        NightGuideView guide = Views.find(root, NightGuideView.class);
        assertNotNull("tonight's guide on the calendar", guide);
        assertEquals("冬夜里的一盏灯", guide.mTvNightTopic.getText().toString());
        NightPlayView scene = Views.find(root, NightPlayView.class);
        // The play scene is already in the layout but stays hidden until the pull-down.
        assertEquals(View.GONE, scene.getVisibility());

        guide.mIvClose.performClick();
        // Closing animates the guide away, and only after the frames have run is it gone from the
        // view tree.
        frames(Duration.ofSeconds(1));
        assertNull("closed", Views.find(root, NightGuideView.class));

        // Dragging the calendar's pull-refresh layout reveals the play scene, which then starts
        // programme 301.
        StartSteps.pullDown(main.findViewById(R.id.relativeLayout_pullrefresh));
        StartSteps.animate(root, Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, scene.getVisibility());
        assertTrue(scene.isShown());
        playsToday();

        // iv_scale minimizes the scene; afterwards night_pull_play holds 301, and a second launch
        // shows neither the guide nor the scene.
        scene.findViewById(R.id.iv_scale).performClick();
        frames(Duration.ofSeconds(1));
        assertNull("minimized", Views.find(root, NightPlayView.class));
        assertEquals("301", AppPreferences2.getInstance(main).getString("night_pull_play", ""));

        View again = launch().getWindow().getDecorView();
        assertNull("the guide shows once", Views.find(again, NightGuideView.class));
        assertNull(Views.find(again, NightPlayView.class));
    }

    @Test
    public void radioPlaysAndTheSleepTimerStopsIt() throws Exception {
        Context app = onWifiWithTodaysAudio();
        // Opening the radio screen is enough for NightPlayService's player to start today's
        // programme.
        Robolectric.buildActivity(NightTalkMainActivity.class).setup();
        VideoPlayer player = playsToday();
        assertEquals("冬夜里的一盏灯", NightModeHelper.currentItem.title);

        // Sleep timer: 10 minutes.
        Intent timer = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER");
        // The extra shares the action's name and carries the number of minutes.
        timer.putExtra("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.NIGHTTALK.TIMER", 10);
        app.sendBroadcast(timer);
        // 20 ms of looper time delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(10, NightModeHelper.getTimerMinutes());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Requiring more than nine minutes ahead allows for the time spent since the broadcast
        // while still proving a ten-minute timer.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() > 9 * 60 * 1000L);

        // The time is up.
        alarm.operation.send();
        // The alarm's PendingIntent was sent by hand, so the timer fires now; afterwards the
        // player is paused at 4 and the timer reads -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(4, player.getState());
        assertEquals(-1, NightModeHelper.getTimerMinutes());
    }

    @Test
    public void playPageOpenedAgainShowsTheNewRadio() throws Exception {
        Intent open = new Intent(onWifiWithTodaysAudio(), NightPlayActivity.class);
        // Cleared so the loop below ends only when this page has loaded radio 301.
        NightModeHelper.currentRadio = null;
        ActivityController<NightPlayActivity> page = Robolectric.buildActivity(NightPlayActivity.class,
                new Intent(open).putExtra("night_radio_id", 301L)).setup();
        ViewGroup root = page.get().findViewById(R.id.root);
        for (int i = 0; i < 200 && NightModeHelper.currentRadio == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
        assertEquals(301, NightModeHelper.currentRadio.id);

        // newIntent delivers radio 300 to the page that is already open rather than to a new one.
        page.newIntent(new Intent(open).putExtra("night_radio_id", 300L));
        // the title shows before the service has picked the radio's programme
        for (int i = 0; i < 200 && !("月光下的小河".equals(shownTitle(root))
                && NightModeHelper.currentItem != null && NightModeHelper.currentItem.id == 300); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
        // Still exactly one child, so the page changes what its play view shows instead of adding
        // a second view.
        assertEquals(1, root.getChildCount());
        assertEquals("月光下的小河", shownTitle(root));
        assertEquals(300, NightModeHelper.currentItem.id);
    }

    private static String shownTitle(ViewGroup root) {
        // Expects the page's root to hold a NightPlayView as its first child.
        return ((NightPlayView) root.getChildAt(0)).mTvPlayTitle.getText().toString();
    }
}
