/*
 * Records events from a vendor raw sensor into tab-separated text files for debugging.
 * enableRAWSensor opens the log files through enableRawLog, registers mListener at a 62,500 µs
 * sampling period, and rolls both back if registration fails. Each event then goes to
 * SaveAsusRawToFiles, which picks a file by the rounded values[0]. Writers for four fixed record
 * kinds are opened up front, while any other index gets its own writer created lazily in
 * async_file_writer_map. All file names share a start time kept in the "debug" preferences until
 * logging is disabled, and doFlush with onFlushCompleted tracks a pending flush in mDoingFlush.
 */
package com.teltario.wellness.debug;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;

import com.teltario.wellness.utils.LifeLog;
import com.teltario.wellness.utils.LogFileWriter;
import com.teltario.wellness.utils.Log;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("DefaultLocale")
@TargetApi(23)
public class RawRecoder {
	private static final String TAG = RawRecoder.class.getSimpleName();

	/**
	 * Key in the "debug" preferences holding the shared file-name prefix; it stays stored until
	 * resetStartRecordingTime clears it, so writers opened later in the same session reuse the
	 * same names.
	 */
	private static final String PREF_KEY_RECORDING_START_TIME = "recording_start_time";

	private static final String ACTIVITY_CHANGING_FILENAME = "Activity_changing.txt";
	private static final String ACTIVITY_CHANGED_FILENAME = "Activity_changed.txt";
	private static final String STEP_INFO_CHANGED_FILENAME = "Step_info_Changed.txt";
	private static final String COUNT_CHANGED_FILENAME = "Count_changed.txt";

	/**
	 * Values of values[0] that route an event to one of the four fixed files; any other value
	 * falls through to a per-index writer.
	 */
	private static final int ACTIVITY_CHANGING_INDEX = 0;
	private static final int ACTIVITY_CHANGED_INDEX = 1;
	private static final int STEP_INFO_CHANGED_INDEX = 2;
	private static final int COUNT_CHANGED_INDEX = 3;

	/**
	 * Slot layout of SensorEvent.values: slot 0 always selects the record kind, and slots 1 and 2
	 * mean different things per kind, which is why both label indices are 2.
	 */
	private static final int SENSOR_VALUES_INDEX = ACTIVITY_CHANGING_INDEX;
	private static final int SENSOR_VALUES_ACTIVITY_TIMESTAMP = 1;
	private static final int SENSOR_VALUES_ACTIVITY_CHANGING_LABEL = 2;
	private static final int SENSOR_VALUES_ACTIVITY_CHANGED_LABEL = 2;

	private static final int SENSOR_VALUES_STEP_INFO_STEPS = 1;
	private static final int SENSOR_VALUES_STEP_INFO_DISTANCE = 2;

	private static final int SENSOR_VALUES_COUNT_CHANGED_TYPE = 1;
	private static final int SENSOR_VALUES_COUNT_CHANGED_COUNT = 2;

	private static final String ASUS_RAW_FILENAME = "ASUS_RAW.txt";
	private static final String ACC_FILENAME = "AppAcc.txt";

	/**
	 * Writers for indices outside the fixed kinds, keyed by the rounded values[0]; filled lazily
	 * by SaveAsusRawToFiles and emptied only when logging is disabled.
	 */
	private static Map<Integer, AsyncFileWriter> async_file_writer_map = new HashMap<>();
	private static AsyncFileWriter async_file_activity_changing = null;
	private static AsyncFileWriter async_file_activity_changed = null;
	private static AsyncFileWriter async_file_step_info_changed = null;
	private static AsyncFileWriter async_file_count_changed = null;

	/**
	 * Sensor type requested as a wake-up sensor in enableRAWSensor; mListener writes nothing for
	 * events of any other type.
	 */
	private static final int SENSOR_TYPE_APOLLO_ASUS_RAW = 65639;

	private static final String BATCHING = "Batching";
	private static final String NON_BATCHING = "NonBatching";
	/**
	 * With this constant true, mode is always "Batching_", so a fixed file is named like
	 * <start>_Batching_Activity_changing.txt.
	 */
	private static final boolean enableBatching = true;
	private static final String testingInfo = "_";
	/**
	 * True between an accepted flush request and its onFlushCompleted callback.
	 */
	private boolean mDoingFlush = false;

