package com.teltario.wellness.workout;

import android.content.Context;

import com.teltario.wellness.Host;
import com.teltario.wellness.data.DeviceExerciseRepository;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.WellnessUtils;

import java.lang.reflect.Field;

/**
 * Robolectric runs every test in one process, while the app keeps its database helper
 * (ZenfitDatabaseHelper's singleton, taken by the provider), the repository's note that the
 * preset goals were seeded and the current device for the whole process. A test that needs a
 * fresh install on this phone gives this test's provider a new database, forgets the note and
 * selects the phone as the current device.
 */
final class FreshInstall {

    static void apply(Context context) throws Exception {
        Host.newDatabaseHelper(context);
        Field seeded = DeviceExerciseRepository.class.getDeclaredField("mbHasPredefinedGoalInserted");
        seeded.setAccessible(true);
        seeded.set(null, null);
        DeviceManager.setSelectedDevice(context, new DeviceInfo(WellnessUtils.getZenfoneId(context), "Phone", "",
                DeviceInfo.WORKOUT_CAPABILITY_PHONE, DeviceInfo.DEVICE_TYPE_SINGLE, 0));
    }
}
