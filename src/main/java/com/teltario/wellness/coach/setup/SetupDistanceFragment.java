/*
 * Sets up the distance goal picker page. The view built by the base fragment gets its unit label
 * and icon, and the shared coach data model gets its unit from the standard profile's
 * distance-unit setting. The option lists come from the helper's DISTANCE insert model. The
 * preselected option is the position stored under the distance key in the shared goal-position
 * preferences, or the model default when no valid position is stored.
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
import com.teltario.wellness.dbhelper.Profile;
import com.teltario.wellness.utils.CoachWorkoutHelper;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.ProfileHelper;

public class SetupDistanceFragment extends SetupGoalBaseFragment {

    private static final String TAG = SetupDistanceFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        final Profile profile = ProfileHelper.getStandardProfile();
        // Kilometres stays the label unless the profile says imperial. A unit value other than 0
        // or 1 keeps this label and leaves the model's unit unchanged.
        int unitResId = R.string.km;
        // 0: metric, 1: imperial
        switch (profile.getDistance_unit()) {
            case 0:
                mCoachDataModel.setUnit(CoachDataModel.eUnit.KM);
                break;
            case 1:
                unitResId = R.string.miles;
                mCoachDataModel.setUnit(CoachDataModel.eUnit.MILES);
                break;
            default:
                break;
        }

        final TextView unit = (TextView) rootView.findViewById(R.id.unit);
        if(null != unit) {
            unit.setText(unitResId);
        }

        final ImageView iv = (ImageView) rootView.findViewById(R.id.goal_type_image);
        if(null != iv) {
            iv.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_distance);
        }

        return rootView;
    }

    @Override
    protected void initModelDataOptionsArray() {
        // Any missing piece triggers a full reload: the strings, the values or a negative default
        // position. Otherwise the data loaded earlier is kept and only a log line is written.
        if((null == mModelDataStringArray) || (null == mValues) || (mDefaultPosition < 0)) {
            final CoachWorkoutHelper.InsertDataModel model = CoachWorkoutHelper.getInsertDataModel(CoachDataModel.eGoal.DISTANCE);
            mModelDataStringArray = model.stringArray;
            mValues = model.valueArray;
            mDefaultPosition = model.defaultPosition;
            final Activity activity = getActivity();
            if(null != activity) {
                final SharedPreferences sp = activity.getSharedPreferences("pref_workout_goal_position", Context.MODE_PRIVATE);
                if(null != sp) {
                    int temp = sp.getInt("pref_key_distance_goal_position", model.defaultPosition);
                    // A stored negative position is treated as unset, so the model default is used
                    // instead.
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
        // This page comes first among the goal pages, before duration (1) and calories (2).
        return 0;
    }

    @Override
    protected int getGoalTypeImage() {
        return R.drawable.asus_zenfit_microapp_workout_title_distance;
    }
}
