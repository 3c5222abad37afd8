/*
 * Connects the phone app to paired wearables over the Wearable Data Layer through one shared
 * GoogleApiClient. Settings such as the profile with goal, idle alarm, workout countdown and GPS
 * flag are written as data items under fixed paths. One-off payloads such as location, workout
 * state and info, and the log request are sent as messages to each node that NodeApi reports, from
 * a lazily created one-thread executor. A sync requested while the client is down is parked and
 * replayed from onConnected, which also registers this object as the message listener and starts a
 * two-step check-message chain. Activity-goal and profile repository observers push a fresh
 * profile on a separate single-thread executor, while a static connected-watch list and a static
 * observer list are shared by all instances.
 */
package com.teltario.wellness.devicemgr.wear;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.teltario.sharedata.Device;
import com.teltario.sharedata.WorkoutCurrentInfoSyncItem;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DeviceInfoRepository;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.devicemgr.DeviceLayer;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The same instance is passed to the client builder and to MessageApi.addListener, so connection
 * callbacks and incoming messages all arrive here and drive the connect-time work.
 */
public class WearDataLayerManager implements DeviceLayer, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, MessageApi.MessageListener {
	private static final String TAG = WearDataLayerManager.class.getSimpleName();

	public static final int ZW2_CAPABILITY = 2745;
	public static final int ZW1_CAPABILITY = 2691;
	public static final int ZW3_CAPABILITY = 68281;

	public static final int DEVICE_MODEL_SHIFT_BIT = 28;

	/**
	 * Passed as the request code to getActivityGoal in applyTodaySteps; the callback there does
	 * not check the code it gets back.
	 */
	private static final int REQUEST_ACTIVITY_GOAL = 100;
	private static final int REQUEST_PROFILE = 200;

	/**
	 * Set in onConnected once addListener has been issued. disconnect reads it to decide whether
	 * the listener must be removed before the client is disconnected, then clears it.
	 */
	private boolean mHasRegisteredListener = false;
	/**
	 * Built once in the constructor and shared by every send. connect() starts it, while
	 * setProfile and getInputStream may also connect and disconnect it on their own.
	 */
	private GoogleApiClient mGoogleApiClient;
	private Context mContext;
	private ActivityRepository mActivityRepo;
	private ProfileRepository mProfileRepo;
	private ActivityRepository.ActivityGoalObserver mActivityGoalObserver;
	private ProfileRepository.ProfileObserver mProfileObserver;
	/**
	 * Single-thread executor created in the constructor. It runs SyncRunnable and
	 * SetProfileRunnable one at a time in submission order, so setProfile's blocking connect
	 * happens off the thread that fired the observer.
	 */
	private ExecutorService mExecutor;
	/**
	 * Holds at most one deferred sync. A second sync call while disconnected replaces it, so only
	 * the latest context is replayed; onConnected runs it and then clears it.
	 */
	private PendingSyncRunnable mPendingSyncRunnable;
	/**
	 * Created on first use by the message-sending methods with one thread, so their sends run in
	 * call order. release shuts it down only if it was created.
	 */
	private ExecutorService mExecutorService;

	/**
	 * Static, so all instances see the same entries. Entries are only added, through
	 * setConnectedZenWatch. The copy-on-write list lets executor threads iterate it while other
	 * threads add to it.
	 */
	private static CopyOnWriteArrayList<DeviceInfo> mConnectedZenWatches = new CopyOnWriteArrayList<DeviceInfo>();


