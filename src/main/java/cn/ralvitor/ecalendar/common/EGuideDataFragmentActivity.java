package cn.ralvitor.ecalendar.common;

import android.os.Bundle;

/**
 * Base of the add-data screen, which can be opened from the record guide with data prepared in
 * advance (GlobalState.preloadData, intent extra "preloadData"). onLeave runs once when the user
 * leaves the screen, before it is destroyed; not when it is recreated for a configuration change.
 */
public class EGuideDataFragmentActivity extends EFragmentActivity {
    /** Opened from the record guide with preloaded data. */
    protected boolean isFromGuide = false;
    private boolean left = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFromGuide = getIntent().getBooleanExtra("preloadData", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            leave();
        }
    }

    @Override
    protected void onDestroy() {
        // A configuration change recreates the screen without the user leaving it.
        if (!isChangingConfigurations()) {
            leave();
        }
        super.onDestroy();
    }

    private void leave() {
        if (!left) {
            left = true;
            onLeave();
        }
    }

    /** The user leaves the screen. */
    protected void onLeave() {
    }
}
