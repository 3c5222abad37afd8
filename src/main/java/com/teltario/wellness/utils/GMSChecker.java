package com.teltario.wellness.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GMSChecker {
    /**
     * Shifting left then logically right by 16 keeps the low 16 bits, zero-extended into
     * 0..65535. For example, a hash of 0x0001ABCD gives 0x0000ABCD, which is 43981.
     */
    public static int REQUEST_CODE = GMSChecker.class.hashCode() << 16 >>> 16;

    /**
     * check whether Google Mobile Service is installed
     *
     * @param context context object
     * @return true if GMS is installed, else return false
     */
    public static boolean isGMSInstalled(Context context) {
        final int resultCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean result = false;
        // Counts as installed even when an update is required, or the service is disabled or
        // updating. Any other code returns false.
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_UPDATING:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public static boolean checkGmsStatusAndshowErrorDialog(Activity activity){
        final int resultCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        boolean result = false;
        if (resultCode == ConnectionResult.SUCCESS) {
            result = true;
        }
        // Any code other than SUCCESS shows the library's error dialog. Its result comes back to
        // onActivityResult with REQUEST_CODE.
        if (!result) {
            GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, resultCode, REQUEST_CODE);
        }
        return result;
    }

    /*
    * Check if Google Play Service is available
    *
    * @param context Context
    * @return true if Google Play Service is available, otherwise return false
    * */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        final int resultCode =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean result = false;
        Log.v(GMSChecker.class.getSimpleName(),
                "isGooglePlayServicesAvailable() result = "+resultCode);
        // Unlike isGMSInstalled, SERVICE_DISABLED counts as unavailable here.
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_UPDATING:
                    result = true;
                break;
            default:
                    result = false;
                break;
        }
        return result;
    }
}
