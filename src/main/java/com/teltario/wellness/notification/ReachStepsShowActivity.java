/*
 * Shows a goal-progress notification screen built from intent extras: the target goal, today's
 * amount, a notification ID and an end time. Today's amount is formatted by the goal type that
 * ProfileHelper reports, paired with a matching unit label, and drawn into the step view through
 * Utility.setStringFormat. The time line shows the end time, or the current time when that extra
 * is absent.
 */
package com.teltario.wellness.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.ProfileHelper;
import com.teltario.wellness.utils.Utility;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.Calendar;

public class ReachStepsShowActivity extends Activity {
	Context mContext;
	TextView mTitleTv;
	TextView mStepTv;
	TextView mTimeTv;
	TextView mMsgTv;
	TextView mPercentTv;
	TextView mUnitTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_step_goal_layout);
		mContext = this.getApplicationContext();
		mTitleTv = (TextView)findViewById(R.id.notify_title_tv);
		mStepTv = (TextView)findViewById(R.id.notify_step_tv);
		mTimeTv = (TextView)findViewById(R.id.notify_time_tv);
		mMsgTv = (TextView)findViewById(R.id.notify_msg_tv);
		mPercentTv = (TextView)findViewById(R.id.notify_percent);
		mUnitTv = (TextView)findViewById(R.id.notify_step_unit);

		String value = "";
		// Missing extras default to 0, so a missing goal leaves both the value and the unit empty.
		float targetGoal = getIntent().getFloatExtra("targetgoal", 0);
		float todaySteps = getIntent().getFloatExtra("today_steps", 0);
		int notifyID = getIntent().getIntExtra("nofity_id", 0);
		int targetTypes = ProfileHelper.getActivityGoalType(getApplicationContext());

		String unit = "";
		// The amount is shown only when the goal is nonzero and differs from today's amount; for
		// example, a goal of 10000 with 10000 today leaves the step text and unit blank.
		if (targetGoal != todaySteps && targetGoal != 0) {
			// Goal type 0 shows steps, 1 shows calories and 3 shows distance; any other type, such
			// as 2, leaves the value and unit empty.
			if (targetTypes  == 0) {
				// The cast truncates before addComma formats the number, so 5432.9 becomes 5432.
				value = WellnessUtils.addComma((int) todaySteps);
				unit = " " + getString(R.string.steps);
			} else if (targetTypes == 1) {
				value = WellnessUtils.addComma((int) todaySteps);
				unit = " " + getString(R.string.calories_unit);
			} else if (targetTypes == 3) {
				// Distance unit 0 passes today's amount through mToKm, and any other unit passes
				// it through mToMiles; either result is floored to two decimal places.
				if (ProfileHelper.getStandardProfile().getDistance_unit() == 0) {
					value = String.valueOf(WellnessUtils.floorToPrecision(WellnessUtils.mToKm(todaySteps), 2));
					unit = " " + getString(R.string.km);
				} else {
					value = String.valueOf(WellnessUtils.floorToPrecision(WellnessUtils.mToMiles(todaySteps), 2));
					unit = " " + getString(R.string.miles);
				} 
			}
		}
		mUnitTv.setText(unit);

		// Only notification ID 1006 replaces the title and message and hides the percent view;
		// other IDs keep the layout's own text.
		if (notifyID == 1006) {
			mTitleTv.setText(getString(R.string.notify_activity_first_day_title));
			mMsgTv.setText(getString(R.string.notify_activity_first_day_content));
			mPercentTv.setVisibility(View.GONE);
		} 

		// The whole value is given both as the text and as the part to style, sized from the step
		// view's current text size.
		SpannableString section = Utility.setStringFormat(value, value, mStepTv.getTextSize());;
		mStepTv.setText(section);

		long timeInMill = getIntent().getLongExtra("end_time", 0);
		Calendar calendar = Calendar.getInstance();
		// An end time of 0 leaves the calendar at the moment this screen is created.
		if (timeInMill != 0)
			calendar.setTimeInMillis(timeInMill);
		mTimeTv.setText(getString(R.string.notify_update_time, Utility.getDateFormat(calendar.getTime())));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
