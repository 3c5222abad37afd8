/*
 * Sets up the calories goal picker page. The view built by the base fragment gets a calories unit
 * label and icon. The option lists come from the helper's COLARIES insert model. The preselected
 * option is the position stored under the calories key in the shared goal-position preferences, or
 * the model's default when no valid position is stored.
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

public class SetupCaloriesFragment extends SetupGoalBaseFragment {

    private static final String TAG = SetupCaloriesFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        TextView unit = (TextView) rootView.findViewById(R.id.unit);
        if(null != unit) {
            unit.setText(R.string.calories_unit);
        }

        ImageView iv = (ImageView) rootView.findViewById(R.id.goal_type_image);
        if(null != iv) {
            iv.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_calories);
        }

        return rootView;
    }

    @Override
    protected void initModelDataOptionsArray() {
        // Reloads only when the option strings, the values or the default position is missing, so
        // a repeat call keeps the data already held. A negative default position counts as
        // missing.
        if((null == mModelDataStringArray) || (null == mValues) || (mDefaultPosition < 0)) {
            final CoachWorkoutHelper.InsertDataModel model = CoachWorkoutHelper.getInsertDataModel(CoachDataModel.eGoal.COLARIES);
            mModelDataStringArray = model.stringArray;
            mValues = model.valueArray;
            mDefaultPosition = model.defaultPosition;
            final Activity activity = getActivity();
            if(null != activity) {
                final SharedPreferences sp = activity.getSharedPreferences("pref_workout_goal_position", Context.MODE_PRIVATE);
                if(null != sp) {
                    // The model default is the fallback, so a missing key yields it directly. A
                    // stored negative value such as -1 is caught below and also replaced by the
                    // model default.
                    int temp = sp.getInt("pref_key_calories_goal_position", model.defaultPosition);
                    if(temp < 0) {
                        temp = model.defaultPosition;
                    }
                    mDefaultPosition = temp;
                }
            }
        } else {
            Log.d(TAG, "initModelDataOptionsArray(), already init.");
        }
    }

    @Override
    protected int getFragmentIndex() {
        // Position of this page among the goal setup pages: distance uses 0, duration 1 and
        // calories 2.
        return 2;
    }

    @Override
    protected int getGoalTypeImage() {
        return R.drawable.asus_zenfit_microapp_workout_title_calories;
    }
}
