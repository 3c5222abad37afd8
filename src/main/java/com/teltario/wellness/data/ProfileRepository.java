/*
 * Declares profile storage keyed by an Android Context: add, update, delete, a direct read, a
 * callback read tagged with an int request code, and registration of observers that get a
 * no-argument onChanged call.
 */
package com.teltario.wellness.data;

import android.content.Context;
import android.support.annotation.NonNull;

public interface ProfileRepository {

    void addProfile(Context context, Profile profile);

    void updateProfile(Context context, Profile profile);

    Profile getProfile(Context context);

    void getProfile(Context context, int requestCode, @NonNull GetProfileCallback callback);

    void deleteProfile(Context context, Profile profile);

    void registerProfileObserver(@NonNull ProfileObserver observer);

    void unregisterProfileObserver(@NonNull ProfileObserver observer);

    interface GetProfileCallback {
        void onProfileLoaded(int requestCode, Profile profile);
    }

    interface ProfileObserver {
        void onChanged();
    }
}