	/**
	 * Opens or closes all writers as one group; being static synchronized keeps two calls from
	 * racing on the shared static writer fields. Enabling opens only writers that are still null,
	 * so a repeated call leaves open files untouched.
	 */
	private static synchronized void enableRawLog(boolean enable, Context context) {
		String start_time = getStartRecordingTime(context);

		String SENSOR_FOLDER = AsyncFileWriter.SENSOR_FOLDER_RAW;
		String mode = enableBatching ? BATCHING + testingInfo : NON_BATCHING + testingInfo;

		if (enable) {
			Log.d(TAG, "[enableRawLog] start time: " + start_time);

			if (async_file_activity_changing == null) {
				async_file_activity_changing = new AsyncFileWriter(50);
				async_file_activity_changing.Open(String.format("%s/%s%s%s%s", SENSOR_FOLDER,start_time,testingInfo,mode, ACTIVITY_CHANGING_FILENAME));
			}

			if (async_file_activity_changed == null) {
				async_file_activity_changed = new AsyncFileWriter(50);
				async_file_activity_changed.Open(String.format("%s/%s%s%s%s", SENSOR_FOLDER,start_time,testingInfo,mode, ACTIVITY_CHANGED_FILENAME));
			}

			if (async_file_step_info_changed == null) {
				async_file_step_info_changed = new AsyncFileWriter(200);
				async_file_step_info_changed.Open(String.format("%s/%s%s%s%s", SENSOR_FOLDER,start_time,testingInfo,mode,  STEP_INFO_CHANGED_FILENAME));
			}

			if (async_file_count_changed == null) {
				async_file_count_changed = new AsyncFileWriter(200);
				async_file_count_changed.Open(String.format("%s/%s%s%s%s", SENSOR_FOLDER,start_time,testingInfo,mode, COUNT_CHANGED_FILENAME));
			}
		} else {
			// Disabling closes and nulls each fixed writer, closes every lazily created one, then
			// clears the stored start time so the next session gets new file names.
			if (async_file_activity_changing != null) {
				async_file_activity_changing.Close();
				async_file_activity_changing = null;
			}

			if (async_file_activity_changed != null) {
				async_file_activity_changed.Close();
				async_file_activity_changed = null;
			}

			if (async_file_step_info_changed != null) {
				async_file_step_info_changed.Close();
				async_file_step_info_changed = null;
			}

			if (async_file_count_changed != null) {
				async_file_count_changed.Close();
				async_file_count_changed = null;
			}

			for (AsyncFileWriter file_writer : async_file_writer_map.values()) {
				file_writer.Close();
			}

			async_file_writer_map.clear();

			resetStartRecordingTime(context);
		}
	}

	public enum CountType {
		PUSH_UP, SIT_UP, SHOULDER_PRESS, CHEST_PRESS, BUTTERFLY, LAT_PULLDOWN, ROWING
	}

