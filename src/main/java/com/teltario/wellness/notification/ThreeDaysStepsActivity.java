/*
 * Shows a three-day goal notification screen whose content is chosen by the notification ID in the
 * intent. IDs 1007 and 2001 both set the same title and a "100%" value. 1007 adds the activity
 * message and label, while 2001 inserts the lowercased coach type name into the coach message and
 * label. Any other ID sets an empty message and label and leaves the step view as the layout has
 * it.
 */
package com.teltario.wellness.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Utility;

public class ThreeDaysStepsActivity extends Activity {
	Context mContext;
	TextView mTitleTv;
	TextView mStepTv;
	TextView mMsgTv;
	TextView mCalcTypeTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.three_days_steps_layout);
		
		// The default of 1007 means a missing ID shows the activity variant.
		int notifyID = getIntent().getIntExtra("nofity_id", 1007);
		// The coach type extra defaults to -1L and is resolved to a name through
		// Utility.getCoachType, then lowercased for use inside the sentence.
		String type = Utility.getCoachType(getApplicationContext(),
				getIntent().getLongExtra("coach_type",
						-1L)).toLowerCase();
		Log.i("robin", "notifyID = " + notifyID + ", type = " + type);
		mContext = this.getApplicationContext();
		mTitleTv = (TextView)findViewById(R.id.notify_title_tv);
		mStepTv = (TextView)findViewById(R.id.notify_step_tv);
		mMsgTv = (TextView)findViewById(R.id.notify_msg_tv);
		mCalcTypeTv = (TextView)findViewById(R.id.notify_calc_type_tv);
		
		String value = "";
		String msg = "";
		String calcType = "";
		// The ID 1007 and 2001 branches share the title and the "100%" styling and differ only in
		// the message and the calculation label.
		if (notifyID == 1007) {
			mTitleTv.setText(getString(R.string.notify_reach_goal_threedays_title));
			value = "100%";
			SpannableString section = Utility.setStringFormat(value, value, mStepTv.getTextSize());;
			mStepTv.setText(section);
			
			msg = getString(R.string.notify_activity_reach_goal_threedays_content);
			calcType = getString(R.string.notify_3days_activity);
		} else if (notifyID == 2001) {
			mTitleTv.setText(getString(R.string.notify_reach_goal_threedays_title));
			value = "100%";
			SpannableString section = Utility.setStringFormat(value, value, mStepTv.getTextSize());;
			mStepTv.setText(section);

			// The format string receives the coach type name as its single argument.
			msg = String.format(getString(R.string.notify_coach_reach_goal_threedays_content), type);
			calcType = getString(R.string.notify_3days_coach);
		}			
		// The message passes through Utility.toDBC before display; when neither ID matched it is
		// the empty string.
		mMsgTv.setText(Utility.toDBC(msg));
		mCalcTypeTv.setText(calcType);
		Log.i("robin", "3Days==>id = " + notifyID + ",msg = " + mMsgTv.getText());
	}
}
