/*
 * Routes the app's first screen: it shows the tutorial while a stored flag is on, and otherwise
 * asks the profile repository whether a profile exists. An existing profile leads to MainActivity
 * and a missing one to ProfileActivity, flagged as a first run. On Android N and later, a first
 * launch inside multi-window mode skips the tutorial and goes straight to the profile check. Every
 * navigation finishes this activity after starting the next one.
 */
package com.teltario.wellness;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.profile.ProfileActivity;
import com.teltario.wellness.tutorial.TutorialActivity;
import com.teltario.wellness.utils.Log;

public class EntrySelector extends Activity {
    private static final String TAG = EntrySelector.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldStartOOBE()) {
            // isInMultiWindowMode exists only from API 24, so the version test must come first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                Log.w(TAG, "First launch in multi-window, skip OOBE.");
                checkProfileExist();
            } else {
                gotoOtherActivity(TutorialActivity.class);
            }
        } else {
            checkProfileExist();
        }
    }

    private boolean shouldStartOOBE(){
        // The flag defaults to true, so with no stored value the tutorial is shown; this class
        // only reads it.
        SharedPreferences sp = getSharedPreferences("com.teltario.wellness.oobe", MODE_PRIVATE);
        boolean isEnabled = sp.getBoolean("oobe.tutorial.enabled", true);

        return isEnabled;
    }

    private void checkProfileExist(){
        ProfileRepository pr = FitnessRepositories.getProfileRepository();
        if (pr != null){
            // The request code is the hash of this class's simple name, and the callback checks it
            // to accept only its own answer.
            final int code = EntrySelector.class.getSimpleName().hashCode();
            pr.getProfile(this, code,
                    new ProfileRepository.GetProfileCallback() {
                        @Override
                        public void onProfileLoaded(int requestCode, Profile p) {
                            // A profile counts as existing only when the code matches and a
                            // non-null profile came back; anything else sends the user to profile
                            // setup.
                            boolean isProfileExisted = (requestCode == code && p != null);
                            onCheckProfileResult(isProfileExisted);
                        }
                    });
        }
    }

    private void onCheckProfileResult(boolean isProfileExisted) {
        if(isProfileExisted){
            gotoOtherActivity(MainActivity.class);
        }
        else{
            gotoOtherActivity(ProfileActivity.class);
        }
    }

    private void gotoOtherActivity(Class<?> target){
        Intent intent = new Intent();
        intent.setClass(this, target);
        // Only ProfileActivity receives the first-run extra; the tutorial and main screens get a
        // bare intent.
        if (target == ProfileActivity.class) {
            intent.putExtra("EXTRA_BOOLEAN_FIRST_RUN", true);
        }
        startActivity(intent);
        // Finishing here removes this routing activity from the back stack, so Back does not
        // return to it.
        finish();
    }
}
