/*
 * Shows the workout history for one workout type and lets the user start a new workout of that
 * type. onStart asks the repository for records, and MyGetWorkoutCallback gets the result. A
 * non-empty result gets month separator rows and goes into a list under a header of start buttons.
 * An empty result swaps the list for a no-record layout with its own start buttons. Each start
 * button stores a goal type in a static field and then runs a location permission check.
 * onPermissionGranted reads that field and opens the countdown or goal-list screen. A progress
 * dialog is shown while the view is built and is closed after the load or in onDestroy.
 */
package com.teltario.wellness.workout;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.data.WorkoutRepository;
import com.teltario.wellness.ga.GaTrackerHelper;
import com.teltario.wellness.heartrate.PermissionCheckHelper;
import com.teltario.wellness.utils.GMSChecker;
import com.teltario.wellness.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds a list view to show workout history.
 */
public class WorkoutBaseFragment extends Fragment implements PermissionCheckHelper.OnCheckPermissionListener {
    /**
     * Extra keys for the workout type and the recorded values. The same keys serve as this
     * fragment's argument key and as the extras of the intents it builds for the detail and
     * countdown screens.
     */
    public static final String KEY_INTENT_WORKOUT_TYPE = "workout_type";
    public static final String KEY_INTENT_NEED_FLOOR = "WorkoutInfo_distance_need_floor";
    public static final String KEY_INTENT_WORKOUT_INFO_STARTTIME = "WorkoutInfo_starttime";
    public static final String KEY_INTENT_WORKOUT_INFO_ENDTIME = "WorkoutInfo_endtime";
    public static final String KEY_INTENT_WORKOUT_INFO_COUNTS = "WorkoutInfo_counts";
    public static final String KEY_INTENT_WORKOUT_INFO_DISTANCE = "WorkoutInfo_distance";
    public static final String KEY_INTENT_WORKOUT_INFO_CALORIES = "WorkoutInfo_calories";
    public static final String KEY_INTENT_WORKOUT_INFO_HEARTRATE = "WorkoutInfo_heartrate";
    public static final String KEY_INTENT_WORKOUT_INFO_LOCATION = "WorkoutInfo_location";
    public static final String KEY_INTENT_WORKOUT_INFO_GOAL_TYPE = "WorkoutInfo_goal_type";
    public static final String KEY_INTENT_WORKOUT_INFO_GOAL_VALUE = "WorkoutInfo_goal_value";
    public static final String KEY_INTENT_WORKOUT_INFO_SUB_GOAL_TYPE = "WorkoutInfo_sub_goal_type";
    public static final String KEY_INTENT_WORKOUT_INFO_SUB_GOAL_VALUE = "WorkoutInfo_sub_goal_value";
    /**
     * Argument key for a boolean array. Only index 0 is read, to pick between two message variants
     * in the no-record layout.
     */
    public static final String KEY_IS_MATCH_WEARABLE_DEVICES = "is_match_wearable_devices";

    /**
     * Type value given to the synthetic month rows inserted by getWorkoutInfoWithSeparator. The
     * list click listener ignores rows of this type.
     */
    public static final int WORKOUT_TYPE_SEPARATOR = 99;

    /**
     * Set by newInstence, then overwritten in onCreate when arguments exist. It selects the
     * records loaded, the no-record text and the activity extras.
     */
    private int mType;
    private View mActionButtonView;
    private ListView mWorkoutListview;
    private ImageView mBtnGoal;
    private ImageView mBtnBasic;
    private ImageView mBtnRecent;
    private TextView mTextRecentCount;
    private TextView mTextRecentCountUnit;
    private View mEmptyView;
    private Context mContext;
    /**
     * Only read when the no-record layout is built for types 4, 5, 6 and 8 to 11. Any other type
     * uses a fixed message.
     */
    private boolean[] mIsMatchWearableDevice;
    /**
     * Read from the "support_workout_types" argument and left at 0 without arguments. It is passed
     * with mType to WorkoutHelper.isSupportRecordingByPhone to decide whether start buttons show.
     */
    private int mCapability = 0;

    /**
     * Created in initLayout only while the activity is not finishing, so it can stay null. Each
     * later use is inside a try block.
     */
    private ProgressDialog mProgressDialog;
    private View mListViewHeader = null;

    private WorkoutHelper.WorkoutDistanceUnitTools mUnitTools;

    private WorkoutRepository mRepo = null;
    private MyGetWorkoutCallback mMyGetWorkoutCallback = null;

