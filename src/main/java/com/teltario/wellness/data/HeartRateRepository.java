/*
 * Declares how heart rate samples are read and written. Asynchronous reads hand their list to a
 * GetHeartRateCallback along with the caller's request code, so one callback can tell several
 * requests apart. The overloads that take a device id return the list directly, and observers are
 * told of changes through onChanged.
 */
package com.teltario.wellness.data;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public interface HeartRateRepository {
    void getRecentHeartRate(Context context, int nCount, int requestCode
            , @NonNull GetHeartRateCallback callback);

    void getHeartRate(Context context,long startTime,long endTime
            , int requestCode, @NonNull GetHeartRateCallback callback);

    List<HeartRateInfo> getHeartRate(Context context, long deviceId, long startTime, long endTime);

    List<HeartRateInfo> getRecentHeartRate(Context context, long deviceId, int nRecentCount);

    void getLastHeartRate(Context context, int requestCode, @NonNull GetHeartRateCallback callback);

    void setHeartRate(Context context, int deviceId, @NonNull HeartRateInfo heartRateInfo);

    void setHeartRateList(Context context, int deviceId, ArrayList<HeartRateInfo> hrRecordList);

    void registerHeartRateObserver(HeartRateObserver observer);

    void unregisterHeartRateObserver(HeartRateObserver observer);

    interface GetHeartRateCallback {
        void onHeartRateLoaded(int requestCode, ArrayList<HeartRateInfo> hrRecordList);
    }

    interface HeartRateObserver {
        void onChanged();
    }
}
