package cn.ralvitor.ecalendar.tools.ugc;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.tools.notice.BirthdayQuickAddActivity;
import cn.ralvitor.ecalendar.tools.notice.NoticeDetailActivity;
import cn.ralvitor.ecalendar.tools.record.RecordFutureActivity;
import cn.ralvitor.ecalendar.tools.record.UGCDataListActivity;

@RunWith(RobolectricTestRunner.class)
public class RecordsSmokeTmpTest {
    private final ArrayList<String> fails = new ArrayList<>();

    private static void log(String s) {
        try (java.io.FileWriter w = new java.io.FileWriter("/tmp/rec/smoke.log", true)) {
            w.write(s + "\n");
        } catch (Exception ignored) {
        }
    }

    private void open(Class<? extends Activity> c, Intent i, String name) {
        try {
            i.setClass(RuntimeEnvironment.getApplication(), c);
            log("SMOKE START " + name);
            Robolectric.buildActivity(c, i).setup().get();
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            log("SMOKE OK " + name);
        } catch (Throwable t) {
            Throwable r = t;
            while (r.getCause() != null) r = r.getCause();
            StringBuilder sb = new StringBuilder("SMOKE FAIL " + name + ": " + r);
            for (StackTraceElement e : r.getStackTrace()) {
                if (e.getClassName().startsWith("cn.ralvitor")) { sb.append("\n   at ").append(e); }
            }
            log(sb);
        }
    }

    @Test
    public void smoke() {
        for (int tab = 1; tab <= 4; tab++) open(UGCDataAddActivity.class, new Intent().putExtra("selectType", tab), "add tab " + tab);
        open(UGCDataAddActivity.class, new Intent().putExtra("selectType", 3).putExtra("data_sub_catid", 1005), "add countdown");
        open(UGCDataAddActivity.class, new Intent().putExtra("selectType", 3).putExtra("data_sub_catid", 1004), "add memorial");
        open(UGCDataAddActivity.class, new Intent().putExtra("selectType", 4).putExtra("tabId", 1), "add poll alarm");
        for (int pos = 0; pos <= 5; pos++) open(UGCDataListActivity.class, new Intent().putExtra("intent_pos", pos), "list " + pos);
        open(RecordFutureActivity.class, new Intent(), "future");
        open(BirthdayQuickAddActivity.class, new Intent(), "quick birthday");
    }
}
