/*
 * Edits the idle-alarm settings: an on/off switch, a reminder interval, a from/to time window and
 * vibration. Values are read from the default SharedPreferences into fields at start. Each UI
 * change updates its field and stages the new value in one shared Editor. Only the Done menu item
 * commits that Editor and then calls mWearDataLayerManager.setIdleAlarm, so leaving any other way
 * drops the staged changes. A local broadcast with action com.teltario.wellness.sync makes the
 * screen re-read the committed switch state, and the receiver and manager connection opened in
 * init are released in onDestroy.
 */
package com.teltario.wellness.settings;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.teltario.wellness.R;
import com.teltario.wellness.devicemgr.wear.WearDataLayerManager;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.widget.BaseActivity;

import java.text.DateFormat;
import java.util.Calendar;

public class IdleAlarmActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = IdleAlarmActivity.class.getSimpleName();

	private Switch mSwitch;
	private TextView mTextViewSwitchStatus = null;
	/**
	 * Working copies of the stored values; they are updated on each UI change, so the time pickers
	 * reopen at the last chosen time.
	 */
	private boolean idleAlarmEnabled;
	private int interval;
	private int from_hour, from_minute;
	private int to_hour, to_minute;
	private boolean vibrateEnabled;

	/**
	 * One Editor for the whole screen, so every staged put is committed together on Done.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;

	private TextView spinner_from_time, spinner_to_time;
	private RadioGroup mNotifyInterval;
	private CheckedTextView mVibrate;
	private WearDataLayerManager mWearDataLayerManager;

	private LocalBroadcastManager mLocalBroadcastMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idle_alarm_wellness);
        setActionBar(R.string.idle_alarm_title, R.menu.avatar_menu, null, null);
        init(getIntent());
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		      // Respond to the action bar's Up/Home button
		      case android.R.id.home:
                  onBackPressed();
		          break;
		      // setResult comes before finish so the caller receives RESULT_OK. commit writes all
		      // staged values synchronously before setIdleAlarm is called and the activity closes.
		      case R.id.menu_done:
		    	  setResult(RESULT_OK);
                  editor.commit();
                  mWearDataLayerManager.setIdleAlarm(this);
                  finish();
		    	  break;
              default:
                  break;
		  }
	      return super.onOptionsItemSelected(item);
	}

	/**
	 * Order matters here. sp and editor must exist before readDataFromSP, and the fields must be
	 * loaded before the widgets are initialised from them. setSubItemEnabled runs last because it
	 * touches every sub-view found below.
	 */
	private void init(Intent intent) {
        IntentFilter filter = new IntentFilter("com.teltario.wellness.sync");
        mLocalBroadcastMgr = LocalBroadcastManager.getInstance(this);
        mLocalBroadcastMgr.registerReceiver(mReceiver, filter);
        mWearDataLayerManager = new WearDataLayerManager(this);
        mWearDataLayerManager.connect();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
		readDataFromSP();		

		mSwitch = (Switch) findViewById(R.id.idle_alarm);
		// The initial setChecked runs before the listener is attached, so loading the stored value
		// stages nothing.
		mSwitch.setChecked(idleAlarmEnabled);
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				idleAlarmEnabled = isChecked;
				setIdleAlarmEnabled(isChecked);
                setSubItemEnabled(isChecked);
                setSwichStatusText(idleAlarmEnabled);
			}
		});

		mTextViewSwitchStatus = (TextView) findViewById(R.id.textview_switch_status);
		setSwichStatusText(idleAlarmEnabled);

 	    mNotifyInterval = (RadioGroup) findViewById(R.id.notify_interval_group);
 	    // As with the switch, the initial check happens before the listener is set, so it stages
 	    // no write.
 	    setNotifyInterval(interval);
 	    mNotifyInterval.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.i(TAG, "onCheckedChanged()::checkedId = " + checkedId);
                // Stages the interval in milliseconds; for example, choosing half_hour stages
                // 1800000.
                editor.putInt("key_idle_alarm_interval", getNotifyInterval(checkedId));
            }
        });

		spinner_from_time = (TextView) findViewById(R.id.remind_from_time);
		spinner_from_time.setText(getTimeString(from_hour, from_minute));
		spinner_from_time.setOnClickListener(this);

		spinner_to_time = (TextView) findViewById(R.id.remind_to_time);
		spinner_to_time.setText(getTimeString(to_hour, to_minute));
		spinner_to_time.setOnClickListener(this);

		mVibrate = (CheckedTextView) findViewById(R.id.vibrate);
		mVibrate.setChecked(vibrateEnabled);
		mVibrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The field and the view are flipped separately; both start from the stored value,
                // so they stay in step.
                vibrateEnabled = !vibrateEnabled;

                if (editor != null) {
               	    editor.putBoolean("key_idle_alarm_vibrate", vibrateEnabled);
                }
                Log.i(TAG, "mVibrate onClick(): " + vibrateEnabled);
				((CheckedTextView) v).toggle();
			}
		});

        setSubItemEnabled(idleAlarmEnabled);

    }

    private void setSwichStatusText(boolean on) {
        if(mTextViewSwitchStatus != null) {
            mTextViewSwitchStatus.setText(on ? R.string.abc_capital_on : R.string.abc_capital_off);
        }
    }

    /**
     * When a key is absent the defaults apply: alarm off, interval 3600000 ms (one hour), a window
     * from 08:00 to 20:00, and vibration on.
     */
    private void readDataFromSP() {
    	idleAlarmEnabled = sp.getBoolean("key_idle_alarm_switch", false);
    	interval = sp.getInt("key_idle_alarm_interval", 3600000);
        from_hour = sp.getInt("key_idle_alarm_hour_of_day_from", 8);
        from_minute = sp.getInt("key_idle_alarm_minute_from", 0);
        to_hour = sp.getInt("key_idle_alarm_hour_of_day_to", 20);
	    to_minute = sp.getInt("key_idle_alarm_minute_to", 0);
	    vibrateEnabled = sp.getBoolean("key_idle_alarm_vibrate", true);
    }

	/**
	 * Only stages the value; nothing is written until the Editor is committed on Done.
	 */
	private void setIdleAlarmEnabled(boolean enable) {
		Log.i(TAG,"setIdleAlarmEnabled()::enable = " + enable);
		editor.putBoolean("key_idle_alarm_switch", enable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remind_from_time:
			// Both pickers open at the currently held time and always in 24-hour mode.
			startTimePicker(v.getId(), from_hour, from_minute, true);
			break;
		case R.id.remind_to_time:
			startTimePicker(v.getId(), to_hour, to_minute, true);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Pairs with the connect and registerReceiver calls made in init.
        mWearDataLayerManager.disconnect();
        mLocalBroadcastMgr.unregisterReceiver(mReceiver);
	}

	private void startTimePicker(final int resId, int hourOfDay, int minute, boolean is24HourView) {
		TimePickerDialog timePickerDialog = new TimePickerDialog(this,
				TimePickerDialog.THEME_HOLO_LIGHT,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						Log.i(TAG, "view = " + view + " ,hourOfDay = " + hourOfDay + " ,minute = " + minute);
						String timeFormat = getTimeString(hourOfDay, minute);
						// resId picks which end of the window is updated. The field and label
						// change at once, while the stored value changes only when Done commits.
						if(R.id.remind_from_time == resId){
							from_hour = hourOfDay;
							from_minute = minute;
							spinner_from_time.setText(timeFormat);
							editor.putInt("key_idle_alarm_hour_of_day_from", hourOfDay);
							editor.putInt("key_idle_alarm_minute_from", minute);
						}
						if(R.id.remind_to_time == resId){
							to_hour = hourOfDay;
							to_minute = minute;
							spinner_to_time.setText(timeFormat);
							editor.putInt("key_idle_alarm_hour_of_day_to", hourOfDay);
							editor.putInt("key_idle_alarm_minute_to", minute);
						}
					}
				}, hourOfDay, minute, is24HourView);
		timePickerDialog.show();
	}

	private String getTimeString(int hourOfDay, int minute) {
		// Uses the device's own time format, so the label can be 12- or 24-hour even though the
		// picker is 24-hour. For example, 20 and 0 may show as 20:00 or as 8:00 PM.
		DateFormat dateformat = android.text.format.DateFormat.getTimeFormat(this);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		String timeFormat = dateformat.format((calendar.getTime()));
		Log.i(TAG, "timeFormat = " + timeFormat);
		return timeFormat;
	}

	private void setNotifyInterval(int interval) {
		// Maps a stored millisecond interval to its radio button. An unlisted value such as 900000
		// falls through to the default and checks one_hour.
		int checkedId = R.id.one_hour;
        switch(interval) {
            case 3600000:
                checkedId = R.id.one_hour;
                break;
            case 1800000:
                checkedId = R.id.half_hour;
                break;
            case 7200000:
                checkedId = R.id.two_hours;
                break;
            case 14400000:
                checkedId = R.id.four_hours;
                break;
            default:
                break;
        }
	    mNotifyInterval.check(checkedId);
	}

	private int getNotifyInterval(int checkedId) {
		// Inverse of setNotifyInterval; an unknown id yields one hour, 3600000 ms.
		int interval = 3600000;
		switch(checkedId) {
		    case R.id.one_hour:
				interval = 3600000;
				break;
		    case R.id.half_hour:
				interval = 1800000;
				break;
		    case R.id.two_hours:
				interval = 7200000;
				break;
		    case R.id.four_hours:
				interval = 14400000;
				break;
		    default:
				break;
		}
		return interval;
	}

	private void setSubItemEnabled (boolean enable) {
		// Each radio child is enabled or disabled one by one, not the group itself.
		for(int i = 0; i < mNotifyInterval.getChildCount(); i++){
			mNotifyInterval.getChildAt(i).setEnabled(enable);
		}
		spinner_from_time.setEnabled(enable);
		spinner_to_time.setEnabled(enable);
		mVibrate.setEnabled(enable);
	}

	/**
	 * Re-reads only the switch from committed preferences. setChecked fires the switch listener
	 * only when the state actually changes; that listener then stages the value again and
	 * refreshes the status text.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.teltario.wellness.sync")) {
                idleAlarmEnabled = sp.getBoolean("key_idle_alarm_switch", false);
                mSwitch.setChecked(idleAlarmEnabled);
                setSubItemEnabled(idleAlarmEnabled);
			}
		}
	};
	
}
