/*
 * Shows the workout's play and pause control with a hint label under it. onCreate takes the shared
 * coach data model from the application. On each refresh, first from onCreateView and later
 * through onUpdateUi from the activity, it asks the control layout to redraw and picks the hint
 * from the model's state. The ambient callbacks do nothing here.
 */
package com.teltario.wellness.coach;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.WApplication;
import com.teltario.wellness.utils.Log;

public class WorkoutStatusControlFragment extends Fragment implements StartWorkoutActivity.OnStartWorkoutListener {
    private static final String TAG = WorkoutStatusControlFragment.class.getSimpleName();

    private Activity mActivity;
    private WorkoutStatusControlLayout mWorkoutStatusControlLayout;
    private CoachDataModel mCoachDataModel;
    private TextView mHint;
    /**
     * Records which hint is showing, so the text is only rewritten when the state flips between
     * running and not running.
     */
    private boolean mIsPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if(mActivity != null) {
            mCoachDataModel = ((WApplication)mActivity.getApplication()).getCoachDataModel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_workout_status_control, container, false);

        mWorkoutStatusControlLayout = (WorkoutStatusControlLayout) rootView.findViewById(R.id.workout_progress_btn);
        mHint = (TextView) rootView.findViewById(R.id.hint);
        if(mHint != null) {
            // A selected TextView can scroll its text when the layout gives it marquee
            // ellipsizing.
            mHint.setSelected(true);
        }
        // Starting at false means a running state leaves the layout's default hint text, and any
        // other state sets the resume hint on the first refresh.
        mIsPaused = false;

        updateUI();

        return rootView;
    }

    private void updateUI() {
        if(mActivity == null || mCoachDataModel == null) {
            Log.w(TAG, "updateUI(), mActivity == null || mCoachDataModel == null");
            return;
        }

        if(mWorkoutStatusControlLayout != null) {
            mWorkoutStatusControlLayout.updateUI();
        }

        if(mHint != null) {
            // PLAY and RESUME count as running; every other state counts as paused.
            switch (mCoachDataModel.getState()) {
                case PLAY:
                case RESUME:
                    if(mIsPaused) {
                        mIsPaused = false;
                        mHint.setText(R.string.workout_controller_pause_hint);
                    }
                    break;
                default:
                    if(!mIsPaused) {
                        mIsPaused = true;
                        mHint.setText(R.string.workout_controller_resume_hint);
                    }
                    break;
            }
        }
    }

    @Override
    public void onUpdateUi() {
        updateUI();
    }

    @Override
    public void onSetEnterAmbientUI() {

    }

    @Override
    public void onSetExitAmbientUI() {

    }
}
