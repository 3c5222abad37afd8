/*
 * Shows the live figures of a workout: the goal with its progress percentage, the elapsed time,
 * the distance or repetition count, and the calories or gym weight. onCreate takes the shared
 * coach data model from the application and records whether the workout is remote. onCreateView
 * binds the views, chooses icons and unit labels for the workout type, then fills the texts once
 * through updateUI. After that the hosting activity refreshes the figures through onUpdateUi and
 * swaps icon and text colours through the ambient enter and exit callbacks. For a remote workout
 * the figures come from the model's sync item instead of the model's own totals.
 */
package com.teltario.wellness.coach;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.sharedata.WorkoutCurrentInfoSyncItem;
import com.teltario.wellness.R;
import com.teltario.wellness.WApplication;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.Utility;
import com.teltario.wellness.utils.WellnessUtils;

public class WorkoutCurrentInfoFragment extends Fragment implements StartWorkoutActivity.OnStartWorkoutListener {
    private static final String TAG = WorkoutCurrentInfoFragment.class.getSimpleName();

    private Activity mActivity;
    private TextView mTarget;
    private TextView mUnitDistanceTimes;
    private TextView mUnitCaloriesWeight;
    private TextView mDuration;
    private TextView mDistanceOrTimes;
    private TextView mCaloriesWeight;
    private ImageView mLocationIcon;
    private ImageView mGoalIcon;
    private ImageView mDistanceTimesIcon;
    private ImageView mCaloriesWeightIcon;
    private ImageView mDurationIcon;
    private CoachDataModel mCoachDataModel;
    private WorkoutCurrentInfoSyncItem mRemoteWorkoutSyncItem;
    /**
     * True for walk, run and bike and for every remote workout, false for repetition types; the
     * ambient callbacks use it to pick the distance icon or the times icon.
     */
    private boolean mIsDistanceWorkout = true;
    private boolean mIsRemoteWorkout = false;
    /**
     * Largest remote duration in milliseconds shown so far, used so the displayed timer never
     * moves backwards; -1 means nothing has been shown yet, so the first computed value always
     * passes the check in updateUI.
     */
    private long mLastRemoteDuration = -1;
    /**
     * Set in onCreateView; when true, the calories slot shows the gym weight instead, and updateUI
     * stops writing calories into it.
     */
    private boolean mIsGymWorkout = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if(mActivity != null) {
            mCoachDataModel = ((WApplication)mActivity.getApplication()).getCoachDataModel();
            // The remote flag is read only here, and both the view setup and every updateUI call
            // branch on it, so a later change in the model is not seen by this fragment.
            mIsRemoteWorkout = mCoachDataModel.getIsDoingRemoteWorkout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_workout_current_info, container, false);

        mGoalIcon = (ImageView) rootView.findViewById(R.id.goal_icon);
        mLocationIcon = (ImageView) rootView.findViewById(R.id.location_icon);
        mDurationIcon = (ImageView) rootView.findViewById(R.id.duration_icon);
        mDistanceTimesIcon = (ImageView) rootView.findViewById(R.id.distance_times_icon);
        mCaloriesWeightIcon = (ImageView) rootView.findViewById(R.id.calories_weight_icon);

        mTarget = (TextView) rootView.findViewById(R.id.goal_text);
        mDuration = (TextView) rootView.findViewById(R.id.duration_text);
        mDistanceOrTimes = (TextView) rootView.findViewById(R.id.distance_times_text);
        mUnitDistanceTimes = (TextView) rootView.findViewById(R.id.distance_times_unit);
        mCaloriesWeight = (TextView) rootView.findViewById(R.id.calories_weight_text);
        mUnitCaloriesWeight = (TextView) rootView.findViewById(R.id.calories_weight_unit);

        mIsGymWorkout = mCoachDataModel.isGymWorkout(mCoachDataModel.getType());

