/*
 * Builds a weight picker from three wheel lists that share one layout: a kilogram list, a pound
 * list and a unit list that chooses which of the two is shown. onCreateView first builds the
 * option lists once through initModelDataOptionsArray, then shows the list for the profile's unit
 * and scrolls it to the stored weight. The scroll listeners write the latest position, value and
 * unit into shared fields, and each change is reported to the host activity through
 * onValueChanged. Switching units converts the current weight, rounds it and moves the other list
 * to match.
 */
package com.teltario.wellness.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;
import java.util.List;

public class SetupWeightFragment extends SetupBaseFragment {

    private static final String TAG = SetupWeightFragment.class.getSimpleName();

    protected WearableListView mWeightInKgListView;
    protected ListAdapter      mWeightInKgListAdapter;
    /**
     * Position is the weight minus 15 in kg mode and minus 33 in lbs mode. Both stay -1 until
     * onCreateView seeds them from the profile.
     */
    protected int              mWeightLatestPosition = -1;
    protected int              mWeightLatestValue    = -1;

    protected WearableListView mWeightInLbsListView;
    protected ListAdapter      mWeightInLbsListAdapter;

    protected WearableListView mUnitListView;
    protected ListAdapter      mUnitListAdapter;
    /**
     * Position 0 is kg and 1 is lbs, matching getUnitString. OnScrollListener reads this field to
     * choose which value array a callback indexes.
     */
    protected int              mUnitLatestPosition   = -1;
    protected int              mUnitLatestValue      = -1;

    private DataModel mDataModel;
    /**
     * While true, the next unit-list callback only clears the flag, so the initial placement does
     * not convert the weight.
     */
    private boolean   initData                       = true;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Must run before mDataModel is read. Repeat calls return early, so the lists are built
        // once per fragment instance.
        initModelDataOptionsArray();

        // A profile unit of 0 selects kg. Any other value selects lbs.
        final boolean isKgForDefaultDisplay = (mProfileModel.getWeightUnit() == 0);
        final int weightDefaultDisplay = mProfileModel.getWeight();

        final View view = inflater.inflate(R.layout.setting_setup_listview, container, false);
        mWeightInKgListView = (WearableListView) view.findViewById(R.id.value1_list_view);
        mWeightInLbsListView = (WearableListView) view.findViewById(R.id.value2_list_view);
        mUnitListView = (WearableListView) view.findViewById(R.id.unit_list_view);

        // Change UI format depend on weight unit
        updateUI(isKgForDefaultDisplay ? View.VISIBLE:View.GONE,
                 isKgForDefaultDisplay ? View.GONE:View.VISIBLE,
                 0);

        // Default position
        mWeightLatestPosition = weightDefaultDisplay - (isKgForDefaultDisplay ? 15 : 33);
        // The position computed above subtracts each list's first value, so 70 kg is index 55 (70
        // - 15) and 154 lbs is index 121 (154 - 33).
        mWeightLatestValue = weightDefaultDisplay;
        mUnitLatestPosition = mProfileModel.getWeightUnit();
        // Unit values equal their indexes. A profile unit outside 0..1 throws here.
        mUnitLatestValue = mDataModel.unitValueArray.get(mUnitLatestPosition);
        // Reports the stored weight and unit before any scroll callback arrives.
        onValueChanged();

        // value list (kg) part
        mWeightInKgListView.setAdapter(mWeightInKgListAdapter);
        // Both value lists get their own instance of the same listener class, which checks
        // mUnitLatestPosition to pick the array.
        mWeightInKgListView.addOnScrollListener(new OnScrollListener());
        // Only the visible list is scrolled to the stored weight. A negative position is clamped
        // to 0.
        if ((mWeightInKgListView != null) && isKgForDefaultDisplay) {
            mWeightInKgListView.scrollToPosition(
                    (mWeightLatestPosition < 0) ? 0 : mWeightLatestPosition);
        }

