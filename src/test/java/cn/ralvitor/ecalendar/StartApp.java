package cn.ralvitor.ecalendar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher does and saves what shows to target/start.png:
 * {@code mvn -B test -Dtest=StartApp}. The web stand-in answers the app's requests; ECalendar
 * (through the manifest's Application) shows the splash, which, with no ad served, goes on to
 * MainActivity and its calendar tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void start() throws Exception {
        StartSteps.pauseFrames();
        ActivityController<ECalendar> splash = Robolectric.buildActivity(ECalendar.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = StartSteps.waitForNextActivity(splash.get(), Duration.ofSeconds(5));
        assertNotNull("the splash opens the next screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        StartSteps.settle(Duration.ofSeconds(3));

        View root = main.get().getWindow().getDecorView();
        StartSteps.layout(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        out.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        System.out.println("StartApp: saved " + out.getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
