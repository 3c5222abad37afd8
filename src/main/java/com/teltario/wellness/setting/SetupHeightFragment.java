/*
 * Builds a height picker from three wheel lists that share one layout: a centimetre list, a foot
 * list whose entries are indexes rather than inch counts, and a unit list that chooses which of
 * the two is shown. onCreateView first builds the option lists once through
 * initModelDataOptionsArray, then shows the list for the profile's unit and scrolls it to the
 * stored height. The scroll listeners write the latest position, value and unit into shared
 * fields, and each change is reported to the host activity through onValueChanged. Switching units
 * converts the current value and moves the other list to match.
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

public class SetupHeightFragment extends SetupBaseFragment {

    private static final String TAG = SetupHeightFragment.class.getSimpleName();

    /**
     * Foot list index i stands for i + 22 inches, so the unit switch adds this before converting
     * to cm and subtracts it after converting to inches.
     */
    private static final int INCH_OFFSET = 22;

    /**
     * In cm mode the position is the height minus 55. In ft mode it equals the value, because foot
     * values are the indexes themselves.
     */
    protected WearableListView mHeightInCmListView;
    protected ListAdapter      mHeightInCmListAdapter;
    /**
     * Both stay -1 until onCreateView seeds them from the profile. A negative position is clamped
     * to 0 before scrolling.
     */
    protected int              mHeightLatestPosition = -1;
    protected int              mHeightLatestValue    = -1;

    protected WearableListView mHeightInFtListView;
    protected ListAdapter      mHeightInFtListAdapter;

    protected WearableListView mUnitListView;
    protected ListAdapter      mUnitListAdapter;
    /**
     * Position 0 is cm and 1 is ft, matching the order in getUnitString. OnScrollListener reads
     * this field to choose which value array a callback indexes.
     */
    protected int              mUnitLatestPosition   = -1;
    protected int              mUnitLatestValue      = -1;

    private DataModel mDataModel;
    /**
     * While true, the next unit-list callback only clears the flag. This keeps the initial
     * placement from running a unit conversion.
     */
    private boolean   initData                       = true;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Must run before anything reads mDataModel. A second call returns early, so the lists are
        // built once per fragment instance.
        initModelDataOptionsArray();
        // Re-armed on every view creation so the first unit callback after a rebuild is ignored
        // again.
        initData = true;

        // A profile unit of 0 selects cm. Any other value selects the foot list.
        final boolean isCmForDefaultDisplay = (mProfileModel.getHeightUnit() == 0);
        final int heightDefaultDisplay = mProfileModel.getHeight();

        final View view = inflater.inflate(R.layout.setting_setup_listview, container, false);
        mHeightInCmListView = (WearableListView) view.findViewById(R.id.value1_list_view);
        mHeightInFtListView = (WearableListView) view.findViewById(R.id.value2_list_view);
        mUnitListView = (WearableListView) view.findViewById(R.id.unit_list_view);

        // Change UI format depend on height unit
        updateUI(isCmForDefaultDisplay ? View.VISIBLE:View.GONE,
                 isCmForDefaultDisplay ? View.GONE:View.VISIBLE,
                 0);

        // Default position
        mHeightLatestPosition = heightDefaultDisplay - (isCmForDefaultDisplay ? 55 : 0);
        // The position computed above maps cm to an index by subtracting 55, so 170 cm gives index
        // 115. In ft mode the stored height is used unchanged as the index.
        mHeightLatestValue = heightDefaultDisplay;
        mUnitLatestPosition = mProfileModel.getHeightUnit();
        // Unit values equal their indexes, so this reads back mUnitLatestPosition. A unit outside
        // 0..1 throws here.
        mUnitLatestValue = mDataModel.unitValueArray.get(mUnitLatestPosition);
        // Reports the stored height and unit before any scroll callback arrives.
        onValueChanged();

        // value list (cm) part
        mHeightInCmListView.setAdapter(mHeightInCmListAdapter);
        // Both value lists get their own instance of the same listener class, which decides from
        // mUnitLatestPosition which array to read.
        mHeightInCmListView.addOnScrollListener(new OnScrollListener());
        // Only the visible list is scrolled to the stored height. The hidden one is positioned
        // later, when the unit changes.
        if ((mHeightInCmListView != null) && isCmForDefaultDisplay) {
            mHeightInCmListView.scrollToPosition(
                    (mHeightLatestPosition < 0) ? 0 : mHeightLatestPosition);
        }

        // value list (inch) part
        mHeightInFtListView.setAdapter(mHeightInFtListAdapter);
        mHeightInFtListView.addOnScrollListener(new OnScrollListener());
        if ((mHeightInFtListView != null) && !isCmForDefaultDisplay) {
            mHeightInFtListView.scrollToPosition(
                    (mHeightLatestPosition < 0) ? 0 : mHeightLatestPosition);
        }

        // unit list part
        mUnitListView.setAdapter(mUnitListAdapter);
        // Tracks the unit wheel and, after the first callback, converts the current height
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

                    // The first callback after view creation is treated as the initial scroll to
                    // the saved unit and only clears initData.
                    if (!initData) {
                        if (centralPosition == 0) {
                            updateUI(View.VISIBLE, View.GONE, null);
                            // For ft to cm, foot index 48 means 70 inches (48 + 22). The rounded
                            // cm result minus 55 gives the cm list position, so 178 cm lands at
                            // 123.
                            mHeightLatestValue = Math.round(WellnessUtils.inchesToCm(mHeightLatestValue + INCH_OFFSET));
                            mHeightLatestPosition = mHeightLatestValue - 55;

                            mHeightInCmListView.scrollToPosition(mHeightLatestPosition);
                        } else if (centralPosition == 1) {
                            updateUI(View.GONE, View.VISIBLE, null);
                            // For cm to ft, the rounded inch count minus 22 is the foot index, so
                            // 70 inches becomes index 48.
                            mHeightLatestValue = Math.round(WellnessUtils.cmToInches(mHeightLatestValue)) - INCH_OFFSET;
                            mHeightLatestPosition = mHeightLatestValue + 0;

                            mHeightInFtListView.scrollToPosition(mHeightLatestPosition);
                        }
                        // Reports the converted value together with the new unit value.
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

        mDataModel.heightInCmStringArray = new ArrayList<>();
        mDataModel.heightInCmValueArray = new ArrayList<>();
        mDataModel.heightInFtStringArray = new ArrayList<>();
        mDataModel.heightInFtValueArray = new ArrayList<>();
        mDataModel.unitStringArray = new ArrayList<>();
        mDataModel.unitValueArray = new ArrayList<>();

        // 218 entries from 55 to 272, so the index equals cm minus 55.
        for (int i = 55; i <= 272; i++) {
            mDataModel.heightInCmStringArray.add(String.valueOf(i));
            mDataModel.heightInCmValueArray.add(i);
        }
        // 86 entries whose value is the index and whose label comes from R.array.ft_array. That
        // resource needs at least 86 items, or this loop throws.
        for (int i = 0; i <= 85; i++) {
            mDataModel.heightInFtStringArray.add(getResources().getStringArray(R.array.ft_array)[i]);
            mDataModel.heightInFtValueArray.add(i);
        }

        String[] unitString = getUnitString();
        // Each unit's value is its index, which is what onCreateView and the unit listener rely
        // on.
        for (int i = 0; i < unitString.length; i++) {
            mDataModel.unitStringArray.add(unitString[i]);
            mDataModel.unitValueArray.add(i);
        }

        // Create adapters
        mHeightInCmListAdapter = new ListAdapter(mContext, mDataModel.heightInCmStringArray,
                createAdapterArgs(false), Gravity.END|Gravity.CENTER_VERTICAL);
        mHeightInFtListAdapter = new ListAdapter(mContext, mDataModel.heightInFtStringArray,
                createAdapterArgs(false), Gravity.END|Gravity.CENTER_VERTICAL);
        // Value lists are aligned to the end and the unit list to the start. The unit adapter
        // alone is created with createAdapterArgs(true).
        mUnitListAdapter = new ListAdapter(mContext, mDataModel.unitStringArray,
                createAdapterArgs(true), Gravity.START|Gravity.CENTER_VERTICAL);
    }

    /**
     * A null argument leaves that list's visibility as it is. onCreateView passes 0, the value of
     * View.VISIBLE, for the unit list.
     */
    @Override
    protected void updateUI(final Integer valueCmVisibility,
                            final Integer valueFtVisibility,
                            final Integer unitLbsVisibility) {

        if (valueCmVisibility != null) {
            mHeightInCmListView.setVisibility(valueCmVisibility);
        }
        if (valueFtVisibility != null) {
            mHeightInFtListView.setVisibility(valueFtVisibility);
        }
        if (unitLbsVisibility != null) {
            mUnitListView.setVisibility(unitLbsVisibility);
        }
    }

    @Override
    protected String[] getUnitString() {
        // Order matters: index 0 must be cm and index 1 ft to match the unit checks elsewhere.
        return new String[] { mContext.getString(R.string.cm), mContext.getString(R.string.ft) };
    }

    /**
     * Sends height value and unit value, with -1 in the two weight slots. If the activity does not
     * implement SetupValueListAdapter, it only logs a warning.
     */
    private void onValueChanged() {

        final Activity activity = getActivity();
        if (activity instanceof SetupValueListAdapter) {
            ((SetupValueListAdapter) activity)
                    .onValueChanged(mHeightLatestValue, mUnitLatestValue,
                            -1, -1);

        } else {
            Log.w(TAG, "onValueChanged, activity: " + activity);
        }
    }

    /**
     * Shared by both value lists. Only onCentralPositionChanged does any work.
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
            Log.d(TAG, "onHeightCentralPositionChanged: " + centralPosition);

            // The index is read against the cm array when unit position is 0 and the foot array
            // when it is 1. Out-of-range indexes keep the previous value, but it is still
            // reported.
            if (mUnitLatestPosition == 0) {
                if ((centralPosition >= 0)
                    && (centralPosition < mDataModel.heightInCmValueArray.size())) {
                    mHeightLatestPosition = centralPosition;
                    mHeightLatestValue = mDataModel.heightInCmValueArray.get(centralPosition);
                }
            } else if (mUnitLatestPosition == 1) {
                if ((centralPosition >= 0)
                    && (centralPosition < mDataModel.heightInFtValueArray.size())) {
                    mHeightLatestPosition = centralPosition;
                    mHeightLatestValue = mDataModel.heightInFtValueArray.get(centralPosition);
                }
            }
            onValueChanged();
        }
    }

    /**
     * Parallel lists: each string list holds the labels shown by an adapter, and the matching
     * value list holds the numbers stored at the same index.
     */
    private class DataModel {
        List<String> heightInCmStringArray;
        List<Integer> heightInCmValueArray;
        List<String> heightInFtStringArray;
        List<Integer> heightInFtValueArray;
        List<String> unitStringArray;
        List<Integer> unitValueArray;
    }
}
