package cn.ralvitor.ecalendar.night;

/**
 * What the herald list (NightHeraldView) and the player (NightPlayView) report to the screen that
 * holds them. Every action does nothing until a subclass overrides it.
 */
public class NightHeraldActionListener {

    /** A row of the history list was tapped (position without list headers). */
    public void onHistoryItemClick(int position) {
    }

    /** The herald's back button was tapped. */
    public void onBackClick() {
    }

    /** The herald's share button was tapped (the view shows the share dialog itself). */
    public void onShareClick() {
    }

    /** The countdown to today's programme reached zero. */
    public void onCountdownEnd() {
    }

    /** The player's share button was tapped (the view shows the share dialog itself). */
    public void onShareClicked() {
    }

    /** The full-size player's shrink button was tapped. */
    public void onShrinkClicked() {
    }

    /** The player's back button was tapped. */
    public void onBackClicked() {
    }
}
