package com.renlenex.studio.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * AsyncTask without parameters or progress. execute() runs onPreExecute on the calling thread,
 * doInBackground on one shared background thread (tasks run one after another, in the order they
 * were started), then onPostExecute with its result on the main thread.
 */
public abstract class ModernAsyncTask {
    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ModernAsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract Object doInBackground();

    protected void onPreExecute() {
    }

    /**
     * Runs on the main thread once doInBackground has returned.
     */
    protected void onPostExecute(Object result) {
    }

    protected void onCancelled() {
    }

    public final void execute() {
        onPreExecute();
        SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
