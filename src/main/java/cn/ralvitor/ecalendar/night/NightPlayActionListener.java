package cn.ralvitor.ecalendar.night;

/**
 * Turns the views' taps into the screen's actions: a history row plays that item, the end of the
 * countdown starts the new story, back goes back (and closes a stand-alone player), shrink
 * minimizes the player.
 */
public class NightPlayActionListener extends NightHeraldActionListener {

    @Override
    public void onHistoryItemClick(int position) {
        onItemClick(position);
    }

    @Override
    public void onBackClick() {
        onBack();
    }

    @Override
    public void onCountdownEnd() {
        onNewStoryStart();
    }

    @Override
    public void onShrinkClicked() {
        onMinimize();
    }

    @Override
    public void onBackClicked() {
        onBack();
        onClose();
    }

    /** Plays the item at this position of the radio list. */
    public void onItemClick(int position) {
    }

    /** Today's new story has started. */
    public void onNewStoryStart() {
    }

    public void onBack() {
    }

    /** The play list should be shown. */
    public void onShowPlayList() {
    }

    /** The player view shrinks back into the main page. */
    public void onMinimize() {
    }

    /** The player view is shown at full size. */
    public void onExpand() {
    }

    /** The screen holding the player should close. */
    public void onClose() {
    }
}