        if(mCoachDataModel != null) {
            if(!mIsRemoteWorkout) {
                // Workout types not listed here keep the layout's default icon and unit, and
                // mIsDistanceWorkout stays true.
                switch (mCoachDataModel.getType()) {
                    case WALK:
                    case RUN:
                        mIsDistanceWorkout = true;
                        if(mDistanceTimesIcon != null) {
                            mDistanceTimesIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_distance);
                        }
                        if(mUnitDistanceTimes != null) {
                            mUnitDistanceTimes.setText((mCoachDataModel.getUnit() == CoachDataModel.eUnit.KM) ?
                                    R.string.km : R.string.miles);
                        }
                        break;

                    case BIKE:
                        // Only bike makes the location icon visible, and setLocationStatusIcon
                        // returns early while it is hidden, so GPS status is drawn for bike
                        // workouts only.
                        if(mLocationIcon != null) {
                            mLocationIcon.setVisibility(View.VISIBLE);
                        }
                        mIsDistanceWorkout = true;
                        if(mDistanceTimesIcon != null) {
                            mDistanceTimesIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_distance);
                        }
                        if(mUnitDistanceTimes != null) {
                            mUnitDistanceTimes.setText((mCoachDataModel.getUnit() == CoachDataModel.eUnit.KM) ?
                                    R.string.km : R.string.miles);
                        }
                        break;

                    case BUTTERFLY:
                    case CHEST_PRESS:
                    case LAT_PULL_DOWN:
                    case PUSHUP:
                    case SHOULDER_PRESS:
                    case SITUP:
                        mIsDistanceWorkout = false;
                        if(mDistanceTimesIcon != null) {
                            mDistanceTimesIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_times);
                        }
                        if(mUnitDistanceTimes != null) {
                            mUnitDistanceTimes.setText(R.string.unit_quantity);
                        }
                        // The weight is written only here; updateUI skips the calories field for
                        // gym workouts, so this value stays for the whole session.
                        if(mIsGymWorkout) {
                            mCaloriesWeightIcon.setImageBitmap(WellnessUtils.tintImage(
                                    BitmapFactory.decodeResource(getResources(), R.drawable.asus_zenfit_microapp_workout_ic_weight),
                                    getResources().getColor(R.color.gym_workout_icon)));
                            mCaloriesWeight.setText(String.valueOf(mCoachDataModel.getGymWorkoutWeight()));
                            // A weight unit of 0 selects kilograms; any other value selects
                            // pounds.
                            int unit = (mCoachDataModel.getGymWorkoutWeightUnit() == 0)?
                                    R.string.kg : R.string.lbs;
                            mUnitCaloriesWeight.setText(unit);
                        }
                        break;
                }
            } else {
                // Remote workouts are always laid out as distance workouts in km or miles,
                // whatever their type.
                mIsDistanceWorkout = true;
                if(mDistanceTimesIcon != null) {
                    mDistanceTimesIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_distance);
                }
                if(mUnitDistanceTimes != null) {
                    mUnitDistanceTimes.setText((mCoachDataModel.getUnit() == CoachDataModel.eUnit.KM) ?
                            R.string.km : R.string.miles);
                }
            }
        }
        updateUI();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Resetting to -1 lets the monotonic duration check in updateUI start over.
        mIsRemoteWorkout = false;
        mLastRemoteDuration = -1;
        super.onDestroy();
    }

    /**
     * Refreshes all texts, either from the model's own totals or, for a remote workout, from its
     * latest sync item; logs a warning and changes nothing if the activity or model is missing.
     */
    private void updateUI() {
        String targetStr, durationStr, distanceStr, caloriesStr;
        if(mActivity != null && mCoachDataModel != null) {
            if(!mIsRemoteWorkout) {
                setLocationStatusIcon();

                // Goal text
                if (mTarget != null) {
                    targetStr = mCoachDataModel.getTargetString(mActivity);
                    // When the goal text equals the "none" string, the unit and percentage are not
                    // appended; otherwise it reads like "5 km (40%)".
                    if (!targetStr.equals(mActivity.getString(R.string.workout_goal_none))) {
                        targetStr += " " + mCoachDataModel.getTargetUnitString(mActivity)
                                + " (" + mCoachDataModel.getPercentString() + "%)";
                    }
                    mTarget.setText(targetStr);
                }

                // Duration
                if (mDuration != null) {
                    durationStr = Utility.formatTime(mCoachDataModel.getTotalTime());
                    mDuration.setText(durationStr);
                }

                // Distance or times text
                if (mDistanceOrTimes != null) {
                    distanceStr = mCoachDataModel.getCoachValueString();
                    mDistanceOrTimes.setText(distanceStr);
                    // Switches the unit label to its plural once the total quantity passes 1;
                    // since it only fires while the label still holds the singular text, it runs
                    // at most once and never switches back.
                    if (mUnitDistanceTimes != null && mUnitDistanceTimes.getText() != null
                            && getString(R.string.unit_quantity).equals(mUnitDistanceTimes.getText().toString())
                            && mCoachDataModel.getTotalQuantity() > 1) {
                        mUnitDistanceTimes.setText(R.string.unit_quantity_plurals);
                    }
                }

                // Calories text
                if (mCaloriesWeight != null && !mIsGymWorkout) {
                    caloriesStr = String.valueOf(mCoachDataModel.getTotalCalories());
                    mCaloriesWeight.setText(caloriesStr);
                }
            } else {
                // The sync item is re-read on every refresh; when it is null, a warning is logged
                // and the previous texts stay on screen.
                mRemoteWorkoutSyncItem = mCoachDataModel.getRemoteWorkoutSyncItem();
                if (mRemoteWorkoutSyncItem == null) {
                    Log.w(TAG, "updateUI(), mRemoteWorkoutSyncItem == null");
                } else {
                    // Goal text
                    if (mTarget != null) {
                        targetStr = mCoachDataModel.getTargetString(mActivity);
                        if (!mActivity.getString(R.string.workout_goal_none).equals(targetStr)) {
                            targetStr += " " + mCoachDataModel.getTargetUnitString(mActivity)
                                    + " (" + mRemoteWorkoutSyncItem.getPercentage() + "%)";
                        }
                        mTarget.setText(targetStr);
                    }

                    // Duration
                    if (mDuration != null) {
                        long durationInMSec;

                        long nowTime = System.currentTimeMillis();
                        // State 0: the remote workout is running, so add the time elapsed since the last sync
                        if(mRemoteWorkoutSyncItem.getState() == 0) {
                            // For example, a sync reporting 60 s taken 5,000 ms ago gives 5,000 +
                            // 60,000 = 65,000 ms; the timestamp must be in the same milliseconds
                            // as System.currentTimeMillis for this sum to hold.
                            durationInMSec = (nowTime - mRemoteWorkoutSyncItem.getTimeStamp())
                                    + mRemoteWorkoutSyncItem.getDurationInSec() * 1000L;
                        } else {
                            durationInMSec = mRemoteWorkoutSyncItem.getDurationInSec() * 1000L;
                        }

                        // For example, after showing 65,000 ms, a paused sync reporting 64 s gives
                        // 64,000 ms, which is lower, so 65,000 stays on screen.
                        if(durationInMSec >= mLastRemoteDuration) {
                            mLastRemoteDuration = durationInMSec;
                        } else {
                            durationInMSec = mLastRemoteDuration;
                        }

                        // Integer division drops the partial second, so formatTime receives whole
                        // seconds here.
                        durationStr = Utility.formatTime(durationInMSec/1000);
                        mDuration.setText(durationStr);
                    }

                    // Distance or times text
                    if (mDistanceOrTimes != null) {
                        // Metres from the sync item are converted to km or miles according to the
                        // model's unit and then passed through floorToPrecision with a precision
                        // of 2.
                        distanceStr = String.valueOf(WellnessUtils.floorToPrecision(
                                (mCoachDataModel.getUnit() == CoachDataModel.eUnit.KM) ?
                                WellnessUtils.mToKm(mRemoteWorkoutSyncItem.getDistanceInM()) :
                                WellnessUtils.mToMiles(mRemoteWorkoutSyncItem.getDistanceInM()),
                        2));
                        mDistanceOrTimes.setText(distanceStr);
                    }

                    // Calories text
                    if (mCaloriesWeight != null) {
                        // Calories come straight from the sync item; the remote branch never
                        // checks mIsGymWorkout.
                        caloriesStr = String.valueOf(mRemoteWorkoutSyncItem.getCaloriesInKcal());
                        mCaloriesWeight.setText(caloriesStr);
                    }
                }
            }
        } else {
            Log.w(TAG, "updateUI(), mActivity == null || mCoachDataModel == null");
        }
    }

    /**
     * Acts only while the location icon is visible, which happens only for a local bike workout;
     * status 0, 1 and 2 map to off, weak and on, and any other value leaves the icon unchanged.
     */
    private void setLocationStatusIcon() {
        if(mLocationIcon == null  || mLocationIcon.getVisibility() != View.VISIBLE ||
                mCoachDataModel == null) {
            return;
        }

        int gpsStatus = mCoachDataModel.getLocationStatus();
        switch (gpsStatus) {
            case 0:
                mLocationIcon.setImageResource(R.drawable.asus_zf_gps_off);
                break;
            case 1:
                mLocationIcon.setImageResource(R.drawable.asus_zf_gps_weak);
                break;
            case 2:
                mLocationIcon.setImageResource(R.drawable.asus_zf_gps_on);
                break;
        }
    }
   
    @Override
    public void onUpdateUi() {
        // Called by the hosting activity for each refresh; updateUI does all the work.
        updateUI();
    }

    @Override
    public void onSetEnterAmbientUI() {
        // Ambient mode uses the light icon variants and the normal text colour; the gym weight
        // icon is tinted opaque white instead of using a light drawable.
        if(mActivity == null) {
            Log.w(TAG, "onSetEnterAmbientUI(), mActivity == null");
            return;
        }

        if(mUnitDistanceTimes != null) {
            mUnitDistanceTimes.setTextColor(mActivity.getResources().getColor(R.color.workout_text_normal));
        }

        if(mUnitCaloriesWeight != null) {
            mUnitCaloriesWeight.setTextColor(mActivity.getResources().getColor(R.color.workout_text_normal));
        }

        if(mGoalIcon != null) {
            mGoalIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_goal_light);
        }

        if(mDurationIcon != null) {
            mDurationIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_duration_light);
        }

        if(mDistanceTimesIcon != null) {
            if (mIsDistanceWorkout) {
                mDistanceTimesIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_distance_light);
            } else {
                mDistanceTimesIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_times_light);
            }
        }

        if(mCaloriesWeightIcon != null) {
            // mIsGymWorkout is also true for a remote workout of a gym type, so the weight icon is
            // used here even though that slot shows calories.
            if(mIsGymWorkout) {
                mCaloriesWeightIcon.setImageBitmap(WellnessUtils.tintImage(
                        BitmapFactory.decodeResource(getResources(), R.drawable.asus_zenfit_microapp_workout_ic_weight),
                        0xFFFFFFFF));
            } else {
                mCaloriesWeightIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_calories_light);
            }
        }
    }

    @Override
    public void onSetExitAmbientUI() {
        // Undoes onSetEnterAmbientUI: highlight text colour, the standard icons, and the same gym
        // tint colour that onCreateView applies.
        if(mActivity == null) {
            Log.w(TAG, "onSetExitAmbientUI(), mActivity == null");
            return;
        }

        if(mUnitDistanceTimes != null) {
            mUnitDistanceTimes.setTextColor(mActivity.getResources().getColor(R.color.workout_text_highlight));
        }

        if(mUnitCaloriesWeight != null) {
            mUnitCaloriesWeight.setTextColor(mActivity.getResources().getColor(R.color.workout_text_highlight));
        }

        if(mGoalIcon != null) {
            mGoalIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_goal);
        }

        if(mDurationIcon != null) {
            mDurationIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_duration);
        }

        if(mDistanceTimesIcon != null) {
            if (mIsDistanceWorkout) {
                mDistanceTimesIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_distance);
            } else {
                mDistanceTimesIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_times);
            }
        }

        if(mCaloriesWeightIcon != null) {
            if(mIsGymWorkout) {
                mCaloriesWeightIcon.setImageBitmap(WellnessUtils.tintImage(
                                BitmapFactory.decodeResource(getResources(), R.drawable.asus_zenfit_microapp_workout_ic_weight),
                                getResources().getColor(R.color.gym_workout_icon)));
            } else {
                mCaloriesWeightIcon.setImageResource(R.drawable.asus_zenfit_microapp_workout_ic_calories);
            }
        }
    }
}
