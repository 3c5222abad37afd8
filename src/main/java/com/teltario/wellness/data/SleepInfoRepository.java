/*
 * Declares storage of SleepInfo records: a bulk write tagged with a request code, and range and
 * latest-record reads. The reads come both as callback methods that take a request code and as
 * direct methods that take a device id and return a list. It also covers registration of observers
 * that get a no-argument onChanged.
 */
package com.teltario.wellness.data;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public interface SleepInfoRepository {

    interface GetSleepInfoCallback {
        void onSleepInfoLoaded(int requestCode, ArrayList<SleepInfo> sleepInfo);
    }

    interface SleepInfoObserver {
        void onChanged();
    }

    void setSleepInfo(Context context, int requestCode, ArrayList<SleepInfo> sleepInfo);

    void getSleepInfo(Context context, long startTime, long endTime, int requestCode,
                      @NonNull GetSleepInfoCallback callback);

    List<SleepInfo> getSleepInfo(Context context, long startTime, long endTime, long deviceId);

    void getLastSleepInfo(Context context, int requestCode, @NonNull GetSleepInfoCallback callback);

    List<SleepInfo> getLastSleepInfo(Context context, long deviceId);

    void registerSleepInfoObserver(@NonNull SleepInfoObserver observer);

    void unregisterSleepInfoObserver(@NonNull SleepInfoObserver observer);

}
