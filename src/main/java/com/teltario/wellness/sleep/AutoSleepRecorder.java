/*
 * AutoSleepRecorder turns a time-ordered stream of LifeLog activity entries into Sleep records.
 * addElement runs a four-state machine (IDLE, RECORDING, RECEIVE_WAKE_UP, WAITING_FINISH) over a
 * static queue shared by every instance, and decides after each entry whether to end a session or
 * wipe the queue. Ending a session goes through progressQueue: truncateQueue cuts the session span
 * out of the shared queue, then doProgressQueue builds a go-to-bed/leave-bed record with a
 * per-minute quality string, which may be shifted by theater-mode events from
 * onTheaterModeChanged. A non-null record is passed to the Listener. forceClose ends an open
 * session on demand.
 */
package com.teltario.wellness.sleep;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.teltario.wellness.StepCountManager;
import com.teltario.wellness.dbhelper.Sleep;
import com.teltario.wellness.debug.AsyncFileWriter;
import com.teltario.wellness.debug.LogFileWriter;
import com.teltario.wellness.fragment.TargetStatusFragment;
import com.teltario.wellness.utils.LifeLog;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.TimeUnitInMillis;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;

@SuppressLint("SimpleDateFormat")
public class AutoSleepRecorder {
    private static final String TAG = AutoSleepRecorder.class.getSimpleName();

    /**
     * Once WAITING_FINISH has been entered, an element arriving strictly more than this long
     * afterwards ends the session.
     */
    private static final long SLEEP_SEGMENT_MAX_INTERVAL = TimeUnitInMillis.minutesInMillis(40);

    /**
     * The go-to-bed to leave-bed span must be strictly longer than this for doProgressQueue to
     * emit a record.
     */
    private static final long SLEEP_MIN_LENGTH = TimeUnitInMillis.hoursInMillis(3);


    /**
     * Static, so every instance and every getQueue caller sees the same list; it holds entries
     * since the last clean or truncation.
     */
    private static LinkedList<LifeLog> mQueue = new LinkedList<LifeLog>();

    /**
     * Read once at class initialization; when true, progressQueue writes a dump file for each
     * processed session.
     */
    public static boolean mIsDebugBuild = TargetStatusFragment.sIsUserDebugBuild;

    private Listener mListener = null;
    private RecordingStatus mStatus = RecordingStatus.IDLE;

    /**
     * Theater mode toggles in arrival order; findTheaterModeOnTimeStamp consumes them, and a clean
     * in addElement discards them.
     */
    private LinkedList<TheaterModeState> mEnterTheaterModeTimeStampQueue = new LinkedList<AutoSleepRecorder.TheaterModeState>();

    /**
     * Time WAITING_FINISH was entered, and 0 in every other state; the 40-minute window is
     * measured from it.
     */
    private long mWaitingFinishTimeStamp = 0;

    /**
     * Set only on the IDLE to RECORDING transition, so the 16-hour cap in addElement counts from
     * the session's first sleep entry even after wake-up round trips.
     */
    private long mStartRecordingTimeStamp = 0;

    public AutoSleepRecorder(Listener listener) {
        mListener = listener;
    }

    public RecordingStatus getStatus() {
        return mStatus;
    }

    /**
     * Events with a non-positive timestamp are dropped; findTheaterModeOnTimeStamp searches from
     * the tail, so it relies on events arriving in time order.
     */
    public void onTheaterModeChanged(boolean enabled, long timeStamp) {
        if (timeStamp > 0) {
            mEnterTheaterModeTimeStampQueue.addLast(new TheaterModeState(enabled, timeStamp));
        }
    }

    /**
     * Does nothing when target equals the current state, so repeated calls never reset the stored
     * timestamps; the IDLE transition ignores timeStamp.
     */
    private void changeStatus(RecordingStatus target, long timeStamp) {
        if (mStatus != target) {
            switch (target) {
                case IDLE:
                    mWaitingFinishTimeStamp = 0;

                    mStartRecordingTimeStamp = 0;
                    break;
                case RECORDING:
                    if (mStatus == RecordingStatus.IDLE) {
                        mStartRecordingTimeStamp = timeStamp;
                    }
                    mWaitingFinishTimeStamp = 0;
                    break;
                case RECEIVE_WAKE_UP:
                    mWaitingFinishTimeStamp = 0;
                    break;
                case WAITING_FINISH:
                    mWaitingFinishTimeStamp = timeStamp;
                    break;
                default:
                    break;
            }
            mStatus = target;
        }
    }