	/**
	 * Both observers enqueue a SetProfileRunnable on every change, because setProfile also carries
	 * the goal fields. The profile repository may be null and is only registered when present,
	 * while the activity repository is registered unconditionally.
	 */
	public WearDataLayerManager(Context context) {
		mContext = context;
		mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(
				Wearable.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
		mExecutor = Executors.newSingleThreadExecutor();
		mActivityRepo = FitnessRepositories.getActivityRepository();
		mActivityGoalObserver = new ActivityRepository.ActivityGoalObserver() {

			@Override
			public void onChanged() {
				mExecutor.execute(new SetProfileRunnable(context));
			}
		};
		mActivityRepo.registerActivityGoalObserver(mActivityGoalObserver);

		mProfileRepo = FitnessRepositories.getProfileRepository();
		mProfileObserver = new ProfileRepository.ProfileObserver() {

			@Override
			public void onChanged() {
				mExecutor.execute(new SetProfileRunnable(context));
			}

		};
		if (mProfileRepo != null) {
			mProfileRepo.registerProfileObserver(mProfileObserver);
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult cr) {
		if (cr.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
			
		}
		Log.d(TAG, "onConnectionFailed: " + cr.getErrorCode());
	}
	
	@Override
	public void release() {
		// Observers are unregistered before the executors shut down, so no new profile push is
		// queued after shutdown. shutdown lets already queued tasks finish, and the client itself
		// is left connected.
		mActivityRepo.unregisterActivityGoalObserver(mActivityGoalObserver);
        mProfileRepo.unregisterProfileObserver(mProfileObserver);
		mExecutor.shutdown();
		if (mExecutorService != null) {
			mExecutorService.shutdown();
		}
	}
	
	@Override
	public boolean isConnected() {
		// Checks that the Wearable API is connected, not merely the client. The rest of the class
		// tests mGoogleApiClient.isConnected().
		boolean bWearAvailable = mGoogleApiClient.hasConnectedApi(Wearable.API); 
		Log.d(TAG, "isConnected: " + bWearAvailable);
		return bWearAvailable;
	}

	@Override
	public void connect() {
		Log.d(TAG, "connect");
		mGoogleApiClient.connect();
	}

	@Override
	public void disconnect() {
		Log.d(TAG, "disconnect");
		
		// With a listener registered, the client is disconnected only inside removeListener's
		// callback, so it stays connected while the removal completes. The flag below is cleared
		// at once, before that callback runs.
		if (!mHasRegisteredListener) {
			mGoogleApiClient.disconnect();
		} else {
			Wearable.MessageApi.removeListener(mGoogleApiClient, null).setResultCallback(
				(new ResultCallback<Status>() {
					@Override 
					public void onResult(Status status) {
						mGoogleApiClient.disconnect();
					}
				})
			);
		}
		mHasRegisteredListener = false;
	};


	@Override
	public void measureActivity(Context context) {
		
	}

	/**
	 * Captures the context so a sync requested while offline can be replayed. onConnected calls
	 * run directly on the callback thread; sync then sees a connected client and queues a
	 * SyncRunnable.
	 */
	private class PendingSyncRunnable implements Runnable {

		private Context mContext;

		public PendingSyncRunnable(Context context) {
			mContext = context;
		}
		@Override
		public void run() {
			sync(mContext);
		}

	}
	
	@Override
	public void sync(Context context) {
		Log.d(TAG, "Start syncing task.");
		// sync never connects the client itself; a caller must call connect() for the parked sync
		// to run.
		if (!mGoogleApiClient.isConnected()) {
			Log.d(TAG, "GoogleApliClient isn't connected");
			mPendingSyncRunnable = new PendingSyncRunnable(context);
		} else {
			mExecutor.execute(new SyncRunnable(context));
		}
	}

	/**
	 * Midnight in UTC, not local time. For example, at 02:00 local time in UTC+8 the UTC clock
	 * reads 18:00 of the previous day, so the window starts at the previous UTC midnight.
	 */
	private long getStartTimeofToday() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Next UTC midnight. Together with getStartTimeofToday this gives a 24-hour window that
	 * applyTodaySteps passes to the goal query.
	 */
	private long getEndTimeofToday() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, 1);
		return cal.getTimeInMillis();
	}