        // value list (lbs) part
        mWeightInLbsListView.setAdapter(mWeightInLbsListAdapter);
        mWeightInLbsListView.addOnScrollListener(new OnScrollListener());
        if ((mWeightInLbsListView != null) && !isKgForDefaultDisplay) {
            mWeightInLbsListView.scrollToPosition(
                    (mWeightLatestPosition < 0) ? 0 : mWeightLatestPosition);
        }

        // unit list part
        initData = true;
        // initData was re-armed just above, so the first unit callback after this view is built is
        // ignored.
        mUnitListView.setAdapter(mUnitListAdapter);
        // Tracks the unit wheel and, after the first callback, converts the current weight
        // whenever the centred unit changes.
        mUnitListView.addOnScrollListener(new WearableListView.OnScrollListener() {

            @Override
            public void onScroll(final int distance) {
            }

            @Override
            public void onAbsoluteScrollChange(final int percent) {
            }

            @Override
            public void onScrollStateChanged(final int scrollState) {
            }

            @Override
            public void onCentralPositionChanged(final int centralPosition) {
                Log.d(TAG, "onUnitCentralPositionChanged: " + centralPosition);

                // Positions outside the unit list leave all state unchanged.
                if ((centralPosition >= 0)
                    && (centralPosition < mDataModel.unitValueArray.size())) {

                    mUnitLatestPosition = centralPosition;
                    mUnitLatestValue = mDataModel.unitValueArray.get(centralPosition);

                    // The first callback is treated as the initial scroll to the saved unit and
                    // only clears initData.
                    if (!initData) {
                        if (centralPosition == 0) {
                            updateUI(View.VISIBLE, View.GONE, null);
                            // For lbs to kg, the converted weight is rounded and 15 is subtracted
                            // for the kg list index, so a result of 70 kg lands at 55.
                            mWeightLatestValue = Math.round(WellnessUtils.lbsToKg(mWeightLatestValue));
                            mWeightLatestPosition = mWeightLatestValue - 15;

                            mWeightInKgListView.scrollToPosition(mWeightLatestPosition);
                        } else if (centralPosition == 1) {
                            updateUI(View.GONE, View.VISIBLE, null);
                            // For kg to lbs, the rounded pound value minus 33 gives the lbs list
                            // index, so 154 lbs lands at 121.
                            mWeightLatestValue = Math.round(WellnessUtils.kgToLbs(mWeightLatestValue));
                            mWeightLatestPosition = mWeightLatestValue - 33;

                            mWeightInLbsListView.scrollToPosition(mWeightLatestPosition);
                        }
                        // Reports the converted weight together with the new unit value.
                        onValueChanged();
                    } else {
                        initData = false;
                    }
                }
            }
        });
        if (mUnitListView != null) {
            // This initial placement pairs with initData, which swallows the first unit callback
            // so no conversion runs at startup.
            mUnitListView.scrollToPosition(
                    (mUnitLatestPosition >= 0) ? mUnitLatestPosition : 0);
        }