	/**
	 * Listener registered on the raw sensor; onFlushCompleted clears the pending-flush flag that
	 * doFlush sets.
	 */
	private SensorEventListener2 mListener = new SensorEventListener2() {
		@Override
		public void onFlushCompleted(Sensor sensor) {
			logv(String.format("[onFlushCompleted], sensor = %s", sensor.getName()));
			mDoingFlush = false;
		}

		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			Sensor sensor = event.sensor;
			// Wall-clock time taken once per event for the readable time column; event.timestamp
			// is written separately as the raw nanosecond sensor time.
			long current_time = System.currentTimeMillis();

			if (sensor.getType() == SENSOR_TYPE_APOLLO_ASUS_RAW) {
				SaveAsusRawToFiles(current_time, event, mContext);
			} else if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Routes one event by Math.round(values[0]), so 0.4 goes to 0 and 2.6 to 3. Each fixed kind is
	 * written only while its writer is open; other indices go to a per-index file.
	 */
	private static void SaveAsusRawToFiles(long current_time, SensorEvent event, Context context) {
		int output_index = (int) Math.round(event.values[SENSOR_VALUES_INDEX]);

		// Activity records: the time column is wall time minus values[1], e.g. current_time
		// 1,000,000 with values[1] 250.0 gives getTime(999,750); the label is written both as its
		// LifeLog.ActivityLabel name and as the raw float.
		if (output_index == ACTIVITY_CHANGING_INDEX && async_file_activity_changing != null) {
			async_file_activity_changing.AppendString(String.format("%s\t%s\t%f\t%f\t%d\n",
					AsyncFileWriter.getTime(current_time - (long)event.values[SENSOR_VALUES_ACTIVITY_TIMESTAMP]),
					LifeLog.ActivityLabel.getName((int)event.values[SENSOR_VALUES_ACTIVITY_CHANGING_LABEL]),
					event.values[SENSOR_VALUES_ACTIVITY_CHANGING_LABEL],
					event.values[SENSOR_VALUES_ACTIVITY_TIMESTAMP],
					event.timestamp));
		} else if (output_index == ACTIVITY_CHANGED_INDEX && async_file_activity_changed != null) {
			async_file_activity_changed.AppendString(String.format("%s\t%s\t%f\t%f\t%d\n",
					AsyncFileWriter.getTime(current_time - (long)event.values[SENSOR_VALUES_ACTIVITY_TIMESTAMP]),
					LifeLog.ActivityLabel.getName((int)event.values[SENSOR_VALUES_ACTIVITY_CHANGED_LABEL]),
					event.values[SENSOR_VALUES_ACTIVITY_CHANGED_LABEL],
					event.values[SENSOR_VALUES_ACTIVITY_TIMESTAMP],
					event.timestamp));
		} else if (output_index == STEP_INFO_CHANGED_INDEX && async_file_step_info_changed != null) {
			// Step records carry steps in values[1] and distance in values[2], timed only by the
			// event's arrival wall time.
			async_file_step_info_changed.AppendString(String.format("%s\t%f\t%f\t%d\n",
					AsyncFileWriter.getTime(current_time),
					event.values[SENSOR_VALUES_STEP_INFO_STEPS],
					event.values[SENSOR_VALUES_STEP_INFO_DISTANCE],
					event.timestamp));
		} else if (output_index == COUNT_CHANGED_INDEX && async_file_count_changed != null) {
			// Count types 0 to 6 map to CountType in declaration order, so 2 becomes
			// SHOULDER_PRESS; 7 or more is written as e.g. UNKNOWN(9).
			boolean bIsUnknownType = ((int) event.values[SENSOR_VALUES_COUNT_CHANGED_TYPE] >= CountType.values().length);
			if (bIsUnknownType) {
				async_file_count_changed.AppendString(String.format("%s\t%s(%d)\t%f\t%d\n",
						AsyncFileWriter.getTime(current_time),
						"UNKNOWN",
						(int) event.values[SENSOR_VALUES_COUNT_CHANGED_TYPE],
						event.values[SENSOR_VALUES_COUNT_CHANGED_COUNT],
						event.timestamp));
			} else {
				CountType count_type = CountType.values()[(int) event.values[SENSOR_VALUES_COUNT_CHANGED_TYPE]];
				async_file_count_changed.AppendString(String.format("%s\t%s\t%f\t%d\n",
						AsyncFileWriter.getTime(current_time),
						count_type,
						event.values[SENSOR_VALUES_COUNT_CHANGED_COUNT],
						event.timestamp));
			}
		} else {
			// Any other index gets its own file, e.g. index 5 opens <start>__5_ followed by the
			// raw filename constant, and it stays open until logging is disabled.
			int key = Math.round(output_index);

			if (!async_file_writer_map.containsKey(key)) {
				String start_time = getStartRecordingTime(context);
				Log.d(TAG, "[SaveAsusRawToFiles] start time: " + start_time);

				AsyncFileWriter new_file_writer = new AsyncFileWriter();

				new_file_writer.Open(String.format("%s/%s%s_%d_%s", AsyncFileWriter.SENSOR_FOLDER_RAW, start_time, testingInfo, key, ASUS_RAW_FILENAME));

				async_file_writer_map.put(key, new_file_writer);
			}

			AsyncFileWriter file_writer = async_file_writer_map.get(key);

			// Generic records keep the raw nanosecond timestamp and values[1] to values[3], so
			// this path expects at least four values.
			file_writer.AppendString(String.format("%d\t%f\t%f\t%f\n",
					event.timestamp,
					event.values[SENSOR_VALUES_INDEX + 1],
					event.values[SENSOR_VALUES_INDEX + 2],
					event.values[SENSOR_VALUES_INDEX + 3]));
		}
	}

	/**
	 * Context for the sensor service and preferences; mListener also passes it on so the static
	 * writer code can build file names.
	 */
	private Context mContext = null;
	private Sensor mSensorAsusRAW = null;
	/**
	 * isRegistered reflects whether this recorder receives raw events; mLastRegisterOk carries
	 * registerSensor's result back to enableRAWSensor.
	 */
	private boolean isRegistered = false;
	private boolean mLastRegisterOk = false;

	public RawRecoder(Context context) {
		mContext = context;
	}

	public synchronized boolean isRawSensorRegistered() {
		return isRegistered;
	}

	/**
	 * batching is passed to registerListener as the maximum report latency in microseconds.
	 * Enabling sets the "recording_raw" flag and opens files before registering, and undoes both
	 * if registration fails; repeated enable or disable calls do nothing because of the
	 * isRegistered checks.
	 */
	public synchronized void enableRAWSensor(boolean enable, int batching) {
		SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

		// Looked up once as the wake-up variant and cached; it stays null when the device has no
		// sensor of this type.
		if (mSensorAsusRAW == null)
			mSensorAsusRAW = sensorManager.getDefaultSensor(SENSOR_TYPE_APOLLO_ASUS_RAW, true);

		if (enable) {
			if (!isRegistered) {
				mContext.getSharedPreferences("debug", 0).edit().putBoolean("recording_raw", true).apply();
				enableRawLog(true, mContext);
				registerSensor(batching);
				isRegistered = mLastRegisterOk;

				if (!isRegistered) {
					mContext.getSharedPreferences("debug", 0).edit().putBoolean("recording_raw", false).apply();
					enableRawLog(false, mContext);
				}
			}
		} else {
			if (isRegistered) {
				mContext.getSharedPreferences("debug", 0).edit().putBoolean("recording_raw", false).apply();
				unRegisterSensor();

				// Blocks the caller for 7 seconds while holding this object's lock, so
				// isRawSensorRegistered and the other synchronized calls wait too; an interrupt
				// only prints the trace and closing proceeds.
				try {
					Thread.sleep(7000); // wait 7 seconds before closing the log files
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				enableRawLog(false, mContext);
				isRegistered = false;
			}
		}
	}

	public void registerSensor(int batching) {
		SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

		// A 62,500 µs sampling period is 16 events per second; batching lets the sensor hold
		// events up to that latency before delivering them.
		boolean ret = sensorManager.registerListener(mListener, mSensorAsusRAW, 62500, batching);
		mLastRegisterOk = ret;
		logv(String.format("[registerSensor] sensor: %s, ret = %b, isBatching = %b",
                (mSensorAsusRAW != null) ? mSensorAsusRAW.getName() : "unknown",
                ret,
                batching));
	}

	public void unRegisterSensor() {
		// Clears a pending flush so a doFlush after re-registration does not report it as
		// unfinished.
		if (mDoingFlush) {
			mDoingFlush = false;
			logv("[unRegisterSensor] reset flush state");
		}

		SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

		sensorManager.unregisterListener(mListener, mSensorAsusRAW);
		logv(String.format("[unRegisterSensor] sensor: %s",
                (mSensorAsusRAW != null) ? mSensorAsusRAW.getName() : "unknown"));
	}

	/**
	 * Formats values as {a, b, c}; a null or empty array gives the string null.
	 */
	private static String getEventValuesDebugStr(float[] values) {
		String s = "null";
		if (values != null && values.length > 0) {
			s = "{" + values[0];
			for (int i = 1; i < values.length; i++) {
				s += ", " + values[i];
			}
			s += "}";
		}
		return s;
	}

	/**
	 * Returns the stored prefix, creating and saving it from the current time on first use, so
	 * every file opened in one session shares it. With a null context the time is fresh and
	 * unsaved, so two calls may differ.
	 */
	private static String getStartRecordingTime (Context context) {
		String strStarTime;


		if (context != null) {
			strStarTime = context.getSharedPreferences("debug", 0).getString(PREF_KEY_RECORDING_START_TIME, null);
			if (strStarTime == null) {
				strStarTime = AsyncFileWriter.getTime(System.currentTimeMillis());
				context.getSharedPreferences("debug", 0).edit().putString(PREF_KEY_RECORDING_START_TIME, strStarTime).apply();
				Log.d(TAG, "[getStartRecordingTime] start time: " + strStarTime);
			}
		} else {
			strStarTime = AsyncFileWriter.getTime(System.currentTimeMillis());
			Log.d(TAG, "[getStartRecordingTime] not able to get preference due to context is null: " + strStarTime);
		}

		return strStarTime;
	}

	private static void resetStartRecordingTime(Context context) {
		if (context != null) {
			// Putting null removes the key, so the next getStartRecordingTime creates a new
			// prefix.
			context.getSharedPreferences("debug", 0).edit().putString(PREF_KEY_RECORDING_START_TIME, null).apply();
		}
	}

	/**
	 * Requests a flush only while registered; mDoingFlush becomes true when the request is
	 * accepted and is cleared by onFlushCompleted or unRegisterSensor. A flush that is still
	 * pending is logged but does not block a new request.
	 */
	public void doFlush() {
		if (isRawSensorRegistered()) {
			if (mDoingFlush) {
				logv("[doFlush], last flush operation was not finish, but still proceed anyway.");
			}
			SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

			mDoingFlush = ((sensorManager != null) && sensorManager.flush(mListener));
			logv(String.format("[doFlush], ret = %b", mDoingFlush));
		}
	}

	/**
	 * Writes to logcat and also appends the tagged line to the file log through LogFileWriter.
	 */
	private void logv (String str) {
		Log.v(TAG, str);
		LogFileWriter.writeLogToFile(String.format("[%s] %s", TAG, str));
	}
}
