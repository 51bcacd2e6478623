/*
 * Runs each task on AsyncTask.THREAD_POOL_EXECUTOR, so tasks may run in parallel instead of one at
 * a time.
 */
package com.minevex.carblackbox.camera.executor;

import android.os.AsyncTask;

/**
 * Runs tasks on AsyncTask's thread pool.
 */
public final class DefaultAsyncTaskExecInterface implements AsyncTaskExecInterface {
    @Override
    public <T> void execute(AsyncTask<T, ?, ?> asyncTask, T... args) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }
}
