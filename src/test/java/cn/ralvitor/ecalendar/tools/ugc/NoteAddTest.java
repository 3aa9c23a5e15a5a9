/*
 * Robolectric tests that UGCDataAddActivity saves notes as rows with lineType 1 in
 * ecalendarTableData, checked afterwards with raw SQL. Shared ACTION_SEND text is saved with the
 * save button, and its row must have flag 5 and isSyn 0 before the screen finishes. Text typed on
 * a note screen is saved through the dialog that the back key opens. A picture handed to the note
 * fragment is copied into AppConfig.imageDir off the main thread; once the copy is in, saving puts
 * an "<img" tag into the title.
 */
package cn.ralvitor.ecalendar.tools.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.DBManager;

/** U2: text shared to the app (ACTION_SEND) opens the note screen and is saved as a new note row; a picked picture is attached. */
@RunWith(RobolectricTestRunner.class)
public class NoteAddTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sharedTextIsSavedAsANote() {
        String shared = "明天上午十点去银行办理业务，记得带身份证";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)
                .setClass(context, UGCDataAddActivity.class);
        UGCDataAddActivity activity = Robolectric.buildActivity(UGCDataAddActivity.class, send).setup().get();
        // Runs the queued main-thread work so the screen is fully set up before the title is read.
        ShadowLooper.idleMainLooper();
        // shared text opens the note screen alone, with its plain title instead of the tab strip
        assertEquals("记事", ((TextView) activity.findViewById(R.id.tv_nav_title)).getText().toString());

        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        // The title only has to contain the shared text, which may have more around it; exactly
        // one such note row must exist.
        Cursor c = DBManager.getInstance(context).getDatabase().rawQuery(
                "select * from ecalendarTableData where lineType=1 and title like ?", new String[]{"%" + shared + "%"});
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(5, c.getInt(c.getColumnIndexOrThrow("flag")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("isSyn")));
        c.close();
        // A successful save finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newNoteSavedFromTheBackKeyDialogIsANote() {
        // selectType 1 opens the note screen directly.
        Intent open = new Intent(context, UGCDataAddActivity.class).putExtra("selectType", 1);
        UGCDataAddActivity activity = Robolectric.buildActivity(UGCDataAddActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.editText_title)).setText("周末大扫除");

        // The back key is sent straight to onKeyDown; with unsaved text it shows a dialog whose
        // note_save button saves the note.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // find returns null if no view carries the note_save label, and the click then throws.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.note_save)).performClick();
        ShadowLooper.idleMainLooper();

        // The text typed into editText_title is looked up in the note column, not in title.
        Cursor c = DBManager.getInstance(context).getDatabase().rawQuery(
                "select * from ecalendarTableData where lineType=1 and note=?", new String[]{"周末大扫除"});
        assertEquals(1, c.getCount());
        c.close();
    }

    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Depth-first search by exact text; it returns the first match or null.
        return null;
    }

    /** Drawn natively, as the start shows the app: the picture is read back from its file. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPictureIsAttachedToTheNote() throws Exception {
        File picture = new File(context.getCacheDir(), "receipt.png");
        FileOutputStream out = new FileOutputStream(picture);
        // Native graphics mode makes this a real 40 by 30 PNG that can be read back from the file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent open = new Intent(context, UGCDataAddActivity.class).putExtra("selectType", 1);
        UGCDataAddActivity activity = Robolectric.buildActivity(UGCDataAddActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.editText_title)).setText("报销单据");
        ArrayList<String> pictures = new ArrayList<>();
        // The list goes to the fragment tagged "addNoteFragment" through onActivityResult with
        // request 100, RESULT_OK and the "pictures" extra.
        pictures.add(picture.getPath());
        // what the picture picker hands back (request 100)
        activity.getSupportFragmentManager().findFragmentByTag("addNoteFragment")
                .onActivityResult(100, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra("pictures", pictures));
        // the app's copy is written off the main thread; the loading view hides when all are in
        View loading = activity.findViewById(R.id.loadingView);
        boolean done = false;
        // At most 100 rounds of a 20 ms sleep plus 100 ms of looper time. The loop is done once
        // imageDir lists at least one file and the loading view is no longer visible; list()
        // returns null while the directory is missing.
        for (int i = 0; i < 100 && !done; i++) {
            Thread.sleep(20);
            String[] copies = new File(AppConfig.imageDir).list();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            done = copies != null && copies.length > 0 && loading.getVisibility() != View.VISIBLE;
        }
        // Saves even when the wait ran out; the title check below then shows what was stored.
        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = DBManager.getInstance(context).getDatabase().rawQuery(
                "select * from ecalendarTableData where lineType=1 and note=?", new String[]{"报销单据"});
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String title = c.getString(c.getColumnIndexOrThrow("title"));
        c.close();
        // The saved title must contain an "<img" tag for the attached picture.
        assertTrue(title, title.contains("<img"));
    }
}
