/*
 * Hosts one settings flow in a ViewPager, chosen by the PAGE_INDEX extra: the idle alert (one
 * page), the daily goal (type page, then value page) or the profile (height page, then weight
 * page). Fragments report their choices through onValueChanged into four slots. The Save button
 * commits those slots and finishes the activity. The idle state is written to shared preferences
 * and sent to the phone; goal and profile values go into the ProfileModel created in onResume,
 * which is updated and sent through DataLayerManager. The title follows the current page, and taps
 * on the goal value page reach SetupGoalValueFragment as EventBus commands.
 */
package com.teltario.wellness.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import android.widget.TextView;

import com.teltario.wellness.Profile.model.ProfileModel;
import com.teltario.wellness.R;
import com.teltario.wellness.datalayer.DataLayerManager;
import com.teltario.wellness.utils.Constant;
import com.teltario.wellness.utils.EBCommand;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.ProfileHelper;
import com.google.android.gms.common.ConnectionResult;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SetupBaseActivity extends FragmentActivity implements SetupBaseFragment.SetupValueListAdapter {
    private static final String TAG = SetupBaseActivity.class.getSimpleName();

    /**
     * Each constant equals the position of its entry in SelectSettingActivity's list.
     */
    public static final int IDLE_ALERT_INDEX = 0;
    public static final int DAILY_GOAL_INDEX = 1;
    public static final int PROFILE_INDEX = 2;

    /**
     * Page positions within a flow; the height page and the goal type page are both page 0.
     */
    public static final int INDEX_HEIGHT_FRAGMENT = 0;
    public static final int INDEX_GOAL_TYPE_FRAGMENT = 0;
    public static final int INDEX_GOAL_VALUE_FRAGMENT = 1;

    /**
     * Stays -1 when no index arrives; then no fragments are created and Save just finishes.
     */
    private int mSelectPageIndex = -1;
    /**
     * The meaning of each slot depends on the flow: for the profile they hold height, height unit,
     * weight and weight unit; for the goal, slot 1 is the type, slot 2 the value and unit 2 the
     * distance unit; for the idle alert, target 1 equal to 0 means enabled.
     */
    private int mTargetValue1 = -1;
    private int mUnitValue1 = -1;
    private int mTargetValue2 = -1;
    private int mUnitValue2 = -1;

    /**
     * X coordinates of the last down and up touches, compared to detect a tap without movement.
     */
    private float mPositionDown = 0.0F;
    private float mPositionUp = 0.0F;
    private float halfScreenWidthInPx = 0.0F;
    /**
     * Replaced by a new instance in every onResume.
     */
    public ProfileModel mProfileModel;
    private ViewPager mViewPager;
    private DataLayerManager mDataLayerManager;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_base_activity);
        Intent intent = getIntent();
        if (intent != null) {
            mSelectPageIndex = intent.getIntExtra(SelectSettingActivity.PAGE_INDEX, -1);
        }

        final TextView title = (TextView) findViewById(R.id.setup_base_title);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        IconPageIndicator pageIndicator = (IconPageIndicator) findViewById(R.id.page_indicator);
        Button btnSave = (Button) findViewById(R.id.save_btn);

        // Sets the title for the first page of the chosen flow; an unknown index keeps the
        // layout's title.
        if (mSelectPageIndex != -1) {
            title.setSelected(true);
            switch (mSelectPageIndex) {
                case IDLE_ALERT_INDEX:
                    title.setText(getString(R.string.idle_alarm_text));
                    break;
                case DAILY_GOAL_INDEX:
                    title.setText(getString(R.string.setting_activity_goal_type));
                    break;
                case PROFILE_INDEX:
                    title.setText(getString(R.string.height));
                    break;
                default:
                    break;
            }
        }

        // The adapter's constructor reads mSelectPageIndex and sets the offscreen page limit on
        // mViewPager, so both must be assigned before this line.
        SetupBasePagerAdapter mPagerAdapter = new SetupBasePagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mPagerAdapter);

        // The limit is set to 2 only for the two-page flows, so the idle alert flow gets no
        // indicator, page listener or touch listener.
        if (mViewPager != null && mViewPager.getOffscreenPageLimit() > 1) {
            pageIndicator.setViewPager(mViewPager);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {
                    if (mSelectPageIndex != -1) {
                        title.setSelected(true);
                        switch (mSelectPageIndex) {
                            case DAILY_GOAL_INDEX:
                                // Returning to the type page hides the soft keyboard through the
                                // input method manager that SetupGoalValueFragment holds
                                // statically.
                                if (arg0 == 0) {
                                    title.setText(getString(R.string.setting_activity_goal_type));
                                    View focusView = getCurrentFocus();
                                    if (focusView != null && SetupGoalValueFragment.mInputMethodManager != null) {
                                        SetupGoalValueFragment.mInputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                                    }
                                } else {
                                    title.setText(getString(R.string.setting_activity_goal_value));
                                }
                                break;
                            case PROFILE_INDEX:
                                if (arg0 == 0) {
                                    title.setText(getString(R.string.height));
                                } else {
                                    title.setText(getString(R.string.weight));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

            // A tap without movement on the left half of the goal value page enables its edit text.
            halfScreenWidthInPx = getResources().getDisplayMetrics().widthPixels / 2;

            mViewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the value page of the daily goal flow reacts to taps.
                    if (mSelectPageIndex == DAILY_GOAL_INDEX && mViewPager.getCurrentItem() == INDEX_GOAL_VALUE_FRAGMENT) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                mPositionDown = event.getX();
                                break;
                            case MotionEvent.ACTION_UP:
                                mPositionUp = event.getX();
                                // The down and up x positions must be exactly equal; for example,
                                // with half-width 160, down and up both at 100 post the command,
                                // but down at 100 and up at 101 do not.
                                if (mPositionDown == mPositionUp && mPositionDown < halfScreenWidthInPx) {
                                    EBCommand eBCommand = new EBCommand(SetupBaseActivity.this.getClass().getName(),
                                            SetupGoalValueFragment.class.getName(),
                                            "command_enable_edit_text", true);
                                    EventBus.getDefault().post(eBCommand);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Returning false leaves the touch to the pager, so swiping still works.
                    return false;
                }
            });
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mSelectPageIndex) {
                    case IDLE_ALERT_INDEX:
                        // The idle alert is enabled only when target 1 is 0; any other value,
                        // including an unreported -1, disables it.
                        boolean enable = (mTargetValue1 == 0);
                        setIdleAlertSharedPreferences(enable);
                        sendIdleAlertStateToPhone(enable);
                        Log.d(TAG, "Idle alert state = " + enable);
                        break;
                    case DAILY_GOAL_INDEX:
                        SetupGoalValueFragment.Strategy curStrategy = SetupGoalValueFragment.mCurStrategy;
                        // The strategy is read from a static field of the fragment; when it is
                        // null, Save neither saves nor closes.
                        if (curStrategy != null) {
                            // A value below the minimum posts the limit command, moves to the
                            // value page if the type page is showing, and returns without saving
                            // or finishing.
                            if (curStrategy.getValue() < curStrategy.getMinimum()) {
                                EBCommand eBCommand = new EBCommand(SetupBaseActivity.this.getClass().getName(),
                                        SetupGoalValueFragment.class.getName(),
                                        "command_goal_value_limit", true);
                                EventBus.getDefault().post(eBCommand);
                                if (mViewPager.getCurrentItem() == 0) {
                                    mViewPager.setCurrentItem(1, true);
                                }
                                return;
                            }
                            // The goal type is stored through ProfileHelper, which
                            // ReachStepsShowActivity reads back; the distance unit is saved only
                            // for type 3.
                            ProfileHelper.setActivityGoalType(getApplicationContext(), mTargetValue1);
                            if (mTargetValue1 == 3)
                                mProfileModel.setDistanceUnit(mUnitValue2);
                            // The goal value is saved as the step goal whatever the goal type is.
                            mProfileModel.setStepgoal(mTargetValue2);
                            mProfileModel.update();
                            mDataLayerManager.sendProfileToPhone(getApplicationContext());
                            Log.d(TAG, "GoalType = " + mTargetValue1 + ", GoalValue = " + mTargetValue2 + ", DistanceUnit = " + mUnitValue2);
                        } else {
                            return;
                        }
                        break;
                    case PROFILE_INDEX:
                        // All four slots are copied as they stand, so the height and weight
                        // fragments must have reported their values through onValueChanged.
                        mProfileModel.setHeight(mTargetValue1);
                        mProfileModel.setHeightunit(mUnitValue1);
                        mProfileModel.setWeight(mTargetValue2);
                        mProfileModel.setWeightunit(mUnitValue2);
                        mProfileModel.update();
                        mDataLayerManager.sendProfileToPhone(getApplicationContext());
                        Log.d(TAG, "Height = " + mTargetValue1 + ", HeightUnit = " + mUnitValue1 + ", Weight = " + mTargetValue2 + ", WeightUnit = " + mUnitValue2);
                        break;
                    default:
                        break;
                }
                // Reached by every flow except the two early returns in the daily goal case.
                SetupBaseActivity.this.finish();
            }
        });

        // Preferences and the data layer are assigned at the end of onCreate; they are used only
        // from the Save click, which happens later.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mDataLayerManager = DataLayerManager.getInstance(this);
        // Connects without a callback; sendIdleAlertStateToPhone connects again when the client is
        // not connected.
        mDataLayerManager.connectGoogleApiClient(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Save writes into this model, so it exists once the activity is resumed.
        mProfileModel = new ProfileModel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the reference to the shared DataLayerManager instance.
        if (mDataLayerManager != null) {
            mDataLayerManager = null;
        }
    }

    @Override
    public void onValueChanged(int selectedTargetValue1, int selectedUnitValue1, int selectedTargetValue2, int selectedUnitValue2) {
        if (mViewPager == null) {
            Log.w(TAG, "onValueChanged(), mViewPager == null");
        } else {
            if (selectedTargetValue1 != -1) mTargetValue1 = selectedTargetValue1;
            if (selectedUnitValue1 != -1) mUnitValue1 = selectedUnitValue1;
            if (selectedTargetValue2 != -1) mTargetValue2 = selectedTargetValue2;
            if (selectedUnitValue2 != -1) mUnitValue2 = selectedUnitValue2;

            Log.w(TAG, "onValueChanged(), mTargetValue1: " + mTargetValue1 +
                    ", mUnitValue1:" + mUnitValue1 +
                    ", mTargetValue2: " + mTargetValue2 +
                    ", mUnitValue2: " + mUnitValue2);
        }
    }


    /**
     * The fragment list is fixed when the adapter is constructed, according to mSelectPageIndex.
     */
    private class SetupBasePagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
        private Context mContext = null;
        private ArrayList<Fragment> mFragments = null;

        SetupBasePagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);

            mContext = context;
            mFragments = new ArrayList<>();

            switch (mSelectPageIndex) {
                case IDLE_ALERT_INDEX:
                    mViewPager.setOffscreenPageLimit(1);
                    mFragments.add(Fragment.instantiate(mContext, SetupIdleAlertFragment.class.getName()));
                    break;
                case DAILY_GOAL_INDEX:
                    mViewPager.setOffscreenPageLimit(2);
                    mFragments.add(Fragment.instantiate(mContext, SetupGoalTypeFragment.class.getName()));
                    mFragments.add(Fragment.instantiate(mContext, SetupGoalValueFragment.class.getName()));
                    break;
                case PROFILE_INDEX:
                    mViewPager.setOffscreenPageLimit(2);
                    mFragments.add(Fragment.instantiate(mContext, SetupHeightFragment.class.getName()));
                    mFragments.add(Fragment.instantiate(mContext, SetupWeightFragment.class.getName()));
                    break;
                default:
                    break;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments == null ? null : mFragments.get(position);
        }

        @Override
        public int getIconResId(int index) {
            final int[] resIds = Constant.getPaperIndicatorIcons();
            // The modulo wraps the index; with three icons, index 4 would use icon 1.
            return resIds[index % resIds.length];
        }

        @Override
        public int getCount() {
            return mFragments == null ? 0 : mFragments.size();
        }
    }

    /**
     * Always writes the switch; when enabling, it rewrites each idle setting with its stored value
     * or a default (interval 3600000, from 8:00 to 20:00, vibrate on) so that every key exists.
     */
    private void setIdleAlertSharedPreferences(boolean state) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("key_idle_alarm_switch", state);
        if (state) {
            //  put default value
            editor.putInt("key_idle_alarm_interval", mSharedPreferences.getInt("key_idle_alarm_interval", 3600000));
            editor.putInt("key_idle_alarm_hour_of_day_from", mSharedPreferences.getInt("key_idle_alarm_hour_of_day_from", 8));
            editor.putInt("key_idle_alarm_minute_from", mSharedPreferences.getInt("key_idle_alarm_minute_from", 0));
            editor.putInt("key_idle_alarm_hour_of_day_to", mSharedPreferences.getInt("key_idle_alarm_hour_of_day_to", 20));
            editor.putInt("key_idle_alarm_minute_to", mSharedPreferences.getInt("key_idle_alarm_minute_to", 0));
            editor.putBoolean("key_idle_alarm_vibrate", mSharedPreferences.getBoolean("key_idle_alarm_vibrate", true));
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    private void sendIdleAlertStateToPhone(final boolean state) {
        final DataLayerManager dataLayerManager = mDataLayerManager;
        // When the client is not connected, a background task calls connectBlocking(200) and sends
        // the state only on success; otherwise it logs and drops the state.
        if (!dataLayerManager.isConnected()) {
            AsyncTask async = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    ConnectionResult connection = dataLayerManager.connectBlocking(200);
                    if (connection.isSuccess()) {
                        dataLayerManager.sendIdleAlram(state);
                    } else {
                        Log.d(TAG, " not connect to play service");
                    }
                    return null;
                }
            };
            async.execute();
            // This log runs on the calling thread right after the task starts, before the
            // connection result is known.
            Log.d(TAG, " not connect to play service " + Thread.currentThread().getId());
        } else {
            mDataLayerManager.sendIdleAlram(state);
        }
    }

}
