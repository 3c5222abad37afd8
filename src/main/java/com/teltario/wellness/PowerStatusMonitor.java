/*
 * Tracks whether external power is connected, using the power-connected, power-disconnected and
 * battery-changed broadcasts, and keeps a rolling record of the charging intervals from about the
 * last day. startMonitor registers the receiver and seeds the state from BatteryManager. Each
 * broadcast goes into changeStatus, which on a real transition either stores a connect time or
 * turns it into a completed interval, then notifies the listener. isPowerConnected(long) checks
 * whether a past moment fell inside a recorded interval or after the open connection. stopMonitor
 * unregisters and clears the history, so a later start begins fresh.
 */
package com.teltario.wellness;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.teltario.wellness.debug.LogFileWriter;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.TimeUnitInMillis;
import com.teltario.wellness.utils.Utility;

import java.util.LinkedList;

/**
 * A class for monitoring power status.
 */
@TargetApi(23)
public class PowerStatusMonitor extends BroadcastReceiver {

    private static final String TAG = PowerStatusMonitor.class.getSimpleName();

    /**
     * Created on the first getInstance call; later calls ignore their context argument and return
     * this same object.
     */
    private static PowerStatusMonitor mStaticInstance = null;

    private final Context mContext;
    private PowerStatusListener mListener = null;
    private boolean mIsPowerConnected = false;
    private boolean mIsRegistered = false;
    /**
     * Completed intervals, oldest first. Entries older than a day are dropped only when a new
     * interval is appended, so the list may briefly hold stale ones.
     */
    private LinkedList<Duration> mDurationQueue = new LinkedList<>();
    /**
     * Start time in epoch milliseconds of the open connection, or -1 when none is open; only
     * values above zero count as open.
     */
    private long mLastPowerConnectedTimeStamp = -1;

    public static PowerStatusMonitor getInstance(Context context) {
        if (mStaticInstance == null) {
            mStaticInstance = new PowerStatusMonitor(context);
        }
        return mStaticInstance;
    }

    private PowerStatusMonitor(Context context) {
        mContext = context;
    }

    public void setEventListener(PowerStatusListener listener) {
        mListener = listener;
    }

    /**
     * Clears history before registering so a restarted monitor never joins intervals across the
     * stopped gap.
     */
    public synchronized void startMonitor() {
        if (!mIsRegistered) {
            mDurationQueue.clear();
            mLastPowerConnectedTimeStamp = -1;
            registerReceiver();
        }
    }

