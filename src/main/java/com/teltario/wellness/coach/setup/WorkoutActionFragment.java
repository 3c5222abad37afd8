/*
 * Shows the start page of a coach workout with the goal's target value and unit. Tapping the
 * action area locks paging, swaps the play controls for a countdown, starts WorkoutDataService and
 * runs a two-second timer. When the timer finishes, the coach state is set to START and the change
 * is broadcast. StartWorkoutActivity is then launched and the host activity finished. The title is
 * redrawn when an EventBus command names this class as receiver.
 */
package com.teltario.wellness.coach.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.WApplication;
import com.teltario.wellness.coach.CoachDataModel;
import com.teltario.wellness.coach.CoachSetupActivity;
import com.teltario.wellness.coach.StartWorkoutActivity;
import com.teltario.wellness.coach.WorkoutDataService;
import com.teltario.wellness.utils.EBCommand;
import com.teltario.wellness.utils.EBCommandUtils;
import com.teltario.wellness.utils.Utility;

public class WorkoutActionFragment extends AbsWorkoutFragment {

    private View mRootView;
    private CountDownTimer timer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.pni_coach_fragment_workout_action, container, false);

        final RelativeLayout rl_action = (RelativeLayout) mRootView.findViewById(R.id.rl_action);
        final ImageView iv_countdown_bg = (ImageView) mRootView.findViewById(R.id.iv_countdown_bg);
        final TextView tv_count = (TextView) mRootView.findViewById(R.id.tv_count);
        // Runs for 2000 ms with ticks every 100 ms, showing 3 and then 2 on ticks, and 1 on
        // finish.
        timer = new CountDownTimer(2000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: with 1500 ms left, 1500/1000 + 2 = 3; with 800 ms left, 0 + 2 = 2.
                tv_count.setText(String.valueOf((millisUntilFinished / 1000) + 2));
            }

            @Override
            public void onFinish() {
                tv_count.setText("1");
                // The state must be START before changeCoachState broadcasts the change, so
                // listeners read the new state.
                mCoachDataModel.setState(CoachDataModel.eState.START);
                EBCommandUtils.changeCoachState(WorkoutActionFragment.this.getClass().getName());
                Utility.startSingleActivity(getActivity(), StartWorkoutActivity.class);
                // The setup activity is closed, so that going back from the workout does not
                // return to this page.
                getActivity().finish();
            }
        };
        setPageTitle();
        rl_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CoachSetupActivity) getActivity()).enablePageScroll(false);
                // Disabling the area prevents a second tap from restarting the service and the
                // timer.
                rl_action.setEnabled(false);
                mRootView.findViewById(R.id.iv_shadow).setVisibility(View.GONE);
                mRootView.findViewById(R.id.iv_play).setVisibility(View.GONE);
                mRootView.findViewById(R.id.tv_start).setVisibility(View.INVISIBLE);
                iv_countdown_bg.setVisibility(View.VISIBLE);
                tv_count.setVisibility(View.VISIBLE);
                // The data service starts at the beginning of the countdown, before the workout
                // activity opens.
                getActivity().startService(new Intent(getActivity(), WorkoutDataService.class));
                timer.start();
            }
        });

        return mRootView;
    }

    @Override
    public void onEventMainThread(EBCommand command) {
        // Only commands whose receiver equals this class name refresh the title; other commands
        // are ignored.
        if (getClass().getName().equals(command.receiver)) {
            setPageTitle();
        }
    }

    private void setPageTitle() {
        CoachDataModel coachDataModel = WApplication.getInstance().getCoachDataModel();
        TextView tv_target_value = (TextView) mRootView.findViewById(R.id.tv_target_value);
        // A no-goal workout shows the "go" string; other goals show the target string from the
        // application's CoachDataModel.
        tv_target_value.setText(mCoachDataModel.getGoal().equals(CoachDataModel.eGoal.NOGOAL) ? getActivity().getString(R.string.go) :
                coachDataModel.getTargetString(getActivity()));
        TextView tv_target_unit = (TextView) mRootView.findViewById(R.id.tv_target_unit);
        tv_target_unit.setText(coachDataModel.getTargetUnitString(getActivity()));
        // The unit label is shown only when the unit string is neither null nor empty, e.g. it is
        // hidden for goals with no unit.
        if (coachDataModel.getTargetUnitString(getActivity()) != null && !coachDataModel.getTargetUnitString(getActivity()).equals("")) {
            tv_target_unit.setVisibility(View.VISIBLE);
        } else {
            tv_target_unit.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks, so onFinish does not launch the workout after this
        // fragment is destroyed.
        timer.cancel();
    }
}