    private ArrayList<WorkoutInfo> mWorkoutInfoList;
    /**
     * Null while the root view holds the list content. While the no-record layout is shown, it
     * holds the root's removed children so a later non-empty load can put them back.
     */
    private ArrayList<View> mListContentViews = null;

    /**
     * Goal built from the most recent workout's distance. Used only when the recent button leads
     * to onPermissionGranted.
     */
    private WorkoutGoalInfo mRecentGoalInfo;
    /**
     * Static, so one value is shared by every instance of this fragment. The click listener writes
     * it before the permission check, and onPermissionGranted reads it afterwards.
     */
    private static int mWorkoutGoalType;
    static private final int GOAL_TYPE_RECENT = 0;
    static private final int GOAL_TYPE_FREE = 1;
    static private final int GOAL_TYPE_CUSTOMIZE = 2;

    /**
     * Created in onCreate with this fragment as both host and listener. Its grant result comes
     * back through onPermissionGranted.
     */
    private PermissionCheckHelper mPermissionCheckHelper = null;
    private static final String PERMISSION_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    private static final String TAG = WorkoutBaseFragment.class.getSimpleName();

    /**
     * Sets the type directly without arguments. If arguments are also supplied, onCreate replaces
     * the type with the argument value.
     */
    public static WorkoutBaseFragment newInstence(int type) {
        WorkoutBaseFragment fragment = new WorkoutBaseFragment();
        fragment.mType = type;

        return fragment;
    }