    /**
     * Uses the entry's own start time as "now", never the wall clock, so entries must arrive in
     * time order for the interval checks to hold. The state is advanced first, then the session is
     * ended (isProgress) or everything is dropped (isClean).
     */
    public synchronized void addElement(LifeLog e) {
        if (e != null) {
            boolean isProgress = false;
            boolean isClean = false;
            boolean addBeforeProgress = false;
            long nowTimeStamp = e.mStartTime;

            // elements that are neither sleep nor wake up are queued before processing
            if (!(e.isSleepStatus() || e.isWakeUpStatus())) {
                // Entries other than sleep or wake-up are queued before any truncation, so they
                // land inside the processed span; sleep and wake-up entries are queued afterwards,
                // so one that ends a session stays behind for the next one.
                addBeforeProgress = true;
            }

            switch (mStatus) {
                case IDLE:
                    // A sleep entry logged while charging does not start a session, while an
                    // active entry in IDLE wipes the queue.
                    if (e.isSleepStatus() && !e.mChargingStatus) {
                        changeStatus(RecordingStatus.RECORDING, nowTimeStamp);
                    } else if (e.isActiveStatus()) {
                        isClean = true;
                    }
                    break;
                case RECORDING:
                    // Any entry other than a wake-up, including further sleep entries, keeps
                    // RECORDING.
                    if (e.isWakeUpStatus()) {
                        changeStatus(RecordingStatus.RECEIVE_WAKE_UP, nowTimeStamp);
                    }
                    break;
                case RECEIVE_WAKE_UP:
                    if (e.isSleepStatus()) {
                        changeStatus(RecordingStatus.RECORDING, nowTimeStamp);
                    } else {
                        // Repeated wake-ups stay in RECEIVE_WAKE_UP; the first other non-sleep
                        // entry starts the 40-minute window.
                        if (!e.isWakeUpStatus()) {
                            changeStatus(RecordingStatus.WAITING_FINISH, nowTimeStamp);
                        }
                    }
                    break;
                case WAITING_FINISH:
                    // Example: WAITING_FINISH entered at 07:00; an entry at 07:41 ends the
                    // session, and one at 07:40 does not. Inside the window, a sleep entry resumes
                    // RECORDING.
                    if (nowTimeStamp - mWaitingFinishTimeStamp > SLEEP_SEGMENT_MAX_INTERVAL) {
                        isProgress = true;
                    } else {
                        if (e.isSleepStatus()) {
                            changeStatus(RecordingStatus.RECORDING, nowTimeStamp);
                        }

                    }
                    break;
                default:
                    break;
            }   // switch

            // These checks use the state after the transition above.
            if (!isProgress && !isClean) {
                if (mStatus == RecordingStatus.RECORDING) {
                    // Ends a session that has run more than 16 hours since its first sleep entry,
                    // even without a wake-up.
                    if (nowTimeStamp - mStartRecordingTimeStamp > TimeUnitInMillis.hoursInMillis(16)) {
                        isProgress = true;
                    }
                } else if (mStatus == RecordingStatus.IDLE) {
                    LifeLog queueHead = getQueue().peekFirst();
                    if (queueHead != null) {
                        // In IDLE, a queue head more than 24 hours older than the current entry
                        // triggers a wipe, which bounds the queue while no session is open.
                        if (nowTimeStamp - queueHead.mStartTime > TimeUnitInMillis.hoursInMillis(24)) {
                            isClean = true;
                        }
                    }
                }
            }

            if (addBeforeProgress) {
                getQueue().add(e);
            }

            if (isProgress) {
                // end recording and progress date
                if (mListener != null) {
                    // progress sleep record
                    Sleep record = progressQueue();
                    // A null record skips the listener and the shared-preference cleanup, but
                    // truncateQueue has already removed the span from the queue.
                    if(record != null){
                        mListener.onSleepRecordCreate(record);
                        // clean sp, keep mqueue in progressQueue()
                        StepCountManager.getExistedInstance().cleanLifeLogQueueSPInBackground();
                    }
                }
                // Returns to IDLE whether or not a record was made, and also when there is no
                // listener, in which case the queue is left untouched.
                changeStatus(RecordingStatus.IDLE, nowTimeStamp);
            }

            // A wipe resets the state and also drops the theater-mode history.
            if (isClean) {
                // no rest time data, reset everything
                changeStatus(RecordingStatus.IDLE, nowTimeStamp);
                getQueue().clear();
                mEnterTheaterModeTimeStampQueue.clear();
            }

            // The isClean term re-adds an entry that was already appended earlier, because the
            // clear just removed it; after a wipe the triggering entry is therefore the only
            // queued element.
            if (!addBeforeProgress || isClean) {
                getQueue().addLast(e);
            }
        }   //if(e != null)
    }

