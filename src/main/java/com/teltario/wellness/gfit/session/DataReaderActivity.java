/*
 * Reads step, distance and calorie history from a device's step stream and turns each filled
 * SessionActivity into an ActivityInfo.
 */
package com.teltario.wellness.gfit.session;

import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.gfit.GFitUtils;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class DataReaderActivity extends DataReader<ActivityInfo> {
    /**
     * These types decide which sources genDataSources builds for the device.
     */
    private static final DataType[] mDataTypes = new DataType[] {
            DataType.TYPE_STEP_COUNT_DELTA,
            DataType.TYPE_DISTANCE_DELTA,
            DataType.TYPE_CALORIES_EXPENDED
    };

    @Override
    protected DataSource[] getQueryDataSources(DeviceInfo deviceInfo) {
        return GFitUtils.genDataSources(mDataTypes, deviceInfo,
                GFitUtils.StreamType.STREAM_STEP);
    }

    @Override
    protected List<ActivityInfo> parseTo(List<SessionBase> sbList) {
        // Skips entries that are not SessionActivity or whose parseTo gives null. Returns null
        // rather than an empty list when nothing remains; for example, three sessions without
        // steps give null.
        List<ActivityInfo> aList = null;
        if(sbList != null && !sbList.isEmpty()) {
            aList = new ArrayList<>();
            for(SessionBase sb : sbList) {
                if(sb != null && sb instanceof SessionActivity) {
                    ActivityInfo ai = ((SessionActivity)sb).parseTo();
                    if(ai != null) {
                        aList.add(ai);
                    }
                }
            }
            if(aList.size() <= 0) {
                aList = null;
            }
        }
        return aList;
    }
}