    /**
     * Both onAttach overloads store the host, so mContext is set before onCreate builds the unit
     * tools from it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper asks for fine location with a one-permission explanation text. Permission
        // results must be forwarded to it through onRequestPermissionsResult.
        mPermissionCheckHelper = new PermissionCheckHelper(this, new PermissionCheckHelper.OnePermDlgTextStrategy(getActivity(),
                PERMISSION_LOCATION, R.string.permission_workout_location_explanation), this);

        Bundle bundle = getArguments();

        if (bundle != null) {
            mType = bundle.getInt(KEY_INTENT_WORKOUT_TYPE);
            mIsMatchWearableDevice = bundle.getBooleanArray(KEY_IS_MATCH_WEARABLE_DEVICES);
            mCapability = bundle.getInt("support_workout_types");
            // The screen name sent to the tracker is the class name, an underscore, and the
            // workout name for mType.
            GaTrackerHelper.sendScreenName(GaTrackerHelper.TrackerId.APP_TRACKER, WorkoutBaseFragment.class.getSimpleName() +
                    "_" + WorkoutInfo.getWorkoutNameByType(mType));
        }

        // Built after the arguments are read. mContext must already be set by onAttach at this
        // point.
        mUnitTools = new WorkoutHelper.WorkoutDistanceUnitTools(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching to the container, because the framework adds the returned
        // view itself.
        View layout = inflater.inflate(R.layout.fragment_workout_functions, container, false);

        initLayout(layout);

        // The repository and callback are created with each new view. onStart recreates them only
        // if either is still null.
        mRepo = FitnessRepositories.getWorkoutRepository();
        mMyGetWorkoutCallback = new MyGetWorkoutCallback();
        // A freshly inflated view has no removed children to restore, so earlier saved views must
        // not be reused.
        mListContentViews = null;

        return layout;
    }

    private void initLayout(View mainLayout) {
        mWorkoutListview = (ListView) mainLayout.findViewById(R.id.listview_workout);
        // The list is passed only for layout params. addHeaderView attaches the header, so it
        // becomes list position 0.
        mListViewHeader = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workout_functions_header, mWorkoutListview, false);

        mActionButtonView = mListViewHeader.findViewById(R.id.workout_action);
        // Kept hidden until setupListView knows whether the phone can record this type.
        mActionButtonView.setVisibility(View.GONE);
        mBtnGoal = (ImageView) mListViewHeader.findViewById(R.id.btn_workout_start_goal);
        mBtnBasic = (ImageView) mListViewHeader.findViewById(R.id.btn_workout_start_basic);
        mBtnRecent = (ImageView) mListViewHeader.findViewById(R.id.btn_workout_start_recent);
        mTextRecentCount = (TextView) mListViewHeader.findViewById(R.id.text_workout_count);
        mTextRecentCountUnit = (TextView) mListViewHeader.findViewById(R.id.text_workout_unit);
        mEmptyView = mListViewHeader.findViewById(R.id.workout_empty_action);

        mWorkoutListview.addHeaderView(mListViewHeader);
        mWorkoutListview.setHeaderDividersEnabled(false);

        // Start progress dialog
        if (!getActivity().isFinishing()) {
            // A failure to show the dialog is only logged. Loading continues without it.
            try {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setMessage(mContext.getText(R.string.workout_message_info_loading));
                mProgressDialog.show();
            } catch (java.lang.Exception e) {
                Log.e(TAG, "Failed to show progress dialog : " + e);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guards against onStart running without the fields set, as when no view was created.
        if (mRepo == null || mMyGetWorkoutCallback == null) {
            mRepo = FitnessRepositories.getWorkoutRepository();

            mMyGetWorkoutCallback = new MyGetWorkoutCallback();
        }

        // Runs on every start, so returning to the fragment reloads the records. The result
        // arrives in MyGetWorkoutCallback.onWorkoutLoaded, which rebuilds the screen.
        mRepo.getWorkoutInfo(getActivity(), 0, Calendar.getInstance().getTimeInMillis(), mType, 0, mMyGetWorkoutCallback);

        // Refreshes the unit state so distances formatted by the header use the current unit.
        mUnitTools.recheckUnit(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The try also covers a dialog that was never created, because a null field throws here
        // and is ignored.
        try {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result so the helper can call onPermissionGranted when the location
        // permission is granted.
        mPermissionCheckHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Expects a list that already holds separators, with index 0 a separator. The recent-distance
     * header reads index 1.
     */
    protected void setupListView(ArrayList<WorkoutInfo> workoutInfoArrayList) {
        mEmptyView.setVisibility(View.GONE);

        // When the phone cannot record this type, the header buttons stay hidden and only the
        // history list is set up.
        if (!WorkoutHelper.isSupportRecordingByPhone(mType, mCapability)) {
            mActionButtonView.setVisibility(View.GONE);
        } else {

            mActionButtonView.setVisibility(View.VISIBLE);

            mBtnGoal.setClickable(true);
            // The goal button leads to the goal list screen. The basic button starts a countdown
            // with no goal.
            mBtnGoal.setOnClickListener(new WorkoutBtnClickPermissionCheckListener(this, GOAL_TYPE_CUSTOMIZE));

            mBtnBasic.setClickable(true);
            mBtnBasic.setOnClickListener(new WorkoutBtnClickPermissionCheckListener(this, GOAL_TYPE_FREE));

            mBtnRecent.setClickable(true);

            // Index 0 holds the month separator, so the most recent workout is at index 1
            WorkoutInfo firstInfo = workoutInfoArrayList.get(1);
            if (firstInfo != null) {
                // Recent goal: id -1, the current type, unit 0 and the last workout's distance as
                // target. The name comes from WorkoutHelper.getGoalName with the same unit and
                // distance.
                mRecentGoalInfo = new WorkoutGoalInfo(-1, mType, 0,
                        firstInfo.getDistance(), WorkoutHelper.getGoalName(mContext, 0, firstInfo.getDistance(), true));
            }

            mBtnRecent.setOnClickListener(new WorkoutBtnClickPermissionCheckListener(this, GOAL_TYPE_RECENT));

            // Shows the last workout's distance, converted and formatted by the unit tools, next
            // to its unit label.
            mTextRecentCount.setText(mUnitTools.getDistanceToShow(
                    firstInfo.getDistance(), true));

            mTextRecentCountUnit.setText(mUnitTools.getDistanceUnitStringId());
        }

        WorkoutAdapter workoutAdapter = new WorkoutAdapter();
        // The adapter gets the same list, separators included. It renders separator rows and
        // workout rows from it.
        workoutAdapter.init(getActivity(), mType, workoutInfoArrayList);

        mWorkoutListview.setAdapter(workoutAdapter);
        mWorkoutListview.setClickable(true);
        mWorkoutListview.setOnItemClickListener(MyListviewItemClickListener);
    }

