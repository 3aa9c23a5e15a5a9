package cn.ralvitor.ecalendar.know.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

/**
 * L20: a paid lesson of a topic the user has not bought does not play (the purchase check holds,
 * the buy frame shows); its trial lesson plays.
 */
@RunWith(RobolectricTestRunner.class)
public class KnowLessonTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() {
        KnowTestUtil.stepFrames();
        KnowTestUtil.onWifi(RuntimeEnvironment.getApplication());
        for (long id : new long[]{1011, 1012}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media(id)), new ShadowMediaPlayer.MediaInfo(8000, 0));
        }
        VideoPlayer.getInstance().reset();
        Robolectric.buildService(KnowMediaService.class).create();
    }

    private static String media(long id) {
        return ApiUrls.wlhxBaseUrl + "/media/know/" + id + ".wav";
    }

    private KnowClassDetailActivity open(long id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowClassDetailActivity.class);
        intent.putExtra("item_id", id);
        intent.putExtra("topic_id", 101L);
        final KnowClassDetailActivity activity = Robolectric.buildActivity(KnowClassDetailActivity.class, intent)
                .setup().get();
        assertTrue(KnowTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.fl_buy).getVisibility() == View.VISIBLE;
            }
        }));
        return activity;
    }

    @Test
    public void paidLessonRefusesToPlayWhileUnpaid() throws Exception {
        KnowClassDetailActivity activity = open(1012);
        activity.findViewById(R.id.img_play).performClick();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals("-1", KnowMediaService.player.getUrl());
        assertEquals(1, KnowMediaService.player.getState());
    }

    @Test
    public void trialLessonPlays() throws Exception {
        open(1011);
        assertTrue(KnowTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return KnowMediaService.player.getUrl().equals(media(1011))
                        && KnowMediaService.player.getState() == 3;
            }
        }));
    }
}
