/*
 * Holds one session's time window on one device. The batch reader asks inRange for each data
 * point, passes the points that match to addDataPoint, and later calls parseTo for the result.
 */
package com.teltario.wellness.gfit.session;

import com.teltario.wellness.data.DeviceInfo;
import com.google.android.gms.fitness.data.DataPoint;

import java.util.concurrent.TimeUnit;

public abstract class SessionBase<T> {
    protected final String TAG = getClass().getSimpleName();
    protected DeviceInfo mDevice;
    protected long mStart;
    protected long mEnd;

    public SessionBase(DeviceInfo device, long start, long end) {
        mDevice = device;
        mStart = start;
        mEnd = end;
    }

    public boolean inRange(DataPoint dataPoint) {
        boolean ret = false;
        if(dataPoint != null) {
            final long start = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
            final long end = dataPoint.getEndTime(TimeUnit.MILLISECONDS);
            // Both ends are inclusive and the point must lie wholly inside; with a window of 1000
            // to 5000 ms, a point from 900 to 1200 is rejected.
            ret = start >= mStart && end <= mEnd;
        }
        return ret;
    }

    public long getDeviceId() {
        // Returns -1 when no device is set.
        return mDevice != null ? mDevice.getDeviceId() : -1;
    }

    // Derived class needs to implement the following two functions
    public abstract void addDataPoint(DataPoint dataPoint);
    public abstract T parseTo();
}
