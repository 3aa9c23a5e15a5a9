package cn.ralvitor.ecalendar.tools.life;

/**
 * Life interface listener
 */

public interface LifeActionListener {
    /**
     * Takes no arguments, so implementations must fetch whatever state they need themselves.
     */
    void onRefresh();
}
