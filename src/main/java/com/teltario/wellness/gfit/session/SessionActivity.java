/*
 * Collects the step, distance and calorie points that fall inside one session and builds an
 * ActivityInfo from them once the batch read has filled it.
 */
package com.teltario.wellness.gfit.session;

import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

public class SessionActivity extends SessionBase<ActivityInfo> {
    /**
     * -1 marks a value that no data point has set yet, so parseTo can tell a reported zero from a
     * type that never arrived.
     */
    private int mStep = -1;
    private float mDistance = -1;
    private float mCalories = -1;

    public SessionActivity(DeviceInfo device, long start, long end) {
        super(device, start, end);
    }

    @Override
    public void addDataPoint(DataPoint dataPoint) {
        if (dataPoint != null) {
            final DataType type = dataPoint.getDataType();
            if (type.equals(DataType.TYPE_STEP_COUNT_DELTA)) {
                mStep = dataPoint.getValue(Field.FIELD_STEPS).asInt();
            }
            else if (type.equals(DataType.TYPE_DISTANCE_DELTA)) {
                mDistance = dataPoint.getValue(Field.FIELD_DISTANCE).asFloat();
            }
            else if (type.equals(DataType.TYPE_CALORIES_EXPENDED)) {
                // Scaled by ten, the same as in ActivitySessionReader.
                mCalories = dataPoint.getValue(Field.FIELD_CALORIES).asFloat() * 10;
            }
        }
    }

    @Override
    public ActivityInfo parseTo() {
        ActivityInfo aInfo = null;
        // Needs at least one step plus a reported distance and calorie value; a session with 500
        // steps but no calorie point keeps mCalories at -1 and yields null.
        if(mStep > 0 && mDistance >= 0 && mCalories >= 0) {
            aInfo = new ActivityInfo(new DurationInfo(mStart, mEnd)
                    , 0
                    , mStep
                    , (int) mDistance
                    , mCalories
                    , null
                    , mDevice.getDeviceId());
        }
        return aInfo;
    }
}
