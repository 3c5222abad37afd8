// Stand-in for the Play services client class GoogleApiAvailability (checks for Google Play
// services on the device), written for this project.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/**
 * Play services always count as present and up to date here.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /**
     * Always ConnectionResult.SUCCESS.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * There is nothing to resolve in this stand-in, so no dialog is shown and false is returned.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
