/*
 * Contract for a device connection: observers registered through it get onChanged with an
 * application context, alongside calls to connect, measure activity, sync and release.
 */
package com.teltario.wellness.devicemgr;

import android.content.Context;

public interface DeviceLayer {
    /**
     * Workout indexes related attributes.
     */
    static final int WORKOUT_TYPE_RUN = 0;
    
    void registerDeviceObserver(DeviceObserver o);
    void unregisterDeviceObserver(DeviceObserver o);
    void measureActivity(Context appContext); 
    void sync(Context appContext);
    void connect();
    void disconnect();
    boolean isConnected();
    void release();
    
    interface DeviceObserver {
        void onChanged(Context appContext);
    }
}
