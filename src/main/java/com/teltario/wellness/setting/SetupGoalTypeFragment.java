/*
 * Goal-type picker for activity goals, offering step, calorie and distance, with the stored goal
 * type as the starting row. It reuses the base fragment's lists, adapter and style bundle, but has
 * its own onCreateView. That version adds one step to the centring callback: besides telling the
 * host activity, it posts a goal-type change command on the EventBus, addressed to
 * SetupGoalValueFragment. initModelDataOptionsArray must run after onCreate, since the labels come
 * from mContext.
 */
package com.teltario.wellness.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.EBCommand;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.ProfileHelper;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

public class SetupGoalTypeFragment extends SetupBaseFragment {
    private static final String TAG = SetupGoalTypeFragment.class.getSimpleName();
    /**
     * Row indices in display order; they are not the goal-type values themselves.
     */
    private static final int STEP_INDEX = 0;
    private static final int CALORIE_INDEX = 1;
    private static final int DISTANCE_INDEX = 2;

    @Override
    protected String[] getUnitString() {
        // Label order must match the value order in initModelDataOptionsArray: step, calorie,
        // distance.
        return new String[]{
            mContext.getString(R.string.complication_data_label_step),
            mContext.getString(R.string.complication_data_label_calorie),
            mContext.getString(R.string.workout_goal_distance)
        };
    }
    /**
     * Left empty, since this picker redraws nothing when a value arrives.
     */
    @Override
    protected void updateUI(Integer goalType, Integer unit, Integer height) {}

    @Override
    protected void initModelDataOptionsArray() {
        // Returns early once both lists exist and a valid default was found, so repeated calls
        // don't rebuild them.
        if (mModelDataStringArray != null &&
            mValues != null && mDefaultPosition >= 0) {
            Log.d(TAG, "initModelDataOptionsArray(), already init.");
            return;
        }
        mModelDataStringArray = Arrays.asList(getUnitString());
        // goal type values: step, calorie, distance
        mValues = Arrays.asList(0, 1, 3);
        // Maps the stored goal type to its row. For example, a stored 3 selects DISTANCE_INDEX,
        // which is 2.
        int goalType = ProfileHelper.getActivityGoalType(getContext());
        switch (goalType) {
            case 0:
                mDefaultPosition = STEP_INDEX;
                break;
            case 1:
                mDefaultPosition = CALORIE_INDEX;
                break;
            case 3:
                mDefaultPosition = DISTANCE_INDEX;
                break;
            // Any other stored type leaves mDefaultPosition as it was, -1 on the first call.
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Same lazy fill as the base class, so the row the user picked before survives view
        // re-creation.
        if (mModelDataStringArray == null || mValues == null) {
            initModelDataOptionsArray();
            mLatestPosition = mDefaultPosition;
        }
        final View view = inflater.inflate(R.layout.setting_setup_single_listview, container, false);
        mListView = view.findViewById(R.id.value_list_view);
        mListAdapter = new ListAdapter(mContext, mModelDataStringArray, createAdapterArgs());
        mListView.setAdapter(mListAdapter);
        mListView.addOnScrollListener(new WearableListView.OnScrollListener() {
            @Override
            public void onScroll(int scroll) {
            }

            @Override
            public void onAbsoluteScrollChange(int scroll) {
            }

            @Override
            public void onScrollStateChanged(int scroll) {
            }

            @Override
            public void onCentralPositionChanged(int position) {
                Activity activity = getActivity();
                if (activity instanceof SetupValueListAdapter
                    && mValues != null) {
                    Log.d(TAG, "onCentralPositionChanged: " + position);
                    // Example: centring row 2 gives value 3. The activity gets onValueChanged(3,
                    // -1, -1, -1), and the command below carries 3.
                    if(position >= 0 && position < mValues.size()){
                        mLatestPosition = position;
                        int updateValue = mValues.get(position);
                        ((SetupValueListAdapter) activity).onValueChanged(updateValue, -1, -1, -1);

                        // The command carries sender and target class names, the command name and
                        // the new goal type, so the goal value fragment can react on the bus.
                        EBCommand command = new EBCommand(
                            SetupGoalTypeFragment.class.getName(),
                            SetupGoalValueFragment.class.getName(),
                            "command_change_goal_type",
                            updateValue);
                        EventBus.getDefault().post(command);
                    }
                }
            }
        });
        Log.w(TAG, "onCreateView(), mListView.scrollToPosition: " + mLatestPosition);
        // Shows the stored goal type's row at first, and later the last centred row.
        mListView.scrollToPosition(mLatestPosition);
        return view;
    }
}
