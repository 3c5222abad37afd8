/*
 * Gives the UserVoice SDK its configuration (colour, catalog name, attachment path) and drives a
 * bug report. sendBugReport writes the device log to a file under the app data directory, zips
 * that directory into the cache directory, then initialises the SDK and opens its bug-report
 * screen. One shared instance lives in a static field, and getAttachmentPath returns the same zip
 * path that compressLogFile writes.
 */
package com.teltario.wellness.settings;

import android.content.Context;

import com.teltario.sharedata.CompressFiles;
import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;
import com.uservoice.uservoicesdk.NewConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.File;
import java.io.IOException;

public class UserVoiceConfig extends NewConfigInterface {

    /**
     * Single shared instance, created on the first getConfig call and reused after that.
     */
    private static UserVoiceConfig mStaticInstance = null;
    private static final String TAG = UserVoiceConfig.class.getSimpleName();
    private final int mColor;

    private Context mContext;

    public static final String LOGCAT_FILE_NAME = "zenfit_logcat.txt";
    public static final String LOG_FILE_FOLDER = "ZenfitLogcat";
    public static final String LOG_ZIP_FILE_NAME = "zenfit_logcat.zip";


    /**
     * Created on first use. Each call replaces the kept context with the one passed in, so bug
     * reports launch from the latest caller.
     */
    public static UserVoiceConfig getConfig(Context context) {
        if (mStaticInstance == null)
            mStaticInstance = new UserVoiceConfig(context);
        else
            mStaticInstance.mContext = context;
        return mStaticInstance;
    }

    /**
     * Paths are fixed here: log at dataDir/LOG_FILE_FOLDER/LOGCAT_FILE_NAME, archive at
     * cacheDir/LOG_ZIP_FILE_NAME. The colour is read once, so a later getConfig call with another
     * context keeps the first colour.
     */
    private UserVoiceConfig(Context context) {
        this.mContext = context;
        mColor = context.getResources().getColor(R.color.status_bar);
        mLogcatDirectory = context.getApplicationInfo().dataDir +"/"+ LOG_FILE_FOLDER;
        mLogcatPath = mLogcatDirectory + "/" + LOGCAT_FILE_NAME;
        mArchivePath = context.getCacheDir() + "/" + LOG_ZIP_FILE_NAME;
    }

    @Override
    public int getTopicID() {
        return 0;
    }

    @Override
    public int getForumID() {
        return 0;
    }

    @Override
    public int getPrimaryColor() {
        return mColor;
    }

    @Override
    public String getAppCatalogName() {
        return "ZenUI-ZenFit";
    }

    private final String mArchivePath;
    @Override
    public String getAttachmentPath() {
        return mArchivePath;
    }

    /**
     * The order matters: the folder must exist before logcat writes into it, and the zip must be
     * built before the report screen opens.
     */
    public void sendBugReport() {
        createLogcatFolder();
        dumpLogcatToFile(mLogcatPath);
        compressLogFile();

        // Registers this instance with the SDK again, now holding the current context, before
        // launching.
        init(mContext);
        UserVoice.launchBugReport(mContext);
    }

    public static void init(Context context) {
        // Initialize the UserVoice SDK
        UserVoice.init(UserVoiceConfig.getConfig(context), context);
    }

    private final String mLogcatDirectory;
    private final String mLogcatPath;


    public void createLogcatFolder() {
        File dir = new File(mLogcatDirectory);

        if (!dir.exists()) {
            Log.d(TAG, "createLogcatFolder(), creating directory: " + mLogcatDirectory);
            try {
                dir.mkdir();
            } catch (SecurityException se) {
                Log.e(TAG, "createLogcatFolder(), SecurityException: ", se);
            }
        }
    }

    private boolean dumpLogcatToFile(String filePath) {
        boolean success = false;
        String command = "";

        try {
            // -d dumps the current log buffer and exits, -f writes it to the file, -v time adds
            // timestamps; waitFor blocks until the file is written.
            command = "logcat -v time -d -f " + filePath;
            Process process = Runtime.getRuntime().exec(command);

            try {
                process.waitFor();
            } catch (Exception exc) {
                Log.e(TAG, "DumpLogcatToFile process waitFor exception: " + exc);
                exc.printStackTrace();
            }
            // Reached once the process has started, even if waitFor threw.
            success = true;

        } catch (IOException ioe) {
            Log.e(TAG, "DumpLogcatToFile IOException: " + ioe);
            ioe.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "DumpLogcatToFile exception: " + e);
            e.printStackTrace();
        }
        return success;
    }

    private boolean compressLogFile() {
        File pathTo = null;
        boolean success = false;

        try {
            // Zips the whole log directory into the archive path; a null return or any exception
            // counts as failure.
            pathTo = new CompressFiles().ZipFiles(mLogcatDirectory, mArchivePath);
            if(pathTo != null) {
                success = true;
            }

        } catch(Exception e) {
            Log.e(TAG, "compressLogFile(), Exception: ", e);
        }
        return success;
    }
}