        return view;
    }

    @Override
    protected void initModelDataOptionsArray() {
        if (mDataModel != null) {
            Log.d(TAG, "initModelDataOptionsArray(), already init.");
            return ;
        }

        mDataModel = new DataModel();

        mDataModel.weightInKgStringArray = new ArrayList<>();
        mDataModel.weightInKgValueArray = new ArrayList<>();
        mDataModel.weightInLbsStringArray = new ArrayList<>();
        mDataModel.weightInLbsValueArray = new ArrayList<>();
        mDataModel.unitStringArray = new ArrayList<>();
        mDataModel.unitValueArray = new ArrayList<>();

        // 439 entries from 15 to 453, so the index equals kg minus 15.
        for (int i = 15; i <= 453; i++) {
            mDataModel.weightInKgStringArray.add(String.valueOf(i));
            mDataModel.weightInKgValueArray.add(i);
        }
        // 967 entries from 33 to 999, so the index equals lbs minus 33.
        for (int i = 33; i <= 999; i++) {
            mDataModel.weightInLbsStringArray.add(String.valueOf(i));
            mDataModel.weightInLbsValueArray.add(i);
        }

        String[] unitString = getUnitString();
        // Each unit's value is its index, which onCreateView and the unit listener rely on.
        for (int i = 0; i < unitString.length; i++) {
            mDataModel.unitStringArray.add(unitString[i]);
            mDataModel.unitValueArray.add(i);
        }

        // Create adapters
        mWeightInKgListAdapter = new ListAdapter(mContext, mDataModel.weightInKgStringArray,
                createAdapterArgs(false), Gravity.END|Gravity.CENTER_VERTICAL);
        mWeightInLbsListAdapter = new ListAdapter(mContext, mDataModel.weightInLbsStringArray,
                createAdapterArgs(false), Gravity.END|Gravity.CENTER_VERTICAL);
        // Value lists are aligned to the end and the unit list to the start. The unit adapter
        // alone is created with createAdapterArgs(true).
        mUnitListAdapter = new ListAdapter(mContext, mDataModel.unitStringArray,
                createAdapterArgs(true), Gravity.START|Gravity.CENTER_VERTICAL);
    }

    @Override
    protected void updateUI(final Integer valueKgVisibility,
                            final Integer valueLbsVisibility,
                            final Integer unitLbsVisibility) {

        if (valueKgVisibility != null) {
            mWeightInKgListView.setVisibility(valueKgVisibility);
        }
        if (valueLbsVisibility != null) {
            mWeightInLbsListView.setVisibility(valueLbsVisibility);
        }
        if (unitLbsVisibility != null) {
            mUnitListView.setVisibility(unitLbsVisibility);
        }
    }

    @Override
    protected String[] getUnitString() {
        // Index 0 must be kg and index 1 lbs to match the unit checks in both listeners.
        return new String[] { mContext.getString(R.string.kg), mContext.getString(R.string.lbs) };
    }

    /**
     * Sends weight value and unit value in the last two slots, with -1 in the two height slots. If
     * the activity does not implement SetupValueListAdapter, it only logs a warning.
     */
    private void onValueChanged() {

        final Activity activity = getActivity();
        if (activity instanceof SetupValueListAdapter) {
            ((SetupValueListAdapter) activity)
                    .onValueChanged(-1, -1,
                            mWeightLatestValue, mUnitLatestValue);

        } else {
            Log.w(TAG, "onValueChanged, activity: " + activity);
        }
    }

    /**
     * Shared by the kg and lbs lists. Only onCentralPositionChanged does any work.
     */
    private class OnScrollListener implements WearableListView.OnScrollListener {

        @Override
        public void onScroll(final int distance) {
        }

        @Override
        public void onAbsoluteScrollChange(final int percent) {
        }

        @Override
        public void onScrollStateChanged(final int scrollState) {
        }

        @Override
        public void onCentralPositionChanged(final int centralPosition) {
            Log.d(TAG, "onWeightCentralPositionChanged: " + centralPosition);

            // The index is read against the kg array when unit position is 0 and the lbs array
            // when it is 1. Out-of-range indexes keep the previous weight, but it is still
            // reported.
            if (mUnitLatestPosition == 0) {
                if ((centralPosition >= 0)
                    && (centralPosition < mDataModel.weightInKgValueArray.size())) {
                    mWeightLatestPosition = centralPosition;
                    mWeightLatestValue = mDataModel.weightInKgValueArray.get(centralPosition);
                }
            } else if (mUnitLatestPosition == 1) {
                if ((centralPosition >= 0)
                    && (centralPosition < mDataModel.weightInLbsValueArray.size())) {
                    mWeightLatestPosition = centralPosition;
                    mWeightLatestValue = mDataModel.weightInLbsValueArray.get(centralPosition);
                }
            }
            onValueChanged();
        }
    }

    /**
     * Parallel lists: each string list holds an adapter's labels, and the matching value list
     * holds the number at the same index.
     */
    private class DataModel {
        List<String> weightInKgStringArray;
        List<Integer> weightInKgValueArray;
        List<String> weightInLbsStringArray;
        List<Integer> weightInLbsValueArray;
        List<String> unitStringArray;
        List<Integer> unitValueArray;
    }
}