    /**
     * A failed unregister is only printed; state is reset anyway, so isPowerConnected() then falls
     * back to querying Utility.
     */
    public synchronized void stopMonitor() {
        if (mIsRegistered) {
            try {
                mContext.unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mIsRegistered = false;
            mDurationQueue.clear();
            mLastPowerConnectedTimeStamp = -1;
            mIsPowerConnected = false;
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive can get the current battery
        // state soon after registering.
        mContext.registerReceiver(this, filter);
        mIsRegistered = true;

        // check current status
        BatteryManager bm = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
        // Only a charging result is applied here; not charging needs no call because
        // mIsPowerConnected starts false and stopMonitor resets it.
        boolean isCharging = bm.isCharging();
        if (isCharging) {
            changeStatus(true);
        }

        LogFileWriter.writeLogToFile("Power: startMonitor, isCharging = " + isCharging +
                ", mLastPowerConnectedTimeStamp = " + mLastPowerConnectedTimeStamp);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = (intent != null) ? intent.getAction() : null;
        if (!TextUtils.isEmpty(action)) {
            String debugStr = "onReceive: " + action;
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                changeStatus(true);
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                changeStatus(false);
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED) && (intent != null)) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // A full battery counts as charging, so it keeps an open interval open; a missing
                // status extra (-1) counts as disconnected.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                String strChargedBy = "Unknown";
                if (chargePlug == BatteryManager.BATTERY_PLUGGED_USB)
                    strChargedBy = "USB";
                else if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC)
                    strChargedBy = "AC";
                else if (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                    strChargedBy = "Wireless";
                debugStr += String.format(", isCharging: %b, level: %d, charged by: %s",
                        isCharging, level, strChargedBy);
                // Battery-changed events repeat the connect and disconnect broadcasts, but
                // changeStatus acts only on a transition, so repeats do nothing.
                changeStatus(isCharging);
            }

            Log.d(TAG, debugStr);
            LogFileWriter.writeLogToFile(debugStr);
        }
    }

    /**
     * changeStatus
     *
     * mDurationQueue holds completed connected durations {start, end} of the last day;
     * an ongoing connection is kept in mLastPowerConnectedTimeStamp.
     *
     * @param connectStatus: true for connected, false for disconnected.
     */
    private void changeStatus(boolean connectStatus) {
        changeStatus(connectStatus, false);
    }

    /**
     * forceCallback notifies the listener even without a transition; the one-argument overload
     * passes false.
     */
    private synchronized void changeStatus(boolean connectStatus, boolean forceCallback) {
        boolean statusChange = (mIsPowerConnected != connectStatus);

        long now = System.currentTimeMillis();
        // Example: now = 100000000 and a day is 86400000 ms, so threshold = 13600000; an interval
        // ending at 13600000 is pruned, one ending at 13600001 is kept.
        long threshold = now - TimeUnitInMillis.daysInMillis(1);

        if (statusChange) {
            String debugStr = "Power " + (connectStatus?"Connected":"Disconnected");
            debugStr += ", now = " + now;
            debugStr += ", mLastPowerConnectedTimeStamp = " + mLastPowerConnectedTimeStamp;
            if (connectStatus) {
                // power connected, just store timestamp, nothing to do with the queue.
                mLastPowerConnectedTimeStamp = now;
            } else {
                // A disconnect with no open start time records nothing.
                if (mLastPowerConnectedTimeStamp > 0) {
                    // prune old data first
                    while(true) {
                        // Pops entries from the head while their end is at or before the
                        // threshold, and pushes the first newer one back. This relies on intervals
                        // being appended in time order.
                        Duration oldDuration = mDurationQueue.pollFirst();
                        if (oldDuration != null) {
                            if (oldDuration.end <= threshold) {
                                continue;
                            } else {
                                mDurationQueue.addFirst(oldDuration);
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // power connected then disconnected, store the completed duration
                    mDurationQueue.addLast(new Duration(mLastPowerConnectedTimeStamp, now));
                    mLastPowerConnectedTimeStamp = -1;  // reset
                }
            }
            mIsPowerConnected = connectStatus;

            String queueContent = "";
            for(Duration duration : mDurationQueue) {
                if (duration != null) {
                    queueContent += "{" + duration.start + ", " + duration.end + "} ";
                }
            }
            // The open connection is logged with "~" as its end.
            if (mLastPowerConnectedTimeStamp > 0) {
                queueContent += "{" + mLastPowerConnectedTimeStamp + ", ~}";
            }
            debugStr += "\t, queue: " + queueContent;
            Log.d(TAG, debugStr);
            LogFileWriter.writeLogToFile(now, debugStr);
        }

        // The listener runs while this object's lock is held.
        if ((statusChange || forceCallback) && mListener != null) {
            mListener.onPowerConnectedStatusChange(mIsPowerConnected);
        }
    }

    public boolean isMonitoring() {
        return mIsRegistered;
    }

    public synchronized boolean isPowerConnected() {
        // When not registered, asks Utility directly, because the field is not kept up to date
        // then.
        return mIsRegistered? mIsPowerConnected : Utility.isPowerConnected(mContext);
    }

    public synchronized boolean isPowerConnected(long timeStamp) {
        boolean isPowerConnected = false;

        // power is still connected, any time after the connection counts as connected
        if (mLastPowerConnectedTimeStamp > 0) {
            // Strictly after: with a connection open since 5000, a query at 5000 is false here but
            // 5001 is true. Closed intervals below include both ends.
            isPowerConnected = timeStamp > mLastPowerConnectedTimeStamp;
        }

        if (!isPowerConnected && mDurationQueue != null) {
            // Scans newest first and stops at the first interval that contains the time stamp.
            for (int i = mDurationQueue.size() - 1; i >= 0; i--) {
                Duration duration = mDurationQueue.get(i);
                if (duration != null &&
                        timeStamp >= duration.start && timeStamp <= duration.end) {
                    isPowerConnected = true;
                    break;
                }
            }
        }

        return isPowerConnected;
    }

    /**
     * A closed interval in epoch milliseconds; start is always above zero because one is made only
     * while the open start time is set.
     */
    private class Duration {
        private final long start;
        private final long end;

        Duration(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Receives the new connected state on each transition, or on a forced call.
     */
    public interface PowerStatusListener {
        void onPowerConnectedStatusChange(boolean isConnected);
    }
}
