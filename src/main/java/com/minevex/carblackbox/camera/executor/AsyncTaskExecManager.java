package com.minevex.carblackbox.camera.executor;

import com.minevex.carblackbox.camera.common.PlatformSupportManager;

/**
 * Android-version agnostic way to access new methods on AsyncTask objects.
 */
public final class AsyncTaskExecManager extends PlatformSupportManager<AsyncTaskExecInterface> {

    /**
     * Hands the interface type and a DefaultAsyncTaskExecInterface instance to
     * PlatformSupportManager.
     */
    public AsyncTaskExecManager() {
        super(AsyncTaskExecInterface.class, new DefaultAsyncTaskExecInterface());
    }

}
