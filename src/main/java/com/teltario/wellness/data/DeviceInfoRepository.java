package com.teltario.wellness.data;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Device lookups come in two forms: a direct return, or a callback carrying the caller's
 * serialNumber.
 */
public interface DeviceInfoRepository {
    /**
     * {@link DeviceInfoObserver} interface for {@link DeviceInfoRepository#registerDeviceInfoObserver}
     */
    interface DeviceInfoObserver {
        /**
         * This method will be invoked when the device info changes.
         */
        void onChanged();
    }

    /**
     * {@link GetDeviceInfoCallback} interface for {@link DeviceInfoRepository#getDeviceInfo(Context, int, GetDeviceInfoCallback)}
     */
    interface GetDeviceInfoCallback {

        /**
         * serialNumber lets the receiver match this list to the request that produced it.
         */
        void onDeviceInfoLoaded(int serialNumber, ArrayList<DeviceInfo> deviceInfoList);
    }

    /**
     * This method is used to get device info. These info including {@link DeviceInfo#getName()},
     * {@link DeviceInfo#getBlueAddr()}, {@link DeviceInfo#getDeviceType()}, {@link DeviceInfo#getCapability()}.
     *
     * @param context        The application context.
     * @return The device infos.
     */
    List<DeviceInfo> getDeviceInfo(Context context);

    void applyDeviceInfo(Context context, DeviceInfo deviceInfo);

    void addDeviceInfo(Context context, DeviceInfo deviceInfo);

    void updateDeviceInfo(Context context, DeviceInfo deviceInfo);

    /**
     * This method is used to get device info. These info including {@link DeviceInfo#getName()},
     * {@link DeviceInfo#getBlueAddr()}, {@link DeviceInfo#getDeviceType()}, {@link DeviceInfo#getCapability()}.
     *
     * @param context        The application context.
     * @param serialNumber   sequence control of caller
     * @param cb             The callback with data when DB was queried.
     */
    void getDeviceInfo(Context context, int serialNumber, @NonNull GetDeviceInfoCallback cb);

    /**
     * The observer must later be passed to unregisterDeviceInfoObserver to stop receiving
     * onChanged.
     */
    void registerDeviceInfoObserver(@NonNull DeviceInfoObserver deviceInfoObserver);

    void unregisterDeviceInfoObserver(@NonNull DeviceInfoObserver deviceInfoObserver);
}
