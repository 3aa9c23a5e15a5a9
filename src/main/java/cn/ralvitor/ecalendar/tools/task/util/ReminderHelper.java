package cn.ralvitor.ecalendar.tools.task.util;

/** Reminders of the phone's calendar events. */
public class ReminderHelper {

    /** One reminder: minutes before the start and the method. */
    public static class TaskReminder {
        private final int minutes;
        private final int method;

        public TaskReminder(int minutes, int method) {
            this.minutes = minutes;
            this.method = method;
        }

        public int getMinutes() {
            return minutes;
        }

        public int getMethod() {
            return method;
        }
    }
}
