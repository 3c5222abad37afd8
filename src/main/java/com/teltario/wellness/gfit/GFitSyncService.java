/*
 * Runs sync work on a private HandlerThread, one request at a time, and stops itself ten seconds
 * after going idle while no client is bound. Start intents and binder calls both enter through
 * onStart, which queues a message keyed by the action string's hash code and skips it when the
 * same action is already queued or running. onHandleIntent records the running action in
 * mCurrentTask, hands the work to SyncHelper, then clears it. During a full sync a second
 * HandlerThread advances a timed progress value, and updateProgress reports the larger of it and
 * SyncHelper's real progress to a FullSyncListener set through the binder.
 */
package com.teltario.wellness.gfit;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.NetworkHelper;

public class GFitSyncService extends Service {
    public static final String ACTION_REGULAR_SYNC = "com.teltario.wellness.gfit.action_regular_sync";
    public static final String ACTION_FULL_SYNC = "com.teltario.wellness.gfit.action_full_sync";
    private static final String EXTRA_KEY_BOOLEAN_FORCE = "key_force";
    /**
     * Shares the ServiceHandler queue with the action-hash messages, so it must differ from both
     * actions' hash codes for the stop check in handleMessage to work.
     */
    private static final int MSG_WHAT_STOPSELF = 238215;
    private static final String TAG = GFitSyncService.class.getSimpleName();

    /**
     * Assigned in onCreate and read from binder callers and handler threads, hence volatile.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;

    /**
     * True between onBind or onRebind and onUnbind; while set, onHandleIntent schedules no stop
     * and a queued stop message does not stop the service.
     */
    private boolean mBound = false;

    public interface FullSyncListener {
        void onProgressUpdate(int progress, int max);
        void onSyncFinish();
    }

