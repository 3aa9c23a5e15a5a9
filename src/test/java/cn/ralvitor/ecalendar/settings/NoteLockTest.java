/*
 * Takes the note lock through its screens. Tapping the lock row in NoteBookLockedActivity with no
 * pattern set opens CreateGesturePasswordActivity for a result. The pattern is drawn twice there,
 * and the result is handed back to the settings screen, which ticks its box.
 * UnlockGesturePasswordActivity must stay open on a wrong pattern and finish on the right one.
 * With a pattern set, the same row opens the unlock screen, and an OK result removes the pattern.
 * draw feeds touch events to the first GestureLockView.PatternPad found in a window.
 */
package cn.ralvitor.ecalendar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.tools.locked.CreateGesturePasswordActivity;
import cn.ralvitor.ecalendar.tools.locked.GestureLockView;
import cn.ralvitor.ecalendar.tools.locked.UnlockGesturePasswordActivity;

/** U17: the note lock is switched on in its settings screen, refuses a wrong gesture, opens on the right one. */
@RunWith(RobolectricTestRunner.class)
public class NoteLockTest {

    @Test
    public void lockOnRefusesWrongGestureOpensOnRightOneThenOff() {
        ApplicationManager.LockManager lock = ApplicationManager.getInstance().getLockManager();
        NoteBookLockedActivity settings = Robolectric.buildActivity(NoteBookLockedActivity.class).setup().get();
        // With no pattern stored, tapping the row starts the create screen for a result instead of
        // toggling the box.
        settings.findViewById(R.id.ll_locked_set).performClick();
        ShadowActivity.IntentForResult create = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CreateGesturePasswordActivity.class.getName(), create.intent.getComponent().getClassName());

        // draw the new pattern twice (an L: 0-3-6-7)
        CreateGesturePasswordActivity createScreen = Robolectric.buildActivity(CreateGesturePasswordActivity.class, create.intent).setup().get();
        draw(createScreen, "0367");
        draw(createScreen, "0367");
        assertTrue(createScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(createScreen).getResultCode());
        // Robolectric does not deliver the finished screen's result by itself, so RESULT_OK is
        // handed to the settings screen as if creation had returned.
        shadowOf(settings).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertTrue(((CheckBox) settings.findViewById(R.id.checkBox_locked)).isChecked());
        assertTrue(lock.isPasswordSet());

        // a later run of the app starts locked
        ApplicationManager.getInstance().needGestureLock = true;
        assertTrue(lock.isLocked());
        UnlockGesturePasswordActivity unlock = Robolectric.buildActivity(UnlockGesturePasswordActivity.class).setup().get();
        // A pattern that differs from the stored one leaves the screen open and the lock on.
        draw(unlock, "0125");
        assertFalse(unlock.isFinishing());
        assertTrue(lock.isLocked());
        draw(unlock, "0367");
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(lock.isLocked());

        // switching it off asks for the pattern first, then removes it
        settings.findViewById(R.id.ll_locked_set).performClick();
        ShadowActivity.IntentForResult off = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(UnlockGesturePasswordActivity.class.getName(), off.intent.getComponent().getClassName());
        shadowOf(settings).receiveResult(off.intent, Activity.RESULT_OK, null);
        assertFalse(lock.isPasswordSet());
        assertFalse(((CheckBox) settings.findViewById(R.id.checkBox_locked)).isChecked());
    }

    @Test
    public void newPatternNeedsFourPointsDrawnTwiceAlike() {
        CreateGesturePasswordActivity create = Robolectric.buildActivity(CreateGesturePasswordActivity.class).setup().get();
        // Per the existing notes, three cells are too few and nothing is recorded; the next two
        // drawings then disagree, so no pattern is saved.
        draw(create, "012"); // too short
        draw(create, "0124");
        draw(create, "0125"); // not the same: start again
        assertFalse(create.isFinishing());
        assertFalse(ApplicationManager.getInstance().getLockManager().isPasswordSet());
        draw(create, "2468");
        draw(create, "2468");
        assertTrue(create.isFinishing());
        // The pattern is checked as the string of its cell numbers, the same string that was
        // drawn.
        assertTrue(ApplicationManager.getInstance().getLockManager().checkPassword("2468"));
    }

    /** Drags a finger over the pattern pad through the cells (0-8, row by row). */
    static void draw(Activity activity, String cells) {
        View pad = find(activity.getWindow().getDecorView());
        // Each cell is a third of the pad; cell c sits in column c % 3 and row c / 3, so cell 7 is
        // centred at (1.5w, 2.5h).
        float w = pad.getWidth() / 3f;
        float h = pad.getHeight() / 3f;
        // Every event shares one down time t; move events are stamped t + i and the up event t +
        // 20, so times keep rising for strings of up to 20 cells.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int c = cells.charAt(i) - '0';
            // The first cell starts the touch and each later cell is reached by a move, giving one
            // continuous drag.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, (c % 3 + 0.5f) * w, (c / 3 + 0.5f) * h, 0));
        }
        int last = cells.charAt(cells.length() - 1) - '0';
        // Lifting the finger at the centre of the last cell ends the gesture.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, (last % 3 + 0.5f) * w, (last / 3 + 0.5f) * h, 0));
    }

    /**
     * Depth-first search for the first PatternPad in the tree, returning null when there is none.
     */
    private static View find(View v) {
        if (v instanceof GestureLockView.PatternPad) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
