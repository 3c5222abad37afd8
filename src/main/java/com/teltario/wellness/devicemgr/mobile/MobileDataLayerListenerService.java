/*
 * Keeps the device step-counter sensor registered inside a sticky, bindable service and hands each
 * cumulative reading, stamped with wall-clock time, to an ActivityRecorder on a background handler
 * thread. Two preferences drive it. A switch registers or unregisters the listeners, and a
 * batching flag decides whether a short-latency listener runs alongside the ten-minute-latency
 * one. Readings flow from onSensorChanged into StepCounterHandler.insertStepCount. In batching
 * mode that method queues them per minute and flushes them as messages under a partial wake lock;
 * otherwise it posts them at once. handleMessage records only readings greater than the last one
 * it processed.
 */
package com.teltario.wellness.devicemgr.mobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.TimeUnitInMillis;

import java.util.Calendar;
import java.util.LinkedList;

public class MobileDataLayerListenerService extends Service {
	private static final String TAG = MobileDataLayerListenerService.class.getSimpleName();

	/**
	 * One-second sampling period used by both listeners; only their maximum report latency
	 * differs.
	 */
	private static final int SAMPLING_PERIODS_US = 1000000; // microseconds	
	/**
	 * The millisecond value is cast to int and then multiplied by 1000 in int arithmetic; ten
	 * minutes is 600,000 ms, giving 600,000,000 microseconds, which fits in an int.
	 */
	private static final int BATCHING_LATENCY_US = (int)TimeUnitInMillis.minutesInMillis(10)*1000; // microseconds
	
	private SensorManager mSensorManager;
	private Sensor mStepCounterSensor;
	/**
	 * Receives every reading that StepCounterHandler.handleMessage accepts.
	 */
	private ActivityRecorder mActivityRecorder;
	/**
	 * Mirrors the "key_count_step_switch" preference; setBatchingMode checks it before touching
	 * listeners.
	 */
	private boolean mEnableStepCount = true;
	/**
	 * Read on each sensor event without taking the service lock and passed to insertStepCount, so
	 * a mode switch applies from the next reading.
	 */
	private boolean mIsBatchingMode = true;
	/**
	 * Reset on each enable so that ActivityRecorder.Record receives true for the next handled
	 * message; set back to true in handleMessage's finally block.
	 */
	private boolean mIsFirstCallbackHandled = false;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so preference edits reach the running
	 * service.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
			if( sharedPref == null || TextUtils.isEmpty(key)){
				return;
			}		
			
