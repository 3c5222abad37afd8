/*
 * Buffers text lines in memory and appends them to a file on background threads, so callers never
 * wait on disk writes. Two lists take turns. Appends go to the active list. Once it holds more
 * than the batch size, or after a pause of over ten minutes between appends, a FileSaveThread is
 * started on that list and appends switch to the other one. IsBusy stops a second save from
 * starting until the running one clears it, and each save empties the list it wrote so that list
 * can take appends again. Open must be called before any save because it sets FilePath, and Close
 * saves what is left, waiting for a running save to finish first.
 */
package com.teltario.wellness.debug;

import android.os.Environment;
import android.util.Log;

import com.teltario.wellness.utils.TimeUnitInMillis;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AsyncFileWriter {
    private static final String TAG = AsyncFileWriter.class.getSimpleName();

    /**
     * Values of Index naming which list currently takes appends.
     */
    private static final int kList1 = 1;
    private static final int kList2 = 2;
    /**
     * Milliseconds between retries of close_runnable while a save is still running.
     */
    private static final int DELAY = 1000;

    // each save task closes its writer, which flushes the buffer to disk
    private int SAVE_TO_FILE_COUNT = 1500;
    /**
     * 24 * 60 * 10 is 14400 lines. Once mCount reaches it, the next save starts a new indexed
     * file, so a file can go over this count by up to one batch.
     */
    private static final int FILE_ROTATE_COUNT = 24 * 60 * 10 ;  // indicate file rotate count

    // record how many lines had been written in the FilePath
    private int mCount = 0;

    public static final String SENSOR_FOLDER_RAW = Environment.getExternalStorageDirectory() + "/SensorData/raw";
    public static final String SENSOR_FOLDER_APP = Environment.getExternalStorageDirectory() + "/SensorData/app";
    public static final String SENSOR_FOLDER_SLEEP = Environment.getExternalStorageDirectory() + "/SensorData/sleep";

    /**
     * Current output file. FilePathBackup and FileExtBackup hold its base and extension so that
     * rotated names can be built as base_0001.ext, base_0002.ext and so on.
     */
    private String FilePath;
    private String FilePathBackup;
    private String FileExtBackup;
    private int FilePathAppendIndex = 0;

    private List<String> List1 = new ArrayList<String>();
    private List<String> List2 = new ArrayList<String>();

    private int Index = kList1;
    /**
     * Volatile because save threads clear it while appends and close_runnable read it.
     */
    private volatile boolean IsBusy = false;
    private boolean IsUserClose = false;
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Static, so the ten-minute gap check sees appends from every AsyncFileWriter instance, not
     * only this one.
     */
    private static long lastRecordTimeStamp = 0;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    private IAsyncFileWriterListener AsyncListener = null;

    public interface IAsyncFileWriterListener extends EventListener {
        public void onClosed();
    }

    private interface IAsyncFileSaveTaskListener extends EventListener {
        public void onCompleted(List<String> mlist);
    }

    public AsyncFileWriter(int count) {
        SAVE_TO_FILE_COUNT = count;
    }

    public AsyncFileWriter() {
    }

    /**
     * Example: for "dir/log.txt" the base is "dir/log" and the extension is ".txt". If that file
     * exists, dir/log_0001.txt, dir/log_0002.txt and so on are tried until one is free. Once the
     * index passes 9999 the loop stops and the index resets to 0.
     */
    public void Open(String file_path) {
        File f = new File(file_path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }

        int pos = file_path.lastIndexOf(".");
        if (pos > 0) {
            FilePathBackup = file_path.substring(0, pos);
            FileExtBackup = file_path.substring(pos);
        } else {
            FilePathBackup = file_path;
            FileExtBackup = "";
        }

        // pick the first indexed file name that does not exist yet
        while( true ) {
            File file = new File(file_path);
            if (!file.exists()) {
                if (FilePathAppendIndex > 0) {
                    Log.d(TAG, "[AsyncFileWriter] - file exists, increase index to: " + (FilePathAppendIndex - 1));
                }

                break;
            }

            FilePathAppendIndex++;
            file_path = String.format("%s_%04d%s", FilePathBackup, FilePathAppendIndex, FileExtBackup);
            if (FilePathAppendIndex > 9999) {
                FilePathAppendIndex = 0;
                Log.d(TAG, "[AsyncFileWriter] - reset index: " + FilePathAppendIndex);
                break;
            }
        }
        FilePath = file_path;
    }

    /**
     * Runs close_runnable on the caller's thread. If a save is in progress, later tries run on the
     * shared scheduler thread.
     */
    public void Close() {
        IsUserClose = true;
        close_runnable.run();
    }

    /**
     * Used for the final save only. Clearing the written list lets it take appends
     * again, and onClosed fires only after Close.
     */
    private IAsyncFileSaveTaskListener Closed = new IAsyncFileSaveTaskListener() {
        @Override
        public void onCompleted(List<String> mlist) {

            mlist.clear();
            IsBusy = false;

            if (null != AsyncListener && true == IsUserClose) {
                AsyncListener.onClosed();
            }
        }
    };

    /**
     * Listener for routine batch saves. It frees the list and the busy flag for the next switch
     * without notifying AsyncListener.
     */
    private IAsyncFileSaveTaskListener Completed = new IAsyncFileSaveTaskListener() {
        @Override
        public void onCompleted(List<String> mlist) {
            mlist.clear();
            IsBusy = false;
        }
    };


    private Runnable close_runnable = new Runnable(){

        @Override
        public void run() {
            Log.d(TAG, "close_runnable : Current thread id = " + android.os.Process.myTid());

            // Retries every DELAY ms until the running save clears IsBusy, so the final save never
            // overlaps another save.
            if (IsBusy) {
                worker.schedule(close_runnable, DELAY, TimeUnit.MILLISECONDS);

             } else {
                // Flipping Index hands the current list to the save, so appends made after Close
                // go to the other list and are not part of this final save.
                if (Index == kList1) {
                    IsBusy = true;
                    Index = kList2;
                    FileSaveThread t = new FileSaveThread(List1);
                    t.SetListener(Closed);
                    t.start();
                } else {
                    IsBusy = true;
                    Index = kList1;
                    FileSaveThread t = new FileSaveThread(List2);
                    t.SetListener(Closed);
                    t.start();
                }
            }
        }
    };

    private boolean mForceSave = false;

    /**
     * Example with a batch size of 50: the active list takes strings until it holds 51. The next
     * call starts a save of those 51 and puts its own string first in the other list. If a save is
     * still running, the active list keeps growing past the limit until that save ends.
     */
    public void AppendString(String string) {
        final long now = System.currentTimeMillis();
        // A gap of over ten minutes since the previous append forces a save of the current list
        // even if it is small. The flag stays set until a save can actually start.
        if (lastRecordTimeStamp > 0 && (now - lastRecordTimeStamp) > TimeUnitInMillis.minutesInMillis(10)) {
            mForceSave = true;
        }
        lastRecordTimeStamp = now;


        if (kList1 == Index) {  // Use list1 to record
            if ((List1.size() > SAVE_TO_FILE_COUNT || mForceSave) && (IsBusy != true)) {      // Save data to file
                IsBusy = true;
                Index = kList2;         // Switch to list2 to record

                // The string that triggers the swap goes into the new active list, not into the
                // one being saved.
                List2.add(string);

                FileSaveThread t = new FileSaveThread(List1);
                t.SetListener(Completed);
                t.start();

                mForceSave = false;
            } else {
                List1.add(string);
            }
        } else {    // Use list2 to record
            if ((List2.size() > SAVE_TO_FILE_COUNT || mForceSave) && (IsBusy != true)) {      // Save data to file
                IsBusy = true;
                Index = kList1;         // Switch to list1 to record
                List1.add(string);

                FileSaveThread t = new FileSaveThread(List2);
                t.SetListener(Completed);
                t.start();

                mForceSave = false;
            } else {
                List2.add(string);
            }
        }
    }

    /**
     * Rotations raise the index, so after starting on an unused name and rotating twice this
     * returns 3.
     */
    public int GetFileCount() {
        return FilePathAppendIndex + 1;
    }

    public void SetListener(IAsyncFileWriterListener listener) {
        AsyncListener = listener;
    }

    /**
     * Writes one list to FilePath and then calls its listener. It shares mCount, FilePath and the
     * append index with the outer writer.
     */
    private class FileSaveThread extends Thread {
        IAsyncFileSaveTaskListener AsyncListener = null;
        List<String> mlist = null;

        private FileSaveThread(List<String> list) {
            mlist = list;
        }

        @Override
        public void run() {
            try {

                // Rotation is checked only when a save starts, never in the middle of one.
                if (mCount >= FILE_ROTATE_COUNT) {
                    FilePathAppendIndex++;
                    FilePath = String.format("%s_%04d%s", FilePathBackup, FilePathAppendIndex, FileExtBackup);
                    mCount = 0;
                }

                // The file is opened in append mode and strings are written as given with no
                // separator, so callers must add their own line ends.
                FileWriter file_writer = new FileWriter(FilePath, true);
                try {
                    for (int i = 0; i < mlist.size(); i++) {
                        file_writer.write(mlist.get(i));
                        mCount++;
                    }
                } finally {
                    file_writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This also runs after a failed write, so the list is cleared and its lines are
            // dropped.
            if (null != AsyncListener) {
                AsyncListener.onCompleted(mlist);
            }
        }

        public void SetListener(IAsyncFileSaveTaskListener listener) {
            AsyncListener = listener;
        }
    }

    /**
     * Formats the time as yyyyMMddHHmmss in the default time zone, giving a 14-digit string used
     * for file names.
     */
    public static String getTime(long timemills) {
        final String date = sdf.format(new Date(timemills));
        return date;
    }
}
