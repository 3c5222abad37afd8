/*
 * Builds the duration goal page from two scrolling wheels, one for hours and one for minutes, and
 * inflates its own layout rather than calling the base onCreateView. initModelDataOptionsArray
 * fills a DurationDataModel once: hours 0 to 99 valued in minutes, minutes 0 to 55 in steps of
 * five, with starting positions taken from stored preferences or the defaults. Each wheel keeps
 * its latest position and value in fields. When a wheel's centre item changes, it reports the
 * total minutes, the minute position and the hour position to the host activity, provided that
 * activity is a SetupTargetValueAdapter. The goal-value and position getters read the same fields
 * and fall back to the defaults for any wheel not yet set.
 */
package com.teltario.wellness.coach.setup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class SetupDurationFragment extends SetupGoalBaseFragment {

    private static final String TAG = SetupDurationFragment.class.getSimpleName();

    protected WearableListView mHourListView;
    protected WearableListView mMinuteListView;

    protected GoalTargetListAdapter mHourListAdapter;
    protected GoalTargetListAdapter mMinuteListAdapter;

    /**
     * -1 means the wheel has not set a position yet; the getters below replace it with a default.
     */
    protected int mHourLatestPosition = -1;
    protected int mMinuteLatestPosition = -1;

    /**
     * Both values are in minutes: the hour value is hours times 60 and the minute value is the
     * minute itself, so the goal is their sum.
     */
    protected int mHourLatestValue = -1;
    protected int mMinuteLatestValue = -1;

    private DurationDataModel mDurationDataModel;

    private final int DEFAULT_POSITION_HOUR = 0;
    /**
     * Index 6 in the minute list (0, 5, 10, …) is 30 minutes, so with hour index 0 the default
     * goal is 0 + 30 = 30 minutes.
     */
    private final int DEFAULT_POSITION_MINUTE = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // prepare data array for model
        initModelDataOptionsArray();

        // The model built above must exist before this point, because both adapters and the
        // initial scrolls read its lists and default positions.
        final View rootView = inflater.inflate(R.layout.fragment_setup_duration, container, false);

        mHourListView = (WearableListView) rootView.findViewById(R.id.hour_list_view);

        if(null != mHourListView) {
            mHourListAdapter = new GoalTargetListAdapter(getActivity(), mDurationDataModel.hourStringArray, createAdapterArgs(), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            mHourListView.setAdapter(mHourListAdapter);

            // register scroll listener
            mHourListView.addOnScrollListener(new WearableListView.OnScrollListener() {

                @Override
                public void onScroll(int offset) {
                }

                @Override
                public void onAbsoluteScrollChange(int offset) {
                }

                @Override
                public void onScrollStateChanged(int swipeDir) {
                }

                @Override
                public void onCentralPositionChanged(int hourPosition) {
                    final Activity activity = getActivity();

                    // Changes are handled only when the host activity implements
                    // SetupTargetValueAdapter. Otherwise the scroll is ignored and the latest
                    // fields are not updated.
                    if(activity instanceof SetupTargetValueAdapter) {

                        if(null == mDurationDataModel.hourValueArray) {
                            return;
                        }

                        Log.d(TAG, "onHourCentralPositionChanged: " + hourPosition);

                        // Positions outside the hour list are ignored. Example: position 2 gives
                        // 120 minutes, and with the minute wheel at 15 the reported goal is 135.
                        if((hourPosition >= 0)
                                && (hourPosition < mDurationDataModel.hourValueArray.size())) {
                            mHourLatestPosition = hourPosition;
                            mHourLatestValue = mDurationDataModel.hourValueArray.get(hourPosition);
                            ((SetupTargetValueAdapter) activity).onTargetValueChanged(getFragmentIndex(), mHourLatestValue + mMinuteLatestValue, getLatestPosition(), getLatestExtraPosition());
                        }
                    }
                }
            });

            // Seeds the hour fields from the default position, so the sum and the getters have a
            // value before the user scrolls.
            mHourListView.scrollToPosition(mDurationDataModel.hourDefaultPosition);
            mHourLatestPosition = mDurationDataModel.hourDefaultPosition;
            mHourLatestValue = mDurationDataModel.hourValueArray.get(mHourLatestPosition);
        }

        mMinuteListView = (WearableListView) rootView.findViewById(R.id.minute_list_view);

        if(null != mMinuteListView) {
            mMinuteListAdapter = new GoalTargetListAdapter(getActivity(), mDurationDataModel.minuteStringArray, createAdapterArgs(), Gravity.CENTER_VERTICAL | Gravity.LEFT);
            mMinuteListView.setAdapter(mMinuteListAdapter);

            // register scroll listener
            mMinuteListView.addOnScrollListener(new WearableListView.OnScrollListener() {

                @Override
                public void onScroll(int offset) {
                }

                @Override
                public void onAbsoluteScrollChange(int offset) {
                }

                @Override
                public void onScrollStateChanged(int swipeDir) {
                }

                @Override
                public void onCentralPositionChanged(int minutePosition) {
                    final Activity activity = getActivity();

                    if(activity instanceof SetupTargetValueAdapter) {

                        if(null == mDurationDataModel.minuteValueArray) {
                            return;
                        }

                        Log.d(TAG, "onMinuteCentralPositionChanged: " + minutePosition);

                        // Same bounds check as for hours. Position 3 gives 15 minutes, which is
                        // added to the current hour value.
                        if((minutePosition >= 0)
                                && (minutePosition < mDurationDataModel.minuteValueArray.size())) {
                            mMinuteLatestPosition = minutePosition;
                            mMinuteLatestValue = mDurationDataModel.minuteValueArray.get(minutePosition);
                            ((SetupTargetValueAdapter) activity).onTargetValueChanged(getFragmentIndex(), mMinuteLatestValue + mHourLatestValue, getLatestPosition(), getLatestExtraPosition());
                        }

                    }
                }
            });

            // Seeds the minute fields from the default position, in the same way as the hour
            // wheel.
            mMinuteListView.scrollToPosition(mDurationDataModel.minuteDefaultPosition);
            mMinuteLatestPosition = mDurationDataModel.minuteDefaultPosition;
            mMinuteLatestValue = mDurationDataModel.minuteValueArray.get(mMinuteLatestPosition);
        }

        return rootView;
    }

    @Override
    protected void initModelDataOptionsArray() {
        // The model is built only once per fragment instance; later calls, including those from
        // the getters, just log.
        final boolean needInit = (null == mDurationDataModel);
        if(needInit) {

            mDurationDataModel = new DurationDataModel();
            mDurationDataModel.hourStringArray = new ArrayList<>();
            mDurationDataModel.minuteStringArray = new ArrayList<>();
            mDurationDataModel.hourValueArray = new ArrayList<>();
            mDurationDataModel.minuteValueArray = new ArrayList<>();

            // Hour index i maps to i*60 minutes, so index 3 is 180. Labels are two digits, 00 to
            // 99.
            for(int i=0; i<100; i++) {
                mDurationDataModel.hourStringArray.add(String.format("%02d", i));
                mDurationDataModel.hourValueArray.add(i*60);
            }

            // Twelve minute entries, 00 to 55 in steps of five, each valued at its own minute
            // count.
            for(int i=0; i<60; i+=5) {
                mDurationDataModel.minuteStringArray.add(String.format("%02d", i));
                mDurationDataModel.minuteValueArray.add(i);
            }

            final Activity activity = getActivity();
            if(null != activity) {
                final SharedPreferences sp = activity.getSharedPreferences("pref_workout_goal_position", Context.MODE_PRIVATE);
                if(null != sp) {
                    final int hourPosition = sp.getInt("pref_key_duration_goal_position_hour", -1);
                    final int minutePosition = sp.getInt("pref_key_duration_goal_position_minute", -1);
                    // Stored positions are used only when both are non-negative. If either is
                    // missing (-1), both wheels take the defaults, 0 hours and 30 minutes.
                    if((hourPosition >= 0) && (minutePosition >= 0)) {
                        mDurationDataModel.hourDefaultPosition = hourPosition;
                        mDurationDataModel.minuteDefaultPosition = minutePosition;
                    } else {
                        mDurationDataModel.hourDefaultPosition = DEFAULT_POSITION_HOUR;
                        mDurationDataModel.minuteDefaultPosition = DEFAULT_POSITION_MINUTE;
                    }
                } else {
                    mDurationDataModel.hourDefaultPosition = DEFAULT_POSITION_HOUR;
                    mDurationDataModel.minuteDefaultPosition = DEFAULT_POSITION_MINUTE;
                }
            } else {
                mDurationDataModel.hourDefaultPosition = DEFAULT_POSITION_HOUR;
                mDurationDataModel.minuteDefaultPosition = DEFAULT_POSITION_MINUTE;
            }

        } else {
            Log.d(TAG, "initModelDataOptionsArray(), already init.");
        }
    }

    @Override
    protected int getLatestPosition() {
        // The minute wheel position is reported as the main position. Before any minute position
        // is set, this returns the default index 6.
        if(mMinuteLatestPosition < 0) {
            initModelDataOptionsArray();
            mMinuteLatestPosition = DEFAULT_POSITION_MINUTE; // FIXME: use default position
        }
        return mMinuteLatestPosition;
    }

    @Override
    protected int getLatestExtraPosition() {
        // The hour wheel position is the extra position. When unset, it falls back to index 0.
        if(mHourLatestPosition < 0) {
            initModelDataOptionsArray();
            mHourLatestPosition = DEFAULT_POSITION_HOUR; // FIXME: use default position
        }
        return mHourLatestPosition;
    }

    @Override
    protected int getGoalValue() {
        Log.d(TAG, "getGoalValue, mHourLatestValue: " + mHourLatestValue +", mMinuteLatestValue: " + mMinuteLatestValue);

        // If either wheel has no value yet, both are reset to the default positions' values,
        // giving 0 + 30 = 30 minutes.
        if((mHourLatestValue < 0) || (mMinuteLatestValue < 0)) {
            initModelDataOptionsArray();
            mHourLatestValue = mDurationDataModel.hourValueArray.get(DEFAULT_POSITION_HOUR); // FIXME: use default position value
            mMinuteLatestValue = mDurationDataModel.minuteValueArray.get(DEFAULT_POSITION_MINUTE); // FIXME: use default position value
        }
        return mHourLatestValue + mMinuteLatestValue;
    }

    @Override
    protected int getFragmentIndex() {
        // Second goal page, between distance (0) and calories (2).
        return 1;
    }

    @Override
    protected int getGoalTypeImage() {
        return R.drawable.asus_zenfit_microapp_workout_title_duration;
    }

    /**
     * Parallel lists: index i of each string list labels the value at index i of the matching
     * value list. The position initialisers equal the default constants, but
     * initModelDataOptionsArray always assigns both positions.
     */
    private class DurationDataModel{
        public List<String> hourStringArray;
        public List<Integer> hourValueArray;
        public List<String> minuteStringArray;
        public List<Integer> minuteValueArray;

        public int hourDefaultPosition = 0;
        public int minuteDefaultPosition = 6;
    }
}
