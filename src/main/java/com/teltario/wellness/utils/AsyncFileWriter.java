/*
 * Buffers text records in memory and appends them to a file on background threads, using two lists
 * that take turns. AppendString adds to the active list. Once that list holds more than the save
 * threshold, or a force-save is pending, and no save is running, the active list flips and a
 * FileSaveThread appends the full list to the file, clears it and drops the busy flag. Close
 * flushes the active list the same way, retrying each second while a save is still running, then
 * reports onClosed. Open must set the path before the first save. Output rotates to numbered files
 * after a set record count.
 */
package com.teltario.wellness.utils;

import android.os.Environment;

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

public class AsyncFileWriter
{
    private static final String TAG = "AsyncFileWriter";
    private static final int DELAY = 1000;
    /**
     * 240 * 60 = 14,400 records per file. The count is checked only when a save starts, so a file
     * can run over it by less than one batch.
     */
    private static final int FILE_ROTATE_COUNT = 240 * 60;
    public static final String SENSOR_FOLDER_RAW = Environment.getExternalStorageDirectory() + "/SensorData/raw";
    public static final String SENSOR_FOLDER_APP = Environment.getExternalStorageDirectory() + "/SensorData/app";
    public static final String SENSOR_FOLDER_SLEEP = Environment.getExternalStorageDirectory() + "/SensorData/sleep";

    private static final int kList1 = 1;
    private static final int kList2 = 2;

    /**
     * Static, so one scheduler thread is shared by every instance; it only runs the retries made
     * by close_runnable.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * A save starts once the active list holds more than this many records, so a batch is normally
     * count + 1. With 1500, the 1502nd append goes to the other list and the first 1501 records
     * are saved.
     */
    private int SAVE_TO_FILE_COUNT = 1500;
    private int mCount = 0;

    private String FilePath;
    private int FilePathAppendIndex = 0;
    private String FilePathBackup;
    private String FileExtBackup;

    private List<String> List1 = new ArrayList<String>();
    private List<String> List2 = new ArrayList<String>();

    private int Index = kList1;
    /**
     * Index names the list receiving appends. IsBusy keeps at most one save thread running, and
     * while it is set, appends keep piling into the active list past the threshold.
     */
    private boolean IsBusy = false;
    private boolean IsUserClose = false;

    private IAsyncFileWriterListener AsyncListener = null;
    /**
     * Used for the final save from Close. It clears the saved list and frees the writer before
     * calling onClosed, so the callback fires after the last batch has been written.
     */
    private IAsyncFileSaveTaskListener Closed = new IAsyncFileSaveTaskListener() {

        @Override
        public void onCompleted(List<String> list) {
            list.clear();
            IsBusy = false;

            if (AsyncListener != null && true == IsUserClose) {
                AsyncListener.onClosed();
            }
        }
    };

    private IAsyncFileSaveTaskListener Completed = new IAsyncFileSaveTaskListener() {

        @Override
        public void onCompleted(List<String> list) {
            list.clear();
            IsBusy = false;
        }
    };

    /**
     * Close calls this directly on the caller's thread. Only the retries made while a save is
     * running go through the scheduler, each one second later.
     */
    private Runnable close_runnable = new Runnable() {

        @Override
        public void run() {
            android.util.Log.d(TAG, "close_runnable : Current thread id = " + android.os.Process.myTid());
            if (IsBusy) {
                // Retry once the running save has finished
                worker.schedule(close_runnable, DELAY, TimeUnit.MILLISECONDS);
            } else {
                if (Index == kList1) {
                    IsBusy = true;
                    Index = kList2;

                    FileSaveThread thread = new FileSaveThread(List1);
                    thread.SetListener(Closed);
                    thread.start();

                } else {
                    IsBusy = true;
                    Index = kList1;

                    FileSaveThread thread = new FileSaveThread(List2);
                    thread.SetListener(Closed);
                    thread.start();
                }
            }
        }
    };

