/*
 * Loads records on one background thread that a blocking queue feeds. Callers enqueue load or
 * refresh tasks, the thread takes them in order and runs each against this RecordLoader, and
 * results reach RecordLoadListener on that background thread. Tasks queued before start wait in
 * the queue. stop does not interrupt the thread: it enqueues a marker, so tasks already ahead of
 * it still run. Load tasks read the callback field when they execute, so that field is state
 * shared between the enqueuing caller and the worker.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;
import android.os.Process;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordLoader {
    private Context context;
    private LinkedBlockingQueue<LoadTask> taskQueue;
    private LoaderThread loaderThread;
    private RecordLoadListener listener;
    private RecordLoader2 callback;

    public RecordLoader(Context context, RecordLoadListener listener) {
        this.context = context;
        taskQueue = new LinkedBlockingQueue<LoadTask>();
        this.listener = listener;
    }

    /**
     * Each call creates a new thread over the same queue; after stop, resume calls this again and
     * the new thread picks up whatever is still queued.
     */
    public void start() {
        loaderThread = new LoaderThread(taskQueue, this);
        loaderThread.start();
    }

    public void stop() {
        if (loaderThread != null) {
            loaderThread.requestStop();
        }
    }

    /**
     * put on this unbounded queue does not block; any exception is only printed and the task is
     * dropped.
     */
    public void enqueueRefresh(int show_all_schedule, int request_type) {
        LoadRecordTask task = new LoadRecordTask(show_all_schedule, request_type);
        try {
            CommonUtils.logDebug("refreshList····onContentChanged··········");
            taskQueue.put(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadData(int sYearMonthDay, int eYearMonthDay, int show_all_schedule, int requestOne, String groupId, RecordLoader2 loader) { enqueueLoad(sYearMonthDay, eYearMonthDay, show_all_schedule, requestOne, groupId, loader); }

    public void resume() { start(); }

    public void pause() { stop(); }

    /**
     * The loader goes into a field rather than into the task, so if enqueueLoad is called again
     * before an earlier task runs, both tasks use the newer loader.
     */
    public void enqueueLoad(int sYearMonthDay, int eYearMonthDay, int show_all_schedule, int requestOne, String groupId, RecordLoader2 loader) {
        this.callback = loader;
        LoadRecordTask task = new LoadRecordTask(sYearMonthDay, eYearMonthDay, show_all_schedule, requestOne);
        try {
            taskQueue.put(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static interface LoadTask {
        public void execute(RecordLoader owner);
    }

    private static class LoaderThread extends Thread {
        LinkedBlockingQueue<LoadTask> taskQueue;
        RecordLoader owner;

        public LoaderThread(LinkedBlockingQueue<LoadTask> taskQueue,
                            RecordLoader owner) {
            this.taskQueue = taskQueue;
            this.owner = owner;
        }

        /**
         * Placing StopTask behind the pending tasks lets the thread finish the queued work before
         * it exits.
         */
        public void requestStop() {
            try {
                CommonUtils.log("往队列塞消息····结束线程消息··········");
                taskQueue.put(new StopTask());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            CommonUtils.log("DataLoader working...");
            // Only StopTask ends this loop; an InterruptedException from take is printed and the
            // thread goes back to waiting.
            while (true) {
                try {
                    CommonUtils.logDebug("---refreshList---runLoaderThread");
                    LoadTask task = taskQueue.take();
                    if (task instanceof LoadRecordTask) {
                        CommonUtils.log("取消息，LoadUGC");
                    }
                    // The stop marker is checked before execute, so its empty execute is never
                    // called by this loop.
                    if (task instanceof StopTask) {
                        CommonUtils.log("DataLoader stop working");
                        return;
                    }
                    task.execute(owner);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Marker task that ends the loader thread
    private static class StopTask implements LoadTask {
        @Override
        public void execute(RecordLoader owner) {
        }
    }

    /**
     * This class is non-static so that execute can read the enclosing loader's callback, listener
     * and context; taskType records which constructor built the task.
     */
    private class LoadRecordTask implements LoadTask {
        private final int TYPE_LOAD = 0;
        private final int TYPE_REFRESH = 1;
        private int taskType = TYPE_LOAD;

        public int startTime;
        public int endTime;
        public int filterType;
        public int refreshType;
        public int loadFlag;

        private LoadRecordTask(int filterType, int refreshType) {
            this.filterType = filterType;
            this.refreshType = refreshType;
            taskType = TYPE_REFRESH;
        }

        private LoadRecordTask(int startTime, int endTime, int filterType, int loadFlag) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.filterType = filterType;
            this.loadFlag = loadFlag;
            taskType = TYPE_LOAD;
        }

        @Override
        public void execute(RecordLoader owner) {
            if (taskType == TYPE_LOAD) {
                // loadFlag 0 reports through onLoaded and any other value through onEventLoaded;
                // the load call is the same in both branches.
                if (loadFlag == 0) {
                    ArrayList<CalendarEvent> records = callback.loadMonthRecordsQuick(startTime, endTime, filterType, loadFlag, true, false);
                    if (listener != null) {
                        listener.onLoaded(records);
                    }
                } else {
                    ArrayList<CalendarEvent> records = callback.loadMonthRecordsQuick(startTime, endTime, filterType, loadFlag, true, false);
                    if (listener != null) {
                        listener.onEventLoaded(records);
                    }
                }

            } else if (taskType == TYPE_REFRESH) {
                // Refresh tasks ignore the start and end times and pass filterType and refreshType
                // to the shared ListRecordLoader.
                ArrayList<CalendarEvent> records = ListRecordLoader.getInstance(context).loadRecords(filterType, refreshType);
                if (listener != null) {
                    listener.onRefreshed(records);
                }
            }

        }
    }

    public interface LoadListener extends RecordLoadListener {
    }

    public interface RecordLoadListener {
        public void onRefreshed(ArrayList<CalendarEvent> records);
        public void onLoaded(ArrayList<CalendarEvent> records);
        public void onEventLoaded(ArrayList<CalendarEvent> records);
    }

}
