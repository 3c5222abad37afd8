/*
 * Lets the user pick a workout goal on swipeable pages and then starts the workout. The inner
 * pager adapter builds the page set from the workout type position passed in the launching intent.
 * Each page reports its chosen value back through the SetupTargetValueAdapter callbacks, which
 * fill this activity's goal fields. The start button reads those fields, writes goal and target
 * into the shared CoachDataModel, saves the picker positions to preferences, starts
 * WorkoutDataService and opens WorkoutCountdownActivity. For bike workouts, onResume asks the
 * phone for GPS through DataLayerManager, and GPS status arrives through EventBus commands and
 * node callbacks; the EventBus registration in onCreate is paired with the unregistration in
 * onDestroy.
 */
package com.teltario.wellness.coach.setup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.WApplication;
import com.teltario.wellness.coach.CoachDataModel;
import com.teltario.wellness.coach.WorkoutCountdownActivity;
import com.teltario.wellness.coach.WorkoutDataService;
import com.teltario.wellness.datalayer.DataLayerManager;
import com.teltario.wellness.fragment.FirstLaunchDialog;
import com.teltario.wellness.setting.SetupGoalValueFragment;
import com.teltario.wellness.utils.Constant;
import com.teltario.wellness.utils.EBCommand;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SetupGoalActivity extends FragmentActivity
    implements
        SetupGoalBaseFragment.SetupTargetValueAdapter,
        NodeApi.NodeListener,
        DataLayerManager.OnSendMessageResultListener {


    /**
     * Pager positions of the four pages in the running, cycling, push-up and sit-up page sets, in
     * the order the adapter adds them; position 0 is the distance page or, for push-up and sit-up,
     * the times page.
     */
    public static final int INDEX_DISTANCE_TIMES_FRAGMENT = 0;
    public static final int INDEX_DURATION_FRAGMENT = 1;
    public static final int INDEX_CALORIES_FRAGMENT = 2;
    public static final int INDEX_NO_GOAL_FRAGMENT = 3;

    /**
     * Gym workouts have only two pages, and these values overlap the indexes above, so
     * mIsGymWorkout decides which set applies.
     */
    public static final int INDEX_GYM_WORKOUT_TIMES_FRAGMENT = 0;
    public static final int INDEX_GYM_WORKOUT_WEIGHT_FRAGMENT = 1;

    private static final String TAG = SetupGoalActivity.class.getSimpleName();

    private Button mStartBtn;
    private ViewPager mViewPager;

    private SetupGoalPagerAdapter mPagerAdapter;

    private CoachDataModel mCoachDataModel;

    /**
     * Page whose value was last reported while it was the visible page, or -1 until then; outside
     * the gym flow, the start button refuses to proceed unless this equals the visible page.
     */
    private int mCurrentFragmentIndex;
    /**
     * Reported target value, -1 until a page reports one; the no-goal path forces it back to -1.
     */
    private int mGoalTargetValue;
    /**
     * Picker positions saved by saveGoalTargetPosition; a negative position means nothing was
     * reported, and the extra position is used only for the duration hour.
     */
    private int mGoalTargetPosition;
    private int mGoalTargetExtraPosition;
    /**
     * Read from the "extra_workout_type" intent extra (-1 when missing); it selects the title text
     * and the page set.
     */
    private int mWorkoutTypePosition;
    private ImageView mLocationIcon;
    private DataLayerManager mDataLayerManager;
    /**
     * Set when start is pressed for a bike workout so onPause keeps the phone GPS request alive;
     * onResume clears it again.
     */
    private boolean mIsNeedRequestLocation = false;

    /**
     * Gym weight value and unit position, -1 until the weight page reports them; copied into the
     * model on start and saved to preferences.
     */
    private float mTargetValue2 = -1;
    private int mUnitValue2 = -1;

    /**
     * X coordinates of the last touch down and up on the gym weight page, compared to tell a tap
     * from a swipe.
     */
    private float mPositionDown = 0f;
    private float mPositionUp = 0f;
    private float halfScreenWidthInPx = 0;

    /**
     * Derived once in onCreate from the model's type; it chooses the gym page set, the button
     * label and the two-step start flow.
     */
    private boolean mIsGymWorkout = false;

    /**
     * Called when the activity is starting
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 in each goal field means "nothing reported yet" to the start button and to
        // saveGoalTargetPosition.
        mCurrentFragmentIndex = -1;
        mGoalTargetValue = -1;
        mGoalTargetPosition = -1;
        mGoalTargetExtraPosition = -1;
        setContentView(R.layout.activity_setup_goal);
        final TextView title;
        //Get workout type position
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which fails the bounds check below, so the title keeps its
            // layout text.
            mWorkoutTypePosition = intent.getIntExtra("extra_workout_type", -1);
        }

        mCoachDataModel = ((WApplication) this.getApplication()).getCoachDataModel();
        // The gym check needs the model, so a null model counts as a non-gym workout.
        mIsGymWorkout = (mCoachDataModel != null) && mCoachDataModel.isGymWorkout(mCoachDataModel.getType());

        title = (TextView) findViewById(R.id.setup_goal_title);
        if (title != null) {
            title.setSelected(true);
            int[] workoutTypeResIdArray = Constant.getWorkoutTypeResIdArray(this);
            // Bounds check keeps an out-of-range type position from indexing past the title
            // resource array.
            if(mWorkoutTypePosition >= 0 && mWorkoutTypePosition < workoutTypeResIdArray.length) {
                title.setText(workoutTypeResIdArray[mWorkoutTypePosition]);
            }
        }

        mLocationIcon = (ImageView) findViewById(R.id.location_image);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        if (mViewPager != null) {
            // The adapter constructor reads mWorkoutTypePosition and mIsGymWorkout, so both must
            // already be set at this point.
            mPagerAdapter = new SetupGoalPagerAdapter(
                    getSupportFragmentManager(), this);
            mViewPager.setAdapter(mPagerAdapter);
            // With a limit of 3, every page of the four-page set stays alive beside the current
            // one, so no page fragment is torn down while the user swipes.
            mViewPager.setOffscreenPageLimit(3);
        }

        IconPageIndicator lineIndicator =
                (IconPageIndicator) findViewById(R.id.page_indicator);
        if (lineIndicator != null && mViewPager != null) {
            lineIndicator.setViewPager(mViewPager);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Going back to the gym times page hides the keyboard opened by the weight
                    // page's input, drops its focus and relabels the button "next step"; every
                    // other page shows the start label.
                    if(mIsGymWorkout && position == 0) {
                        View view = getCurrentFocus();
                        if (view != null) {
                            if (SetupGymWeightFragment.mInputMethodManager != null)
                            {
                                SetupGymWeightFragment.mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                view.clearFocus();
                            }
                        }
                        if(title != null) {
                            title.setFocusable(true);
                        }
                        mStartBtn.setText(R.string.next_step);
                    } else {
                        mStartBtn.setText(R.string.start_to_workout_button);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Integer division before the float store: a 361 px wide screen gives 180, not 180.5.
            halfScreenWidthInPx = getResources().getDisplayMetrics().widthPixels/2;
            mViewPager.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the gym weight page watches taps; returning false below leaves the
                    // event to the pager, so swipes still change pages.
                    if(mIsGymWorkout && mViewPager.getCurrentItem() == 1) {
                        switch(event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                mPositionDown = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                mPositionUp = event.getX();
                                // A tap on the left half enables the value edit text
                                if(mPositionDown == mPositionUp
                                        && mPositionDown < halfScreenWidthInPx) {
                                    EBCommand ebCmd = new EBCommand(
                                            this.getClass().getName(),
                                            SetupGoalValueFragment.class.getName(),
                                            "command_enable_edit_text",
                                            true);
                                    EventBus.getDefault().post(ebCmd);
                                }
                                break;
                        }
                    }
                    return false;
                }
            });
        }
        mStartBtn = (Button) findViewById(R.id.start_btn);
        if(mIsGymWorkout) {
            mStartBtn.setText(R.string.next_step);
        }
        if (mStartBtn != null) {
            mStartBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A missing pager gives -1, and the click is only logged.
                    int index = (mViewPager == null) ? -1 : mViewPager
                            .getCurrentItem();
                    if (index < 0) {
                        Log.w(TAG, "onClick(), Fragment index < 0");
                    } else {
                        if (mCoachDataModel == null) {
                            mCoachDataModel = ((WApplication) SetupGoalActivity.this
                                    .getApplication()).getCoachDataModel();
                        }
                        // The no-goal page never needs a reported value, so the index and value
                        // are set here, which also lets it pass the index check below.
                        if (index == INDEX_NO_GOAL_FRAGMENT) {
                            mCurrentFragmentIndex = index;
                            mGoalTargetValue = -1;
                        }

                        // Gym start takes two presses: the first, on the times page, only moves to
                        // the weight page; the second validates the weight against the current
                        // strategy's minimum and, if it is too low, posts the limit command
                        // instead of starting.
                        if (mIsGymWorkout){
                            if (mViewPager.getCurrentItem() == INDEX_GYM_WORKOUT_TIMES_FRAGMENT) {
                                mViewPager.setCurrentItem(INDEX_GYM_WORKOUT_WEIGHT_FRAGMENT, true);
                                return;
                            } else {
                                SetupGymWeightFragment.Strategy curStrategy = SetupGymWeightFragment.mCurStrategy;
                                if (curStrategy == null) {
                                    return;
                                }
                                if (curStrategy.getValue() < curStrategy.getMinimum()) {
                                    EBCommand ebCmd = new EBCommand(
                                            this.getClass().getName(),
                                            SetupGoalValueFragment.class.getName(),
                                            "command_goal_value_limit",
                                            true);
                                    EventBus.getDefault().post(ebCmd);
                                    return;
                                }
                                // The gym goal is recorded under index 0, the times page, for
                                // eGoal.valueOf and saveGoalTargetPosition, while the weight and
                                // unit go into their own model fields.
                                mCurrentFragmentIndex = INDEX_GYM_WORKOUT_TIMES_FRAGMENT;
                                mCoachDataModel.setGymWorkoutWeight(mTargetValue2);
                                mCoachDataModel.setGymWorkoutWeightUnit(mUnitValue2);
                            }
                        } else if (index != mCurrentFragmentIndex) {
                            Log.w(TAG,
                                    "onClick(), index != mCurrentFragmentIndex, index: "
                                            + index
                                            + ", "
                                            + "mCurrentFragmentIndex: "
                                            + mCurrentFragmentIndex);
                            return;
                        }

                        // The goal comes from the page index and the workout type; the target is
                        // set only for real goal pages, so on the no-goal path the model's target
                        // is left as it was.
                        mCoachDataModel.setGoal(CoachDataModel.eGoal.valueOf(mCurrentFragmentIndex,
                                mCoachDataModel.getType()));
                        if (mCurrentFragmentIndex != INDEX_NO_GOAL_FRAGMENT) {
                            mCoachDataModel.setTarget(mGoalTargetValue);
                        }
                        Log.w(TAG, "onClick(), coachDataModel, type: "
                                + mCoachDataModel.getType() + ", goal: "
                                + mCoachDataModel.getGoal() + ", value: "
                                + mGoalTargetValue);

                        // Positions are saved before leaving, so the pickers can reopen at the
                        // same place.
                        saveGoalTargetPosition();

                        // start workout data service
                        Intent serviceInent = new Intent(SetupGoalActivity.this,
                                WorkoutDataService.class);
                        serviceInent.putExtra("extra_is_local_workout",
                                true);
                        startService(serviceInent);

                        // Marks a bike start so the onPause triggered by the countdown activity
                        // does not cancel the phone GPS request.
                        if(mCoachDataModel != null && mCoachDataModel.getType() ==
                                CoachDataModel.eType.BIKE) {
                            mIsNeedRequestLocation = true;
                        }

                        Intent intent = new Intent();
                        intent.setClass(SetupGoalActivity.this, WorkoutCountdownActivity.class);
                        // This activity is not finished here; it stays beneath the countdown until
                        // a "show_notification" command closes it.
                        SetupGoalActivity.this.startActivity(intent);
                    }
                }
            });
        }
        
        EventBus.getDefault().register(this);
    }

    /**
     * It is called when Activity is becoming visible to the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume so that leaving this screen for any reason other than start
        // cancels the GPS request in onPause.
        mIsNeedRequestLocation = false;

        // Only bike workouts use the phone's GPS; the listener added here is removed again in
        // onPause.
        if(mCoachDataModel != null && mCoachDataModel.getType() == CoachDataModel.eType.BIKE) {
            //Get location from Phone
            mDataLayerManager = DataLayerManager.getInstance(this);
            mDataLayerManager.connectGoogleApiClient(null);
            mDataLayerManager.addListener(this);
            String path = "/request_phone_gps_path";
            // The GPS request is sent on every resume, and the icon shows "off" until a location
            // status command says otherwise.
            mDataLayerManager.sendMessageToPhone(this, path, "");
            //Set initial (default) state of GPS icon
            if (mLocationIcon != null) {
                mLocationIcon.setVisibility(View.VISIBLE);
                mLocationIcon.setImageResource(R.drawable.asus_zf_gps_off);
            }
            //if this is the first launch and user didn't send GPS info to phone,
            //show the first cycling dialog
            if(WellnessUtils.getIsFirstLaunch(this) &&
                    !PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                            "is_send_gps_info_key", false))
            {
                //only when the play store availability check returns 1
                if(WellnessUtils.getPlayStoreAvailability(this) == 1) {
                    Log.d(TAG, "show first cycling dialog");
                    FirstLaunchDialog dialog = new FirstLaunchDialog();
                    WellnessUtils.showDialog(getFragmentManager(), dialog);
                }
            } else {
                WellnessUtils.removeDialogByTag(getFragmentManager(), null);
            }
        }
    }

    /**
     * It is called when the OS is about to put the activity into background.
     */
    @Override
    protected void onPause() {
        // mDataLayerManager is set only by a bike-workout onResume, so non-bike screens never send
        // the cancel message.
        if (!mIsNeedRequestLocation && mDataLayerManager != null) {
            mDataLayerManager.sendMessageToPhone(this, "/cancel_request_phone_gps_path", "");
        }
        if (mDataLayerManager != null) {
            mDataLayerManager.removeListener(this);
        }
        super.onPause();
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // Matches the registration at the end of onCreate; without it EventBus would keep
        // delivering commands to, and holding on to, a destroyed activity.
        EventBus.getDefault().unregister(this);
        if (mDataLayerManager != null) {
            mDataLayerManager = null;
        }
        super.onDestroy();
    }

    /**
     * @brief Save the distance/times/duration/calories goal value target position of the
     *        Goal Setup .
     */
    private void saveGoalTargetPosition() {
        // Writes to the "pref_workout_goal_position" preferences, with the key picked by page and
        // workout type; nothing is written for the no-goal page or when no position was reported.
        if (mCoachDataModel != null &&
                mCurrentFragmentIndex != INDEX_NO_GOAL_FRAGMENT) {
            // In the gym flow, the position comes from the index passed to
            // onGymWorkoutValueChanged.
            if(mGoalTargetPosition < 0) {
                Log.i(TAG, "user does not scroll value list, do not save the position.");
            } else {
                SharedPreferences sharedPref =
                        getSharedPreferences(
                                "pref_workout_goal_position",
                                Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    if (editor != null) {
                        switch (mCurrentFragmentIndex) {
                            case INDEX_DISTANCE_TIMES_FRAGMENT:
                                // Page 0 is shared: push-up and sit-up save a times position, gym
                                // workouts save times plus weight, and every other type saves a
                                // distance position.
                                if (mCoachDataModel.getType() ==
                                        CoachDataModel.eType.SITUP || mCoachDataModel.getType() ==
                                        CoachDataModel.eType.PUSHUP) {
                                    // For Sit-up and Push up
                                    editor.putInt(
                                            "pref_key_times_goal_position",
                                            mGoalTargetPosition);
                                } else if (mIsGymWorkout) {
                                    editor.putInt(
                                            "pref_key_gym_workout_times_goal_position",
                                            mGoalTargetPosition);
                                    // Weight value and unit are saved as reported, which is -1 if
                                    // the weight page never reported them.
                                    editor.putFloat(
                                            "pref_key_gym_workout_weight_goal_value",
                                            mTargetValue2);
                                    editor.putInt(
                                            "pref_key_gym_workout_weight_unit_goal_position",
                                            mUnitValue2);
                                } else {
                                    // For Cycling/Free workout And Treadmill etc.
                                    editor.putInt(
                                            "pref_key_distance_goal_position",
                                            mGoalTargetPosition);
                                }
                                break;
                            case INDEX_CALORIES_FRAGMENT:
                                editor.putInt(
                                        "pref_key_calories_goal_position",
                                        mGoalTargetPosition);
                                break;
                            case INDEX_DURATION_FRAGMENT:
                                // Duration needs both pickers: for example, minute position 5 with
                                // hour position 1 stores 5 and 1, while a negative hour position
                                // returns without applying, so nothing is saved.
                                if(mGoalTargetExtraPosition >= 0) {
                                    editor.putInt(
                                            "pref_key_duration_goal_position_minute",
                                            mGoalTargetPosition);
                                    editor.putInt(
                                            "pref_key_duration_goal_position_hour",
                                            mGoalTargetExtraPosition);
                                } else {
                                    return;
                                }
                            // The duration case has no break and falls into default, which only
                            // breaks, so apply still runs after it.
                            default:
                                break;
                        }
                        // apply() commits the edits in the background, without blocking the click
                        // handler.
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * called when the target value of the Gym's Workout is changed
     * Values equal to -1 leave the stored value unchanged.
     * @param times
     * @param index
     * @param value
     * @param unit
     */
    @Override
    public void onGymWorkoutValueChanged(
                                         int times,
                                         int index,
                                         float value,
                                         int unit) {
        // -1 in any argument leaves that field unchanged, so a page can report only its own part;
        // for example, (12, 3, -1, -1) updates the times value and position and keeps the weight.
        // With no pager, the whole update is dropped.
        if (mViewPager == null) {
            Log.w(TAG, "onGymWorkoutValueChanged(), mViewPager == null");
            return;
        } else {
            if (times != -1) {
                mGoalTargetValue = times;
            }
            if (index != -1) {
                mGoalTargetPosition = index;
            }

            if (value != -1) {
                mTargetValue2 = value;
            }
            if (unit != -1) {
                mUnitValue2 = unit;
            }

            Log.w(TAG, "onGymWorkoutValueChanged(), mGoalTargetValue: " + mGoalTargetValue
                    + ", mGoalTargetPosition: " + mGoalTargetPosition
                    + ", mTargetValue2: " + mTargetValue2
                    + ", mUnitValue2: " + mUnitValue2);

        }
    }


    /**
     * Called when the goal target value of a page changes.
     * Updates the start button state and stores the value of the current page.
     * @param fragmentIndex
     * @param value goal's target value
     * @param position goal's target position
     * @param extraPosition goal's extra target position(for duration hour position).
     */
    @Override
    public void onTargetValueChanged(int fragmentIndex, int value, int position, int extraPosition) {
        // This runs for whichever page reports, visible or not: a zero value on a goal page
        // disables the button, and anything else enables it. The isClickable checks avoid setting
        // the same state twice.
        if (mStartBtn != null) {
            if (value == 0 && fragmentIndex != INDEX_NO_GOAL_FRAGMENT) {
                if (mStartBtn.isClickable()) {
                    mStartBtn.setBackground(getResources().getDrawable(R.drawable.asus_zenfit_microapp_workout_btn_d));
                    mStartBtn.setTextColor(getResources().getColor(R.color.workout_start_button_disable));
                    mStartBtn.setClickable(false);
                }
            } else {
                if (!mStartBtn.isClickable()) {
                    mStartBtn.setBackground(getResources().getDrawable(R.drawable.asus_zenfit_microapp_workout_btn));
                    mStartBtn.setTextColor(getResources().getColor(R.color.workout_start_button));
                    mStartBtn.setClickable(true);
                }
            }
        }

        if (mViewPager == null) {
            Log.w(TAG, "onTargetValueChanged(), mViewPager == null");
            return;
        } else if (mViewPager.getCurrentItem() == fragmentIndex) {

            Log.w(TAG, "onTargetValueChanged(),fragmentIndex:"
                    + fragmentIndex + ", value: " + value
                    + ", position: " + position
                    + ", extraPosition: " + extraPosition);
            mCurrentFragmentIndex = fragmentIndex;
            mGoalTargetValue = value;
            mGoalTargetPosition = position;
            mGoalTargetExtraPosition = extraPosition;
        }
    }

    /**
     * called when the icon image's resid is set
     * @param resId
     */
    @Override
    public void onSetGoalTypeImage(int resId) {

    }

    /**
     * Pager adapter holding the goal setup pages for the current workout type.
     */
    private class SetupGoalPagerAdapter extends FragmentStatePagerAdapter
            implements IconPagerAdapter {
        /**
         * Which page set is built depends on the type position: 0, 1 or cycling get distance,
         * duration, calories and no goal; push-up and sit-up get times in place of distance; gym
         * workouts get times and weight; any other type gets no pages. The order must match the
         * INDEX constants.
         */
        private Context mContext = null;
        private ArrayList<Fragment> mFragments = null;

        public SetupGoalPagerAdapter(FragmentManager fragmentManager,
                                     Context context) {
            super(fragmentManager);
            mContext = context;
            // Set the fragment list
            mFragments = new ArrayList<Fragment>();

            if (mWorkoutTypePosition == 0 || mWorkoutTypePosition == 1
                    || mWorkoutTypePosition == Constant.WORKOUT_CYCLING_LIST_POSITION) {
                mFragments.add(Fragment.instantiate(mContext,
                        SetupDistanceFragment.class.getName()));
                mFragments.add(Fragment.instantiate(mContext,
                        SetupDurationFragment.class.getName()));
                mFragments.add(Fragment.instantiate(mContext,
                        SetupCaloriesFragment.class.getName()));
                mFragments.add(Fragment.instantiate(mContext,
                        SetupNoGoalFragment.class.getName()));
            } else if (mWorkoutTypePosition == Constant.WORKOUT_PUSH_UP_LIST_POSITION || mWorkoutTypePosition == Constant.WORKOUT_SIT_UP_LIST_POSITION) {
                mFragments.add(Fragment.instantiate(mContext,
                        SetupTimesFragment.class.getName()));
                mFragments.add(Fragment.instantiate(mContext,
                        SetupDurationFragment.class.getName()));
                mFragments.add(Fragment.instantiate(mContext,
                        SetupCaloriesFragment.class.getName()));
                mFragments.add(Fragment.instantiate(mContext,
                        SetupNoGoalFragment.class.getName()));
            } else if(mIsGymWorkout) {
                mFragments.add(Fragment.instantiate(mContext,
                        SetupGymTimesFragment.class.getName()));
                mFragments.add(Fragment.instantiate(mContext,
                        SetupGymWeightFragment.class.getName()));
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each page's fragment is created once in the constructor, so getItem hands back the
            // same instance for a position every time.
            return mFragments == null ? null
                    : (Fragment) mFragments.get(position);
        }

        @Override
        public int getIconResId(int position) {
            int[] mPaperIndicatorIcons = Constant.getPaperIndicatorIcons();
            // Icons repeat by modulo; with four icons, position 5 uses icon 1.
            return mPaperIndicatorIcons[position % mPaperIndicatorIcons.length];
        }

        @Override
        public int getCount() {
            return (mFragments == null ? 0 : mFragments.size());
        }
    }

    /**
     * Handle the EventBus commands
     * @param ebCmd EventBus's command 
     */
    public void onEventMainThread(EBCommand ebCmd) {
        // EventBus calls this on the main thread. "show_notification" closes this screen, and
        // "command_location_status" carries the GPS status as a numeric string.
        if ("show_notification".equals(ebCmd.command)) {
            finish();
        }else if("command_location_status".equals(ebCmd.command) &&
                ebCmd.param instanceof String) {
            try {
                // The status is stored in the model even when it is not 0, 1 or 2; such values
                // leave the icon unchanged.
                int v = Integer.parseInt((String) ebCmd.param);
                Log.i(TAG, "COMMAND_LOCATION_STATUS: " + v);
                mCoachDataModel.setLocationStatus(v);
                if (mLocationIcon != null) {
                    switch (v) {
                        case 0:
                            mLocationIcon.setImageResource(R.drawable.asus_zf_gps_off);
                            break;
                        case 1:
                            mLocationIcon.setImageResource(R.drawable.asus_zf_gps_weak);
                            break;
                        case 2:
                            mLocationIcon.setImageResource(R.drawable.asus_zf_gps_on);
                            break;
                        default:
                            break;
                    }
                }
            } catch (NumberFormatException e) {
                // A non-numeric status is only logged, and both the model and the icon keep their
                // previous state.
                Log.e(TAG, "COMMAND_LOCATION_STATUS NumberFormatException: ", e);
            }
        }
    }

    /**
     * OnSendMessageResultListener callback function.
     * @param result true if send message success.
     */
    @Override
    public void onSendMessageResult(boolean result) {
        // A failed send while setting up a bike workout, or with no model, shows the GPS icon as
        // off, since no status will come back.
        if((mCoachDataModel == null || mCoachDataModel.getType() ==
                CoachDataModel.eType.BIKE ) && !result) {
            if (mLocationIcon != null) {
                mLocationIcon.setImageResource(R.drawable.asus_zf_gps_off);
            }
        }
    }

    /**
     * Called when a node connected.
     * @param node Node information data structure.
     */
    @Override
    public void onPeerConnected(Node node) {
        // Once a node connects, the GPS request is sent again, which only happens if a
        // bike-workout onResume has already created the manager.
        if(mCoachDataModel == null || mCoachDataModel.getType() ==
                CoachDataModel.eType.BIKE) {
            Log.d(TAG, "onPeerConnected()");
            if (mDataLayerManager != null) {
                String path = "/request_phone_gps_path";
                mDataLayerManager.sendMessageToPhone(this, path, "");
            }
        }
    }

    /**
     * Called when a node disconnected.
     * @param node Node information data structure
     */
    @Override
    public void onPeerDisconnected(Node node) {
        // Losing a node means no more GPS status will arrive, so the icon is set to off.
        if(mCoachDataModel == null || mCoachDataModel.getType() ==
                CoachDataModel.eType.BIKE) {
            Log.d(TAG, "onPeerDisconnected()");
            if (mLocationIcon != null) {
                mLocationIcon.setImageResource(R.drawable.asus_zf_gps_off);
            }
        }
    }
}