    /**
     * The span starts at the last wake-up seen before the first non-charging sleep entry, or at
     * that sleep entry if no wake-up precedes it. The span and everything before it are removed
     * from the shared queue, and only the entries after the span stay.
     */
    private LinkedList<LifeLog> truncateQueue() {
        int firstSleepIndex = -1;
        int firstWakeUpIndex = -1;
        int lastSleepIndex = -1;
        int lastWakeUpIndex = -1;
        int lastOtherStatesIndex = -1;
        int copyStartIndex = -1;
        int copyEndIndex = -1;

        LinkedList<LifeLog> results = new LinkedList<LifeLog>();
        LinkedList<LifeLog> temp = new LinkedList<LifeLog>();

        // find first index
        for (int i = 0; i < getQueue().size(); i++) {
            LifeLog att = this.getQueue().get(i);
            if (att != null) {
                if (att.isWakeUpStatus()) {
                    // Overwritten on each wake-up, so the kept value is the latest wake-up before
                    // the first sleep. Example: [active, wake, wake, sleep] gives a start index of
                    // 2.
                    firstWakeUpIndex = i;
                }
                else if (att.isSleepStatus() && !att.mChargingStatus) {
                    // Filter the sleep status when it's ChargingStatus.
                    firstSleepIndex = i;
                    break;
                }
            }
        }

        copyStartIndex = firstWakeUpIndex >= 0 ? firstWakeUpIndex : firstSleepIndex;

        if (copyStartIndex >= 0) {
            // find last index
            for (int i = getQueue().size() - 1; i >= 0; i--) {
                LifeLog att = this.getQueue().get(i);
                if (att != null) {
                    if (att.isWakeUpStatus()) {
                        lastWakeUpIndex = i;
                    }
                    else if (att.isSleepStatus() && !att.mChargingStatus) {
                        // Filter the sleep status when it's ChargingStatus.
                        lastSleepIndex = i;
                        break;
                    }
                    else {
                        lastOtherStatesIndex = i;
                    }
                }  // if(att != null)
            }   // for

            // make sure copyEndIndex > copyStartIndex
            copyEndIndex = Math.max(lastOtherStatesIndex, Math.max(lastSleepIndex, lastWakeUpIndex));
            // If the end index is not after the start index, the whole queue is discarded and
            // nothing is processed.
            if (copyEndIndex >= 0 && copyEndIndex > copyStartIndex) {
                // split data into results and the remaining temp
                for (int i = 0; i < getQueue().size(); i++) {
                    LifeLog att = getQueue().get(i);
                    if (att != null) {
                        if (i >= copyStartIndex && i <= copyEndIndex) {
                            results.add(att);
                        }
                        else if (i > copyEndIndex) {
                            temp.add(att);
                        }
                    }
                }
                // copy data to queue
                getQueue().clear();
                if (temp.size() > 0) {
                    getQueue().addAll(temp);
                }
                return results.size() > 0 ? results : null;

            } else {
                // no rest time data, no need to call progress
                getQueue().clear();
                return null;
            }
        } else {
            // no sleep data, no need to call progress
            getQueue().clear();
            return null;
        }
    }

