package com.teltario.wellness.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltario.wellness.R;

/**
 * Checks for a network connection and tells the user when there is none.
 */
public class NetworkHelper {
    private static final String TAG = NetworkHelper.class.getSimpleName();

    /**
     * True when the active network is connected, or about to be, whether Wi-Fi or mobile data.
     * A null context reports no network.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.w(TAG, "isNetworkAvailable(), no ConnectivityManager");
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Shows a dialog telling the user there is no network connection. Nothing is shown for a null
     * or finishing activity.
     */
    public static void showNetworkDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_no_network)
                .setMessage(R.string.dialog_body_no_network)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
