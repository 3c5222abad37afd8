package com.teltario.wellness;

import android.provider.Settings;

/**
 * The application Robolectric starts for the tests (it picks Test + the manifest's class name): a
 * phone has an ANDROID_ID before the app starts, which Robolectric's device lacks.
 */
public class TestZenfitApplication extends ZenfitApplication {

    public static final String ANDROID_ID = "9774d56d682e549c";

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        super.onCreate();
    }
}