    /**
     * Ends any open session immediately; in IDLE it only empties the queue. The theater-mode
     * history is kept.
     */
    public synchronized void forceClose() {

        LogFileWriter.writeLogToFile("AutoSleepRecorder: force close");

        Log.v(TAG, "force close");
        // Only passed to changeStatus, whose IDLE transition ignores it.
        long nowTimeStamp = System.currentTimeMillis();
        if (mStatus != RecordingStatus.IDLE) {
            if (mListener != null) {
                // progress sleep record
                Sleep record = progressQueue();
                if(record != null){
                    mListener.onSleepRecordCreate(record);
                    // clean sp, keep mqueue in progressQueue()
                    StepCountManager.getExistedInstance().cleanLifeLogQueueSPInBackground();
                }
            }
            changeStatus(RecordingStatus.IDLE, nowTimeStamp);
        } else {
            getQueue().clear();
            changeStatus(RecordingStatus.IDLE, nowTimeStamp);
        }
    }

    /**
     * In debug builds, writes the queue before processing, the cut span, and the queue afterwards
     * to a per-call file. Any exception is caught and yields null. truncateQueue has already
     * changed the shared queue at that point.
     */
    private Sleep progressQueue() {
        AsyncFileWriter debugWriter = null;

        if (mIsDebugBuild) {
            debugWriter = new AsyncFileWriter();
        }

        if (debugWriter != null) {
            debugWriter.Open(AsyncFileWriter.SENSOR_FOLDER_SLEEP
                    + "/" + AsyncFileWriter.getTime(System.currentTimeMillis()) + ".txt");
        }

        Sleep sleepRecord = null;

        try {
            printQueue("input:mQueue", getQueue(), debugWriter);

            LinkedList<LifeLog> progressQueue = truncateQueue();

            printQueue("progressQueue", progressQueue, debugWriter);

            sleepRecord = doProgressQueue(progressQueue, debugWriter);

            printQueue("after:mQueue", getQueue(), debugWriter);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (debugWriter != null) {
                debugWriter.Close();
            }
        }
        return sleepRecord;
    }

