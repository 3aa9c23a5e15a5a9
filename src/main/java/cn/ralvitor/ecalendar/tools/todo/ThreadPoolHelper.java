package cn.ralvitor.ecalendar.tools.todo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The to-do list's background worker (one thread, so loads and writes keep their order). */
public class ThreadPoolHelper {
    public static ExecutorService executor;

    public static synchronized void init() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }
}
