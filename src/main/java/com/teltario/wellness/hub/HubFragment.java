/*
 * Shows a home list of summary panels for activity, workout, sleep and heart rate, under a header
 * that carries a greeting, tips and weather. The host calls retrieveLayoutAndData to build the
 * panel list from the functions the current device reports. retrieveData then asks each matching
 * repository for its latest records and hands only today's data to HubPanelAdapter. Repository
 * observers are registered in onResume and removed in onPause, and each reruns the fetch for its
 * panel when data changes. Weather and tip results are posted to a main-thread Handler that exists
 * only between onStart and onStop. Panel clicks open the matching detail screen, and on newer
 * platforms the heart rate panel passes a body sensor permission check first.
 */
package com.teltario.wellness.hub;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltario.wellness.R;
import com.teltario.wellness.activity.ActivityDetailActivity;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.HeartRateRepository;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.SleepInfoRepository;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.data.WorkoutRepository;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.heartrate.HeartRateDetailActivity;
import com.teltario.wellness.heartrate.PermissionCheckHelper;
import com.teltario.wellness.hub.weather.WeatherHelper;
import com.teltario.wellness.hub.weather.WeatherInfo;
import com.teltario.wellness.sleep.SleepDetailActivity;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.workout.WorkoutDetailActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class HubFragment extends Fragment
    implements PermissionCheckHelper.OnCheckPermissionListener {
    private static final String TAG = HubFragment.class.getSimpleName();
    /**
     * Request code sent with every repository call and checked in each callback, so only answers
     * to this fragment's own requests update the panels.
     */
    private static final int REQUEST_CODE_HUB = 7533967;

    private ListView mListView = null;
    private HubPanelAdapter mAdapter = null;
    /**
     * Main-looper handler created in onStart and cleared in onStop; listeners copy it to a local
     * before checking and posting, so an onStop in between cannot null it under them.
     */
    private Handler mUIHandler = null;
    /**
     * Profile cached from the last successful load; cleared in onStop, so after a restart the
     * greeting in onResume is skipped until a new load returns.
     */
    private Profile mProfile = null;

    /**
     * Repositories are fetched lazily by the retrieve methods rather than at creation; until then
     * the observe and unobserve methods do nothing.
     */
    private ActivityRepository mActivityRepo;
    private WorkoutRepository mWorkoutRepo;
    private HeartRateRepository mHeartRateRepo;
    private SleepInfoRepository mSleepInfoRepo;

    /**
     * Observers are built once and kept, so each unregister call passes the same instance that was
     * registered.
     */
    private ActivityRepository.ActivityObserver mActivityObserver;
    private ActivityRepository.ActivityGoalObserver mActivityGoalObserver;
    private WorkoutRepository.WorkoutObserver mWorkoutObserver;
    private HeartRateRepository.HeartRateObserver mHeartRateObserver;
    private SleepInfoRepository.SleepInfoObserver mSleepInfoObserver;

    // panel types: 200 activity, 201 workout, 202 sleep, 203 heart rate
    private ArrayList<Integer> mSupportFunctions = null;
    /**
     * Type of the most recently loaded workout record, or -1 while none is known; sent to the
     * workout detail screen on click.
     */
    private int mLastWorkoutType = -1;

    private PermissionCheckHelper mPermissionCheckHelper = null;

    private Information mInfoPanel = null;
    private TipController mTipController = null;

    /**
     * Created in onStart and stopped and dropped in onStop, so each start gets a fresh helper and
     * thread.
     */
    private WeatherHelper mWeatherHelper = null;

    private WeatherHelper.WeatherListener mWeatherListener = new WeatherHelper.WeatherListener() {
        @Override
        public void onRetrieveResult(final WeatherInfo info) {
            final Handler handler = mUIHandler;
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mInfoPanel != null) {
                            mInfoPanel.updateWeather(info);
                        }
                    }
                });
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public boolean onCheckPermission(String permission) {
            // Below API 23 permissions are granted at install time, so the check reports granted
            // without asking the platform.
            boolean result = true;

            if(Build.VERSION.SDK_INT >= 23) {
                result = (getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
            }

            return result;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onNeedPermission(String[] permissions, int requestCode) {
            if(Build.VERSION.SDK_INT >= 23) {
                // Uses the fragment's own request so the answer returns to
                // onRequestPermissionsResult here, which forwards it to WeatherHelper.
                requestPermissions(permissions, requestCode);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission helper exists only above KitKat; when it is null, a heart rate panel
        // click opens the detail screen directly.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mPermissionCheckHelper = new PermissionCheckHelper(this,
                    new PermissionCheckHelper.OnePermDlgTextStrategy(getActivity(),
                            Manifest.permission.BODY_SENSORS,
                            R.string.permission_activity_body_sensor_explanation),
                    this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_hub, container, false);

        // The adapter survives view recreation and keeps its panel data, while the info panel is
        // rebuilt with each new view.
        if(mAdapter == null)
        {
            mAdapter = new HubPanelAdapter(getActivity());

            // The click listener is attached once with the adapter and routes panel taps to the
            // detail screens.
            mAdapter.setListener(mListener);
        }

        mInfoPanel = new Information();

        mListView = (ListView) root.findViewById(R.id.fragment_hub_panel_list);

        View header = mInfoPanel.getView(getActivity(), mListView);

        if(mListView != null)
        {
            // The header is added before setAdapter, since older ListView versions reject headers
            // added after an adapter is set.
            if(header != null) {
                mListView.addHeaderView(header);
            }

            mListView.setFooterDividersEnabled(false);
            mListView.setHeaderDividersEnabled(false);
            mListView.setDivider(new ColorDrawable(HubConstants.COLOR_DIVIDER));
            mListView.setDividerHeight(1);
            mListView.setAdapter(mAdapter);
        }

        // On KitKat and below the list is padded down by status bar height plus action bar height
        // so its first row starts below those bars; for example 25 plus 56 pixels gives a top
        // padding of 81.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Context context = getActivity();
            int paddingTop = WellnessUtils.getStatusBarHeight(context) +
                    WellnessUtils.getActionbarHeight(context);

            mListView.setPadding(0, paddingTop, 0, 0);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh handler on each start; onStop removes its pending posts and clears it.
        mUIHandler = new Handler(Looper.getMainLooper());

        // init weather helper
        if(mWeatherHelper == null) {
            mWeatherHelper = new WeatherHelper(getActivity());
        }

        mWeatherHelper.setListener(mWeatherListener);

        // The listener is attached before startThread, so it is in place for any result the thread
        // delivers.
        mWeatherHelper.startThread();

        // init tip controller
        mTipController = new TipController(getActivity());

        // Tips are requested from retrieveProfile once a profile loads; the message goes in as the
        // second setTip argument with a null first argument, and empty messages are ignored.
        mTipController.setListener(new TipController.OnTipGenerateListener() {
            @Override
            public void onTipGenerate(final String tipMsg) {
                final Handler handler = mUIHandler;
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mInfoPanel != null && !TextUtils.isEmpty(tipMsg)) {
                                mInfoPanel.setTip(null, tipMsg);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause limits change callbacks to the resumed
        // state; repositories not yet fetched are skipped.
        observeActivity();
        observeWorkout();
        observeHeartRate();
        observeSleepInfo();

        // Does nothing until retrieveLayoutAndData has filled mSupportFunctions.
        retrieveData();

        // Shows the greeting at once from a cached profile; after onStop the cache is empty and
        // retrieveProfile supplies the greeting instead.
        if(mInfoPanel != null && mProfile != null)
        {
            mInfoPanel.setTip(String.format(getResources().getString(R.string.user_messages),
                    mProfile.getName()), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The observer objects survive the pause, so the next onResume registers the same
        // instances again.
        unobserveActivity();
        unobserveWorkout();
        unobserveHeartRate();
        unobserveSleepInfo();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mUIHandler != null)
        {
            // Passing null removes every queued weather and tip post, so none of them run after
            // the fragment stops.
            mUIHandler.removeCallbacksAndMessages(null);
        }

        mUIHandler = null;

        if(mWeatherHelper != null)
        {
            mWeatherHelper.stopThread();
            mWeatherHelper = null;
        }

        mProfile = null;

        if(mTipController != null)
        {
            // Clearing the listener means a tip that finishes later is not delivered to this
            // fragment.
            mTipController.setListener(null);
            mTipController = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission result goes to the helper; the weather helper, which waits for the
        // location grant it asked for, hears it too.
        if(mPermissionCheckHelper != null) {
            mPermissionCheckHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if(mWeatherHelper != null) {
            mWeatherHelper.onRequestPermissionsResult(permissions, grantResults);
        }
    }

    public void retrieveLayoutAndData() {
        // retrieve layout first
        getSupportFunctions();
        // retrieve data based on layout
        retrieveData();
    }

    /**
     * Fetches each supported panel in list order; codes outside the four cases are ignored, and a
     * null list, as before retrieveLayoutAndData runs, means nothing is fetched.
     */
    public void retrieveData() {
        if(mSupportFunctions != null) {
            for(int function : mSupportFunctions) {
                switch (function) {
                    case 200:
                        retrieveActivityData();
                        break;
                    case 201:
                        retrieveWorkoutData();
                        break;
                    case 203:
                        retrieveHeartRateData();
                        break;
                    case 202:
                        retrieveSleepData();
                        break;
                }
            }
        }
    }

    /**
     * Loads the profile and hands it to the panel named by requestPanelType; it also triggers tip
     * generation, so both the activity and the workout fetches start a tip request.
     */
    private void retrieveProfile(final int requestPanelType) {
        ProfileRepository pRepo = FitnessRepositories.getProfileRepository();

        if(pRepo != null) {
            pRepo.getProfile(getActivity(), REQUEST_CODE_HUB, new ProfileRepository.GetProfileCallback() {
                @Override
                public void onProfileLoaded(int requestCode, Profile profile) {
                    // A null profile or a foreign request code is ignored, leaving the cached
                    // profile and greeting as they were.
                    if(requestCode == REQUEST_CODE_HUB && profile != null) {
                        mProfile = profile;

                        // isAdded guards getResources, which throws when the fragment is not
                        // attached, because this callback can arrive after the fragment has been
                        // detached.
                        if(mInfoPanel != null && isAdded()) {
                            mInfoPanel.setTip(String.format(getResources().getString(R.string.user_messages),
                                    mProfile.getName()), null);
                        }

                        if(mAdapter != null) {
                            mAdapter.updatePanelInfo(requestPanelType, mProfile);
                        }

                        if(mTipController != null) {
                            mTipController.getTipMessage();
                        }
                    }
                }
            });
        }
    }

    private void retrieveActivityData() {

        // The first call fetches the repository and registers observers straight away, because
        // onResume ran while the repository was still null.
        if (mActivityRepo == null) {
            mActivityRepo = FitnessRepositories.getActivityRepository();

            observeActivity();
        }

        // The activity panel receives the profile as well as the record and the goal.
        retrieveProfile(200);

        if (mActivityRepo != null) {
            mActivityRepo.getLastActivityInfoRecord(getActivity(),
                    REQUEST_CODE_HUB, new ActivityRepository.GetActivityCallback() {

                        @Override
                        public void onActivityLoaded(int requestCode, ArrayList<ActivityInfo> activityInfoList) {
                            if (requestCode == REQUEST_CODE_HUB) {
                                ActivityInfo activity = null;
                                // The first element is taken as the latest record; an empty or
                                // null list counts as no record.
                                if (activityInfoList != null && activityInfoList.size() > 0) {
                                    activity = activityInfoList.get(0);
                                }

                                if(mAdapter != null) {
                                    // Only a record whose end time falls on today's date is shown;
                                    // a record ending late yesterday yields an array holding one
                                    // null instead, just like having no record.
                                    if(activity != null && isToday(activity.getDuration().getEndTime())) {
                                        mAdapter.updatePanelInfo(200, activity);
                                    }
                                    else {
                                        mAdapter.updatePanelInfo(200,
                                                new Object[] { null });
                                    }
                                }
                            }
                        }
                    });

            mActivityRepo.getLastActivityGoal(getActivity(), REQUEST_CODE_HUB,
                    new ActivityRepository.GetActivityGoalCallback() {
                        @Override
                        public void onActivityGoalCallback(int requestCode, ArrayList<ActivityGoalInfo> goalInfoList) {
                            if (requestCode == REQUEST_CODE_HUB) {
                                ActivityGoalInfo goalInfo = null;
                                if (goalInfoList != null && goalInfoList.size() > 0) {
                                    goalInfo = goalInfoList.get(0);
                                }

                                if (mAdapter != null) {
                                    // Unlike the activity record, the goal is not filtered by date
                                    // and may be passed on as null.
                                    mAdapter.updatePanelInfo(200, goalInfo);
                                }
                            }
                        }
                    });
        }
    }

    private void retrieveWorkoutData() {

        // Reset before the fetch so an empty or failed load leaves -1 rather than an older type.
        mLastWorkoutType = -1;

        if (mWorkoutRepo == null) {
            mWorkoutRepo = FitnessRepositories.getWorkoutRepository();

            observeWorkout();
        }

        retrieveProfile(201);

        if (mWorkoutRepo != null) {
            mWorkoutRepo.getLastWorkoutInfoRecord(getActivity(), REQUEST_CODE_HUB, new WorkoutRepository.GetWorkoutCallback() {
                @Override
                public void onWorkoutLoaded(int requestCode, ArrayList<WorkoutInfo> workoutInfoList) {
                    if (requestCode == REQUEST_CODE_HUB) {
                        WorkoutInfo workoutInfo = null;
                        if (workoutInfoList != null && workoutInfoList.size() > 0) {
                            workoutInfo = workoutInfoList.get(0);
                        }

                        if (mAdapter != null) {
                            // Same today rule as the activity panel, using the workout's end time.
                            if(workoutInfo != null && isToday(workoutInfo.getDuration().getEndTime())) {
                                mAdapter.updatePanelInfo(201, workoutInfo);
                            }
                            else {
                                mAdapter.updatePanelInfo(201, new Object[] { null });
                            }
                        }

                        // Stored even when the record is not from today: a workout of type 3 that
                        // ended yesterday shows no data on the panel but still sends 3 to the
                        // detail screen.
                        if(workoutInfo != null) {
                            mLastWorkoutType = workoutInfo.getType();
                        }
                    }
                }
            });

        }
    }

    /**
     * Unlike activity and workout, sleep is fetched without a profile load.
     */
    private void retrieveSleepData() {

        if (mSleepInfoRepo == null) {
            mSleepInfoRepo = FitnessRepositories.getSleepInfoRepository();

            observeSleepInfo();
        }

        if(mSleepInfoRepo != null) {
            mSleepInfoRepo.getLastSleepInfo(getActivity(), REQUEST_CODE_HUB,
                    new SleepInfoRepository.GetSleepInfoCallback() {
                        @Override
                        public void onSleepInfoLoaded(int requestCode, ArrayList<SleepInfo> sleepInfoList) {
                            if(requestCode == REQUEST_CODE_HUB)
                            {
                                SleepInfo sleepInfo = null;

                                if(sleepInfoList != null && sleepInfoList.size() > 0) {
                                    sleepInfo = sleepInfoList.get(0);
                                }

                                if(mAdapter != null) {
                                    // Dated by leave-bed time, so a night that began yesterday
                                    // evening and ended this morning counts as today's sleep.
                                    if(sleepInfo != null && isToday(sleepInfo.getLeaveBedTime())) {
                                        mAdapter.updatePanelInfo(202, sleepInfo);
                                    }
                                    else {
                                        mAdapter.updatePanelInfo(202,
                                                new Object[] { null });
                                    }
                                }
                            }
                        }
                    });
        }
    }

    private void retrieveHeartRateData()
    {
        if(mHeartRateRepo == null) {
            // As with the other panels, the first call fetches the repository and registers its
            // observer right away.
            mHeartRateRepo = FitnessRepositories.getHeartRateRepository();

            observeHeartRate();
        }

        if(mHeartRateRepo != null) {
            mHeartRateRepo.getRecentHeartRate(getActivity(), 10, REQUEST_CODE_HUB,
                    new HeartRateRepository.GetHeartRateCallback() {
                        @Override
                        public void onHeartRateLoaded(int requestCode, ArrayList<HeartRateInfo> hrInfoList) {
                            if(requestCode == REQUEST_CODE_HUB)
                            {
                                if(hrInfoList != null) {
                                    // Readings not measured today are removed from the returned
                                    // list in place; the iterator's own remove avoids a
                                    // ConcurrentModificationException during the loop.
                                    Iterator<HeartRateInfo> iterator = hrInfoList.iterator();

                                    while(iterator.hasNext()) {
                                        HeartRateInfo info = iterator.next();

                                        if(!isToday(info.getMeasureTime())) {
                                            iterator.remove();
                                        }
                                    }
                                }

                                if(mAdapter != null) {
                                    // After filtering, if six readings are from today the panel
                                    // gets those six; if none are, it gets an array holding one
                                    // null.
                                    if(hrInfoList != null && hrInfoList.size() > 0) {
                                        mAdapter.updatePanelInfo(203,
                                                hrInfoList);
                                    }
                                    else {
                                        mAdapter.updatePanelInfo(203,
                                                new Object[]{null});
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Rebuilds the panel type list from scratch on each call, in the order the device reports its
     * functions; enum values without a case are skipped, and a null list leaves it empty.
     */
    private void getSupportFunctions() {
        mSupportFunctions = new ArrayList<Integer>();

        ArrayList<FitnessRepositories.FUNCTION> functionList =
                FitnessRepositories.getFunctionListByCurrentDevice();
        Log.d(TAG, "[getSupportFunctions], functionList = " + functionList);
        if(functionList != null) {
            for(FitnessRepositories.FUNCTION function : functionList) {
                switch (function) {
                    case ACTIVITY:
                        mSupportFunctions.add(200);
                        break;
                    case WORKOUT:
                        mSupportFunctions.add(201);
                        break;
                    case HEARTRATE:
                        mSupportFunctions.add(203);
                        break;
                    case SLEEP:
                        mSupportFunctions.add(202);
                        break;
                }
            }
        }

        if(mAdapter != null) {
            // The adapter gets the new types and is redrawn before retrieveData requests any
            // records.
            mAdapter.setTypeList(mSupportFunctions);

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each observer's onChanged reruns the whole fetch for its panel, which for activity includes
     * the profile load and a new tip request.
     */
    private void observeActivity() {
        if(mActivityRepo != null) {
            if(mActivityObserver == null) {
                mActivityObserver = new ActivityRepository.ActivityObserver() {
                    @Override
                    public void onChanged() {
                        retrieveActivityData();
                    }
                };
            }

            mActivityRepo.registerActivityObserver(mActivityObserver);

            if (mActivityGoalObserver == null) {
                mActivityGoalObserver = new ActivityRepository.ActivityGoalObserver() {
                    @Override
                    public void onChanged() {
                        retrieveActivityData();
                    }
                };
            }

            mActivityRepo.registerActivityGoalObserver(mActivityGoalObserver);
        }
    }

    private void unobserveActivity() {
        if(mActivityRepo != null) {
            if(mActivityObserver != null) {
                mActivityRepo.unregisterActivityObserver(mActivityObserver);
            }

            if(mActivityGoalObserver != null) {
                mActivityRepo.unregisterActivityGoalObserver(mActivityGoalObserver);
            }
        }
    }

    private void observeWorkout() {
        if(mWorkoutRepo != null) {
            if(mWorkoutObserver == null) {
                mWorkoutObserver = new WorkoutRepository.WorkoutObserver() {
                    @Override
                    public void onChanged() {
                        retrieveWorkoutData();
                    }
                };
            }

            mWorkoutRepo.registerWorkoutObserver(mWorkoutObserver);
        }
    }

    private void unobserveWorkout() {
        if(mWorkoutRepo != null) {
            if(mWorkoutObserver != null) {
                mWorkoutRepo.unregisterWorkoutObserver(mWorkoutObserver);
            }
        }
    }

    private void observeHeartRate() {
        if(mHeartRateRepo != null) {
            if(mHeartRateObserver == null) {
                mHeartRateObserver = new HeartRateRepository.HeartRateObserver() {
                    @Override
                    public void onChanged() {
                        retrieveHeartRateData();
                    }
                };
            }

            mHeartRateRepo.registerHeartRateObserver(mHeartRateObserver);
        }
    }

    private void unobserveHeartRate() {
        if(mHeartRateRepo != null) {
            if(mHeartRateObserver != null) {
                mHeartRateRepo.unregisterHeartRateObserver(mHeartRateObserver);
            }
        }
    }

    private void observeSleepInfo() {
        if(mSleepInfoRepo != null) {
            if(mSleepInfoObserver == null) {
                mSleepInfoObserver = new SleepInfoRepository.SleepInfoObserver() {
                    @Override
                    public void onChanged() {
                        retrieveSleepData();
                    }
                };
            }

            mSleepInfoRepo.registerSleepInfoObserver(mSleepInfoObserver);
        }
    }

    private void unobserveSleepInfo() {
        if(mSleepInfoRepo != null) {
            if(mSleepInfoObserver != null) {
                mSleepInfoRepo.unregisterSleepInfoObserver(mSleepInfoObserver);
            }
        }
    }

    /**
     * Called by PermissionCheckHelper, which was given this fragment as its listener, once body
     * sensor access is granted.
     */
    @Override
    public void onPermissionGranted() {
        startHeartRateDetailActivity();
    }

    private void startHeartRateDetailActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), HeartRateDetailActivity.class);
        startActivity(intent);
    }

    private HubPanelAdapter.HubPanelListener mListener = new HubPanelAdapter.HubPanelListener() {
        @Override
        public void onPanelClick(int panelType, boolean hasData) {
            switch (panelType) {
                case 200:
                    Intent intentA = new Intent();
                    intentA.setClass(getActivity(), ActivityDetailActivity.class);
                    startActivity(intentA);
                    break;
                case 201:
                    Intent intentW = new Intent();
                    intentW.setClass(getActivity(), WorkoutDetailActivity.class);
                    // Sends the current device's capability as the supported workout types, plus
                    // the last workout type, which is -1 if no record was loaded.
                    intentW.putExtra("support_workout_types", DeviceManager.getCurrentDeviceInfo().getCapability());
                    intentW.putExtra("last_workout_type", mLastWorkoutType);
                    startActivity(intentW);
                    break;
                case 203:
                    // With a helper, above KitKat, the permission check runs first and the screen
                    // opens from onPermissionGranted; without one it opens directly.
                    if(mPermissionCheckHelper != null) {
                        mPermissionCheckHelper.checkPermission();
                    }
                    else {
                        startHeartRateDetailActivity();
                    }
                    break;
                case 202:
                    Intent intentS = new Intent();
                    intentS.setClass(getActivity(), SleepDetailActivity.class);
                    startActivity(intentS);
                    break;
                default:
                    // Codes other than the four panel types only log a warning.
                    Log.w(TAG, "[onPanelClick], not implement this type, " + panelType);
                    break;
            }
        }
    };

    /**
     * Two instants count as the same day when formatTimeToDateString renders them to equal
     * strings, so the result follows that formatter's notion of a date rather than a fixed span
     * before now.
     */
    private boolean isToday(long time) {
        long today = new Date().getTime();
        String strToday = WellnessUtils.formatTimeToDateString(today);
        String strTime = WellnessUtils.formatTimeToDateString(time);

        return strToday.equals(strTime);
    }
}
