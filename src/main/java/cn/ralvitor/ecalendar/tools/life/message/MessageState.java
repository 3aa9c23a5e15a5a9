/*
 * Holds one process-wide message id in a static field that starts at zero.
 */
package cn.ralvitor.ecalendar.tools.life.message;

public class MessageState {
    public static long lastMessageId = 0;
}
