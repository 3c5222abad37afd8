package com.teltario.sharedata;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers and data keys shared by the phone and the watch app.
 */
public class ShareUtils {
    private static final String TAG = ShareUtils.class.getSimpleName();

    /**
     * DataMap key of the sync data: true when the watch measures step length.
     */
    public static final String mIsSupportStepLength = "is_support_step_length";

    private static final String BACKUP_DB_FOLDER = "ZenfitBackup";
    private static final String BACKUP_DB_NAME = "asus_wellness";

    /**
     * Copies the whole stream into file, replacing its content, and closes the stream.
     *
     * @return true if every byte was written
     */
    public static boolean writeStreamToFile(InputStream in, File file) {
        if (in == null || file == null) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeStreamToFile exception: " + e);
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "writeStreamToFile close input exception: " + e);
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "writeStreamToFile close output exception: " + e);
                }
            }
        }
    }

    /**
     * The file a database backup is copied to, in the folder ZenfitBackup of the external storage,
     * which is created if needed. The name tells the device and the app version, e.g.
     * "asus_wellness_phone_v1203.db" for the phone, or "asus_wellness_ZenWatch_2_wear_v10.db" for a
     * watch named "ZenWatch 2".
     *
     * @param deviceName the device's name, or null to leave it out of the file name
     * @param isPhone true for the phone's database, false for a watch's
     * @param versionCode the app version code, see {@link #getVersionCode(Context)}
     * @return the file, which is not created, or null if the folder cannot be made
     */
    public static File getBakcupDBFile(String deviceName, boolean isPhone, int versionCode) {
        File folder = new File(Environment.getExternalStorageDirectory(), BACKUP_DB_FOLDER);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.w(TAG, "Fail to create the backup folder: " + folder.getPath());
            return null;
        }

        StringBuilder fileName = new StringBuilder(BACKUP_DB_NAME);
        if (deviceName != null && !deviceName.isEmpty()) {
            // Keeps the name safe for a file system, e.g. "ZenWatch 2" gives "ZenWatch_2".
            fileName.append('_').append(deviceName.replaceAll("[^A-Za-z0-9._-]", "_"));
        }
        fileName.append(isPhone ? "_phone" : "_wear").append("_v").append(versionCode)
                .append(".db");
        return new File(folder, fileName.toString());
    }

    /**
     * The versionCode of the context's package, or 0 if it cannot be read.
     */
    public static int getVersionCode(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionCode exception: " + e);
            return 0;
        }
    }
}
