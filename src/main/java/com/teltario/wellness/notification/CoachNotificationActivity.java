/*
 * Shows a coach notification screen built from intent extras, or from the workout record held by
 * the NotificationHelper singleton when one is set, which overrides the extras. init picks the
 * exercise label, count text and unit from a numeric type code, then fills the title, coach line,
 * message and time views. goToCoachPage passes the notification id on in an
 * action_start_coach_page broadcast and closes the screen.
 */
package com.teltario.wellness.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.dbhelper.Coach;
import com.teltario.wellness.utils.Utility;

import java.util.Calendar;

public class CoachNotificationActivity extends Activity {

    /**
     * Extra keys read in init; their values are used only when NotificationHelper has no workout
     * record.
     */
    public static String COACH_TYPE = "coach_type";
    public static String COACH_VALUE = "coach_value";
    public static String COACH_TIME = "coach_time";
    public static String INSTALL_NNUMBERS = "install_numbers";

    Context mContext;
    TextView mTitleTv;
    TextView mTimeTv;
    TextView mMsgTv;
    TextView mCoachTv;
    TextView mUnitTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.coach_notification_layout);
        mContext = getApplicationContext();
        init();
    }

    /**
     * Reads the "nofity_id" extra (0 if missing) and rebroadcasts it under the same key, so the
     * receiver knows which notification opened the coach page; the screen then finishes.
     */
    public void goToCoachPage(View view) {

        Log.i("devlog", "sendBroadcast start coach page,id = " + getIntent().getIntExtra("nofity_id", 0));
        int notifyID = getIntent().getIntExtra("nofity_id", 0);
        Intent intent = new Intent("action_start_coach_page");
        intent.putExtra("nofity_id", notifyID);
        sendBroadcast(intent);

        finish();
    }

    private void init() {
        // The layout's step and percent views are hidden and the step head view is shown, because
        // that view is reused as mCoachTv below.
        findViewById(R.id.notify_step_tv).setVisibility(View.GONE);
        findViewById(R.id.notify_percent).setVisibility(View.GONE);
        View stepHeadTv = findViewById(R.id.notify_step_head_tv);
        stepHeadTv.setVisibility(View.VISIBLE);

        mTitleTv = (TextView) findViewById(R.id.notify_title_tv);
        mCoachTv = (TextView) findViewById(R.id.notify_step_head_tv);
        mTimeTv = (TextView) findViewById(R.id.notify_time_tv);
        mMsgTv = (TextView) findViewById(R.id.notify_msg_tv);
        mUnitTv = (TextView) findViewById(R.id.notify_step_unit);

        mTitleTv.setText(Utility.toDBC(getString(R.string.nofity_coach_first_title)));

        // Defaults when extras are missing: type 101 (push-ups), value 0, time 0 and install count
        // 6500. The time extra is in milliseconds and is cut to whole seconds here.
        long type = getIntent().getLongExtra(COACH_TYPE, 101);
        long value = getIntent().getLongExtra(COACH_VALUE, 0);
        long ts = getIntent().getLongExtra(COACH_TIME, 0) / 1000;
        int number = getIntent().getIntExtra(INSTALL_NNUMBERS, 6500);

        // A record replaces every extra value: the end time becomes seconds and the install count
        // becomes mRandomNumber.
        Coach record = NotificationHelper.getInstance().mWorkout;
        if (record != null) {
            type = record.getType();
            value = record.getValue();
            // running (100) and walking (103) are measured by duration
            if ((type == 100) || (type == 103))
                value = record.getDuration();
            ts = record.getEnd() / 1000l;
            number = NotificationHelper.getInstance().mRandomNumber;
        }

        String exercise = "";
        String count = "";
        String msg_action = "";
        String unit = "";

        // Type codes are 101 push-ups, 102 sit-ups, 100 running and 103 walking; any other code is
        // shown as a generic workout counted in minutes. The plural unit is chosen only for values
        // above 1, so 0 and 1 both get the singular.
        if (type == 101) {
            exercise = getString(R.string.pushup);
            msg_action = getString(R.string.notify_doing_pushups);
            count = String.valueOf(value);
            if (value > 1)
                unit = getString(R.string.unit_quantity_plurals);
            else
                unit = getString(R.string.unit_quantity);

        } else if (type == 102) {
            exercise = getString(R.string.situp);
            msg_action = getString(R.string.notify_doing_situps);
            count = String.valueOf(value);
            if (value > 1)
                unit = getString(R.string.unit_quantity_plurals);
            else
                unit = getString(R.string.unit_quantity);

        } else if (type == 100) {
            // Running and walking leave the unit empty because the count is already formatted time
            // text from formatTimeToMinute.
            exercise = getString(R.string.running);
            msg_action = getString(R.string.notify_doing_running);
            count = Utility.formatTimeToMinute(value);


        } else if (type == 103) {
            exercise = getString(R.string.walking);
            msg_action = getString(R.string.notify_doing_walking);
            count = Utility.formatTimeToMinute(value);

        } else {
            // msg_action stays empty here, so the message below has an empty action slot.
            exercise = getString(R.string.workout);
            count = String.valueOf(value);
            unit = mContext.getString(R.string.unit_mintes_plurals);
        }

        mUnitTv.setText(unit);

        String content = String.format(getString(R.string.notify_coach_first_counts), exercise, count);
        // The count string is passed with the full text and the view's text size so that the count
        // inside the sentence can be styled apart from the rest.
        SpannableString numBold = Utility.setStringFormat(content, count, mCoachTv.getTextSize());
        mCoachTv.setText(numBold);

        // The install count is shown with commaNumber formatting, for example the default 6500.
        String msg = String.format(getString(R.string.notify_coach_first_content), String.valueOf(Utility.commaNumber(number)), msg_action);
        mMsgTv.setText(Utility.toDBC(msg));


        // A time of 0 means none was given, so the current time is shown. Otherwise seconds go
        // back to milliseconds, losing sub-second precision: 1234567 ms becomes 1234 s, then
        // 1234000 ms.
        Calendar cal = Calendar.getInstance();
        if (ts != 0) {
            ts = ts * 1000l;
            cal.setTimeInMillis(ts);
        }
        mTimeTv.setText(String.format(getString(R.string.notify_update_time), Utility.getDateFormat(cal.getTime())));
    }

}
