/*
 * Declares a Service whose onBind returns null, so binding yields no interface, and it overrides
 * nothing else.
 */
package com.teltario.wellness.workout;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class WorkoutMapCheckService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static final String TAG = WorkoutMapCheckService.class.getSimpleName();
}
