/*
 * Reads distance, calorie, heart rate, exercise, location and step history from a device's workout
 * stream and turns each filled SessionWorkout into a WorkoutInfo.
 */
package com.teltario.wellness.gfit.session;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.gfit.GFitUtils;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class DataReaderWorkout extends DataReader<WorkoutInfo> {
    /**
     * All six types go into one request, so one read fills every workout session in the batch.
     */
    private static DataType[] mDataTypes = new  DataType[] {
            DataType.TYPE_DISTANCE_DELTA,
            DataType.TYPE_CALORIES_EXPENDED,
            DataType.TYPE_HEART_RATE_BPM,
            DataType.TYPE_WORKOUT_EXERCISE,
            DataType.TYPE_LOCATION_TRACK,
            DataType.TYPE_STEP_COUNT_DELTA
    };

    @Override
    protected DataSource[] getQueryDataSources(DeviceInfo deviceInfo) {
        return GFitUtils.genDataSources(mDataTypes, deviceInfo,
                GFitUtils.StreamType.STREAM_WORKOUT);
    }

    @Override
    protected List<WorkoutInfo> parseTo(List<SessionBase> sbList) {
        // Non-workout entries and workouts whose parseTo returns null are dropped; input with
        // nothing left after that gives null instead of an empty list.
        List<WorkoutInfo> wList = null;
        if(sbList != null && !sbList.isEmpty()) {
            wList = new ArrayList<>();
            for(SessionBase sb : sbList) {
                if(sb != null && sb instanceof SessionWorkout) {
                    WorkoutInfo wi = ((SessionWorkout)sb).parseTo();
                    if(wi != null) {
                        wList.add(wi);
                    }
                }
            }
            if(wList.size() <= 0) {
                wList = null;
            }
        }
        return wList;
    }
}