			if(key.equals("key_count_step_switch")){
				// The default is the current state, so a removed key reads as unchanged and
				// triggers nothing.
				boolean value = sharedPref.getBoolean(key, mEnableStepCount);
				Log.d(TAG, "[onSharedPreferenceChanged]: key = " + key + ", value = " + value);
				
				// @ only if the value is different, we need to take action
				if(value != mEnableStepCount){
					setStepCountEnable(value);
				}
			}else if(key.equals("DEFAULT_PREF_KEY_BATCHING_STATUS")){
				// This branch applies the value even when it is unchanged; a repeat is harmless
				// because register and unregister skip listeners already in the requested state.
				boolean value = sharedPref.getBoolean(key, isBatchingMode());
				Log.d(TAG, "[onSharedPreferenceChanged]: key = " + key + ", value = " + value);
				setBatchingMode(value);
			}
		}
	};
		
	//------------------------------------------------	
	// For Batching mode 
	//------------------------------------------------
	private HandlerThread mHandlerThread = null;	
	/**
	 * Created in onCreate before any listener is registered and nulled in onDestroy, a state that
	 * onSensorChanged checks before use.
	 */
	private StepCounterHandler mStepCounterHandler = null;
	
	//------------------------------------------------	
	// For Service & class accessing
	//------------------------------------------------	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Lets clients in the same process reach the running instance directly.
	 */
	public class LocalBinder extends Binder{
		MobileDataLayerListenerService getService(){
			return MobileDataLayerListenerService.this;
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
		
	//------------------------------------------------	
	// Life-cycle
	//------------------------------------------------	
	@Override
	public void onCreate() {
		super.onCreate();
		
		DebugWriter.init(getApplicationContext());
		DebugWriter.writeToFile("onCreate");
		
		// Create the necessary resources
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		mActivityRecorder = new ActivityRecorder();	
		
		// For batching mode
		mHandlerThread = new HandlerThread("step_counter_handlerThread");	
		// The thread must be started before getLooper so that the handler can bind to its looper.
		mHandlerThread.start();

		mStepCounterHandler = new StepCounterHandler(mHandlerThread.getLooper());
		
		// Register the step-counter Sensor.
		boolean isEnable = true;
		boolean isBatchingMode = true;
			
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(prefs != null){
			// Both preferences default to true, so with nothing saved the service counts steps in
			// batching mode.
			isEnable = prefs.getBoolean("key_count_step_switch", true);
			isBatchingMode = prefs.getBoolean("DEFAULT_PREF_KEY_BATCHING_STATUS", true);
			prefs.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
		}
			
		// mIsBatchingMode still holds its initial true here, so this registers only the main
		// listener; setBatchingMode then stores the saved mode and adds the temporary listener if
		// batching is off.
		setStepCountEnable(isEnable);
		setBatchingMode(isBatchingMode);

		Log.d(TAG, "[onCreate]: Step-Counter Sensor = " + mStepCounterSensor + ", mEnableStepCount = " + mEnableStepCount	);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		
		// Pending messages are dropped before destroy clears the queue and releases the wake lock,
		// and only then does the looper thread quit.
		mStepCounterHandler.removeCallbacksAndMessages(null);
		mStepCounterHandler.destroy();
		mStepCounterHandler = null;	
		
		mHandlerThread.quit();
		mHandlerThread = null;
		
		// Each call returns early for a listener whose flag shows it isn't registered.
		unRegisterStepCountSensor(mStepListener);
		unRegisterStepCountSensor(mTemporaryStepListener);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(prefs != null){
			prefs.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
		}
 	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed, which reruns
		// onCreate and re-reads both preferences.
		return START_STICKY;
	}
	
	//==============================================================================
	// Basic Chapter.
	//==============================================================================
	private synchronized void setStepCountEnable(boolean isEnable){
		// Synchronized on the service, like the register, unregister and batching-mode methods, so
		// calls from onCreate and the preference callback can't interleave listener changes.
		mEnableStepCount = isEnable;
		if(isEnable){
			mIsFirstCallbackHandled = false;
			registerStepCountSensor(mStepListener);
			
			// Under the non-batching mode, the mTemporaryStepListener (short latency)
			// delivers the latest sensor data promptly.
			if(!isBatchingMode()){
				registerStepCountSensor(mTemporaryStepListener);
			}
		}else{
			// Disabling removes both listeners whatever the batching mode.
			unRegisterStepCountSensor(mStepListener);
			unRegisterStepCountSensor(mTemporaryStepListener);
		}
		
		Log.d(TAG, "[setStepCountEnable], enable = " + isEnable);
		DebugWriter.writeToFile("step sensor is " + (isEnable? "ENABLE" : "DISABLE"));
	}
		
	private synchronized void registerStepCountSensor(StepEventListener listener){
		// The isRegistered guard turns repeat calls into no-ops, so a listener is never registered
		// twice.
		if(listener != null && !listener.isRegistered){
			if(mSensorManager == null){
				Log.w(TAG, "[registerStepCountSensor], sensor manager is null");
			}else{
				boolean isRegistered = mSensorManager.registerListener(
						listener, mStepCounterSensor,SAMPLING_PERIODS_US, listener.getBatchingDelay());
				// Stores the actual result; if registration fails the flag stays false and a later
				// call retries.
				listener.setRegistered(isRegistered);
				
				Log.d(TAG, "[registerStepCountSensor], listener = " + listener.getName() + ", ret = " + isRegistered);
				DebugWriter.writeToFile("[registerStepCountSensor], listener = " + listener.getName() + ", ret = " + isRegistered);
			}
		}
	}
	
	private synchronized void unRegisterStepCountSensor(StepEventListener listener){		
		if(listener != null && listener.isRegistered){
			if(mSensorManager == null){
				Log.w(TAG, "[unRegisterStepCountSensor], sensor manager is null");
			}else{
				mSensorManager.unregisterListener(listener, mStepCounterSensor);
				listener.setRegistered(false);
				
				Log.d(TAG, "[unRegisterStepCountSensor], listener = " + listener.getName());
				DebugWriter.writeToFile("[unRegisterStepCountSensor], listener = " + listener.getName());
			}
		}
	}
	
	//==============================================================================
	// Batching Mode Chapter.
	//==============================================================================	
	private synchronized boolean isBatchingMode(){					
		return mIsBatchingMode;
	}
	
	private synchronized void setBatchingMode(boolean isEnable){
		// The mode is stored even while counting is disabled, so setStepCountEnable honours it
		// when counting is next switched on.
		mIsBatchingMode = isEnable;

		if(!mEnableStepCount){
			Log.i(TAG, "[setBatchingMode], step counter is DISABLE, skip....");
			DebugWriter.writeToFile("[setBatchingMode], step counter is DISABLE, skip....");
		}else{
			// Under the non-batching mode, the mTemporaryStepListener (short latency)
			// delivers the latest sensor data promptly.
			if(mIsBatchingMode){
				// Only the short-latency listener is added or removed; the main listener stays as
				// it is.
				unRegisterStepCountSensor(mTemporaryStepListener);	
			}else{
				registerStepCountSensor(mTemporaryStepListener);
			}
			
			Log.i(TAG, "[setBatchingMode], batching mode is " + (mIsBatchingMode ? "" : "NOT") + " enable");
			DebugWriter.writeToFile("batching mode is " + (mIsBatchingMode ? "ENABLE" : "DISABLE"));
		}
	}
	
	//==============================================================================
	// Other Chapter.
	//==============================================================================
	private final StepEventListener mStepListener = new StepEventListener() {
		// The ten-minute maximum latency lets the sensor hold events between deliveries.
		@Override int getBatchingDelay() { return BATCHING_LATENCY_US; }
		
		@Override String getName() { return "main_step_sensor"; }
	};
		
	// Under the non-batching mode, this listener (short latency) delivers
	// the latest sensor data promptly.
	private final StepEventListener mTemporaryStepListener = new StepEventListener() {
		// 100,000 microseconds, a 0.1-second latency, so readings arrive almost at once while
		// batching is off.
		@Override int getBatchingDelay() { return 100000; }
		
		@Override String getName() { return "temporary_step_sensor"; }

	};
	
	//==============================================================================
	// Utilities Chapter.
	//==============================================================================	
	abstract class StepEventListener implements SensorEventListener{
		/**
		 * Lets register and unregister skip redundant calls.
		 */
		boolean isRegistered = false;
		void setRegistered(boolean isRegistered){ this.isRegistered = isRegistered; }
		abstract String getName();
		abstract int getBatchingDelay();
		
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
				// Step-counter values are cumulative steps since reboot, delivered as a float and
				// truncated here.
				int stepTotalCounter =(int) sensorEvent.values[0];
				
				Log.v(TAG, String.format("[onSensorChanged][%s], STEP_COUNTER: %d", getName(), stepTotalCounter));
				
				if(mStepCounterHandler != null){
					// The event timestamp is nanoseconds since boot; it is converted to wall-clock time,
					// so readings delivered in a batch keep the time they were taken.
					long eventTime = System.currentTimeMillis()
							- (SystemClock.elapsedRealtimeNanos() - sensorEvent.timestamp) / 1000000L;
					// For an event taken 120 s ago, the difference is 120,000,000,000 ns, which
					// becomes 120,000 ms and is subtracted from the current time.
					mStepCounterHandler.insertStepCount(eventTime, stepTotalCounter, mIsBatchingMode);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	}
	
	//------------------------------------------
	// Step-Count Handler
	//------------------------------------------
	private class StepCounterHandler extends Handler{
		
		/**
		 * Partial wake lock keeping the CPU running from a batching flush until the last message
		 * of that flush is handled.
		 */
		private PowerManager.WakeLock mWakeLock = null;
		private PowerManager mPowerManager = null;

		/**
		 * Holds batching-mode readings in arrival order, with consecutive readings of the same
		 * minute key collapsed into one entry.
		 */
		private LinkedList<Cache> mCacheQueue = new LinkedList<Cache>();
		
		// The last processed step-count; the initial value is zero, meaning
		// no step-count has been processed yet. Step-counts less than or equal
		// to this value are ignored.
		private int mPreviousStepCount = 0;
	
		public StepCounterHandler(Looper looper) {
			super(looper);

            mPowerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenfit_step_count_sensor");
		}

		public void destroy() {	
			// The lock is released only if held; messages were already removed by onDestroy.
			if(mWakeLock != null && mWakeLock.isHeld()){
				mWakeLock.release();
				mWakeLock = null;
			}
			
			if(mCacheQueue != null){
				mCacheQueue.clear();
			}
			
			// Once the queue is null, hasCacheData returns false and addToCache does nothing.
			mCacheQueue = null;
		}
		
		//---------------------------------------------------
		// Wake-lock Related
		//---------------------------------------------------
		private synchronized void requestWakeLock(){
			if(mWakeLock !=null && !mWakeLock.isHeld()){
				mWakeLock.acquire();

				Log.d(TAG, "[requestWakeLock]");
				DebugWriter.writeToFile("wake lock ACQUIRED");
			}
		}

		private synchronized void releaseWakeLock(){
			if(mWakeLock !=null && mWakeLock.isHeld()){
				mWakeLock.release();
				
				Log.d(TAG, "[releaseWakeLock]");
				DebugWriter.writeToFile("wake lock RELEASED");
			}
		}
		
		//--------------------------------------------------------
		// Caching
		//--------------------------------------------------------
		private synchronized void addToCache(long timeStamp, int stepCount, int msgWhat){
			if(mCacheQueue != null){
				boolean isRemove = false;
				Cache cache = new Cache(timeStamp, stepCount, msgWhat);

				Cache lastCache = mCacheQueue.peekLast();
            	// A newest entry with the same minute key is replaced, so each minute keeps only
            	// its latest reading: 5000 at 10:02:10 followed by 5010 at 10:02:50 leaves one
            	// entry holding 5010.
            	if( lastCache != null && lastCache.msgWhat == cache.msgWhat){
            		Cache targetCache = mCacheQueue.removeLast();
            		isRemove = (targetCache != null);
            	}

				mCacheQueue.addLast(cache);
				
				Log.v(TAG, "[addToCache] what = " + msgWhat + ", stepCount = " + stepCount
						+ (isRemove ? " (replace last element)" :""));		
				
				DebugWriter.writeToFile("addToCache, what = " + msgWhat + ", stepCount = "
						+ stepCount + (isRemove ? " (replace last element)" :""));
			}
		}
		
		private boolean shouldProcessCache(int msgWhat){
			boolean shouldProcess = false;
			if(hasCacheData()){
				Cache tmpCache = mCacheQueue.peekFirst(); 
				// A smaller 'what' means the date wrapped around (new year)
				if(tmpCache != null && (msgWhat < tmpCache.msgWhat || msgWhat - tmpCache.msgWhat >= 5)){
					shouldProcess = true;
				}
			}
			
			return shouldProcess;
		}
				
		private synchronized boolean hasCacheData(){			
			return (mCacheQueue != null && mCacheQueue.size() > 0);
		}
		
		private void processCache(boolean isBatching){
			if(!hasCacheData()) 
				return;
			
           	// The newest entry is taken off first so that it can be sent after all older ones, in
           	// arrival order.
           	Cache latestCache = mCacheQueue.pollLast();
           	if(latestCache != null){           		
           		if(isBatching){
           			// Acquired before any message is sent, so the device stays awake until the
           			// handler thread reaches the final message.
           			requestWakeLock();
           		}
           			
				Cache firstCache = mCacheQueue.pollFirst();
				while(firstCache != null){
					sendMessage(firstCache.genMessage(false));           		
					firstCache = mCacheQueue.pollFirst();
				}
					
           		// Only this final message carries mark_last, equal to isBatching; in non-batching
           		// mode it is false and no wake lock was taken.
           		sendMessage(latestCache.genMessage(isBatching));
           	}
		}
		
		public synchronized void insertStepCount(long timeStamp, int stepCount, boolean isBatching){			
			if(isBatching){
				// The flush happens before the add, so the new reading starts the next batch, and
				// the newest batch waits in the queue until a later reading triggers a flush.
				int msgWhat = generateWhat(timeStamp);
				if(shouldProcessCache(msgWhat)){ 
					processCache(true);
				}
				addToCache(timeStamp, stepCount, msgWhat);
			}else{
				// Non-batching step-counts are sent with 'what' zero (0).
				if(hasCacheData()){ 
					// Readings left from batching mode are sent before the new one, so counts
					// reach handleMessage in time order.
					processCache(false);
				}
				
				// Drops non-batching readings still queued. Batching keys are never zero because
				// the day is at least 1, which makes the smallest key 10000, so this removes only
				// non-batching messages.
				removeMessages(0);
				
				Cache cache = new Cache(timeStamp, stepCount, 0);
				sendMessage(cache.genMessage(false));
			}
		}
				
		private class Cache{
			long timeStamp = 0;
			int stepCount = 0;
			int msgWhat = 0;
			Cache(long timeStamp, int stepCount, int msgWhat){
				this.timeStamp = timeStamp;
				this.stepCount = stepCount;
				this.msgWhat = msgWhat;
			}
			
			Message genMessage(boolean isLast){
				// obtainMessage binds the message to this handler, so sendMessage delivers it to
				// handleMessage on the handler thread.
				Message msg = obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putLong("time", timeStamp);
				bundle.putInt("step_count", stepCount);
				bundle.putBoolean("mark_last", isLast);
				msg.setData(bundle);
				msg.what = msgWhat;
				return msg;
			}
		}
		
		private int generateWhat(long timeStamp){
			// Use date(MMDD)+hour(HHmm) to distinguish different input step data.
			Calendar cal = Calendar.getInstance();
			// Uses the default time zone, so keys follow local time.
			cal.setTimeInMillis(timeStamp);

			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DATE);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);

			// On 5 March at 10:02 the key is 2*1000000 + 5*10000 + 10*100 + 2 = 2051002, because
			// MONTH is zero-based. The step from 10:58 to 11:00 (2051058 to 2051100) is a
			// difference of 42, not 2.
			return (month * 1000000) + (day * 10000) + (hour * 100) + min;
		}
					
		@Override
		public synchronized void handleMessage(Message msg) {
			// Runs on the handler thread and synchronizes on the same handler as insertStepCount.
			super.handleMessage(msg);
			
			Bundle bundle = msg.getData();
			if(bundle == null){
				return;
			}

			// Read before the try block so that the finally block can release the wake lock even
			// when the reading is rejected.
			boolean needReleaseWakeLock = bundle.getBoolean("mark_last", false);
			try{
				long timeStamp = bundle.getLong("time", 0);
				if(timeStamp <= 0) {
					return;
				}

				int stepTotalCounter = bundle.getInt("step_count", 0);

				// A step-total-counter of zero (0) or less means no move,
				// so don't process it.
				if(stepTotalCounter <= 0){
					return;
				}
				
				// 'stepTotalCounter' <= 'mPreviousStepCount' means the 'stepTotalCounter'
				// isn't a NEW step.
				if(stepTotalCounter <= mPreviousStepCount){
					return;
				}

				Log.d(TAG, "[StepCounterHandler], process step: what = " + msg.what + ", step counter = " + stepTotalCounter);
				DebugWriter.writeToFile("process step:, what = " + msg.what + ", stepCount = " + stepTotalCounter);
				
				// Updated only for accepted readings, so within the service's lifetime any count
				// not above the last recorded one is dropped.
				mPreviousStepCount = stepTotalCounter;
				
				if(mActivityRecorder != null){
					// Passes true only while mIsFirstCallbackHandled is false, that is, for the
					// first message handled since creation or the last enable.
					mActivityRecorder.Record(MobileDataLayerListenerService.this, stepTotalCounter, timeStamp, (mIsFirstCallbackHandled ? false : true));
				}
				
			} finally {
				// The finally block runs on every early return as well, so the wake lock is
				// released and the first-message flag is set even when the final message is
				// rejected.
				if(needReleaseWakeLock) {
					releaseWakeLock();
				}

				if(!mIsFirstCallbackHandled){
					mIsFirstCallbackHandled = true;
				}
            }
		}
	}
}
