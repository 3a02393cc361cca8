package com.yd.elvetia.gameboxlib.impl.threadpool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The library's worker threads for network requests, and a hop to the main thread.
 */
public class DxOptThreadPool {
    private static final int INITIAL_POOL_SIZE = 2;
    private static final int ENLARGED_POOL_SIZE = 6;
    private static volatile DxOptThreadPool instance;

    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(INITIAL_POOL_SIZE,
            INITIAL_POOL_SIZE, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public static DxOptThreadPool getInstance() {
        if (instance == null) {
            synchronized (DxOptThreadPool.class) {
                if (instance == null) {
                    instance = new DxOptThreadPool();
                }
            }
        }
        return instance;
    }

    /** Room for the queue's polling beside the other requests. */
    public void enlargePoolSize() {
        // The maximum goes first: a core size above the maximum is refused.
        mExecutor.setMaximumPoolSize(ENLARGED_POOL_SIZE);
        mExecutor.setCorePoolSize(ENLARGED_POOL_SIZE);
    }

    /** Runs the task on a worker thread. */
    public void addTask(Runnable task) {
        mExecutor.execute(task);
    }

    /** Runs the task on the main thread. */
    public void addUiTask(Runnable task) {
        mUiHandler.post(task);
    }
}
