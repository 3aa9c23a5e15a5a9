package cn.ralvitor.ecalendar.tools.life;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.MainBgView;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.StartSteps;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.testutil.Views;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C5: pulling the calendar down shows the day's picture from the server, with today's date over it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DailyPictureTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** Lays the screen out and draws it frame by frame (running the scrollers) while the clock moves on. */
    private static void run(View root, Duration duration) throws InterruptedException {
        int w = root.getResources().getDisplayMetrics().widthPixels;
        int h = root.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (long t = 0; t < duration.toMillis(); t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            root.draw(canvas);
        }
    }

    @Test
    public void pullingDownShowsTodaysPicture() throws Exception {
        // frames come only as the test moves the clock: the day list's feed footer turns without end
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // the start as the launcher makes it: the splash loads the day's pictures, then the home screen opens
        ECalendar splash = Robolectric.buildActivity(ECalendar.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = StartSteps.waitForNextActivity(splash, Duration.ofSeconds(5));
        assertNotNull("the splash goes on to the home screen", next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View root = main.getWindow().getDecorView();
        run(root, Duration.ofSeconds(3));
        MainBgView picture = Views.find(root, MainBgView.class);
        assertNotNull("the day's picture lies behind the calendar", picture);
        assertTrue("hidden until pulled", !picture.isShown());

        StartSteps.pullDown(main.findViewById(R.id.relativeLayout_pullrefresh));
        run(root, Duration.ofSeconds(1));

        assertTrue("the picture shows once pulled down", picture.isShown());
        assertEquals(1f, picture.contentText.getAlpha(), 0.01f);
        // the server's picture of today is post 3001's
        assertEquals("今天立春，家里包了春卷，配一碗小米粥。", picture.contentText.getText().toString());
        Calendar today = Calendar.getInstance();
        String date = String.format("%02d.%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        assertTrue(picture.weekText.getText().toString(), picture.weekText.getText().toString().startsWith(date));
    }
}