    private AdapterView.OnItemClickListener MyListviewItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows of type 6 are never opened in a detail screen.
            if (mType != 6) {
                // Positions count the header. At position 0 getItemAtPosition returns the header's
                // data, which is null, so a header tap is dropped by the null check.
                WorkoutInfo info = (WorkoutInfo) parent.getItemAtPosition(position);
                if (info != null && info.getType() != WORKOUT_TYPE_SEPARATOR) {
                    info.dumpWorkoutInfo();

                    startDetailActivityByWorkoutInfo(mContext, info);
                }
            }
        }
    };

    /**
     * Inserts a separator row before the first workout and before every workout whose start month
     * differs from the previous one. The month and the year are both compared. Example:
     * starts in March, March, February give [sep, Mar, Mar, sep, Feb]. The first separator shares
     * the first workout's DurationInfo. Later ones get a new DurationInfo with end time 0.
     */
    protected ArrayList<WorkoutInfo> getWorkoutInfoWithSeparator(ArrayList<WorkoutInfo> workoutInfo) {
        // Holds the workouts plus the separators, which is about one extra entry per month. The
        // input list is not changed. An empty input gives an empty result.
        ArrayList<WorkoutInfo> newWorkoutInfoList = new ArrayList<WorkoutInfo>();
        int counter_separator = 0;

        for (int i = 0; i < workoutInfo.size(); i++) {
            if (i == 0) {
                // The separator's other values are zero and it has no location list. Only its
                // duration and type matter to the list.
                WorkoutInfo separatorInfo = new WorkoutInfo(workoutInfo.get(i).getDuration(), 0,
                        WORKOUT_TYPE_SEPARATOR, 0, 0, 0, null);
                newWorkoutInfoList.add(separatorInfo);
                counter_separator++;
            } else {
                Calendar pre_calendar = Calendar.getInstance();
                Calendar calendar = Calendar.getInstance();
                pre_calendar.setTimeInMillis(workoutInfo.get(i - 1).getDuration().getStartTime());
                calendar.setTimeInMillis(workoutInfo.get(i).getDuration().getStartTime());

                // Compares adjacent entries only, so the input is expected to be grouped by month.
                // Records sorted by time satisfy this.
                if (pre_calendar.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)
                        || pre_calendar.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
                    // The separator's start time is the first workout of the new month, which lets
                    // the adapter show that month.
                    DurationInfo duration = new DurationInfo(calendar.getTimeInMillis(), 0);
                    WorkoutInfo separatorInfo = new WorkoutInfo(duration, 0, WORKOUT_TYPE_SEPARATOR,
                            0, 0, 0, null);
                    newWorkoutInfoList.add(separatorInfo);
                    counter_separator++;
                }

                pre_calendar.clear();
                calendar.clear();
            }

            // The workout itself is added after any separator it needs, so each separator comes
            // before the workouts of its month.
            newWorkoutInfoList.add(workoutInfo.get(i));
        }

        return newWorkoutInfoList;
    }

    /**
     * Types 2, 3 and 7 open the map screen, but only when GMSChecker reports true and the workout
     * has at least one location. Every other case opens the plain detail screen.
     */
    public static void startDetailActivityByWorkoutInfo(Context context, WorkoutInfo info) {
        Intent intent;
        if ((info.getType() == 2 || info.getType() == 3
                || info.getType() == 7) && GMSChecker.isGMSInstalled(context)
                && info.getLocationList() != null && info.getLocationList().size() > 0) {
            intent = new Intent(context, WorkoutItemDetailMapActivity.class);
        } else {
            intent = new Intent(context, WorkoutItemDetailActivity.class);
        }

        // Copies each shown value into an extra. The detail screen reads them back with these keys
        // and does not receive the WorkoutInfo object.
        intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_TYPE, info.getType());
        intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_STARTTIME, info.getDuration().getStartTime());
        intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_ENDTIME, info.getDuration().getEndTime());
        intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_COUNTS, info.getCounts());
        intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_DISTANCE, info.getDistance());
        intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_CALORIES, info.getCalories());
        intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_HEARTRATE, info.getAveHeartRate());
        // The location list is put in as a raw ArrayList. A null list is put in as null.
        intent.putParcelableArrayListExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_LOCATION, (ArrayList) info.getLocationList());
        // Goal extras are added only when the workout has a goal. Without one, the detail screen
        // finds none of the four goal keys.
        if (info.getWorkoutGoal() != null) {
            intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_GOAL_TYPE, info.getWorkoutGoal().getUnit());
            intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_GOAL_VALUE, info.getWorkoutGoal().getTarget());
            intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_SUB_GOAL_TYPE, info.getWorkoutGoal().getSubGoalType());
            intent.putExtra(WorkoutBaseFragment.KEY_INTENT_WORKOUT_INFO_SUB_GOAL_VALUE, info.getWorkoutGoal().getSubGoalValue());
        }
        context.startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles each load result. It rebuilds the list or shows the no-record layout, then closes
     * the progress dialog.
     */
    private class MyGetWorkoutCallback implements WorkoutRepository.GetWorkoutCallback {
        @Override
        public void onWorkoutLoaded(int requestCode, ArrayList<WorkoutInfo> workoutInfoList) {

            // Null and empty results both go to the no-record branch.
            if (workoutInfoList != null && workoutInfoList.size() > 0) {
                    final ViewGroup listRootView = (ViewGroup) getView();
                    // If an earlier load showed the no-record layout, the saved list children
                    // replace it before the list is filled. This also clears the saved set.
                    if (listRootView != null && mListContentViews != null) {
                        listRootView.removeAllViews();
                        for (View child : mListContentViews) {
                            listRootView.addView(child);
                        }
                        mListContentViews = null;
                    }
                    // Keeps the separated list in mWorkoutInfoList. The adapter gets a shallow
                    // clone, so the two lists share the WorkoutInfo objects but not the ArrayList.
                    mWorkoutInfoList = getWorkoutInfoWithSeparator(workoutInfoList);
                    setupListView((ArrayList<WorkoutInfo>) mWorkoutInfoList.clone());
            } else {
                final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent. It is added to the root view below, after the list
                // children are removed.
                final View noRecordLayout = inflater.inflate(R.layout.fragment_workout_norecord, null, false);

                final ViewGroup rootView = (ViewGroup) getView();

                TextView text_norecord = (TextView) noRecordLayout.findViewById(R.id.text_workout_norecord);
                Button btnStartBase = (Button) noRecordLayout.findViewById(R.id.btn_workout_norecord_start_from_basic);
                Button btnStartGoal = (Button) noRecordLayout.findViewById(R.id.btn_workout_norecord_start_from_goal);

                // On screens below hdpi the two buttons get explicit height and margins from
                // dimension resources, replacing their XML layout params.
                if (WorkoutHelper.isDensityLessThanHdpi(mContext)) {
                    LinearLayout.LayoutParams lp_goal;
                    LinearLayout.LayoutParams lp_goal_free;

                    lp_goal_free = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp_goal = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    float height = mContext.getResources().getDimension(R.dimen.asus_button_height);
                    float margin_start_mdpi = mContext.getResources().getDimension(R.dimen.workout_norecord_button_start_end_margin_mdpi);
                    float margin_top_goal = mContext.getResources().getDimension(R.dimen.btn_workout_norecord_start_from_goal_margin_top);
                    float margin_top_goal_free = mContext.getResources().getDimension(R.dimen.btn_workout_norecord_start_from_basic_margin_top);

                    lp_goal.height = (int) height;
                    lp_goal_free.height = (int) height;
                    lp_goal.setMargins((int) margin_start_mdpi, (int) margin_top_goal, (int) margin_start_mdpi, 0);
                    btnStartGoal.setLayoutParams(lp_goal);
                    lp_goal_free.setMargins((int) margin_start_mdpi, (int) margin_top_goal_free, (int) margin_start_mdpi, 0);
                    btnStartBase.setLayoutParams(lp_goal_free);
                }

                // Without a root view nothing is swapped. The buttons and message of the inflated
                // layout are then left unused.
                if (rootView == null) {
                    Log.w(TAG, "rootView == null");
                } else {
                    // Removes the list and its header. Only the no-record layout remains in the
                    // root. The removed views are kept so a later non-empty load can restore them.
                    if (mListContentViews == null) {
                        // Saved only once. A second empty load finds the no-record layout in the
                        // root and keeps the first saved set.
                        mListContentViews = new ArrayList<View>();
                        for (int i = 0; i < rootView.getChildCount(); i++) {
                            mListContentViews.add(rootView.getChildAt(i));
                        }
                    }
                    rootView.removeAllViews();
                    rootView.addView(noRecordLayout);

                    btnStartBase.setOnClickListener(new WorkoutBtnClickPermissionCheckListener(WorkoutBaseFragment.this, GOAL_TYPE_FREE));
                    btnStartGoal.setOnClickListener(new WorkoutBtnClickPermissionCheckListener(WorkoutBaseFragment.this, GOAL_TYPE_CUSTOMIZE));

                    // Starts with the walk message, which types 2 and any unlisted type keep.
                    // Types 4, 5 and 6 pick a watch or non-watch text from index 0 of the argument
                    // array.
                    int id_no_record_string = R.string.workout_message_norecord_walk_default;
                    switch (mType) {
                        case 2:
                            id_no_record_string = R.string.workout_message_norecord_walk_default;
                            break;
                        case 3:
                            id_no_record_string = R.string.workout_message_norecord_run_default;
                            break;
                        case 4:
                            id_no_record_string = mIsMatchWearableDevice[0] ? R.string.workout_message_norecord_pushup_watch : R.string.workout_message_norecord_pushup_trak;
                            break;
                        case 5:
                            id_no_record_string = mIsMatchWearableDevice[0] ? R.string.workout_message_norecord_situp_watch : R.string.workout_message_norecord_situp_trak;
                            break;
                        case 6:
                            id_no_record_string = mIsMatchWearableDevice[0] ? R.string.workout_message_norecord_7mins_watch : R.string.workout_message_norecord_7mins_trak;
                            break;
                        case 7:
                            id_no_record_string = R.string.workout_message_norecord_cycling_default;
                            break;
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            id_no_record_string = mIsMatchWearableDevice[0] ? R.string.workout_message_no_record_gym_watch : R.string.workout_message_no_record_gym_watch;
                            break;
                        default:
                            break;
                    }
                    text_norecord.setText(id_no_record_string);

                    // The no-record start buttons follow the same capability check as the list
                    // header buttons.
                    if (WorkoutHelper.isSupportRecordingByPhone(mType, mCapability)) {
                        btnStartBase.setVisibility(View.VISIBLE);
                        btnStartGoal.setVisibility(View.VISIBLE);
                    } else {
                        btnStartBase.setVisibility(View.GONE);
                        btnStartGoal.setVisibility(View.GONE);
                    }
                }
            }

            // Runs after either branch, so the header's empty-action view is hidden whatever the
            // result.
            mEmptyView.setVisibility(View.GONE);

            // The dialog is dismissed from a new thread after 500 ms. Any exception, including a
            // dialog that was never created, is only logged.
            new Thread() {
                public void run() {
                    try {
                        sleep(500);
                        mProgressDialog.dismiss();
                    } catch (Exception e) {
                        Log.e(TAG, "Fail to sleep or dismiss progress dialog: " + e);
                    }
                }
            }.start();
        }
    }

    /**
     * Holds the fragment through a weak reference, so a button listener does not keep the fragment
     * reachable on its own.
     */
    private static class WorkoutBtnClickPermissionCheckListener implements View.OnClickListener {
        private final WeakReference<WorkoutBaseFragment> mFragment;
        /**
         * Set by the constructor to one of the three GOAL_TYPE constants.
         */
        private int mBtnGoalType = -1;

        public WorkoutBtnClickPermissionCheckListener(WorkoutBaseFragment fragment, int btnGoalType) {
            mFragment = new WeakReference<WorkoutBaseFragment>(fragment);
            mBtnGoalType = btnGoalType;
        }

        @Override
        public void onClick(View view) {
            // The goal type must be stored before the permission check. The grant may call
            // onPermissionGranted straight away or later, after the permission dialog.
            mWorkoutGoalType = mBtnGoalType;

            WorkoutBaseFragment fragment = mFragment.get();

            // If the fragment is gone, the stored goal type stays set, but no check runs.
            if (fragment != null) {
                fragment.mPermissionCheckHelper.checkPermission();
            }
        }
    }

    @Override
    public void onPermissionGranted() {
        // Recent and free both start a countdown. Recent also passes the last workout's goal when
        // one was built in setupListView.
        if ((mWorkoutGoalType == GOAL_TYPE_RECENT) || (mWorkoutGoalType == GOAL_TYPE_FREE)) {
            Intent intent = new Intent(mContext, WorkoutCountdownActivity.class);
            intent.putExtra(KEY_INTENT_WORKOUT_TYPE, mType);
            // Both countdown paths set this flag to true.
            intent.putExtra(KEY_INTENT_NEED_FLOOR, true);
            if (mWorkoutGoalType == GOAL_TYPE_RECENT && mRecentGoalInfo != null) {
                // The goal id passed is -1, matching the id used when mRecentGoalInfo was built.
                intent.putExtras(WorkoutHelper.prepareGoalIntent(mRecentGoalInfo, -1));
            }
            mContext.startActivity(intent);
        } else if (mWorkoutGoalType == GOAL_TYPE_CUSTOMIZE) {
            Intent intent;
            intent = new Intent(mContext, WorkoutGoalListActivity.class);
            intent.putExtra(KEY_INTENT_WORKOUT_TYPE, mType);
            mContext.startActivity(intent);
        }
    }
}
