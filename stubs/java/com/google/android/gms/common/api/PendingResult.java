// Stand-in for the Play services client class PendingResult (the result of a Google Play services
// call, to wait for or to be called back with), written for this project.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Every call in this stand-in finishes before it returns, so the result is always ready: await
 * never blocks and never times out, and setResultCallback calls back at once, on the calling
 * thread. That works the same for main-thread and worker-thread callers.
 */
public final class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public R await(long time, TimeUnit unit) {
        return mResult;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        if (callback != null) {
            callback.onResult(mResult);
        }
    }
}
