/*
 * Shows the goal page for a repetition count. The base fragment builds the picker, and this class
 * hides the unit label and sets the times icon. The options come from CoachWorkoutHelper for the
 * QUANTITY goal. The selected position is restored from the shared goal preferences and falls back
 * to the helper's default.
 */
package com.teltario.wellness.coach.setup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.coach.CoachDataModel;
import com.teltario.wellness.utils.CoachWorkoutHelper;
import com.teltario.wellness.utils.Log;

public class SetupTimesFragment extends SetupGoalBaseFragment {
    private static final String TAG = SetupTimesFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Relies on the base class to inflate the layout and fill the picker from
        // mModelDataStringArray, mValues and mDefaultPosition.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        TextView textView = (TextView) v.findViewById(R.id.unit);
        if (textView != null)
            textView.setVisibility(View.GONE);

        ImageView image = (ImageView) v.findViewById(R.id.goal_type_image);
        if (image != null)
            image.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_times);

        return v;
    }

    @Override
    protected void initModelDataOptionsArray() {

        // Skips the rebuild when the options and a valid position already exist, so recreating the
        // view keeps the current selection.
        if (mModelDataStringArray != null && mValues != null && mDefaultPosition >= 0) {
            Log.d(TAG, "initModelDataOptionsArray(), already init.");
            return;
        }

        CoachWorkoutHelper.InsertDataModel insertDataModel = CoachWorkoutHelper.getInsertDataModel(CoachDataModel.eGoal.QUANTITY);
        mModelDataStringArray = insertDataModel.stringArray;
        mValues = insertDataModel.valueArray;
        mDefaultPosition = insertDataModel.defaultPosition;

        final Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences pref = activity.getSharedPreferences("pref_workout_goal_position", Context.MODE_PRIVATE);
            if (pref != null) {
                // A missing preference gives the helper's default position. A stored negative
                // position also maps back to that default, so mDefaultPosition never ends up below
                // 0 here.
                int default_value = pref.getInt("pref_key_times_goal_position", insertDataModel.defaultPosition);
                if (default_value < 0)
                    default_value = insertDataModel.defaultPosition;

                mDefaultPosition = default_value;
            }
        }
    }

    @Override
    protected int getFragmentIndex() {
        // Returns 0 as this page's fragment index.
        return 0;
    }

    @Override
    protected int getGoalTypeImage() {
        return R.drawable.asus_zenfit_microapp_workout_title_times;
    }
}
