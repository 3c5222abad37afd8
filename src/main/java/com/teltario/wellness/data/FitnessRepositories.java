/*
 * Serves as a static access point that holds one instance of each data repository and reports
 * which functions the device chosen by DeviceManager supports. Repositories are created when the
 * class loads, and each synchronized getter builds a new one only if its field is null, so callers
 * share the same objects. Function lists come from the capability value of a DeviceInfo, tested
 * through the DeviceInfo.isDeviceSupport helpers.
 */
package com.teltario.wellness.data;

import android.content.Context;

import com.teltario.wellness.R;
import com.teltario.wellness.devicemgr.DeviceManager;

import java.util.ArrayList;

public class FitnessRepositories {
    final private static String TAG = FitnessRepositories.class.getSimpleName();
    private static DeviceInfo mCurDeviceInfo = null;

    /**
     * One object serves both getActivityRepository and getWorkoutRepository and is returned as
     * either interface.
     */
    private static DeviceExerciseRepository mDeviceExerciseRepository = new DeviceExerciseRepository();
    private static ProfileRepository mProfileRepository = new ProfileRepositoryImpl();
    private static SleepInfoRepository mSleepInfoRepository = new SleepInfoRepositoryImpl();
    private static HeartRateRepository mHeartRateRepository = new HeartRateRepositoryImpl();
    private static DeviceInfoRepository mDeviceInfoRepository = new DeviceInfoRepositoryImpl();

    private static final int DEVICE_ALL = 0;
    private static final int DEVICE_PHONE = 1;
    private static final int DEVICE_WEAR = 2;
    private static final int DEVICE_BAND = 3;

    public enum FUNCTION {
        ACTIVITY, WORKOUT, SLEEP, HEARTRATE}

    // Prevent direct instantiation.
    private FitnessRepositories() {}

    /**
     * Reads DeviceManager again on each call, so the result follows whatever device is current at
     * that moment.
     */
    private static long getCurrentDeviceId() {
        DeviceInfo deviceInfo = DeviceManager.getCurrentDeviceInfo();
        return deviceInfo.getDeviceId();
    }

    private static int getCurrentDeviceType() {
        DeviceInfo deviceInfo = DeviceManager.getCurrentDeviceInfo();
        return deviceInfo.getDeviceType();
    }

    public static int getCurDeviceCapability() {
        DeviceInfo deviceInfo = DeviceManager.getCurrentDeviceInfo();
        return deviceInfo.getCapability();
    }

    public static DeviceInfo getCurSelectedDevice() {
        return mCurDeviceInfo;
    }

    /**
     * Appends localized labels to the caller's list without clearing it, in the order activity,
     * sleep, workout, heart rate; calling it twice on one list adds duplicates.
     */
    public static void getFunctionListByDevice(ArrayList<String> functionList, Context context) {
        int nDeviceCapabilities = getCurDeviceCapability();

        if (DeviceInfo.isDeviceSupportActivity(nDeviceCapabilities)) {
            functionList.add(context.getString(R.string.function_activity));
        }

        if (DeviceInfo.isDeviceSupportSleep(nDeviceCapabilities)) {
            functionList.add(context.getString(R.string.function_sleep));
        }

        if (DeviceInfo.isDeviceSupportWorkout(nDeviceCapabilities)) {
            functionList.add(context.getString(R.string.function_workout));
        }

        if (DeviceInfo.isDeviceSupportHeartrate(nDeviceCapabilities)) {
            functionList.add(context.getString(R.string.function_heartrate));
        }
    }

    public static ArrayList<FUNCTION> getFunctionListByCurrentDevice() {
        // know which device is selected
        DeviceInfo device = DeviceManager.getCurrentDeviceInfo();
        return getFunctionListByDevice(device);
    }

    /**
     * Builds the list in the order ACTIVITY, SLEEP, WORKOUT, HEARTRATE, which is not the enum's
     * declaration order; a device supporting only sleep and heart rate yields [SLEEP, HEARTRATE].
     */
    public static ArrayList<FUNCTION> getFunctionListByDevice(DeviceInfo device) {
        ArrayList<FUNCTION> list = null;

        if (device != null) {
            list = new ArrayList<FUNCTION>();

            // capability
            int nDeviceCapabilities = device.getCapability();

            if (DeviceInfo.isDeviceSupportActivity(nDeviceCapabilities)) {
                list.add(FUNCTION.ACTIVITY);
            }

            if (DeviceInfo.isDeviceSupportSleep(nDeviceCapabilities)) {
                list.add(FUNCTION.SLEEP);
            }

            if (DeviceInfo.isDeviceSupportWorkout(nDeviceCapabilities)) {
                list.add(FUNCTION.WORKOUT);
            }

            if (DeviceInfo.isDeviceSupportHeartrate(nDeviceCapabilities)) {
                list.add(FUNCTION.HEARTRATE);
            }

            // Callers get null rather than an empty list, both for a null device and for a device
            // with no supported function, so they must check for null.
            if (list.size() <= 0) {
                list = null;
            }
        }

        return list;
    }

    /**
     * Synchronized on the class so two threads that both find the field null cannot each create an
     * instance.
     */
    public static synchronized ActivityRepository getActivityRepository() {
        if (mDeviceExerciseRepository == null) {
            mDeviceExerciseRepository = new DeviceExerciseRepository();
        }

        return mDeviceExerciseRepository;
    }

    public static synchronized ProfileRepository getProfileRepository() {
        if (mProfileRepository == null) {
            mProfileRepository = new ProfileRepositoryImpl();
        }

        return mProfileRepository;
    }

    /**
     * Returns the same object as getActivityRepository.
     */
    public static synchronized WorkoutRepository getWorkoutRepository() {
        if (mDeviceExerciseRepository == null) {
            mDeviceExerciseRepository = new DeviceExerciseRepository();
        }

        return mDeviceExerciseRepository;
    }

    public static synchronized SleepInfoRepository getSleepInfoRepository() {
        if (mSleepInfoRepository == null) {
            mSleepInfoRepository = new SleepInfoRepositoryImpl();
        }

        return mSleepInfoRepository;
    }

    public static synchronized HeartRateRepository getHeartRateRepository() {
        if (mHeartRateRepository == null) {
            mHeartRateRepository = new HeartRateRepositoryImpl();
        }

        return mHeartRateRepository;
    }

    /**
     * Observers registered on this shared DeviceInfoRepositoryImpl hear about writes made through
     * it, since the observer list belongs to the instance.
     */
    public static synchronized DeviceInfoRepository getDeviceInfoRepository() {
        if (mDeviceInfoRepository == null) {
            mDeviceInfoRepository = new DeviceInfoRepositoryImpl();
        }

        return mDeviceInfoRepository;
    }
}