    /**
     * the rest time data list
     *
     * @param queue rest time data
     * @return A Sleep record <br>
     * null : no valid sleep record
     */
    private Sleep doProgressQueue(LinkedList<LifeLog> queue, AsyncFileWriter debugWriter) {
        // Each counted entry closes an interval that began at the previously counted entry, whose
        // label sets the quality of that interval. Entries skipped by the loop do not move
        // lastElement, so the interval stretches over them.
        Sleep sleepRecord = null;

        if (queue != null && !queue.isEmpty()) {
            // sort the queue by start time first
            Collections.sort(queue, LifeLog.COMPARATOR);

            // 0 for bad, 1 for light sleep, 2 for deep sleep
            long goToBedTime = 0;
            long asleepTime = 0;
            long awakeTime = 0;
            long leaveBedTime = 0;
            StringBuilder qualityStr = new StringBuilder();
            boolean isLegal = false;
            boolean isFallIntoSleep = false;

            // pollFirst drains the caller's list, which is the span returned by truncateQueue.
            LifeLog firstElement = queue.pollFirst();
            if (firstElement != null) {
                goToBedTime = firstElement.mStartTime;
                asleepTime = firstElement.isSleepStatus() ? firstElement.mStartTime : 0;
                isFallIntoSleep = firstElement.isSleepStatus();
                awakeTime = 0;
                leaveBedTime = 0;
                LifeLog lastElement = firstElement;
                while ((firstElement = queue.pollFirst()) != null) {
                    // A sleep entry records the first asleep time and cancels any awake or
                    // leave-bed time, so only activity after the final sleep counts as getting up.
                    if (firstElement.isSleepStatus()) {
                        isFallIntoSleep = true;
                        if (asleepTime <= 0) {
                            asleepTime = firstElement.mStartTime;
                        }
                        leaveBedTime = 0;
                        awakeTime = 0;
                    } else if (!isFallIntoSleep
                            || firstElement.isSleepStatus() || firstElement.isWakeUpStatus()) {
                        // A wake-up clears the asleep flag, so later non-sleep entries are counted
                        // too. The first counted entry sets both awake and leave-bed times, and
                        // each later one moves leave-bed forward.
                        isFallIntoSleep = firstElement.isWakeUpStatus() ? false : isFallIntoSleep;
                        if (awakeTime <= 0) {
                            awakeTime = firstElement.mStartTime;
                            leaveBedTime = awakeTime;
                        } else {
                            leaveBedTime = firstElement.mStartTime;
                        }
                    } else {
                        // Non-wake-up entries during sleep are ignored entirely.
                        continue;
                    }

                    // Example: a light-sleep entry at 01:00 followed by a counted entry at 01:30
                    // appends thirty ",1" entries. isLegal becomes true once any interval starts
                    // on light or deep sleep.
                    int mapQuality = mappingQuality(lastElement.mActivityLabel);
                    isLegal |= (mapQuality > 0);
                    qualityStr.append(genQualityStr(mapQuality,
                            firstElement.mStartTime - lastElement.mStartTime));
                    lastElement = firstElement;
                }   //while ((firstElement = queue.pollFirst()) != null)
            }   // if (firstElement != null)
            long theaterModeStartTimeStamp = findTheaterModeOnTimeStamp(asleepTime);

            String theaterModeLog = "find last theater mode enable: "
                    + LogFileWriter.formatDate(theaterModeStartTimeStamp)
                    + ", old gotoBed: " + LogFileWriter.formatDate(goToBedTime) + "  ";
            writeLog(theaterModeLog, debugWriter);

            // True when theater mode was switched on less than an hour before going to bed, or at
            // any time after that up to the asleep time.
            boolean condition1 = theaterModeStartTimeStamp > 0
                    && theaterModeStartTimeStamp > goToBedTime - TimeUnitInMillis.hoursInMillis(1);

            if (qualityStr.length() > 0) {
                if (condition1) {
                    // Example: go to bed at 23:00 and theater mode on at 22:30 gives -30 min, so
                    // thirty ",0" entries are prepended. At 23:20 it gives +20 min, so forty
                    // characters, which is the first twenty two-character entries, are deleted.
                    float changeTime = theaterModeStartTimeStamp - goToBedTime;
                    String msg = "change goto bed time, diff = " + changeTime;
                    writeLog(msg, debugWriter);
                    String changeQualityStr = genQualityStr(0, Math.abs(changeTime));
                    if (changeTime > 0) {
                        qualityStr.delete(0, changeQualityStr.length());
                    } else if (changeTime < 0) {
                        qualityStr = new StringBuilder(changeQualityStr + qualityStr.toString());
                    }
                    goToBedTime = theaterModeStartTimeStamp;
                }
                // Drops the leading comma that genQualityStr puts before every entry.
                qualityStr.deleteCharAt(0);
            }

            long length = leaveBedTime - goToBedTime;
            // Example: go to bed at 23:00 and leave bed at 02:30 is 3.5 hours, which passes the
            // length check if every timestamp was set and some sleep quality was seen.
            boolean isSleep = (goToBedTime > 0
                    && asleepTime > 0
                    && awakeTime > 0
                    && leaveBedTime > 0
                    && isLegal
                    && length > SLEEP_MIN_LENGTH);
            String comment = "goToBed: " + LogFileWriter.formatDate(goToBedTime)
                    + "\nmAsleep: " + LogFileWriter.formatDate(asleepTime)
                    + "\nawake: " + LogFileWriter.formatDate(awakeTime)
                    + "\nleaveBed: " + LogFileWriter.formatDate(leaveBedTime)
                    + "\nqualityStr: " + qualityStr
                    + "\nqualityValid: " + isLegal
                    + "\nlength: " + length;

            writeLog("SUCCESS = " + isSleep, debugWriter);
            writeLog(comment, debugWriter);

            // The date label is taken from the leave-bed time in the default time zone and locale.
            sleepRecord = isSleep ? new Sleep(null, goToBedTime, leaveBedTime,
                    new SimpleDateFormat("yyyy-MM-dd").format(leaveBedTime),
                    qualityStr.toString()) : null;
        }
        return sleepRecord;
    }

    /**
     * Pops events from the newest end; the first one at or before the asleep time decides the
     * result, giving its timestamp if it switched theater mode on and 0 if it switched it off. The
     * history is always cleared when an asleep time exists, and is kept when the asleep time is 0.
     */
    private long findTheaterModeOnTimeStamp(long asleepTime) {
        long theaterModeStartTimeStamp = 0;
        if (asleepTime > 0 && mEnterTheaterModeTimeStampQueue != null) {
            boolean found = false;
            TheaterModeState state = null;
            while ((state = mEnterTheaterModeTimeStampQueue.pollLast()) != null && !found) {
                long stamp = state.timestamp;
                if (stamp <= asleepTime) {
                    found = true;
                    theaterModeStartTimeStamp = state.on ? stamp : 0;
                }
            }   // while
            mEnterTheaterModeTimeStampQueue.clear();
        }
        return theaterModeStartTimeStamp;
    }

