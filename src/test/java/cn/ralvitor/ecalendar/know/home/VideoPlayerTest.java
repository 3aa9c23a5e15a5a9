/*
 * Checks the know section's video lesson against the shared VideoPlayer held by KnowMediaService,
 * with Robolectric's MediaPlayer shadow playing a registered URL. setUp puts the device on Wi-Fi,
 * registers the video's media info, resets the shared player and creates the service. The first
 * test opens lesson 1031 of topic 103 and waits for the player to reach state 3 on that URL. The
 * second drives phone call states to see which pauses the end of a call undoes.
 */
package cn.ralvitor.ecalendar.know.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.life.video.VideoPlayer;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * L24: a video lesson starts its video URL in the shared video player (the platform MediaPlayer
 * gets it as its data source) and offers the full-screen toggle and the video trial notice.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * The media info registered in setUp is keyed on this exact URL, so the player's data source
     * must match it character for character.
     */
    private static final String VIDEO = ApiUrls.wlhxBaseUrl + "/media/know/1031.wav";

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() {
        KnowTestUtil.stepFrames();
        // On Wi-Fi the lesson starts on its own, with no mobile-data prompt to answer.
        KnowTestUtil.onWifi(RuntimeEnvironment.getApplication());
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; here the
        // video lasts 8000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // The player is a shared instance, so state left by an earlier test is cleared first.
        VideoPlayer.getInstance().reset();
        // Creates KnowMediaService, whose static player both tests read.
        Robolectric.buildService(KnowMediaService.class).create();
    }

    @Test
    public void videoLessonPlaysItsUrl() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowClassDetailActivity.class);
        intent.putExtra("item_id", 1031L);
        intent.putExtra("topic_id", 103L);
        KnowClassDetailActivity activity = Robolectric.buildActivity(KnowClassDetailActivity.class, intent)
                .setup().get();
        assertTrue(KnowTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both the URL and state 3 are required, so a player still on an earlier URL or
                // not yet started keeps the wait going.
                return VIDEO.equals(KnowMediaService.player.getUrl())
                        && KnowMediaService.player.getState() == 3;
            }
        }));
        // mediaPlayer is the player's private platform MediaPlayer, read by reflection to check
        // what the shadow was given.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(KnowMediaService.player, "mediaPlayer");
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_video_fullscreen).getVisibility());
        assertEquals("可免费试看8秒", ((TextView) activity.findViewById(R.id.tv_media_try)).getText().toString());
    }

    @Test
    public void callEndResumesOnlyWhatTheCallPaused() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        VideoPlayer player = KnowMediaService.player;
        // a call while nothing is playing
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A call that paused nothing must not start anything when it ends, so the state stays at
        // 1.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, player.getState());

        player.setPendingPlay(true);
        player.play(VIDEO, null);
        // idle lets the posted preparation and start run, after which the state is 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, player.getState());
        // a call pauses it, the user plays on during the call, then pauses after it
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(4, player.getState());
        // The user's start during the call takes playback back from the call, so the call's end
        // has nothing of its own to resume.
        player.start();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        player.pause();
        // the next call leaves the user's pause alone
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The state is still 4 because the pause came from the user and not from a call.
        assertEquals(4, player.getState());
    }
}
