/*
 * Setup page for choosing a gym-workout quantity, built on SetupBaseFragment. Labels, values and
 * the default index come from CoachWorkoutHelper's QUANTITY model, and a row index stored in
 * private shared preferences replaces that default. The view repeats the goal-list setup, but it
 * hides the unit label, shows a fixed icon, and reports changes through onGymWorkoutValueChanged
 * instead of onTargetValueChanged.
 */
package com.teltario.wellness.coach.setup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.coach.CoachDataModel;
import com.teltario.wellness.setting.SetupBaseFragment;
import com.teltario.wellness.utils.CoachWorkoutHelper;
import com.teltario.wellness.utils.Log;

public class SetupGymTimesFragment extends SetupBaseFragment {
    private static final String TAG = SetupGymTimesFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Lists are loaded once; after that, later view creations keep the last centred row.
        if (mModelDataStringArray == null || mValues == null) {
            initModelDataOptionsArray();
            mLatestPosition = mDefaultPosition;
        }

        View v = inflater.inflate(R.layout.fragment_setup_goal, container, false);
        // The unit label is hidden, which matches getUnitString returning an empty array.
        TextView unit = (TextView) v.findViewById(R.id.unit);
        if (unit != null) {
            unit.setVisibility(View.GONE);
        }
        ImageView goalTypeIcon = (ImageView) v.findViewById(R.id.goal_type_image);
        if (goalTypeIcon != null) {
            goalTypeIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_times);
        }
        mListView = (WearableListView) v.findViewById(R.id.list_view);
        if (mListView != null) {
            mListAdapter = new SetupBaseFragment.ListAdapter(getActivity(), mModelDataStringArray,
                    createAdapterArgs());
            mListView.setAdapter(mListAdapter);

            mListView.addOnScrollListener(new WearableListView.OnScrollListener() {

                @Override
                public void onScroll(int i) {

                }

                @Override
                public void onAbsoluteScrollChange(int i) {

                }

                @Override
                public void onScrollStateChanged(int i) {

                }

                @Override
                public void onCentralPositionChanged(int i) {
                    Activity activity = getActivity();
                    if (activity instanceof SetupGoalBaseFragment.SetupTargetValueAdapter
                            && mValues != null) {
                        Log.d(TAG, "onCentralPositionChanged: " + i);
                        // Positions outside mValues are skipped, so mLatestPosition only ever
                        // holds a valid index into mValues.
                        if (i >= 0 && i < mValues.size()) {
                            mLatestPosition = i;
                            ((SetupGoalBaseFragment.SetupTargetValueAdapter) activity).onGymWorkoutValueChanged(
                                    mValues.get(mLatestPosition), mLatestPosition, -1, -1);
                        }
                    }
                }
            });

            Log.w(TAG, "onCreateView(), mListView.scrollToPosition: " + mLatestPosition);
            mListView.scrollToPosition(mLatestPosition);
        }
        return v;
    }

    @Override
    protected void initModelDataOptionsArray() {
        // This returns early only when both lists exist and the default is non-negative. If no
        // non-negative default is ever found, every call re-reads the model and preferences.
        if (mModelDataStringArray != null && mValues != null && mDefaultPosition >= 0) {
            Log.d(TAG, "initModelDataOptionsArray(), already init.");
            return;
        }

        CoachWorkoutHelper.InsertDataModel model =
                CoachWorkoutHelper.getInsertDataModel(CoachDataModel.eGoal.QUANTITY);
        if (model != null) {
            mModelDataStringArray = model.stringArray;
            mValues = model.valueArray;
            mDefaultPosition = model.defaultPosition;

            // Before the fragment is attached, getActivity is null, so the model's default is
            // kept.
            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences setupGoalPositionPreferences = activity.getSharedPreferences(
                        "pref_workout_goal_position",
                        Context.MODE_PRIVATE);
                if (setupGoalPositionPreferences != null) {
                    int storedPosition = setupGoalPositionPreferences.getInt(
                            "pref_key_gym_workout_times_goal_position",
                            model.defaultPosition);
                    // Example: a stored value of 3 gives a default row of 3. A missing key returns
                    // model.defaultPosition. A stored -2 falls back to model.defaultPosition.
                    mDefaultPosition = (storedPosition >= 0) ? storedPosition : model.defaultPosition;
                }
            }
        }
    }

    @Override
    protected void updateUI(Integer data, Integer type, Integer values) {
        // currently, no UI to be updated.
    }

    @Override
    protected String[] getUnitString() {
        return new String[0];
    }
}
