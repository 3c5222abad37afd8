/*
 * Implements the profile repository on top of ProfileTable through a ContentResolver. Add, update
 * and delete each start an UpdateProfileTask. Its background step passes the profile to
 * ProfileTable, and its completion notifies every registered observer, but only on success. Reads
 * either run the query on the caller's thread or start a RetrieveProfileTask. That task hands the
 * result, possibly null, to a callback and then caches a non-null profile in
 * WellnessUtils.mProfile. The observer list is guarded by its own lock.
 */
package com.teltario.wellness.data;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.teltario.wellness.database.ProfileTable;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;

public class ProfileRepositoryImpl implements ProfileRepository {

    private static final String TAG = ProfileRepositoryImpl.class.getSimpleName();

    /**
     * Registered observers in registration order; guarded by synchronizing on the list itself, not
     * on the repository.
     */
    private final ArrayList<ProfileObserver> mProfileObservers =
            new ArrayList<ProfileObserver>();

    /**
     * The method lock covers only creating and starting the task; the write runs later on the
     * AsyncTask background thread, so returning does not mean the profile is stored. A null
     * context does nothing.
     */
    @Override
    public synchronized void addProfile(Context context, @NonNull Profile profile) {
        if (context != null) {
            // Task code 0 means add; update uses 2 and delete 1, matching the switch in
            // UpdateProfileTask.
            new UpdateProfileTask(context.getContentResolver(), 0).execute(profile);
        }
    }

    @Override
    public synchronized void updateProfile(Context context, Profile profile) {
        if (context != null) {
            new UpdateProfileTask(context.getContentResolver(), 2).execute(profile);
        }
    }

    @Override
    public synchronized void getProfile(Context context, int requestCode, @NonNull GetProfileCallback callback) {
        if (context != null) {
            new RetrieveProfileTask(context.getContentResolver(), requestCode, callback).execute();
        }
    }

    /**
     * Queries on the calling thread and blocks until ProfileTable answers. Unlike the other
     * methods it has no null check, so a null context throws NullPointerException. Returns null
     * when queryProfile reports failure.
     */
    @Override
    public synchronized Profile getProfile(Context context) {
        Profile profile = new Profile();
        boolean bRet = ProfileTable.queryProfile(context.getContentResolver(), profile);
        if (!bRet) {
            profile = null;
        }
        return profile;
    }

    @Override
    public synchronized void deleteProfile(Context context, Profile profile) {
        if (context != null) {
            new UpdateProfileTask(context.getContentResolver(), 1).execute(profile);
        }
    }

    @Override
    public void registerProfileObserver(@NonNull ProfileObserver observer) {
        if (observer != null) {
            synchronized (mProfileObservers) {
                // contains relies on the observer's equals, so registering an equal observer twice
                // keeps one entry.
                if (!mProfileObservers.contains(observer)) {
                    mProfileObservers.add(observer);
                }
            }
        }
    }

    @Override
    public void unregisterProfileObserver(@NonNull ProfileObserver observer) {
        if (observer != null) {
            synchronized (mProfileObservers) {
                // indexOf also uses equals and removes only the first match; an unregistered
                // observer is ignored.
                int index = mProfileObservers.indexOf(observer);
                if (index != -1) {
                    mProfileObservers.remove(index);
                }
            }
        }
    }

    /**
     * Called only from UpdateProfileTask.onPostExecute, so on the main thread.
     */
    private void notifyProfileChanged() {
        synchronized (mProfileObservers) {
            // Runs from the last-registered observer to the first while holding the lock. Because
            // the lock is reentrant, an observer may unregister itself inside onChanged without
            // another element being skipped.
            for (int i = mProfileObservers.size() - 1; i >= 0; i--) {
                mProfileObservers.get(i).onChanged();
            }
        }
    }

    /**
     * Asynchronous task for retrieving profile
     * */
    private class RetrieveProfileTask extends AsyncTask<Void, Void, Profile> {

        private final ContentResolver mContentResolver;
        private final GetProfileCallback mProfileCallback;
        private final int mnRequestCode;

        public RetrieveProfileTask(
                ContentResolver contentResolver, int reqCode, GetProfileCallback callback) {
            mContentResolver = contentResolver;
            mProfileCallback = callback;
            mnRequestCode = reqCode;
        }

        @Override
        protected Profile doInBackground(Void... params) {
            Profile profile = new Profile();
            boolean nRet = ProfileTable.queryProfile(mContentResolver, profile);
            Log.d(TAG, "queryProfile done, " + nRet);
            if (!nRet) {
                profile = null;
            }

            Log.d(TAG, "onPostExecute, Profile = " + (profile != null ? profile.toString() : "null") +
                    ", Request code = " + mnRequestCode);

            return profile;
        }

        @Override
        protected void onPostExecute(Profile profile) {
            // With a null callback the result is dropped, and since the caching sits in the else
            // branch WellnessUtils.mProfile is not updated either.
            if (mProfileCallback == null) {
                Log.e(TAG, "onPostExecute, callback function is null!");
            }
            else {
                // The callback runs before the cache is updated, so code inside onProfileLoaded
                // still sees the previous WellnessUtils.mProfile; a null result never clears the
                // cache.
                mProfileCallback.onProfileLoaded(mnRequestCode, profile);
                if (profile != null) {
                    WellnessUtils.mProfile = profile;
                }

                Log.d(TAG, "onPostExecute, Profile = " + (profile != null ? profile.toString() : "null") +
                        ", Request code = " + mnRequestCode);
            }
        }
    }

    /**
     * Asynchronous task for updating profile (0: add, 1: delete, 2: update)
     * */
    private class UpdateProfileTask extends AsyncTask<Profile, Void, Boolean> {
        ContentResolver mContentResolver = null;
        int mTaskID = -1;

        public UpdateProfileTask(ContentResolver contentResolver, int task_id) {
            mContentResolver = contentResolver;
            mTaskID = task_id;
        }

        @Override
        protected Boolean doInBackground(Profile... params) {
            boolean bRet = false;

            switch (mTaskID) {
                case 0:
                    // A null profile skips the table call, leaves bRet false and so triggers no
                    // notification.
                    if (null != params[0]) {
                        bRet = ProfileTable.setProfile(mContentResolver, params[0], 0);
                    }
                    Log.d(TAG, "addProfile: " + bRet);
                    break;

                case 2:
                    if (null != params[0]) {
                        bRet = ProfileTable.setProfile(mContentResolver, params[0], 2);
                    }
                    Log.d(TAG, "updateProfile: " + bRet);
                    break;

                case 1:
                    if (null != params[0]) {
                        // Deletion is keyed by the profile's user id, not by getId.
                        bRet = ProfileTable.deleteProfile(mContentResolver, params[0].getUserId());
                    }
                    Log.d(TAG, "deleteProfile: id = " + (params[0] != null ? params[0].getUserId() : null)
                            + ", bRet = " + bRet);
                    break;

                default:
                    Log.i(TAG, "Not a valid task. Do nothing");
            }
            return bRet;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // result boxes the primitive bRet, so unboxing it cannot hit null; observers hear only
            // of successful writes.
            if (result) {
                notifyProfileChanged();
            }
        }
    }

}
