package cn.ralvitor.ecalendar.manager;

/**
 * State of ads and pop-ups for this run of the app. Dialogs that pop up over the home screens set
 * the dialog flag while they are shown, so no second pop-up (banner, guide, home image) opens over
 * them; the splash records whether it has shown an ad in this run.
 */
public class AdSessionManager {
    /** Version code stored before this launch, 0 on a fresh install; set by the splash. */
    public static int previousVersionCode = 0;

    private static AdSessionManager instance = null;
    private boolean adShown = false;
    private boolean dialogShowing = false;

    public static synchronized AdSessionManager getInstance() {
        if (instance == null) {
            instance = new AdSessionManager();
        }
        return instance;
    }

    public boolean isAdShown() {
        return adShown;
    }

    public void setAdShown(boolean shown) {
        adShown = shown;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public void setDialogShowing(boolean showing) {
        dialogShowing = showing;
    }

    public boolean isShowingDialog() {
        return dialogShowing;
    }

    /** A pop-up is on screen, so nothing else may pop up now. */
    public boolean isBlocking() {
        return dialogShowing;
    }
}