	/**
	 * Writes a single int under /coach_path. If the client is not connected, nothing is sent and
	 * nothing is retried.
	 */
	public void setWorkoutCountdown(int countdownSecs) {
		Log.d(TAG, "setWorkoutCountdown(), value: " + countdownSecs);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/coach_path");
		putDataMapReq.getDataMap().putInt("key_workout_countdown", countdownSecs); 

		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

		if (mGoogleApiClient.isConnected()) {
			PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);

			pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>(){

				@Override
				public void onResult(DataApi.DataItemResult dataItemResult) {
					Log.d(TAG, "setWorkoutCountdown.onResult: " + dataItemResult.getStatus());
				}
			});
		}
    }

    /**
     * Returns false only when the static connected-watch list is empty. true means the request was
     * queued, not delivered, and the message goes to every node NodeApi returns, not only the
     * listed watches.
     */
    public boolean requestWearLogcat() {
        List<DeviceInfo> connectedWatches = getConnectedZenWatches();
        if (connectedWatches == null || connectedWatches.size() == 0) {
            Log.i(TAG, "requestWearLogcat no paired watch.");
            return false;
        } else {
            Log.d(TAG, "requestWearLogcat(), Connected ZenWatches count: " + connectedWatches.size());
        }
        
        // Created lazily and then reused by every message-sending method, so all their sends share
        // one worker thread.
        if (mExecutorService == null) {
        	mExecutorService = Executors.newFixedThreadPool(1);
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                // await blocks until the node query answers, which is why this runs on the
                // executor and not on the caller's thread.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();

                // Each send is asynchronous; the loop does not wait for one result before sending
                // to the next node.
                for (Node node : nodes.getNodes()) {
                    // The payload is the node's display name encoded with the platform default
                    // charset.
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                            "/request_sync_logcat_path", node.getDisplayName().getBytes())
                            .setResultCallback(
                                    new ResultCallback<MessageApi.SendMessageResult>() {

                                        @Override
                                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                            if (!sendMessageResult.getStatus().isSuccess()) {
                                                Log.e(TAG, "Failed Google Api Client with " + sendMessageResult.getStatus());
                                            }
                                        }
                                    }

                            );
                } //end of for (Node node : nodes.getNodes()) {
            } //end of run() {
        });

        return true;
    }

	/**
	 * Sends the level string, encoded with the default charset, to every connected node. The send
	 * result is not acted on.
	 */
	public void sendLocationStatusToWear(final String level) {
		if (mExecutorService == null) {
			mExecutorService = Executors.newFixedThreadPool(1);
		}
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {

				NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();

				// Same per-node fan-out as requestWearLogcat, with the send result ignored here.
				for (Node node : nodes.getNodes()) {
					Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
							"/send_phone_location_status_path", level.getBytes())
							.setResultCallback(
									new ResultCallback<MessageApi.SendMessageResult>() {

										@Override
										public void onResult(MessageApi.SendMessageResult sendMessageResult) {
											if (sendMessageResult.getStatus().isSuccess()) {
											}
										}
									}

							);
				} //end of for (Node node : nodes.getNodes()) {
			} //end of run() {
		});
	}

	/**
	 * Send mobile gps to wear
	 */
	public void sendLocationInfoToWear(final String stringLocation) {
		// A null location is passed on as a null message payload instead of being skipped.
		if (mExecutorService == null) {
			mExecutorService = Executors.newFixedThreadPool(1);
		}
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {

				NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();

				// One message per connected node under the phone-location path.
				for (Node node : nodes.getNodes()) {
					Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
							"/send_phone_location_path", stringLocation == null ? null : stringLocation.getBytes())
							.setResultCallback(
									new ResultCallback<MessageApi.SendMessageResult>() {

										@Override
										public void onResult(MessageApi.SendMessageResult sendMessageResult) {
											if (sendMessageResult.getStatus().isSuccess()) {
											}
										}
									}

							);
				} //end of for (Node node : nodes.getNodes()) {
			} //end of run() {
		});
	}

	/**
	 * Current workout state
	 */
	public void sendCurrentWorkoutStateToWear(final String currentWorkoutState) {
		// Same queued fan-out as the location senders; a null state becomes a null payload.
		if (mExecutorService == null) {
			mExecutorService = Executors.newFixedThreadPool(1);
		}
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {

				NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();

				// Each node gets the same encoded state bytes.
				for (Node node : nodes.getNodes()) {
					Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
							"/sync_current_mobile_workout_state_path", currentWorkoutState == null ? null : currentWorkoutState.getBytes())
							.setResultCallback(
									new ResultCallback<MessageApi.SendMessageResult>() {

										@Override
										public void onResult(MessageApi.SendMessageResult sendMessageResult) {
											if (sendMessageResult.getStatus().isSuccess()) {
											}
										}
									}

							);
				} //end of for (Node node : nodes.getNodes()) {
			} //end of run() {
		});
	}

	/**
	 * Current workout info
	 */
	public void sendCurrentWorkoutInfoToWear(WorkoutCurrentInfoSyncItem syncItem) {
		// Serialized on the caller's thread before queuing, so changes made to syncItem after this
		// call do not reach the payload.
		final String syncItemString = new Gson().toJson(syncItem);
		if (mExecutorService == null) {
			mExecutorService = Executors.newFixedThreadPool(1);
		}
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {

				NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();

				// The JSON text is sent as default-charset bytes to each connected node.
				for (Node node : nodes.getNodes()) {
					Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
							"/sync_current_mobile_workout_info_path", syncItemString == null ? null : syncItemString.getBytes())
							.setResultCallback(
									new ResultCallback<MessageApi.SendMessageResult>() {

										@Override
										public void onResult(MessageApi.SendMessageResult sendMessageResult) {
											if (sendMessageResult.getStatus().isSuccess()) {
											}
										}
									}

							);
				} //end of for (Node node : nodes.getNodes()) {
			} //end of run() {
		});
	}

	/**
	 * Reads the idle-alarm settings with defaults: enabled, vibrate on, active from 00:00 to
	 * 20:00, and an interval of HOUR_IN_MILLIS cast to int (3600000, which fits an int). Stored
	 * values are forwarded without range checks.
	 */
	public void setIdleAlarm(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // get idle alarm info
        boolean idle_alarm_switch_on = sp.getBoolean("key_idle_alarm_switch", true);
        int interval = sp.getInt("key_idle_alarm_interval", (int)DateUtils.HOUR_IN_MILLIS);
        int hour_of_day_from = sp.getInt("key_idle_alarm_hour_of_day_from", 0);
        int minute_from = sp.getInt("key_idle_alarm_minute_from", 0);
        int hour_of_day_to = sp.getInt("key_idle_alarm_hour_of_day_to", 20);
        int minute_to = sp.getInt("key_idle_alarm_minute_to", 0);
        boolean idle_alarm_vibrate = sp.getBoolean("key_idle_alarm_vibrate", true);

        Log.i(TAG, "idle_alarm_switch_on = " + idle_alarm_switch_on + ", idle_alarm_vibrate = " + idle_alarm_vibrate);

		// All seven values travel in one data item under /idle_alarm_path, so the watch receives
		// them together.
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/idle_alarm_path");
		putDataMapReq.getDataMap().putBoolean("key_idle_alarm_switch", idle_alarm_switch_on); 
		putDataMapReq.getDataMap().putInt("key_idle_alarm_interval", interval); 
		putDataMapReq.getDataMap().putInt("key_idle_alarm_hour_of_day_from", hour_of_day_from); 
		putDataMapReq.getDataMap().putInt("key_idle_alarm_minute_from", minute_from); 
		putDataMapReq.getDataMap().putInt("key_idle_alarm_hour_of_day_to", hour_of_day_to); 
		putDataMapReq.getDataMap().putInt("key_idle_alarm_minute_to", minute_to); 
		putDataMapReq.getDataMap().putBoolean("key_idle_alarm_vibrate", idle_alarm_vibrate); 

		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

		// Like setWorkoutCountdown, the item is dropped when the client is not connected.
		if (mGoogleApiClient.isConnected()) {
			PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);

			pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>(){

				@Override
				public void onResult(DataApi.DataItemResult dataItemResult) {
					Log.d(TAG, "setIdleAlarm.onResult: " + dataItemResult.getStatus());
				}
			});
		}
    }

	/**
	 * Does nothing when the repository has no profile. Otherwise it builds one /profile data item
	 * with the user fields plus the latest goal and sends it, connecting first if needed.
	 */
	public void setProfile(Context context) {
		ProfileRepository profileRepo = FitnessRepositories.getProfileRepository();
		Profile profile = profileRepo.getProfile(context);
		
		if (profile != null) {
			PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/profile");
			// Unit 0 passes the stored height and weight through unchanged. Any other unit
			// converts the value with WellnessUtils and rounds it, and the height then also has 22
			// subtracted.
			int height = profile.getHeight_unit() == 0 ? profile.getHeight() : Math.round(WellnessUtils.cmToInches(profile.getHeight())) - 22;
			int weight = profile.getWeight_unit() == 0 ? profile.getWeight() : Math.round(WellnessUtils.kgToLbs(profile.getWeight()));
			
			putDataMapReq.getDataMap().putString("key_profile_name", profile.getName()); 
			// The birthday timestamp is turned into whole years by getAge before sending.
			putDataMapReq.getDataMap().putInt("key_profile_age", getAge(profile.getBirthday())); 
			putDataMapReq.getDataMap().putInt("key_profile_gender", profile.getGender()); 
			putDataMapReq.getDataMap().putInt("key_profile_height", height); 
			putDataMapReq.getDataMap().putInt("key_profile_height_unit", profile.getHeight_unit()); 
			putDataMapReq.getDataMap().putInt("key_profile_weight", weight); 
			putDataMapReq.getDataMap().putInt("key_profile_weight_unit", profile.getWeight_unit()); 
			// The current time makes each push carry a new value even when the profile itself is
			// unchanged.
			putDataMapReq.getDataMap().putLong("key_profile_start_time", System.currentTimeMillis()); 
            putDataMapReq.getDataMap().putInt("key_profile_distance_unit", profile.getDistance_unit());
            
			ActivityRepository activityRepository = FitnessRepositories.getActivityRepository();
			ActivityGoalInfo goal = activityRepository.getLastActivityGoal(context);
			// With no stored goal, both the value and the type are sent as 0.
			int goalValue = goal != null ? goal.getGoalValue() : 0;
			int goalType = goal != null ? goal.getType() : 0;
			// A nonzero goal type adds an extra step goal read from the oobe preferences. It
			// defaults to 5000 and is narrowed from long to int.
			if (goalType != 0) {
				SharedPreferences sharedPref = context.getSharedPreferences("com.teltario.wellness.oobe", Context.MODE_PRIVATE);
				int goalValueInSteps =  (int)sharedPref.getLong("watch.default.step.goal", 5000L);
				putDataMapReq.getDataMap().putInt("key_profile_step_goal_insteps", goalValueInSteps);
			}
			
			Log.d(TAG, "new goal value in steps: " + goalValue);
			putDataMapReq.getDataMap().putInt("key_profile_step_goal", goalValue); 
			putDataMapReq.getDataMap().putInt("key_profile_goal_type", goalType); 
			
			PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
			
			// Blocks for up to 10 seconds to connect, so this must not run on the main thread. On
			// success it writes the item and disconnects inside the callback, returning to the
			// state this call found; on failure it only logs, and the profile is not sent.
			if (!mGoogleApiClient.isConnected()) {
				ConnectionResult connectionResult =
						mGoogleApiClient.blockingConnect(10, TimeUnit.SECONDS);

				if (connectionResult.isSuccess()) {
					PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);

					pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>(){
					
						@Override
						public void onResult(DataApi.DataItemResult dataItemResult) {
							Log.d(TAG, "setProfile.onResult: " + dataItemResult.getStatus());
							mGoogleApiClient.disconnect();
						}
					});
				} else {
					Log.d(TAG, "Fail to set profile");
				}
			} else {
				// A client that was already connected is left connected.
				PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
				pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>(){
					
					@Override
					public void onResult(DataApi.DataItemResult dataItemResult) {
						Log.d(TAG, "setProfile.onResult: " + dataItemResult.getStatus());
					}
				});
			}
		}
	}

	/**
	 * Computes whole years in the default time zone and subtracts one if this year's birthday has
	 * not yet come. For example, on day 10 of a month with a birthday on day 15 of the same month,
	 * d < 15 triggers the decrement. Both sides use the zero-based Calendar.MONTH, so the month
	 * comparison is consistent.
	 */
	private int getAge(long birthday) {
		GregorianCalendar cal = new GregorianCalendar();
		int y, m, d, a;
		y = cal.get(Calendar.YEAR);
		m = cal.get(Calendar.MONTH);
		d = cal.get(Calendar.DAY_OF_MONTH);
		cal.setTimeInMillis(birthday);
		a = y - cal.get(Calendar.YEAR);
		if ((m < cal.get(Calendar.MONTH))
				|| ((m == cal.get(Calendar.MONTH)) && (d < cal
						.get(Calendar.DAY_OF_MONTH)))) {
			a--;
		}
		return a;
	}

	/**
	 * Builds the list of paired connected watches, applies the goal value to each, and writes the
	 * list as JSON under /request_sync_data_path.
	 */
	private class SyncRunnable implements Runnable {

		private Context mContext;

		public SyncRunnable(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			List<Device> devices = loadAllWearDevices();
			applyTodaySteps(devices);

			PutDataMapRequest putDataMapReq = PutDataMapRequest
					.create("/request_sync_data_path");

			String device = new Gson().toJson(devices);

			putDataMapReq.getDataMap().putString("device_name", device);
			// The timestamp makes each sync request a new item even when the device list is
			// unchanged.
			putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
			PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();

			PendingResult<DataApi.DataItemResult> result = Wearable.DataApi
					.putDataItem(mGoogleApiClient, putDataReq);

			result.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {

				@Override
				public void onResult(DataApi.DataItemResult dataItemResult) {
					Log.d(TAG, "sync.onResult: " + dataItemResult.getStatus());
				}
			});
		}

		/**
		 * Joins the static connected-watch list with the repository records on device id using
		 * nested loops. An empty connected list gives an empty result, and a repository holding
		 * two records with the same id yields two Device entries.
		 */
		private List<Device> loadAllWearDevices() {
			ArrayList<Device> devices = new ArrayList<Device>();
            List<DeviceInfo> connectedZenWathes = getConnectedZenWatches();
            if (connectedZenWathes == null) {
                Log.d(TAG, "No ZenWatches connected now.");
            } else {
                Log.d(TAG, "Connected ZenWatches count: " + connectedZenWathes.size());
                //Only look for paired zenwatch
                DeviceInfoRepository repo = FitnessRepositories.getDeviceInfoRepository();
                List<DeviceInfo> allDevices = repo.getDeviceInfo(mContext);
                for(DeviceInfo wearInfo : connectedZenWathes) {
                    for (DeviceInfo deviceInfo : allDevices) {
                        // Null entries on either side are skipped instead of failing the join.
                        if (wearInfo != null && deviceInfo != null && wearInfo.getDeviceId() == deviceInfo.getDeviceId()) {
                            Device device = new Device(deviceInfo.getDeviceId(),
                                    deviceInfo.getName(), deviceInfo.getBlueAddr(),
                                    deviceInfo.getModel(), deviceInfo.getLastConnectedTime(),
                                    deviceInfo.getLastStepSyncTime(),
                                    deviceInfo.getLastHrSyncTime(),
                                    deviceInfo.getLastWorkoutSyncTime(),
                                    deviceInfo.getLastSleepSyncTime());
                            devices.add(device);
                        }
                    }
                }
                Log.d(TAG, "Matched ZenWatches count: " + devices.size());
            }
			return devices;
		}

		/**
		 * Queries goals for the current UTC day. When the callback returns at least one goal,
		 * every device's todaySteps is set to the first goal's value; an empty or null result
		 * leaves the devices unchanged.
		 */
		private void applyTodaySteps(final List<Device> devices) {			
			ActivityRepository activityRepo = FitnessRepositories.getActivityRepository();
			long todayStart = getStartTimeofToday();
			long todayEnd = getEndTimeofToday();
			ActivityRepository.GetActivityGoalCallback callback = new ActivityRepository.GetActivityGoalCallback() {

				@Override
				public void onActivityGoalCallback(int requestCode,
						ArrayList<ActivityGoalInfo> goalInfoList) {
					if (goalInfoList != null && !goalInfoList.isEmpty()) {
						Log.d(TAG, "onActivityGoalCallback: " + goalInfoList.size());
						for (Device device : devices) {
							// Only the first goal in the list is used, whatever its type.
							device.setTodaySteps((long) goalInfoList.get(0).getGoalValue());
						}
					} else {
						Log.d(TAG, "No activity goal!");
					}
				}

			};
			activityRepo.getActivityGoal(mContext, todayStart, todayEnd, REQUEST_ACTIVITY_GOAL, callback);
		}
	}

	/**
	 * Runs the parked sync first, which queues a SyncRunnable. It then registers this object as
	 * the message listener and starts the watch check, all gated on the Wearable API being
	 * connected.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "onConnected");
		
		if (isConnected()) {
			if (mPendingSyncRunnable != null) {
				mPendingSyncRunnable.run();
				mPendingSyncRunnable = null;
			} 
			
			PendingResult<Status> result = Wearable.MessageApi.addListener(mGoogleApiClient, this);
			result.setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					Log.d(TAG, "addListener.onResult: " + status.isSuccess());
				}
			});
			// Set before addListener's result arrives, so disconnect removes the listener even if
			// registration has not yet finished.
			mHasRegisteredListener = true;
			checkIsZenWatch();
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "onConnectionSuspended");
	}

	/**
	 * Sends an empty message to a fixed node id literal under /check_watch_path. Only on success
	 * does it go on to the type check, and both outcomes are only logged.
	 */
	private void checkIsZenWatch() {
		Wearable.MessageApi.sendMessage(mGoogleApiClient, "fakenode", "/check_watch_path", null).setResultCallback(
				new ResultCallback<MessageApi.SendMessageResult>() {
					@Override
					public void onResult(MessageApi.SendMessageResult sendMessageResult) {
						if (sendMessageResult.getStatus().isSuccess()) {
							Log.d(TAG, "ZenWatch available");
							checkZenWatchType();
						} else {
							Log.d(TAG, "ZenWatch not available");
						}
					}
				}
		);
	}

	/**
	 * Second step of the chain, reached only after the first send succeeds; its result is only
	 * logged.
	 */
	private void checkZenWatchType() {
		Wearable.MessageApi.sendMessage(mGoogleApiClient, "fakenode", "/check_watch_type_path", null).setResultCallback(
				new ResultCallback<MessageApi.SendMessageResult>() {
					@Override
					public void onResult(MessageApi.SendMessageResult sendMessageResult) {
						if (sendMessageResult.getStatus().isSuccess()) {
							Log.d(TAG, "ZenWatch type available");
						} else {
							Log.d(TAG, "ZenWatch type not available");
						}
					}
				}
		);
	}

	/**
	 * Only /return_check_watch_path is handled. The UTF-8 payload is lowercased and compared with
	 * String.matches, which is a full regex match, so only the exact literal text,
	 * case-insensitively, takes the first branch; both branches just log.
	 */
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		Log.d(TAG, "onMessageReceived: " + messageEvent.getPath());
		if (messageEvent.getPath().equals("/return_check_watch_path")) {
			try {
				String messageReturn = new String(messageEvent.getData(), "UTF-8");
				if (messageReturn.toLowerCase().matches("asus")) {
					Log.d(TAG, "Message from ZenWatch");
				} else {
					Log.d(TAG, messageReturn);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Returns null if the 200 ms connect fails. await blocks until the asset descriptor is ready,
     * so the caller must not be on the main thread.
     */
    public InputStream getInputStream(Asset asset) {
    	boolean wasConnected = mGoogleApiClient.isConnected();
    	ConnectionResult connectionResult =
                mGoogleApiClient.blockingConnect(200, TimeUnit.MILLISECONDS);

        if (!connectionResult.isSuccess()) {
            return null;
        }
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                mGoogleApiClient, asset).await().getInputStream();
		// The shared client is disconnected after the call only if this call connected it.
		if (!wasConnected) {
			mGoogleApiClient.disconnect();
		}

        if (assetInputStream == null) {
            return null;
        }
        return assetInputStream;
    }
    
    /**
     * Returns the live static list, not a copy, so callers see later additions.
     */
    private List<DeviceInfo> getConnectedZenWatches() {
       return mConnectedZenWatches;
    }
    
    /**
     * Linear search by device id. It returns false for a null device or an empty list.
     */
    private static boolean isDeviceInConnectedArray (DeviceInfo deviceInfo) {
    	if(deviceInfo != null && mConnectedZenWatches != null && mConnectedZenWatches.size() != 0) {
    		boolean bFound = false;
    		for(DeviceInfo device : mConnectedZenWatches) {
	            if(deviceInfo.getDeviceId() == device.getDeviceId()) {
	            	bFound = true;
	            
	            	break;
	            }
	        }     
    		return bFound;
    	}
    	
    	return false;
    }
    
    /**
     * Adds the device only if no entry with the same id is present. When bNotifyChanged is true,
     * observers are notified even if nothing was added or deviceInfo was null.
     */
    public static void setConnectedZenWatch(Context context, DeviceInfo deviceInfo, boolean bNotifyChanged) {
    	if(bNotifyChanged) 
    		Log.v(TAG, "[setConnectedZenWatch] bNotifyChanged: " + bNotifyChanged);
        
    	if(deviceInfo != null && !isDeviceInConnectedArray(deviceInfo)) {
    		Log.v(TAG, "[setConnectedZenWatch] add device: " + deviceInfo.getName());
    		
    		mConnectedZenWatches.add(deviceInfo);
    	}
    	
    	if(bNotifyChanged == true) {
    		//notify change
    		if(bNotifyChanged == true) {
    			synchronized (mDeviceObserver) {
    				// Walks the observers from last to first while holding the lock, on the
    				// caller's thread. The lock is reentrant, so an observer can unregister itself
    				// during the callback without breaking the walk.
    				for (int i = mDeviceObserver.size() - 1; i >= 0; i--) {
    					mDeviceObserver.get(i).onChanged(context);
    				}
    			}
    		}
    	}
    }
    
	/* device observer begin */
	private static final ArrayList<DeviceLayer.DeviceObserver> mDeviceObserver = new ArrayList<DeviceLayer.DeviceObserver>();    

	/**
	 * The observer list is static, so an observer registered through any instance is notified by
	 * the static setConnectedZenWatch. Nulls and observers that are already present, compared with
	 * equals, are ignored.
	 */
	@Override
	public void registerDeviceObserver(DeviceLayer.DeviceObserver observer) {
		if (observer != null) {
			synchronized (mDeviceObserver) {
				if (!mDeviceObserver.contains(observer)) {
					mDeviceObserver.add(observer);
				}
			}
		}
	}

	/**
	 * Removes the first entry equal to the observer; an unknown observer is a no-op.
	 */
	@Override
	public void unregisterDeviceObserver(DeviceLayer.DeviceObserver observer) {
		if (observer != null) {
			synchronized (mDeviceObserver) {
				int index = mDeviceObserver.indexOf(observer);
				if (index != -1) {
					mDeviceObserver.remove(index);
				}
			}
		}
	}
	/* device observer end*/

	private class SetProfileRunnable implements Runnable {

		private Context mContext;
		
		public SetProfileRunnable(Context context) {
			mContext = context;
		}
		
		@Override
		public void run() {
			// Runs on mExecutor, so setProfile's blocking connect never runs on the repository's
			// notifying thread.
			setProfile(mContext);
		}
		
	}
	
	/**
	 * Set if send gps to Wear to control if need to get gps
	 */
	public void setIsSendGpsToWear(Context context) {
		// Nothing happens once the preference is true, so the flag is pushed to the wearable at
		// most once per stored preference state.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bIsSend = sp.getBoolean("is_send_gps_info_key", false);

		// One-shot: the preference is set to true when the send is issued. If the client is down,
		// nothing is sent and a later call tries again.
		if(!bIsSend) {
			//send to Wear
			PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/is_send_gps_info_path");
			// The item carries only true; this method never sends false.
			putDataMapReq.getDataMap().putBoolean("is_send_gps_info_key", true);

			PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
			if (mGoogleApiClient.isConnected()) {
				sp.edit().putBoolean("is_send_gps_info_key", true).apply();
				PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
				pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>(){
					@Override
					public void onResult(DataApi.DataItemResult dataItemResult) {
						Log.d(TAG, "setIdleAlarm.onResult: " + dataItemResult.getStatus());
					}
				});
			}
		}
	}
}
