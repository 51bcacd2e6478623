package com.minevex.carblackbox.camera.executor;

import android.os.AsyncTask;

/**
 * Abstracts away platform-specific calls related to AsyncTask.
 */
public interface AsyncTaskExecInterface {
    <T> void execute(AsyncTask<T, ?, ?> asyncTask, T... args);
}
