package cn.ralvitor.ecalendar.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The single background thread on which alarm broadcasts are handled, one after the other, so
 * two alarms that fire together never read and write the alarm data at the same time.
 */
public class EventCache {
    private static ExecutorService executor;

    public static synchronized void execute(Runnable task) {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }
}
