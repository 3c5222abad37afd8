package com.teltario.wellness.workout;

import android.content.ContentProvider;
import android.content.Context;

import com.teltario.wellness.data.DeviceExerciseRepository;
import com.teltario.wellness.database.ZenfitDatabaseHelper;
import com.teltario.wellness.provider.ZenfitProvider;

import java.lang.reflect.Field;

/**
 * Robolectric runs every test in one process, while the app keeps its database helper
 * (ZenfitDatabaseHelper's singleton, taken by the provider) and the repository's note that the
 * preset goals were seeded for the whole process. A test that needs a fresh install gives this
 * test's provider a new database and forgets the note.
 */
final class FreshInstall {

    static void apply(Context context) throws Exception {
        Field singleton = ZenfitDatabaseHelper.class.getDeclaredField("mSingleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        ContentProvider provider = context.getContentResolver()
                .acquireContentProviderClient(ZenfitProvider.AUTHORITY).getLocalContentProvider();
        Field helper = ZenfitProvider.class.getDeclaredField("mZenfitDbHelper");
        helper.setAccessible(true);
        helper.set(provider, ZenfitDatabaseHelper.getInstance(context));
        Field seeded = DeviceExerciseRepository.class.getDeclaredField("mbHasPredefinedGoalInserted");
        seeded.setAccessible(true);
        seeded.set(null, null);
    }
}
