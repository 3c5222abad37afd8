/*
 * Lets the user create a workout goal, or edit one passed in the launching intent, by choosing a
 * unit, a target and a name, then either saving it or starting a one-off workout with it. The unit
 * spinner drives everything: its position indexes mTmpGoalInfoList, which keeps a separate target
 * and name per unit so switching units does not lose values typed under another unit. Distance and
 * calorie targets come from the text field through a watcher, and duration targets come from a
 * picker dialog that stores seconds. Saving first loads the stored goal list from the repository,
 * then the callback either replaces the edited entry or asks for a name and appends a new one. A
 * local "start recording" broadcast closes the screen; it is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.teltario.wellness.workout;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutRepository;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.BaseActivity;

import java.util.ArrayList;

public class WorkoutGoalEditActivity extends BaseActivity {
    private static final String TAG = WorkoutGoalEditActivity.class.getSimpleName();
    public static final String KEY_INTENT_WORKOUT_GOAL_UNIT = "unit";
    public static final String KEY_INTENT_WORKOUT_GOAL_TYPE = "type";
    public static final String KEY_INTENT_WORKOUT_GOAL_TARGET = "target";
    public static final String KEY_INTENT_WORKOUT_GOAL_ID = "id";
    public static final String KEY_INTENT_WORKOUT_GOAL_NAME = "name";
    public static final String KEY_INTENT_WORKOUT_GOAL_ISNEW = "is_new_goal";

    /**
     * Loads and stores the whole goal list; set in onCreate and used only by the save flow.
     */
    private WorkoutRepository mRepo = null;
    private EditText mTextGoalCount;
    private TextView mTextGoalUnit;
    private EditText mTextGoalName;
    private Spinner mGoalUnitSpinner;
    private View mDurationPicker;
    private TextView mDurationPickerTitle;
    private NumberPicker mHourPicker;
    private NumberPicker mMinPicker;
    private NumberPicker mSecPicker;
    private AlertDialog mDurationPickerDialog;
    private AlertDialog mGoalNameEditDialog;
    /**
     * Shared by every save click; its onWorkoutGoalLoaded continues the save once the goal list
     * arrives.
     */
    private MyGetWorkoutGoalAndSaveCallback mMyGetWorkoutGoalAndSaveCallback = null;

    private WorkoutGoalInfo mGoalInfo;
    private boolean mIsNewGoal;
    private Intent mIntent;
    private Context mContext;
    private WorkoutHelper.WorkoutDistanceUnitTools mUnitTools;
    /**
     * One scratch target and name per goal unit, indexed by spinner position; targets are seconds
     * for positions 1 and 3, the saved distance value for 0 and a plain integer for 2.
     */
    private ArrayList<TmpGoalInfo> mTmpGoalInfoList;

    /**
     * Static but rebuilt in every onCreate; holds the string resource for each spinner position
     * and gives the picker dialog its title.
     */
    private static int[] RES_ARRAY_GOAL_UNITS = null;
    private static final int VALUE_MIN_HOUR = 0;
    private static final int VALUE_MIN_MIN = 0;
    private static final int VALUE_MIN_SEC = 0;
    private static final int VALUE_MAX_HOUR = 99;
    private static final int VALUE_MAX_MIN = 59;
    private static final int VALUE_MAX_SEC = 59;
    private int mType;
    /**
     * Set false only when editing a duration goal, so the spinner selection made by
     * initContentByUnit does not open the picker; the listener resets it to true after skipping
     * once.
     */
    private boolean mNeedToPopupTimePicker = true;

    /**
     * Positions 0 to 2 always get distance, duration and calories; position 3 gets active duration
     * only when heart-rate PPG is supported.
     */
    private final int[] getGoalUnitsArray() {
        int[] goal_units_array = new int[WorkoutHelper.getWorkoutGoalUnitCount()];
        goal_units_array[0] = R.string.workout_detail_label_distance;
        goal_units_array[1] = R.string.workout_detail_label_duration;
        goal_units_array[2] = R.string.workout_detail_label_calories;
        if (WorkoutHelper.isSupportHeartratePPG()) {
            goal_units_array[3] = R.string.workout_detail_label_active_duration;
        }
        return goal_units_array;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_workout_goal_edit);
        // Must run before prepareActivityLayout, which builds the spinner entries from this array.
        RES_ARRAY_GOAL_UNITS = getGoalUnitsArray();

        // Works on a copy of the launching intent; the goal type defaults to 2 and a missing
        // is_new_goal flag means a new goal.
        mIntent = new Intent(getIntent());
        mContext = this;
        mType = mIntent.getIntExtra("workout_type",
                2);
        mIsNewGoal = mIntent.getBooleanExtra(KEY_INTENT_WORKOUT_GOAL_ISNEW, true);
        mRepo = FitnessRepositories.getWorkoutRepository ();
        mMyGetWorkoutGoalAndSaveCallback = new MyGetWorkoutGoalAndSaveCallback();

		// Any "start recording" broadcast while this screen is open finishes it; the matching
		// unregister is in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(StartRecordingReceiver,
				new IntentFilter("intent_action_start_recording"));
        mUnitTools = new WorkoutHelper.WorkoutDistanceUnitTools(mContext);
        prepareActivityLayout();
    }

    /**
     * Wires the whole screen; the order matters because the spinner listener reads
     * mTmpGoalInfoList and the picker views, so both are built before the adapter and listener are
     * attached, and initContentByUnit runs last.
     */
    private void prepareActivityLayout() {
        int idStrTitle = R.string.workout_label_goal_add_new;
        View LayoutNameTitle = findViewById(R.id.layout_text_goal_name);
        View LayoutNameEditText = findViewById(R.id.layout_edittext_goal_name);
        View LayoutJustOnceButton = findViewById(R.id.layout_btn_goal_edit_justonce);

        mGoalInfo = WorkoutHelper.composeGoalInfoByIntent(mIntent);
        // An intent that yields no goal is always treated as new, so later code that reads
        // mGoalInfo under !mIsNewGoal never sees null.
        if (mGoalInfo == null) {
            mIsNewGoal = true;
        }

        // Editing shows the name field and hides the one-off button; a new goal hides the name
        // field and shows that button.
        if (!mIsNewGoal) {
            idStrTitle = R.string.workout_label_goal_edit;
            LayoutNameTitle.setVisibility(View.VISIBLE);
            LayoutNameEditText.setVisibility(View.VISIBLE);
            LayoutJustOnceButton.setVisibility(View.GONE);
            // Duration units: don't pop up the time picker on the initial spinner selection
            if (mGoalInfo != null &&
                    ((mGoalInfo.getUnit() == 1) || (mGoalInfo.getUnit() == 3))) {
                mNeedToPopupTimePicker = false;
            }
        }
        else {
            LayoutNameTitle.setVisibility(View.GONE);
            LayoutNameEditText.setVisibility(View.GONE);
            LayoutJustOnceButton.setVisibility(View.VISIBLE);
        }

        Button btnSave = (Button)findViewById(R.id.save_btn);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Save
                if (!mIsNewGoal && mTextGoalName != null &&
                        TextUtils.isEmpty(mTextGoalName.getText())) {
                    mTextGoalName.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mTextGoalName, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                // The type is passed both as request code and as the type to load; the save itself
                // happens in MyGetWorkoutGoalAndSaveCallback.
                mRepo.getWorkoutGoalInfo(
                        WorkoutGoalEditActivity.this, mType, mType, mMyGetWorkoutGoalAndSaveCallback);
            }
        });

        Button btnJustOnce = (Button)findViewById(R.id.justonce_btn);
        btnJustOnce.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // JustOnce
                WorkoutGoalInfo newInfo = assembleNewGoalInfo(-1);
                Intent startCountdownIntent = WorkoutHelper.prepareGoalIntent(newInfo, -1);
                startCountdownIntent.setClass(WorkoutGoalEditActivity.this, WorkoutCountdownActivity.class);
                startActivity(startCountdownIntent);
                finish();
            }
        });
        initTmpGoalInfoList();
        initTimePicker();
        setActionBar(idStrTitle, 0, null, this);

        TextView textGoalTitle = (TextView)findViewById(R.id.text_goal_edit_type);
        textGoalTitle.setText(WorkoutHelper.getTypeStringIdByType(mType));

        mTextGoalCount = (EditText)findViewById(R.id.text_goal_edit_count);
        mTextGoalUnit = (TextView)findViewById(R.id.text_goal_edit_unit);
        mTextGoalName = (EditText)findViewById(R.id.text_goal_edit_name);
        mGoalUnitSpinner = (Spinner) findViewById(R.id.spinner_goal_unit);
        ImageView iconGoalType = (ImageView) findViewById(R.id.img_goal_edit_icon);
        iconGoalType.setImageResource(WorkoutHelper.getGoalSetupIconByType(mType));

        mTextGoalName.addTextChangedListener(new MyGoalNameEditTextWatcher(true));
        LinearLayout emptyLayout = (LinearLayout)findViewById(R.id.empty_layout);
        // Gives initial focus to an empty layout so the count field does not start focused, which
        // would otherwise let the focus listener open the picker at once.
        emptyLayout.requestFocus();

        mTextGoalCount.setOnClickListener(new MyEditTextClickListener());
        // The focus listener is added only for existing goals; the click listener below covers
        // both cases.
        if (!mIsNewGoal)
            mTextGoalCount.setOnFocusChangeListener(new MyEditTextFocusListener());
            
        mTextGoalCount.addTextChangedListener(new MyGoalTargetEditTextWatcher());
        mTextGoalCount.setImeOptions(EditorInfo.IME_ACTION_DONE);


        ArrayList<String> goal_list = new ArrayList<String>();
        // Spinner entries follow RES_ARRAY_GOAL_UNITS order, so the selected position is the goal
        // unit number used everywhere else.
        for(int id_unit : RES_ARRAY_GOAL_UNITS) {
            goal_list.add(getText(id_unit).toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.dropdown_menu_workout_goal_units, R.id.dropdown_menu_workout_goal_units, goal_list);
        adapter.setDropDownViewResource(R.layout.dropdown_menu_workout_popup_goal_units);
        mGoalUnitSpinner.setAdapter(adapter);
        mGoalUnitSpinner.setOnItemSelectedListener(new MySpinnerSelectedListener());
        mGoalUnitSpinner.setDropDownVerticalOffset((int)WellnessUtils.convertDpToPx(getResources().getDisplayMetrics(),45));
        initContentByUnit();
    }

    /**
     * For duration units, focusing the count field opens the picker instead of the keyboard; focus
     * is cleared first so the field does not keep it.
     */
    private class MyEditTextFocusListener implements View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View view, boolean hasfocus) {
            if (hasfocus && ((mGoalUnitSpinner.getSelectedItemPosition() == 1)
                    || (mGoalUnitSpinner.getSelectedItemPosition() == 3))) {
                mTextGoalCount.clearFocus();
                startTimePicker(mGoalUnitSpinner.getSelectedItemPosition());
            }
        }
    }

    /**
     * Clicking the count field under a duration unit opens the picker with the current seconds;
     * other units keep normal text editing.
     */
    private class MyEditTextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if ((mGoalUnitSpinner.getSelectedItemPosition() == 1)
                    || (mGoalUnitSpinner.getSelectedItemPosition() == 3)) {
                startTimePicker(mGoalUnitSpinner.getSelectedItemPosition());
                v.clearFocus();
            }
        }
    }

    private class MySpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * Runs on user choice and on the programmatic setSelection in initContentByUnit; it sets
         * the input type and unit label, then fills name and count from that unit's scratch entry.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            switch(position) {
                case 0:
                    mTextGoalUnit.setVisibility(View.VISIBLE);
                    // Distance accepts decimals, e.g. "5.5"; calories below accept whole numbers
                    // only.
                    mTextGoalCount.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                case 1:
                case 3:
                    mTextGoalUnit.setVisibility(View.GONE);
                    // Duration units never show a unit label because the formatted time stands
                    // alone.
                    if (mNeedToPopupTimePicker) {
                        startTimePicker(position);
                    }
                    else {
                        mNeedToPopupTimePicker = true;
                    }
                    break;
                case 2:
                    mTextGoalUnit.setVisibility(View.VISIBLE);
                    mTextGoalCount.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
            }
            mTextGoalUnit.setText((CharSequence) WorkoutHelper.findUnitStringByGoalUnit(WorkoutGoalEditActivity.this, position, mUnitTools));
            // Setting these texts fires both text watchers, which write the same values back into
            // the current scratch entry; for duration units the target watcher ignores the
            // formatted time.
            mTextGoalName.setText(mTmpGoalInfoList.get(mGoalUnitSpinner.getSelectedItemPosition()).getName());
            mTextGoalCount.setText((CharSequence)getTargetString(mGoalUnitSpinner.getSelectedItemPosition()
                    ,mTmpGoalInfoList.get(mGoalUnitSpinner.getSelectedItemPosition()).getTarget()));

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Creates one blank entry per goal unit, then puts an existing goal's target and name at its
     * unit, skipping a unit outside the list.
     */
    private void initTmpGoalInfoList() {
        mTmpGoalInfoList = new ArrayList<TmpGoalInfo>();
        for (int i=0; i < WorkoutHelper.getWorkoutGoalUnitCount(); i++) {
            mTmpGoalInfoList.add(new TmpGoalInfo());
        }

        if (!mIsNewGoal && mGoalInfo != null) {
            TmpGoalInfo info = new TmpGoalInfo(mGoalInfo.getTarget(),mGoalInfo.getName());
            if (mGoalInfo.getUnit() < mTmpGoalInfoList.size()) {
                mTmpGoalInfoList.set(mGoalInfo.getUnit(),info);
            }
        }
    }

    /**
     * Built once and reused; the pickers allow 0 to 99 hours, 0 to 59 minutes and 0 to 59 seconds,
     * so the largest target is 99*3600+59*60+59 = 356399 seconds.
     */
    private void initTimePicker() {
        mDurationPicker = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.duration_picker_workout, null);
        mDurationPickerTitle = (TextView) mDurationPicker.findViewById(R.id.text_duration_picker_title);
        mHourPicker = (NumberPicker) mDurationPicker.findViewById(R.id.picker_hour);
        mMinPicker = (NumberPicker) mDurationPicker.findViewById(R.id.picker_minute);
        mSecPicker = (NumberPicker) mDurationPicker.findViewById(R.id.picker_second);
        mHourPicker.setMaxValue(VALUE_MAX_HOUR);
        mHourPicker.setMinValue(VALUE_MIN_HOUR);
        mMinPicker.setMaxValue(VALUE_MAX_MIN);
        mMinPicker.setMinValue(VALUE_MIN_MIN);
        mSecPicker.setMaxValue(VALUE_MAX_SEC);
        mSecPicker.setMinValue(VALUE_MIN_SEC);
        mDurationPickerDialog = new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                .setView(mDurationPicker)
                .setPositiveButton(R.string.workout_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OK stores the picked seconds and refreshes the fields; Cancel
                                // leaves the scratch target unchanged.
                                updateDurationInfo();
                                mTextGoalCount.clearFocus();
                            }
                        })
                .setNegativeButton(R.string.workout_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * Only existing goals preselect their unit; mGoalInfo is non-null here because a null goal
     * forces mIsNewGoal true.
     */
    private void initContentByUnit() {
        if (mGoalUnitSpinner != null && !mIsNewGoal) {
            mGoalUnitSpinner.setSelection(mGoalInfo.getUnit());
        }
    }

    /**
     * Redraws name and count from the selected unit's scratch entry after the picker changed its
     * target.
     */
    private void updateContentByUnit(){
        int unit = mGoalUnitSpinner.getSelectedItemPosition();
        mTextGoalName.setText(mTmpGoalInfoList.get(unit).getName());
        mTextGoalCount.setText(getTargetString(unit,mTmpGoalInfoList.get(unit).getTarget()));
    }

    /**
     * Turns a stored target into display text for a unit; a unit outside 0 to 3 gives an empty
     * string.
     */
    private String getTargetString(int unit,int target) {
        String strTarget = "";

        switch (unit) {
            case 0:
                strTarget = mUnitTools.getDistanceToShow(target, false);
                break;
            case 1:
            case 3:
                strTarget = WorkoutHelper.parseTimeFormat(target);
                break;
            case 2:
                strTarget = String.valueOf(target);
                break;
        }
        return strTarget;
    }

    /**
     * The type is a spinner position and picks both the dialog title and the scratch entry whose
     * seconds seed the pickers.
     */
    private void startTimePicker(int type) {
        mDurationPickerTitle.setText(RES_ARRAY_GOAL_UNITS[type]);
        int initSec = mTmpGoalInfoList.get(type).getTarget();
        int h,min,sec;
        //Convert 'sec' to 'h' 'min' 's'
        h = initSec/3600;
        min = (initSec-h*3600)/60;
        sec = initSec%60;
        mHourPicker.setValue(h);
        mMinPicker.setValue(min);
        mSecPicker.setValue(sec);
        mDurationPickerDialog.show();
    }

    private void updateDurationInfo(){
        // Focus is cleared from each picker before reading so a value typed into a picker's text
        // field is taken into getValue.
        mHourPicker.clearFocus();
        mMinPicker.clearFocus();
        mSecPicker.clearFocus();
        int secByHour = mHourPicker.getValue()*3600;
        int secByMin = mMinPicker.getValue()*60;
        int secBySec = mSecPicker.getValue();
        // Example: 1 h, 2 min and 5 s give 3600+120+5 = 3725 seconds, written to the selected
        // unit's entry.
        int durationTarget = secByHour+secByMin+secBySec;
        if (mGoalUnitSpinner != null && mTmpGoalInfoList != null) {
            mTmpGoalInfoList.get(mGoalUnitSpinner.getSelectedItemPosition()).setTarget(durationTarget);
        }
        updateContentByUnit();
    }

    /**
     * Builds a goal from the selected unit's scratch target and name; position is the slot in the
     * stored list, -1 for a one-off goal, the existing id when editing and the list size when
     * appending.
     */
    private WorkoutGoalInfo assembleNewGoalInfo(int position) {
        int currentUnit = mGoalUnitSpinner.getSelectedItemPosition();
        WorkoutGoalInfo newInfo = new WorkoutGoalInfo(position, mType,
                currentUnit,mTmpGoalInfoList.get(currentUnit).getTarget(),
                mTmpGoalInfoList.get(currentUnit).getName());
        return newInfo;
    }

    private class MyGetWorkoutGoalAndSaveCallback implements
            WorkoutRepository.GetWorkoutGoalCallback {

        @Override
        public void onWorkoutGoalLoaded(int requestCode,
                ArrayList<WorkoutGoalInfo> goalInfoList) {
            // A null list ends the save with nothing written and the screen left open.
            if (goalInfoList != null) {
                if (mIsNewGoal) {
                    setupNewGoalNameEditDialog(goalInfoList);
                    mGoalNameEditDialog.show();
                }
                else {
                    // An edited goal replaces the entry at its intent id and the whole list is
                    // written back; an id below zero saves nothing and keeps the screen open.
                    int id = mIntent.getIntExtra(KEY_INTENT_WORKOUT_GOAL_ID,
                            -1);
                    if (id >= 0) {
                        WorkoutGoalInfo newInfo = assembleNewGoalInfo(id);
                        goalInfoList.set(id, newInfo);
                        mRepo.setWorkoutGoal(WorkoutGoalEditActivity.this, goalInfoList);
                        finish();
                    }
                }
            }
        }

        /**
         * The hint is a generated name from the selected unit and target, used as the name when
         * the user leaves the field empty.
         */
        private void setupNewGoalNameEditDialog(ArrayList<WorkoutGoalInfo> goalInfoList) {
            EditText editTextName = new EditText(WorkoutGoalEditActivity.this);
            editTextName.setHint(WorkoutHelper.getGoalName(WorkoutGoalEditActivity.this,
                    mGoalUnitSpinner.getSelectedItemPosition(),
                    mTmpGoalInfoList.get(mGoalUnitSpinner.getSelectedItemPosition()).getTarget(),
                    false));
            mGoalNameEditDialog = new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
            .setTitle(R.string.workout_message_goal_name_edit)
            .setPositiveButton(R.string.workout_btn_ok,
                    new GoalNameEditorClickListener(goalInfoList, editTextName))
            .setNegativeButton(
                    R.string.workout_btn_cancel,
                    null)
            .create();
            // The name field is added after create with 50 pixels of left and right padding;
            // Cancel has no listener, so it only closes the dialog and nothing is saved.
            mGoalNameEditDialog.setView(editTextName, 50, 0, 50, 0);
        }

        private class GoalNameEditorClickListener implements
                DialogInterface.OnClickListener {

            private ArrayList<WorkoutGoalInfo> mGoalInfoList;
            private EditText mEditTextName;

            public GoalNameEditorClickListener(ArrayList<WorkoutGoalInfo> goalInfos, EditText editTextName) {
                mGoalInfoList = goalInfos;
                mEditTextName = editTextName;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Typed text wins; otherwise the hint becomes the name, and with neither the name
                // stays empty.
                String name = "";
                if (mEditTextName.getText() != null) {
                    name = mEditTextName.getText().toString();
                }
                if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(mEditTextName.getHint())) {
                    name = mEditTextName.getHint().toString();
                }
                mTmpGoalInfoList.get(mGoalUnitSpinner.getSelectedItemPosition()).setName(name);
                // The new goal takes the index equal to the current list size, so it is appended
                // at the end before the whole list is saved.
                WorkoutGoalInfo newInfo = assembleNewGoalInfo(mGoalInfoList.size());

                mGoalInfoList.add(newInfo);
                mRepo.setWorkoutGoal(WorkoutGoalEditActivity.this, mGoalInfoList);
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-runs the unit check on every start, after creation and whenever the screen returns to
        // the foreground.
        mUnitTools.recheckUnit(mContext);
    }

    /**
     * Keeps the scratch target in step with typed text for distance and calories; duration units
     * are skipped because their text is formatted time set from the picker.
     */
    private class MyGoalTargetEditTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int unit = mGoalUnitSpinner.getSelectedItemPosition();
            String strValue = mTextGoalCount.getText().toString();
            switch (unit) {
            case 0:
            case 2:
                // Empty text or any character other than digits and dots leaves the previous
                // target unchanged; text such as "1.2.3" passes this check but fails parsing
                // below.
                if (!TextUtils.isEmpty(strValue) && strValue.matches("[0-9.]*")) {
                    int value = 0;
                    try {
                        if (unit == 0) {
                            // Distance is parsed as a float and turned into the stored value by
                            // the unit tools; calories must be a whole number, so "12.5" fails
                            // parseInt and keeps the old target.
                            value = mUnitTools.getDistanceToSave(Float.parseFloat(strValue));
                        }
                        else {
                            value = Integer.parseInt(strValue);
                        }
                    } catch (NumberFormatException e) {
                        // Incomplete input such as "." keeps the previous target
                        break;
                    }
                    mTmpGoalInfoList.get(mGoalUnitSpinner.getSelectedItemPosition()).setTarget(value);
                }
                break;
            }
        }

    }

    /**
     * Mutable per-unit holder for a target and a name; the no-argument form starts at target 0
     * with a blank name.
     */
    private class TmpGoalInfo {

        private int target;
        private String name;

        public TmpGoalInfo() {
            this.target = 0;
            this.name = "";
        }
        public TmpGoalInfo(int target, String name) {
            super();
            this.target = target;
            this.name = name;
        }
        public int getTarget() {
            return target;
        }
        public String getName() {
            return name;
        }
        public void setTarget(int target) {
            this.target = target;
        }
        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Copies each edit of the name field into the selected unit's scratch entry; the only instance
     * here is built with isName true.
     */
    private class MyGoalNameEditTextWatcher implements TextWatcher {

        private boolean mIsName = false;

        public MyGoalNameEditTextWatcher (boolean isName) {
            mIsName = isName;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // A null Editable is ignored, so the stored name keeps its last value.
            if (s != null && mIsName) {
                mTmpGoalInfoList.get(mGoalUnitSpinner.getSelectedItemPosition()).setName(s.toString());
            }
        }

    }

	private BroadcastReceiver StartRecordingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("intent_action_start_recording")) {
				finish();
			}
		}
	};

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts like Back; super is still called for every item.
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onDestroy() {
		// Unregistering is wrapped so a failure is logged and onDestroy still reaches super.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					StartRecordingReceiver);
		} catch (Exception e) {
			Log.e(TAG, "Fail to unregister receiver : " + e);
		}
		super.onDestroy();
	}
}
