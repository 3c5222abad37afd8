// Stand-in for the Play services client interface ResultCallback (receives the result of a
// Google Play services call), written for this project.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