    public String queueToString(String tag) {
        return queueToString(tag, getQueue());
    }

    /**
     * The full dump goes to the file writer, and each line goes to the log separately.
     */
    private static void printQueue(String tag, LinkedList<LifeLog> queue, AsyncFileWriter writer) {
        String dumpStr = queueToString(tag, queue);
        if (writer != null) {
            writer.AppendString(dumpStr);
        }
        if (!TextUtils.isEmpty(dumpStr)) {
            String[] splitStr = dumpStr.split("\n");
            for (String str : splitStr) {
                Log.v(TAG, str);
            }
        }
    }

    private static void writeLog(String msg, AsyncFileWriter writer) {
        if (!TextUtils.isEmpty(msg)) {
            if (writer != null) {
                writer.AppendString(msg + "\n");
            }
            Log.v(TAG, msg);
        }
    }

    /**
     * An empty tag is replaced with "no-TAG"; an empty or null queue prints "empty queue" between
     * the header and footer.
     */
    public static String queueToString(String tag, LinkedList<LifeLog> queue) {
        tag = TextUtils.isEmpty(tag) ? "no-TAG" : tag;
        StringBuilder sb = new StringBuilder();
        sb.append("\n-----dump queue[").append(tag).append("] -----\n");
        if (queue != null && !queue.isEmpty()) {
            for (int i = 0; i < queue.size(); i++) {
                LifeLog a = queue.get(i);
                sb.append(LogFileWriter.formatDate(a.mStartTime)).append("\t : ")
                        .append(LifeLog.ActivityLabel.getName(a.mActivityLabel)).append("\t")
                        .append(", charging=").append(a.mChargingStatus).append("\n");
            }
        } else {
            sb.append("empty queue\n");
        }
        sb.append("-----dump end[").append(tag).append("]----------\n\n\n");

        return sb.toString();
    }

    /**
     * Appends one ",q" entry per rounded minute. Example: 90 s rounds to 2 entries; 20 s rounds to
     * 0, which becomes 1 entry for a non-zero quality and stays empty for quality 0. Entries are
     * two characters each, which the deletion in doProgressQueue relies on.
     */
    private static String genQualityStr(int quality, float time) {
        String qualityStr = "";
        // one quality entry per minute
        int qualityInterval = Math.round(time / 60000.0F);
        qualityInterval = qualityInterval == 0 && quality > 0 ? 1 : qualityInterval;
        for (int j = 0; j < qualityInterval; ++j) {
            qualityStr += "," + String.valueOf(quality);
        }

        return qualityStr;
    }

    /**
     * Light sleep maps to 1, deep sleep to 2, and every other label to 0.
     */
    private static int mappingQuality(int activeLabel) {
        int quality = 0;
        if (activeLabel == LifeLog.ActivityLabel.LIGHTSLEEP.getLabelValue()) {
            quality = 0x01;
        } else if (activeLabel == LifeLog.ActivityLabel.DEEPSLEEP.getLabelValue()) {
            quality = 0x02;
        }
        return quality;
    }

    public static LinkedList<LifeLog> getQueue() {
        return mQueue;
    }

    /**
     * addElement and forceClose call this while holding the recorder's monitor.
     */
    public interface Listener {
        void onSleepRecordCreate(Sleep record);
    }

    /**
     * Transitions run IDLE, RECORDING, RECEIVE_WAKE_UP, WAITING_FINISH and back to IDLE; both
     * waiting states return to RECORDING on a sleep entry.
     */
    public enum RecordingStatus {
        IDLE, // idle
        RECORDING, // in recording
        RECEIVE_WAKE_UP, // receive wake up status
        WAITING_FINISH // wait until the stop time
    }

    /**
     * Holds one theater-mode toggle and the time it happened.
     */
    private class TheaterModeState {
        boolean on;
        long timestamp;

        TheaterModeState(boolean on, long timestamp) {
            this.on = on;
            this.timestamp = timestamp;
        }
    }
}
