/*
 * Describes one paired device: its id, name, address, a capability bit mask, a fixed device type,
 * and the last connection time and last sync time per data type. Per-device masks are composed
 * from the single-bit FUNCTION_ constants, and the static isDeviceSupport helpers test a mask
 * against those bits. getModel reads the top four bits of the same mask. Instances come from the
 * full constructor or from a cursor row, and only the cursor path loads the sync times; the
 * validity helpers treat 0 and UNKNOWN_DEVICE_ID as a missing id.
 */
package com.teltario.wellness.data;

import android.database.Cursor;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeviceInfo {
    private long mDeviceId;
    private String mName;
    /**
     * Bit mask of FUNCTION_ flags; bits 28 to 31 also carry the model that getModel reads.
     */
    private int mCapability;
    private final int mDeviceType;
    private String mBlueAddr;

    private long mLastConnectedTime;//last connected time to this device
    /**
     * Only the cursor constructor loads these sync times; the full constructor leaves them 0 until
     * a setter runs.
     */
    private long mLastStepSyncTime;
    private long mLastHrSyncTime;
    private long mLastSleepSyncTime;
    private long mLastWorkoutSyncTime;

    public static final String KEY_INTENT_WORKOUT_CAPABILITIES = "support_workout_types";
    public static final String KEY_INTENT_LAST_WORKOUT_TYPE = "last_workout_type";

    //-----Step counting functions
    public static final int FUNCTION_STEP_COUNT = 0x01;

    //-----HeartRate functions
    public static final int FUNCTION_HEART_RATE_WEARABLE = 0x02;
    /**
     * Each FUNCTION_ value is a distinct single bit from 0x01 up to 0x10000, so flags combine with
     * | and are tested with &, and none reaches the model bits at 28 and above.
     */
    public static final int FUNCTION_HEART_RATE_PHONE = 0x04;
    public static final int FUNCTION_HEART_RATE_PPG = 0x08000;
    /**
     * Watch and phone heart-rate capabilities are one flag each, so isDeviceSupportHeartrate tests
     * each bit on its own.
     */
    public static final int HEARTRATE_CAPABILITY_WATCH = FUNCTION_HEART_RATE_WEARABLE;
    public static final int HEARTRATE_CAPABILITY_PHONE = FUNCTION_HEART_RATE_PHONE;

    //-----Sleep Tracking functions
    public static final int FUNCTION_SLEEP_TRACKING = 0x08;
    public static final int SLEEP_CAPABILITY_WATCH = FUNCTION_SLEEP_TRACKING;//watch sleep tracking

    //-----WorkOut functions
    public static final int FUNCTION_PUSHUP = 0x010;
    public static final int FUNCTION_SITUP = 0x020;
    public static final int FUNCTION_7MINUTES_WEARABLE = 0x02000;
    public static final int FUNCTION_7MINUTES_PHONE = 0x04000;
    public static final int FUNCTION_CYCLING_WEARABLE = 0x00800;
    public static final int FUNCTION_CYCLING_PHONE = 0x0001000;
    public static final int FUNCTION_RUN_WEARABLE = 0x0080;//Wearable
    public static final int FUNCTION_RUN_PHONE = 0x0100;//Phone
    public static final int FUNCTION_WALK_WEARABLE = 0x00200;
    public static final int FUNCTION_WALK_PHONE = 0x00400;
    public static final int FUNCTION_LOCATION = 0x040;//Phone
    public static final int FUNCTION_GYM_WORKOUT = 0x010000;//Wearable

    /**
     * The watch activity mask is just the step-count bit, which is all isDeviceSupportActivity
     * tests; the phone mask adds the location bit.
     */
    public static final int ACTIVITY_CAPABILITY_WATCH = FUNCTION_STEP_COUNT;//watch supports activity
    public static final int ACTIVITY_CAPABILITY_PHONE = FUNCTION_STEP_COUNT | FUNCTION_LOCATION;//phone supports activity

    /**
     * The three ZW masks nest: ZW2 adds the sit-up and push-up bits to ZW1, and ZW3 adds the gym
     * workout bit to ZW2.
     */
    public static final int WORKOUT_CAPABILITY_ZW1 = (
            FUNCTION_RUN_WEARABLE | FUNCTION_WALK_WEARABLE |
                    FUNCTION_CYCLING_WEARABLE);
    public static final int WORKOUT_CAPABILITY_ZW2 = (
            FUNCTION_RUN_WEARABLE | FUNCTION_WALK_WEARABLE |
                    FUNCTION_CYCLING_WEARABLE | FUNCTION_SITUP | FUNCTION_PUSHUP);
    public static final int WORKOUT_CAPABILITY_ZW3 = (
            FUNCTION_RUN_WEARABLE | FUNCTION_WALK_WEARABLE |
                    FUNCTION_CYCLING_WEARABLE | FUNCTION_SITUP | FUNCTION_PUSHUP | FUNCTION_GYM_WORKOUT);
    /**
     * The phone workout mask uses the phone variants plus location and contains none of the
     * wearable bits.
     */
    public static final int WORKOUT_CAPABILITY_PHONE = (//phone supports workout
            FUNCTION_RUN_PHONE | FUNCTION_WALK_PHONE |
                    FUNCTION_CYCLING_PHONE | FUNCTION_LOCATION);
    public static final String PHONE_DEVICE_ID = "10001";
    public static final String ZW1_VIRTUAL_BT_ADDR = "00:00:00:00:00:00";
    public static final String ZW1_VIRTUAL_DEVICE_NAME = "ASUS ZenWatch";

    /**
     * Values stored in mDeviceType, which is final and cannot change after construction.
     */
    public static final int DEVICE_TYPE_INTEGRATED = 0x00;//integrated watch type
    public static final int DEVICE_TYPE_SINGLE = 0x01;//stand-alone watch type

    public static final int UNKNOWN_DEVICE_ID = -1;

    /**
     * Sync times stay 0 here; only the cursor constructor loads them.
     */
    public DeviceInfo(long device_id, @NonNull String name, @NonNull String blueAddr, int capability, int type, long lastConnectedTime) {
        mDeviceId = device_id;
        mName = name;
        mBlueAddr = blueAddr;
        mCapability = capability;
        mDeviceType = type;
        mLastConnectedTime = lastConnectedTime;
    }

    /**
     * Column order: 0 id, 1 name, 2 address, 3 capability, 4 type, 5 last connected, 6 step sync,
     * 7 heart-rate sync.
     */
    public DeviceInfo(Cursor cursor) {
        mDeviceId = cursor.getLong(0);
        mName = cursor.getString(1);
        mBlueAddr = cursor.getString(2);
        mCapability = cursor.getInt(3);
        mDeviceType = cursor.getInt(4);
        mLastConnectedTime = cursor.getLong(5);
        mLastStepSyncTime = cursor.getLong(6);
        mLastHrSyncTime = cursor.getLong(7);
        mLastSleepSyncTime = cursor.getLong(9);         // sleep sync time is column 9, workout sync time column 8
        mLastWorkoutSyncTime = cursor.getLong(8);
    }

    /**
     * Returns the fixed phone id string for every instance, regardless of mDeviceId.
     */
    public String getDeviceStringId() {
        return PHONE_DEVICE_ID;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(long nNewDeviceId) {
        mDeviceId = nNewDeviceId;
    }

    public String getName() {
        return mName;
    }

    public String getBlueAddr() {
        return mBlueAddr;
    }

    public void setBlueAddr(String strNewAddr) {
        mBlueAddr = strNewAddr;
    }

    public int getCapability() {
        return mCapability;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public long getLastConnectedTime() {
        return mLastConnectedTime;
    }

    public void setLastConnectedTime(long lastConnectedTime) {
        mLastConnectedTime = lastConnectedTime;
    }

    public long getLastStepSyncTime() {
        return mLastStepSyncTime;
    }

    public void setLastStepSyncTime(long lastStepSyncTime) {
        mLastStepSyncTime = lastStepSyncTime;
    }

    public long getLastHrSyncTime() {
        return mLastHrSyncTime;
    }

    public void setLastHrSyncTime(long lastHrSyncTime) {
        mLastHrSyncTime = lastHrSyncTime;
    }

    public long getLastSleepSyncTime() {
        return mLastSleepSyncTime;
    }

    public void setLastSleepSyncTime(long lastSleepSyncTime) { mLastSleepSyncTime = lastSleepSyncTime; }

    public long getLastWorkoutSyncTime() {
        return mLastWorkoutSyncTime;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setCapability(int capability) {
        this.mCapability = capability;
    }

    public void setLastWorkoutSyncTime(long lastWorkoutSyncTime) {
        mLastWorkoutSyncTime = lastWorkoutSyncTime;
    }

    public int getModel() {
        // Arithmetic shift of the top four bits: 0x20000001 gives 2, and a mask with bit 31 set
        // gives a negative model.
        int model = mCapability >> 28;
        return model;
    }

    /********************************************************/
    /************ Helpers to make capability clear **********/
    /********************************************************/
    public static boolean isDeviceSupportActivity(int nCapabilities) {
        // True when the step-count bit is set, e.g. ACTIVITY_CAPABILITY_PHONE (0x41) passes.
        return ((nCapabilities & ACTIVITY_CAPABILITY_WATCH) == ACTIVITY_CAPABILITY_WATCH);
    }

    public static boolean isDeviceSupportWorkout(int nCapabilities) {
        // Any one of the six push-up, sit-up, run and walk bits is enough. Cycling or gym bits
        // alone give false: 0x800 returns false, while WORKOUT_CAPABILITY_ZW1 returns true through
        // its run bit. The > 0 test works because none of these bits is the sign bit.
        return (nCapabilities & (FUNCTION_PUSHUP | FUNCTION_SITUP | FUNCTION_RUN_WEARABLE | FUNCTION_RUN_PHONE
                | FUNCTION_WALK_WEARABLE | FUNCTION_WALK_PHONE)) > 0;
    }

    public static boolean isDeviceSupportHeartrate(int nCapabilities) {
        // Either the wearable or the phone heart-rate bit is enough; FUNCTION_HEART_RATE_PPG is
        // not checked.
        return ((nCapabilities & HEARTRATE_CAPABILITY_WATCH) == HEARTRATE_CAPABILITY_WATCH) ||
                ((nCapabilities & HEARTRATE_CAPABILITY_PHONE) == HEARTRATE_CAPABILITY_PHONE);
    }

    public static boolean isDeviceSupportSleep(int nCapabilities) {
        return ((nCapabilities & SLEEP_CAPABILITY_WATCH) == SLEEP_CAPABILITY_WATCH);
    }

    /********************************************************/

    public static boolean isValidDeviceInfo(DeviceInfo deviceInfo) {
        // A null reference, an id of 0 or UNKNOWN_DEVICE_ID, a zero capability mask or an empty
        // name makes the result false, and the checks short-circuit from left to right.
        return (deviceInfo != null && deviceInfo.getDeviceId() != UNKNOWN_DEVICE_ID &&
                deviceInfo.getDeviceId() != 0 &&
                deviceInfo.getCapability() != 0 && !deviceInfo.getName().isEmpty());
    }

    public boolean isValidDeviceInfo() {
        // Same checks as the static form without the null test, applied to this instance.
        return (getDeviceId() != UNKNOWN_DEVICE_ID &&
                getDeviceId() != 0 &&
                getCapability() != 0 && !getName().isEmpty());
    }

    /**
     * Same id rule the validity checks use, without the capability and name tests.
     */
    public static boolean isDeviceIdValid(long deviceid) {
        return (deviceid != 0 && deviceid != UNKNOWN_DEVICE_ID);
    }

    public boolean isDeviceIdValid() {
        return (mDeviceId != 0 && mDeviceId != UNKNOWN_DEVICE_ID);
    }

    @Override
    public String toString() {
        // Each timestamp gets its own Calendar and a new SimpleDateFormat using
        // DurationInfo.DATETIME_FORMAT, so an unset time of 0 prints as the epoch in the local
        // time zone.
        Calendar dateLastConnected = Calendar.getInstance();
        Calendar dateLastStepsSyncTime = Calendar.getInstance();
        Calendar dateLastHrSyncTime = Calendar.getInstance();
        Calendar dateLastSleepSyncTime = Calendar.getInstance();
        Calendar dateLastWorkoutSyncTime = Calendar.getInstance();
        dateLastConnected.setTimeInMillis(mLastConnectedTime);
        dateLastStepsSyncTime.setTimeInMillis(mLastStepSyncTime);
        dateLastHrSyncTime.setTimeInMillis(mLastHrSyncTime);
        dateLastSleepSyncTime.setTimeInMillis(mLastSleepSyncTime);
        dateLastWorkoutSyncTime.setTimeInMillis(mLastWorkoutSyncTime);
        return "DeviceInfo{" +
                "mDeviceId=" + mDeviceId +
                ", mName='" + mName +
                ", Capability='" + mCapability +
                ", Type='" + mDeviceType +
                ", LastConnectedTime='" + new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(dateLastConnected.getTime()) +
                ", LastStepSyncTime='" + new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(dateLastStepsSyncTime.getTime()) +
                ", LastHrSyncTime='" + new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(dateLastHrSyncTime.getTime()) +
                ", LastSleepSyncTime='" + new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(dateLastSleepSyncTime.getTime()) +
                ", LastWorkoutSyncTime='" + new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(dateLastWorkoutSyncTime.getTime()) +
                "}";
    }
}