    private class FileSaveThread extends Thread {
        IAsyncFileSaveTaskListener AsyncListener = null;
        List<String> mlist = null;

        private FileSaveThread(List<String> list) {
            mlist = list;
        }

        @Override
        public void run() {
            try {
                // Rotation happens before the file is opened. For example, after 14,400 records
                // with base /x/log and extension .txt, the path becomes /x/log_0001.txt and the
                // count restarts.
                if (mCount >= FILE_ROTATE_COUNT) {
                    FilePathAppendIndex++;
                    FilePath = String.format("%s_%04d%s", FilePathBackup, FilePathAppendIndex, FileExtBackup);
                    mCount = 0;
                }

                // Append mode means reopening an existing path adds to its content instead of
                // replacing it.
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

            // This is reached after an IOException as well, so the batch is cleared and the busy
            // flag reset either way; records that failed to write are not retried.
            if (AsyncListener != null) {
                AsyncListener.onCompleted(mlist);
            }
        }

        public void SetListener(IAsyncFileSaveTaskListener listener) {
            AsyncListener = listener;
        }
    }

    private interface IAsyncFileSaveTaskListener extends EventListener {
        public void onCompleted(List<String> list);
    }

    public interface IAsyncFileWriterListener extends EventListener {
        public void onClosed();
    }

    public AsyncFileWriter() {

    }

    public AsyncFileWriter(int count) {
        SAVE_TO_FILE_COUNT = count;
    }

    /**
     * Creates missing parent folders and splits the path at its last dot, for use in rotated
     * names. If there is no dot, or the dot is at index 0, the whole path becomes the base and the
     * extension is empty.
     */
    public void Open(String file_path) {
        File f = new File(file_path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        FilePath = file_path;
        final int pos = file_path.lastIndexOf(".");
        if (pos > 0) {
            FilePathBackup = file_path.substring(0, pos);
            FileExtBackup = file_path.substring(pos);
        } else {
            FilePathBackup = file_path;
            FileExtBackup = "";
        }
    }

    public void Close() {
        IsUserClose = true;
        close_runnable.run();
    }

    public void AppendString(String string) {
        long now = System.currentTimeMillis();
        // A gap of more than ten minutes since the previous append forces the next save whatever
        // the list size. lastRecordTimeStamp is static, so the gap is measured across all
        // instances. mForceSave stays set until a save can actually start.
        if (lastRecordTimeStamp > 0 && (now - lastRecordTimeStamp) > TimeUnitInMillis.minutesInMillis(10)) {
                mForceSave = true;
        }
        lastRecordTimeStamp = now;
        if (Index == kList1) {
            // The record that triggers a save goes into the other list, which becomes active, so
            // it is not part of the batch being written.
            if (((List1.size() > SAVE_TO_FILE_COUNT) || mForceSave) && !IsBusy) {
                IsBusy = true;
                Index = kList2;
                List2.add(string);

                FileSaveThread thread = new FileSaveThread(List1);
                thread.SetListener(Completed);
                thread.start();
                mForceSave = false;
            } else {
                List1.add(string);
            }
        } else {
            if (((List2.size() > SAVE_TO_FILE_COUNT) || mForceSave) && !IsBusy) {
                IsBusy = true;
                Index = kList1;
                List1.add(string);

                FileSaveThread thread = new FileSaveThread(List2);
                thread.SetListener(Completed);
                thread.start();
                mForceSave = false;
            } else {
                List2.add(string);
            }
        }
    }

    public int GetFileCount() {
        // Rotation index plus one: with no rotation there is one file, and after one rotation
        // there are two.
        return FilePathAppendIndex + 1;
    }

    public void SetListener(IAsyncFileWriterListener listener) {
        AsyncListener = listener;
    }

    private static long lastRecordTimeStamp = 0;
    private boolean mForceSave = false;

    /**
     * A compact timestamp without separators, which LogFileWriter uses to name log files.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    public static String getTime(long currentTimeMillis) {
        String s= sdf.format(new Date(currentTimeMillis));
        return s;
    }

}
