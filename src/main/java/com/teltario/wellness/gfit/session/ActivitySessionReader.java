/*
 * Reads one session's step, distance and calorie data through the SessionReader template. read
 * fetches the points for the session window, and processDataPoint stores each value by its data
 * type into fields of this reader. getResult then turns those fields into an ActivityInfo.
 * getResult must be called after read on the same instance, since it relies on the session times,
 * device and success flag that read sets.
 */
package com.teltario.wellness.gfit.session;

import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.gfit.GFitUtils;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

public class ActivitySessionReader extends SessionReader<ActivityInfo> {
    /**
     * The same three types are returned by getQueryDataTypes and passed to genDataSources, so the
     * data sets read back line up with the types that processDataPoint checks.
     */
    private static final DataType[] mDataTypes = new DataType[] {
            DataType.TYPE_STEP_COUNT_DELTA,
            DataType.TYPE_DISTANCE_DELTA,
            DataType.TYPE_CALORIES_EXPENDED
    };
    private int mStep = 0;
    private float mDistance = 0;
    private float mCalories = 0;

    @Override
    protected DataSource[] getQueryDataSources(DeviceInfo deviceInfo) {
        return GFitUtils.genDataSources(mDataTypes, deviceInfo,
                GFitUtils.StreamType.STREAM_STEP);
    }

    @Override
    protected DataType[] getQueryDataTypes() {
        return mDataTypes;
    }

    @Override
    protected void processDataPoint(DataPoint dataPoint) {
        final DataType type = dataPoint.getDataType();
        if (type.equals(DataType.TYPE_STEP_COUNT_DELTA)) {
            mStep = dataPoint.getValue(Field.FIELD_STEPS).asInt();
        }
        else if (type.equals(DataType.TYPE_DISTANCE_DELTA)) {
            mDistance = dataPoint.getValue(Field.FIELD_DISTANCE).asFloat();
        }
        else if (type.equals(DataType.TYPE_CALORIES_EXPENDED)) {
            // Calories are stored as ten times the reported value.
            mCalories = dataPoint.getValue(Field.FIELD_CALORIES).asFloat() * 10;
        }
    }

    @Override
    public ActivityInfo getResult() {
        ActivityInfo aInfo = null;
        // No result unless the read succeeded, a device is set and at least one step was counted;
        // for example, a session whose step point reports 0 yields null.
        if (mReadSuccess && mStep > 0 && mDeviceInfo != null) {
            // The distance cast truncates, so 1234.9 becomes 1234.
            aInfo = new ActivityInfo(new DurationInfo(mSessionStartTime, mSessionEndTime)
                    , 0
                    , mStep
                    , (int) mDistance
                    , mCalories
                    , null
                    , mDeviceInfo.getDeviceId());
        }
        return aInfo;
    }
}
