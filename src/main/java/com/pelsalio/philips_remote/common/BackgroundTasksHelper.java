/*
 * Runs work on a fixed pool of named worker threads, or posts it to the main thread.
 * runInBackground hands work to the pool only when called on the main thread or when forced;
 * otherwise it runs the task inline on the calling thread.
 */
package com.pelsalio.philips_remote.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundTasksHelper {
    private static final String TAG = "BackgroundTasksHelper";
    private final ExecutorService executor;
    private Handler handler;

    private final AtomicInteger threadCounter = new AtomicInteger();

    public BackgroundTasksHelper(int numberOfThreads, String threadNamePrefix) {
        executor = Executors.newFixedThreadPool(numberOfThreads, r -> {
            Thread t = new Thread(r);
            // Threads are numbered from 0 in creation order, so prefix "net" gives "net.0",
            // "net.1" and so on.
            t.setName(threadNamePrefix + "." + threadCounter.getAndIncrement());
            return t;
        });
    }

    public void stop() {
        executor.shutdownNow();
    }

    public void runOnUI(Runnable r) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(r);
    }

    public void runInBackground(final Runnable runnable, boolean force) {
        if (!force && !isMain()) {
            runnable.run();
        } else {
            try {
                // If the pool rejects the task, for instance after stop, the exception is logged
                // and the task is dropped.
                executor.execute(runnable);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public void runInBackground(final Runnable runnable) {
        runInBackground(runnable, false);
    }

    public static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static long getTime() {
        // Converts milliseconds to whole seconds, truncating: 12,345 ms gives 12.
        return TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime());
    }
}
