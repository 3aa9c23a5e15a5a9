package cn.ralvitor.ecalendar.tools.life;

import java.util.HashMap;

/**
 * When feed views and cards last reported their exposure (millis), shared by every ETADLayout of
 * the process so the same item or card is reported at most once per window. Keys: a view's
 * "item#mode#pos#args#card" string, or a card id.
 */
public class EventCache {
    private static final HashMap<String, Long> viewTimes = new HashMap<>();
    private static final HashMap<String, Long> retainedViewTimes = new HashMap<>();
    private static final HashMap<Integer, Long> cardTimes = new HashMap<>();

    public static HashMap<String, Long> getViewTimes() {
        return viewTimes;
    }

    /** The exposures that also counted as a "stayed" view. */
    public static HashMap<String, Long> getRetainedViewTimes() {
        return retainedViewTimes;
    }

    public static HashMap<Integer, Long> getCardTimes() {
        return cardTimes;
    }
}
