/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread shared
 * through one process-wide instance.
 */
package com.jalvarex.iposprinterservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    private static final ThreadPoolManager manager = new ThreadPoolManager();

    /**
     * With one thread, a task that blocks delays every task queued after it.
     */
    private ExecutorService service = Executors.newFixedThreadPool(1);

    private ThreadPoolManager() {
    }

    public static ThreadPoolManager getInstance() {
        return manager;
    }

    public void executeTask(Runnable runnable) {
        service.execute(runnable);
    }
}
