/*
 * Reads activity sample and segment history from a device's sleep stream and turns each filled
 * SessionSleep into a SleepInfo.
 */
package com.teltario.wellness.gfit.session;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.gfit.GFitUtils;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public class DataReaderSleep extends DataReader<SleepInfo> {
    private static DataType[] mDataTypes = new DataType[] {
            DataType.TYPE_ACTIVITY_SAMPLE,
            DataType.TYPE_ACTIVITY_SEGMENT
    };

    @Override
    protected DataSource[] getQueryDataSources(DeviceInfo deviceInfo) {
        return GFitUtils.genDataSources(mDataTypes, deviceInfo,
                GFitUtils.StreamType.STREAM_SLEEP);
    }

    @Override
    protected List<SleepInfo> parseTo(List<SessionBase> sbList) {
        // Only SessionSleep entries with a non-null parse result are kept. Null comes back for
        // null or empty input and when no entry yields a result, so the list returned is never
        // empty.
        List<SleepInfo> sList = null;
        if (sbList != null && !sbList.isEmpty()) {
            sList = new ArrayList<>();
            for (SessionBase sb : sbList) {
                if (sb != null && sb instanceof SessionSleep) {
                    SleepInfo si = ((SessionSleep) sb).parseTo();
                    if (si != null) {
                        sList.add(si);
                    }
                }
            }
            if (sList.size() <= 0)
                sList = null;
        }
        return sList;
    }
}