    @SuppressLint("HandlerLeak")
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A stop message ends the service only when no client is bound; one that arrives while
            // bound falls to the else branch with a null obj, which onHandleIntent ignores because
            // the action is empty.
            if (msg.what == MSG_WHAT_STOPSELF &&
                    !mBound) {
                logV("do stopSelf()");
                stopSelf();
            } else {
                // Real work cancels any pending stop, so the ten-second idle countdown only
                // restarts after this task finishes.
                if (hasMessages(MSG_WHAT_STOPSELF)) {
                    removeMessages(MSG_WHAT_STOPSELF);
                }
                onHandleIntent((Intent) msg.obj);
            }
        }
    }

    private final GFitSyncServiceBinder mBinder = new GFitSyncServiceBinder();
    public class GFitSyncServiceBinder extends Binder {
        /**
         * isDoingFullSync only sees a running sync; a full sync that is queued but not yet started
         * is filtered by the hasMessages check inside onStart. The fixed startId only lands in
         * msg.arg1, which handleMessage does not read.
         */
        public void startFullSync(boolean isForced) {
            if (!isDoingFullSync()) {
                Intent full = new Intent();
                full.setAction(ACTION_FULL_SYNC);
                full.putExtra(EXTRA_KEY_BOOLEAN_FORCE, isForced);
                onStart(full, ACTION_FULL_SYNC.hashCode());
                mFullSyncProgress = 0;
                mFakeProgress = 0;
            }
        }

        public void setFullSyncListener(FullSyncListener listener) {
            mFullSyncListener = listener;
        }

        /**
         * True only while onHandleIntent is inside the full-sync work, between its two
         * setCurrentTask calls, not while the request waits in the queue.
         */
        public boolean isDoingFullSync() {
            final int currentTask = getCurrentTask();
            boolean ret = currentTask == ACTION_FULL_SYNC.hashCode();
            Log.v(TAG, "[isDoingFullSync], ret = " + ret);
            return ret;
        }

        /**
         * Same value that updateProgress sends to the listener, measured against the fixed max of
         * 100.
         */
        public int getProgress() {
            return Math.max(mFullSyncProgress, mFakeProgress);
        }

        public int getMax() {
            return 100;
        }

        /**
         * Cancels only while a full sync runs and a helper exists; the progress reset happens
         * either way.
         */
        public void stopFullSync() {
            if (isDoingFullSync() &&
                    mSyncHelper != null) {
                mSyncHelper.cancelFullSync();
            }
            mFullSyncProgress = 0;
            mFakeProgress = 0;
        }

        public boolean isCanceled() {
            if (mSyncHelper != null) {
                return mSyncHelper.isCanceled();
            }
            // With no SyncHelper, meaning no full sync is in progress, the answer is true.
            return true;
        }
    }

    /**
     * Hash code of the action being handled, or TASK_NONE; accessed through the synchronized
     * getter and setter, except in onStart, which reads the field directly.
     */
    private int mCurrentTask = 0;
    private final static int TASK_NONE = 0;

    private SyncHelper mSyncHelper = null;
    private int mFullSyncProgress = 0;
    private FullSyncListener mFullSyncListener = null;

    /**
     * Written by the timer ticks and raised by real updates when it is lower, so after a real
     * update it is never below the real value.
     */
    private int mFakeProgress = 0;
    private FakeProgressHandler mFakeProgressHandler = null;

    private Looper mFakeProgressLooper = null;

    @SuppressLint("HandlerLeak")
    private class FakeProgressHandler extends Handler {
        private final int WHAT = 125584;
        private static final long SECS_10 = (1000 * 10);
        private static final long SECS_20 = (1000 * 10);
        private static final long SECS_5 =  (1000 * 5);

        FakeProgressHandler(Looper looper) {
            super(looper);
        }

        void startProgress() {
            // Reset before the first tick so each full sync counts from zero.
            mFakeProgress = 0;
            sendEmptyMessageDelayed(WHAT, SECS_5);
        }

        void endProgress() {
            // Each tick schedules the next one, so clearing the queue ends the chain.
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.what == WHAT) {
                // Capped at 99 so the timer never reports completion.
                updateProgress(Math.min(mFakeProgress + 1, 99), 100, false);
                if (mFakeProgress < 15) {
                    sendEmptyMessageDelayed(WHAT, SECS_5);
                } else if (mFakeProgress < 60) {
                    sendEmptyMessageDelayed(WHAT, SECS_10);
                } else if (mFakeProgress < 85) {
                    sendEmptyMessageDelayed(WHAT, SECS_10);
                } else {
                    endProgress();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        logV("[onCreate]");
        super.onCreate();

        // Work runs off the main thread on this looper; the instance hash keeps thread names
        // distinct.
        HandlerThread thread = new HandlerThread("GFitSyncService[" + hashCode() + "]");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Separate thread so timer ticks keep firing while the service thread is blocked inside
        // fullSync.
        HandlerThread fakeProgress = new HandlerThread("GFitSyncService[fake_progress]");
        fakeProgress.start();
        mFakeProgressLooper = fakeProgress.getLooper();
        mFakeProgressHandler = new FakeProgressHandler(mFakeProgressLooper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Callers must pass a non-null intent.
        final String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            final int what = action.hashCode();
            // A second request for an action is dropped when that action is queued or in progress,
            // e.g. two regular-sync starts in a row leave a single message.
            if (!mServiceHandler.hasMessages(what) &&
                    mCurrentTask != what) {
                Log.d(TAG, "[onStart], action = " + action);
                Message msg = mServiceHandler.obtainMessage();
                msg.arg1 = startId;
                msg.obj = intent;
                msg.what = what;
                mServiceHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        logV("[onDestroy]");
        // Looper.quit discards pending messages, so queued sync requests and any pending stop
        // message are dropped with the threads.
        if (mFakeProgressHandler != null) {
            mFakeProgressHandler.endProgress();
        }
        mFakeProgressHandler = null;
        mFakeProgressLooper.quit();
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logV("[onBind]");
        removeStopSelfMsg();
        mBound = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        logV("[onRebind]");
        removeStopSelfMsg();
        mBound = true;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logV("[onUnbind]");
        mBound = false;
        // When a task is running, no stop is scheduled here; onHandleIntent schedules it after the
        // task ends, because mBound is now false.
        if (getCurrentTask() == TASK_NONE) {
            sendStopSelfMsgDelay();
        }
        // Returning true makes the system call onRebind on the next bind, which sets mBound again.
        return true;
    }

    /**
     * Synchronized because binder callers read the task while the service thread writes it.
     */
    private synchronized int setCurrentTask(int action) {
        mCurrentTask = action;
        return mCurrentTask;
    }

    private synchronized int getCurrentTask() {
        return mCurrentTask;
    }

    protected void onHandleIntent(Intent intent) {
        final String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "[onHandleIntent], action = " + action);
        if (!TextUtils.isEmpty(action)) {
            // Without network the request is dropped rather than retried, and mCurrentTask stays
            // unchanged.
            if (!NetworkHelper.isNetworkAvailable(this)) {
                Log.d(TAG, "[onHandleIntent], network is not available");
                if (!mBound) {
                    sendStopSelfMsgDelay();
                }
            } else {
                // Set before the work starts so isDoingFullSync and onStart's duplicate check see
                // the running action.
                final int nowAction = setCurrentTask(action.hashCode());
                if (nowAction == ACTION_FULL_SYNC.hashCode()) {
                    final boolean isForced = intent.getBooleanExtra(EXTRA_KEY_BOOLEAN_FORCE, false);

                    // A new helper for each full sync, kept in mSyncHelper so stopFullSync and
                    // isCanceled can reach it while fullSync blocks this thread.
                    mSyncHelper = new SyncHelper(this);
                    mSyncHelper.setListener(new SyncHelper.Listener() {
                        @Override
                        public void onProgressUpdate(int progress, int max) {
                            updateProgress(progress, max, true);
                        }
                    });
                    // fullSync runs synchronously here, so the timer runs for exactly the length
                    // of the sync.
                    mFakeProgressHandler.startProgress();
                    mSyncHelper.fullSync(isForced);
                    mFakeProgressHandler.endProgress();

                    if (mFullSyncListener != null) {
                        mFullSyncListener.onSyncFinish();
                    }
                    mSyncHelper = null;
                    mFullSyncProgress = 0;
                } else if (nowAction == ACTION_REGULAR_SYNC.hashCode()) {
                    SyncHelper.regularSync(this);
                }
                // Cleared for both actions and for unrecognised actions, which do no work.
                setCurrentTask(TASK_NONE);

                // Currently no message cause stopSelf while doing task.
                if (!mBound) {
                    sendStopSelfMsgDelay();
                }
            }
        }
    }

    private void updateProgress(int progress, int max, boolean isReal) {
        if (isReal) {
            // Example: progress 3 of max 7 gives 42.857, truncated to 42. A max of 0 gives
            // Infinity, which casts to Integer.MAX_VALUE and is capped to 99, or NaN when progress
            // is also 0, which casts to 0.
            mFullSyncProgress = (int) (((float) progress / (float) max) * 100.0f);
            if (mFullSyncProgress > 99) {
                mFullSyncProgress = 99;
            }
            // Lifting the timed value makes later ticks count on from the real value instead of
            // lagging behind it.
            if (mFullSyncProgress > mFakeProgress) {
                mFakeProgress = mFullSyncProgress;
            }
        } else {
            // Timer values are stored directly; the timer caps them at 99 before passing them in.
            mFakeProgress = progress;
        }
        logV("[updateProgress], (" + mFullSyncProgress + ", " + mFakeProgress + ")");
        if (mFullSyncListener != null) {
            mFullSyncListener.onProgressUpdate(Math.max(mFullSyncProgress, mFakeProgress), 100);
        }
    }

    private void removeStopSelfMsg() {
        if (mServiceHandler != null) {
            logV("[removeStopSelfMsg]");
            if (mServiceHandler.hasMessages(MSG_WHAT_STOPSELF)) {
                mServiceHandler.removeMessages(MSG_WHAT_STOPSELF);
            }
        }
    }

    private void sendStopSelfMsgDelay() {
        // Calls removeStopSelfMsg first so only one countdown is pending, and each call restarts
        // the full ten seconds.
        final long SECS_10 = 10000;
        removeStopSelfMsg();
        if (mServiceHandler != null) {
            logV("[sendStopSelfMsgDelay]");
            mServiceHandler.sendEmptyMessageDelayed(MSG_WHAT_STOPSELF, SECS_10);
        }
    }

    private void logV(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.v(TAG, "[" + hashCode() + "]" + msg);
        }
    }
}
