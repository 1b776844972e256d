/*
 * Lazily creates one shared pair of executors on the first getInstance(). mainThread posts each
 * task to a Handler on the main Looper, so tasks run in order on the UI thread. networkIO is a
 * pool of three threads, so at most three background tasks run at once while more wait in its
 * queue.
 */
package com.valmeza.livingdetection.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局线程池：mainThread 在主线程执行，networkIO 在后台线程执行网络等耗时任务
 */
public class AppExecutors {
    private static AppExecutors instance;

    private final Executor mainThread;
    private final ExecutorService networkIO;

    private AppExecutors() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainThread = mainHandler::post;
        networkIO = Executors.newFixedThreadPool(3);
    }

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor mainThread() {
        return mainThread;
    }

    public ExecutorService networkIO() {
        return networkIO;
    }
}
