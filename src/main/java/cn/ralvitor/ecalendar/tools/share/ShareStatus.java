package cn.ralvitor.ecalendar.tools.share;

/**
 * Whether a share that left the app (to another app's share screen) finished since the page that
 * started it was last shown; that page reads and clears it in onResume to count the share.
 */
public class ShareStatus {
    public static boolean shareFinished = false;
}
