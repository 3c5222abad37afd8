/*
 * Hosts the screen where a daily activity goal is chosen as a type and a value, through a spinner,
 * a numeric text field and a seek bar. Each goal type has its own IStrategy, stored in
 * mSpStrategy. A strategy owns the current value, its limits and how that value maps to text, to a
 * seek bar progress and to a fraction of its maximum. Typing or dragging changes the current
 * strategy, and the new ratio or progress is then copied to every other strategy, so switching
 * type keeps a proportional goal. The done action stores the goal through ActivityRepository and
 * returns the type and value as the activity result. onCreate must finish initDefaultValue before
 * any listener reads mCurStrategy.
 */
package com.teltario.wellness.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.BaseActivity;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every seek bar here has the same 150-step scale: steps 15000/100, calories 750/5, duration
 * 150/1, distance 10500/70 in km and 6000/40 in miles. Because of that, one progress index or one
 * value/max ratio can be applied unchanged to all strategies.
 */
public class ActivityGoalSetupActivity extends BaseActivity {
    private static final int SPINNER_TYPE_COUNT = 4;
    /**
     * These indexes are the keys of mSpStrategy, the goal type that is saved and the tag put on
     * each spinner view. They are not spinner positions, which shift when active duration is left
     * out.
     */
    private static final int SPINNER_TYPE_INDEX_STEP = 0;
    private static final int SPINNER_TYPE_INDEX_CALORIE = 1;
    private static final int SPINNER_TYPE_INDEX_ACTIVE_DURATION = 2;
    private static final int SPINNER_TYPE_INDEX_DISTANCE = 3;

    /**
     * There are four activity-level rows, and each strategy supplies exactly four threshold
     * strings for them.
     */
    private static final int ACTIVE_TEXT_VIEW_COUNT = 4;

    /**
     * Six characters matches the longest digit run PATTERN_DIGITS accepts, so integer input cannot
     * exceed 999999 before validation.
     */
    private static final int DEFAULT_TARGET_MAX_LEN = 6;
    /**
     * Distance input keeps at most this many digits after the decimal symbol; trimAfterPoint
     * enforces it.
     */
    private static final int DEFAULT_TARGET_AFTER_DECIMAL_POINT = 2;

    private static final String TAG = ActivityGoalSetupActivity.class.getSimpleName();

    /**
     * The labels run from lowest to highest level, and getActiveStringId returns one of them by
     * threshold.
     */
    private static final int[] ACTIVE_STRINGS_IDS = new int[] {R.string.activity_target_low_active,
                                                                R.string.activity_target_somewhat_active,
                                                                R.string.activity_target_active,
                                                                R.string.activity_target_highly_active};

    /**
     * Accepts one to six digits with no leading zero. Input such as "0", "012" or "-5" fails the
     * match, and the integer strategies then substitute their minimum.
     */
    private static final Pattern PATTERN_DIGITS = Pattern.compile("[1-9]{1}|[1-9][0-9]{0,5}");
    private Context mContext = null;
    private Spinner mSpinner = null;
    private ImageView mTargetImageView = null;
    private EditText mTargetEditText = null;
    private TextView mTargetUnitTextView = null;
    /**
     * The same instance is kept so it can be detached before the code sets text itself and
     * reattached afterwards, which stops onTextChanged from re-entering.
     */
    private MyTextWatcher mMyTextWatcher = null;
    private TextView mWarningText = null;
    private TextView[] mActiveTextViews = null;
    private TextView mActiveText = null;
    private SeekBar mSeekBar = null;

    /**
     * -1 matches no type index, so the first switchType call always assigns a strategy.
     */
    private int mType = -1;
    private IStrategy mCurStrategy = null;
    /**
     * Holds all four strategies even when the spinner offers only three types.
     */
    private SparseArray<IStrategy> mSpStrategy = null;

    /**
     * mSpinnerStrings and mSpinnerTagIds are parallel arrays indexed by spinner position; the tag
     * array gives the type index for each position.
     */
    private String[] mSpinnerStrings = null;
    private int[] mSpinnerTagIds = null;

    /**
     * Views and listeners are wired first, then the spinner entries are built, and the strategies
     * and initial values come last in initDefaultValue.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_target_setup);
        mContext = this;
        Resources res = getResources();
        setActionBar(R.string.text_daily_activity_goal_title, R.menu.avatar_menu, null, null);
        mTargetImageView = (ImageView) findViewById(R.id.target_type_image);
        mTargetUnitTextView = (TextView) findViewById(R.id.target_type_unit);
        mTargetEditText = (EditText) findViewById(R.id.target_edit_text);
        mMyTextWatcher = new MyTextWatcher(this);
        mTargetEditText.addTextChangedListener(mMyTextWatcher);
        // The length filter is the only filter set, so it replaces any filters the layout
        // declared.
        mTargetEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(DEFAULT_TARGET_MAX_LEN)});
        mWarningText = (TextView) findViewById(R.id.target_warning);
        mActiveTextViews = new TextView[ACTIVE_TEXT_VIEW_COUNT];
        mActiveTextViews[0] = (TextView) findViewById(R.id.low_active_value);
        mActiveTextViews[1] = (TextView) findViewById(R.id.somewhat_active_value);
        mActiveTextViews[2] = (TextView) findViewById(R.id.active_value);
        mActiveTextViews[3] = (TextView) findViewById(R.id.highly_active_value);
        mActiveText = (TextView) findViewById(R.id.active_text);
        mSeekBar = (SeekBar) findViewById(R.id.target_seek_bar);
        mSeekBar.setOnSeekBarChangeListener(new MyOnSeekBarChangeListener());

        // With no current device, the capability is 0, so the spinner offers three types.
        int deviceCapability;
        DeviceInfo deviceInfo = DeviceManager.getCurrentDeviceInfo();
        if (deviceInfo != null) {
            deviceCapability = deviceInfo.getCapability();
        } else {
            deviceCapability = 0;
        }

        // When this capability bit is set, the spinner lists four types. Otherwise active duration
        // is dropped, and position 2 maps to SPINNER_TYPE_INDEX_DISTANCE (3) instead of 2.
        if ((0x8000 & deviceCapability) == 0x8000) {
            // support active duration
            mSpinnerStrings = new String[SPINNER_TYPE_COUNT];
            mSpinnerStrings[0] = res.getString(R.string.activity_target_type_step);
            mSpinnerStrings[1] = res.getString(R.string.activity_target_type_calorie);
            mSpinnerStrings[2] = res.getString(R.string.activity_target_type_active_duration);
            mSpinnerStrings[3] = res.getString(R.string.activity_target_type_distance);

            mSpinnerTagIds = new int[SPINNER_TYPE_COUNT];
            mSpinnerTagIds[0] = SPINNER_TYPE_INDEX_STEP;
            mSpinnerTagIds[1] = SPINNER_TYPE_INDEX_CALORIE;
            mSpinnerTagIds[2] = SPINNER_TYPE_INDEX_ACTIVE_DURATION;
            mSpinnerTagIds[3] = SPINNER_TYPE_INDEX_DISTANCE;
        } else {
            // not support active duration
            mSpinnerStrings = new String[SPINNER_TYPE_COUNT - 1];
            mSpinnerStrings[0] = res.getString(R.string.activity_target_type_step);
            mSpinnerStrings[1] = res.getString(R.string.activity_target_type_calorie);
            mSpinnerStrings[2] = res.getString(R.string.activity_target_type_distance);

            mSpinnerTagIds = new int[SPINNER_TYPE_COUNT - 1];
            mSpinnerTagIds[0] = SPINNER_TYPE_INDEX_STEP;
            mSpinnerTagIds[1] = SPINNER_TYPE_INDEX_CALORIE;
            mSpinnerTagIds[2] = SPINNER_TYPE_INDEX_DISTANCE;
        }

        mSpinner = (Spinner) findViewById(R.id.target_type_spinner);
        // The custom adapter ignores the passed layout and text id for the closed view and
        // inflates its own layouts, reading mSpinnerStrings and mSpinnerTagIds by position.
        ArrayAdapter<String> adapter = new MyArrayAdapter(mContext, R.layout.dropdown_menu_activity_types,
                R.id.dropdown_menu_activity_types, mSpinnerStrings);
        adapter.setDropDownViewResource(R.layout.dropdown_menu_activity_popup_types);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        // Offset the dropdown popup by the spinner's height so that it shows
        // below the spinner.
        mSpinner.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (v != null && v instanceof Spinner) {
                    Spinner s = (Spinner) v;
                    // bottom - top is the spinner's current height. The offset is recomputed on
                    // each layout change so it follows resizing.
                    s.setDropDownVerticalOffset(bottom - top);
                }
            }
        });

        // init default value
        initDefaultValue();
    }

    /**
     * Restores the previous goal passed in the intent extras, or falls back to steps with value 0.
     * Every strategy is then brought to the same proportion, and the spinner moves to the restored
     * type. With no extras, steps is set to 0, which leaves the field empty and below the minimum,
     * so the warning is shown.
     */
    private void initDefaultValue() {
        Bundle bundle = getIntent().getExtras();
        int latestGoalType = 0;
        int latestGoalValue = 0;
        int distanceUnit = 0;
        if (bundle != null) {
            // distanceUnit 0 means km and 1 means miles, as the log line and DistanceStrategy
            // treat them.
            latestGoalType = bundle.getInt("latestGoalType", 0);
            latestGoalValue = bundle.getInt("latestGoalValue", 0);
            distanceUnit = bundle.getInt("distanceUnit", distanceUnit);
        }

        Log.d(TAG, "distanceUnit is " + (distanceUnit == 0 ? "km" : "mile"));

        // All four strategies are registered even without active-duration support, so a saved goal
        // of any type index can still be restored.
        mSpStrategy = new SparseArray<IStrategy>();
        mSpStrategy.put(SPINNER_TYPE_INDEX_STEP, new StepsStrategy());
        mSpStrategy.put(SPINNER_TYPE_INDEX_CALORIE, new CaloriesStrategy());
        mSpStrategy.put(SPINNER_TYPE_INDEX_ACTIVE_DURATION, new ActiveDurationStrategy());
        mSpStrategy.put(SPINNER_TYPE_INDEX_DISTANCE, new DistanceStrategy(distanceUnit));
        // switchType has to run before the conversion below, because it sets mCurStrategy, which
        // receives the value.
        switchType(latestGoalType);
        switch (latestGoalType) {
            case SPINNER_TYPE_INDEX_DISTANCE:
                // Stored distance goals are in meters. With miles selected, the value is turned
                // into thousandths of a mile, which is the unit DistanceStrategy holds in that
                // mode.
                if (distanceUnit == 1) {
                    latestGoalValue = DistanceStrategy.mToMiles(latestGoalValue);
                }
                break;
        }

        // The restored value sets the ratio that every other strategy then copies. For example,
        // 7500 steps gives 0.5, which becomes 375 calories, 75 minutes and 5250 (km mode) or 3000
        // (mile mode) distance units.
        mCurStrategy.setValue(latestGoalValue);
        // Update all strategy value to same ratio.
        float ratio = mCurStrategy.getValueRatio();
        updateStrategyValueByRatio(mCurStrategy, ratio, true);

        // find goal type position
        for (int i = 0; i < mSpinnerTagIds.length; ++i) {
            if (mSpinnerTagIds[i] == latestGoalType) {
                mSpinner.setSelection(i);
            }
        }

        // Neither the active label nor the warning is set by initViewByStrategy, so both are
        // refreshed here for the restored value.
        updateActiveStringView();
        updateBelowMinimumViews();
    }

    /**
     * Only swaps the current strategy and keeps each strategy's stored value; the views are not
     * touched.
     */
    private void switchType(int type) {
        if (mType == type) { // it is already same type, don't change any things
            return;
        }
        mType = type;
        mCurStrategy = mSpStrategy.get(mType);
    }

    /**
     * This is the spinner's path. It switches the strategy and then redraws every view that
     * depends on the type.
     */
    private void switchTypeAndUpdateViews(int type) {
        switchType(type);
        initViewByStrategy();
    }

    /**
     * Redraws the icon, unit, keyboard type, seek bar range, text, progress and the four threshold
     * labels from the current strategy.
     */
    private void initViewByStrategy() {
        mTargetImageView.setImageResource(mCurStrategy.getImageResource());
        mTargetUnitTextView.setText(mCurStrategy.getUnitTextResId());
        mTargetEditText.setInputType(mCurStrategy.getInputType());
        mSeekBar.setMax(mCurStrategy.getMaxProgress());

        // The watcher is detached so this programmatic text does not run validation and ratio
        // propagation again.
        mTargetEditText.removeTextChangedListener(mMyTextWatcher);
        mTargetEditText.setText(mCurStrategy.getProgressText());
        mTargetEditText.addTextChangedListener(mMyTextWatcher);
        mTargetEditText.setSelection(mCurStrategy.getProgressText().length());

        // A programmatic progress reaches onProgressChanged with fromUser false, which that
        // listener ignores.
        mSeekBar.setProgress(mCurStrategy.getProgress());
        String[] activeValues = mCurStrategy.getActiveValueStrings();
        // Each strategy must return at least ACTIVE_TEXT_VIEW_COUNT strings.
        for (int i = 0; i < ACTIVE_TEXT_VIEW_COUNT; ++i) {
            mActiveTextViews[i].setText(activeValues[i]);
        }
    }

    /**
     * Home acts like back, and done attempts a save. Both still pass the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.menu_done:
                saveActivityGoal();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    // If need update below minimum views, it will invalidate option menu.
    private void updateBelowMinimumViews() {
        boolean b = mCurStrategy.isBelowMinimum();
        int visibility = mWarningText.getVisibility();
        // The view changes only when its state differs, so invalidateOptionsMenu is not called on
        // every keystroke. A warning that is GONE matches neither condition and stays as it is.
        if ((b && View.INVISIBLE == visibility) ||
                (!b && View.VISIBLE == visibility)) {
            mWarningText.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
            invalidateOptionsMenu();
        }
    }

    /**
     * If the value is below the minimum, nothing is saved. Instead, every strategy is snapped to
     * progress 1, its smallest step. Otherwise the goal is stored with the current time, sent back
     * in the result intent and the screen finishes.
     */
    private void saveActivityGoal() {
        if (mCurStrategy.isBelowMinimum()) { // don't save goal
            // set progress to the minimum
            int progress = 1;
            // Passing null as the current strategy excludes none, so all strategies get progress
            // 1, including the shown one. That sets steps to 100, calories to 5, duration to 1 and
            // distance to 70 or 40 units.
            updateStrategyValueByProgress(null, progress, true);
            updateBelowMinimumViews();
            return;
        }

        // convert mile to meter
        long t = Calendar.getInstance().getTimeInMillis();
        int value = mCurStrategy.getValue();
        // Only distance needs conversion. In mile mode the value in thousandths of a mile becomes
        // meters, so both the stored goal and the result extra are in meters.
        switch (mType) {
            case SPINNER_TYPE_INDEX_DISTANCE:
                DistanceStrategy ds = (DistanceStrategy) mSpStrategy.get(SPINNER_TYPE_INDEX_DISTANCE);
                if (ds.getDistanceUnit() == 1) {
                    value = DistanceStrategy.milesToM(value);
                }
                break;
        }
        ActivityGoalInfo agi = new ActivityGoalInfo(t, mType, value);
        ActivityRepository repo = FitnessRepositories.getActivityRepository();
        repo.setActivityGoal(mContext, t, agi);
        Intent intent = new Intent();
        // The extra names match those read in initDefaultValue, so the caller can pass the result
        // straight back on the next launch.
        intent.putExtra("latestGoalType", mType);
        intent.putExtra("latestGoalValue", value);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Copies one progress index to every strategy except curStrategy. This is valid because all
     * share the 150-step scale. For example, progress 50 gives 5000 steps, 250 calories, 50
     * minutes and 3500 or 2000 distance units. When asked, it also rewrites the text field and
     * moves the cursor to the end.
     */
    private void updateStrategyValueByProgress(IStrategy curStrategy, int progress, boolean needUpdateEditText) {
        int size = mSpStrategy.size();
        for (int i = 0; i < size; ++i) {
            int key = mSpStrategy.keyAt(i);
            IStrategy strategy = mSpStrategy.get(key);
            // It is current strategy, don't re-calculate it.
            if (strategy != curStrategy) {
                strategy.setProgress(progress);
            }
        }
        if (needUpdateEditText) {
            mTargetEditText.removeTextChangedListener(mMyTextWatcher);
            String progressText = mCurStrategy.getProgressText();
            mTargetEditText.setText(progressText);
            mTargetEditText.setSelection(progressText.length());
            mTargetEditText.addTextChangedListener(mMyTextWatcher);
        }
    }

    /**
     * Sets every strategy except curStrategy to ratio × its own maximum. When asked, it rewrites
     * the text field without moving the cursor.
     */
    private void updateStrategyValueByRatio(IStrategy curStrategy, float ratio, boolean needUpdateEditText) {
        // Too low to make progress equals to zero.
        float lowerBoundaryRatio = 0.006666667f;
        int size = mSpStrategy.size();
        for (int i = 0; i < size; ++i) {
            int key = mSpStrategy.keyAt(i);
            IStrategy strategy = mSpStrategy.get(key);
            // It is current strategy, don't re-calculate it.
            if (strategy != curStrategy) {
                // 0.006666667 is about 1/150, one seek bar step. Clamping to it gives the other
                // strategies at least their minimum: 15000 × 0.006666667 rounds to 100 steps, and
                // 750 × 0.006666667 rounds to 5 calories.
                if (ratio >= lowerBoundaryRatio) {
                    strategy.setValueByRatio(ratio);
                } else {
                    strategy.setValueByRatio(lowerBoundaryRatio);
                }
            }
        }
        if (needUpdateEditText) {
            mTargetEditText.removeTextChangedListener(mMyTextWatcher);
            String progressText = mCurStrategy.getProgressText();
            mTargetEditText.setText(progressText);
            mTargetEditText.addTextChangedListener(mMyTextWatcher);
        }
    }

    /**
     * The label comes from comparing the current value with the strategy's thresholds.
     */
    private void updateActiveStringView() {
        int activeId = mCurStrategy.getActiveStringId();
        mActiveText.setText(activeId);
    }

    /**
     * Builds spinner rows from the activity's parallel arrays rather than from the adapter's own
     * list. Each closed view is tagged with its type index.
     */
    private class MyArrayAdapter extends ArrayAdapter<String> {
        public MyArrayAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.dropdown_menu_activity_types, parent, false);
            }
            // The selection listener reads the goal type from this tag, so the mapping from
            // position to type lives only here.
            convertView.setTag(mSpinnerTagIds[position]);
            ((TextView) convertView).setText(mSpinnerStrings[position]);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.dropdown_menu_activity_popup_types, parent, false);
            }
            // The popup layout wraps its TextView, so the view is looked up by id instead of cast
            // directly.
            TextView tv = (TextView) convertView.findViewById(R.id.dropdown_menu_activity_popup_types);
            tv.setText(mSpinnerStrings[position]);
            return convertView;
        }
    }

    /**
     * Changes the goal type to the one tagged on the selected view.
     */
    private class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A null view would make the tag unreadable, so that selection is skipped.
            if (view != null) {
                int tagType = (int) view.getTag();
                switchTypeAndUpdateViews(tagType);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Thresholds 1 to 3 divide values into four levels, and threshold 0 is not compared. For steps
     * [100, 5000, 10000, 15000]: 4999 gives low, 5000 somewhat, 10000 active, and 15000 or more
     * highly.
     */
    private static int getActiveStringId(int value, int[] activeValues) {
        return value < activeValues[1] ? ACTIVE_STRINGS_IDS[0] :
                value < activeValues[2] ? ACTIVE_STRINGS_IDS[1] :
                        value < activeValues[3] ? ACTIVE_STRINGS_IDS[2] : ACTIVE_STRINGS_IDS[3];
    }

    /**
     * Each goal type implements this contract. Progress is value / minimum step, ratio is value /
     * seek bar maximum, and getValidString returns null when the text is already acceptable, or
     * else a replacement string.
     */
    private interface IStrategy {
        int getImageResource();
        int getUnitTextResId();
        int getInputType();
        int getMaxProgress();
        String getProgressText();
        void setProgress(int progress);
        int getProgress();
        void setValue(String value);
        void setValue(int value);
        int getValue();
        String getValidString(String value);
        String[] getActiveValueStrings();
        boolean isBelowMinimum();
        // Goal type is changed everytime, so set ratio rather than actual value.
        void setValueByRatio(float ratio);
        /**
         * getValueRatio may exceed 1 for values above the seek bar maximum; setValueByRatio caps
         * those at the maximum.
         */
        float getValueRatio();
        int getActiveStringId();
    }

    /**
     * It is static and holds only a weak reference, so the listener does not keep a finished
     * activity reachable. Once the activity is gone, each callback does nothing.
     */
    private static class MyTextWatcher implements TextWatcher {
        private final WeakReference<ActivityGoalSetupActivity> mActivity;

        public MyTextWatcher(ActivityGoalSetupActivity activity) {
            mActivity = new WeakReference<ActivityGoalSetupActivity>(activity);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Every edit goes through validation, then the current strategy's value is updated and its
         * ratio is copied to the others. The seek bar, active label and warning are then
         * refreshed.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ActivityGoalSetupActivity activity = mActivity.get();
            if (activity != null) {
                String afterText = s.toString();
                if (!afterText.isEmpty()) {
                    // A non-null result replaces the typed text, for example "150000" steps
                    // becoming "99999" or "0" becoming "100". The watcher is detached around
                    // setText so the replacement does not trigger this callback again.
                    String validString = activity.mCurStrategy.getValidString(afterText);
                    if (validString != null) {
                        activity.mCurStrategy.setValue(validString);
                        activity.mTargetEditText.removeTextChangedListener(activity.mMyTextWatcher);
                        String progressText = activity.mCurStrategy.getProgressText();
                        activity.mTargetEditText.setText(progressText);
                        activity.mTargetEditText.setSelection(progressText.length());
                        activity.mTargetEditText.addTextChangedListener(activity.mMyTextWatcher);
                    } else {
                        // getValidString returned null, so the text is already acceptable and is
                        // stored as typed.
                        activity.mCurStrategy.setValue(afterText);
                    }
                } else {
                    // Empty text sets the value to 0, which clears the field's meaning and turns
                    // on the below-minimum warning.
                    activity.mCurStrategy.setValue(afterText);
                }

                // false keeps the text field as it is, since the user is typing in it.
                activity.updateStrategyValueByRatio(activity.mCurStrategy, activity.mCurStrategy.getValueRatio(), false);
                activity.mSeekBar.setProgress(activity.mCurStrategy.getProgress());
                activity.updateActiveStringView();
                activity.updateBelowMinimumViews();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * A drag moves only the current strategy while it is in progress. The other strategies catch
     * up once, when the touch ends.
     */
    private class MyOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are handled, because the code's own setProgress calls must not
            // overwrite the value just typed.
            if (fromUser) {
                mCurStrategy.setProgress(progress);
                // Unlike the typing path, the cursor is not moved here. The watcher is detached
                // before setText so the drag value is not validated again.
                mTargetEditText.removeTextChangedListener(mMyTextWatcher);
                mTargetEditText.setText(mCurStrategy.getProgressText());
                updateActiveStringView();
                updateBelowMinimumViews();
                mTargetEditText.addTextChangedListener(mMyTextWatcher);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // if new value below minimum, that will cause progress set to 0. Then the progress will be set to minimum(1)
            updateStrategyValueByProgress(mCurStrategy, mCurStrategy.getProgress(), false);
        }
    }

    /**
     * Step goal in whole steps: the seek bar moves in 100-step increments up to 15000, and typed
     * values are clamped to 100–99999.
     */
    public static class StepsStrategy implements IStrategy {
        private static final int SEEK_BAR_MAX = 15000;
        private static final int SEEK_BAR_MIN = 100;
        private static final int EDIT_TEXT_MAX = 99999;
        private static final int EDIT_TEXT_MIN = 100;
        private static final int DEFAULT_TARGET = 5000;
        private int mValue = DEFAULT_TARGET;
        private int[] mActiveValues = {SEEK_BAR_MIN, DEFAULT_TARGET, DEFAULT_TARGET * 2, DEFAULT_TARGET * 3};
        private String[] mActiveValuesStrings = {String.valueOf(mActiveValues[0]), String.valueOf(mActiveValues[1]),
                String.valueOf(mActiveValues[2]), String.valueOf(mActiveValues[3])};
        @Override
        public int getImageResource() {
            return R.drawable.asus_zenfit_target_setup_icon_step;
        }

        @Override
        public int getUnitTextResId() {
            return R.string.activity_steps_info_unit;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }

        @Override
        public int getMaxProgress() {
            // The integer division gives 15000 / 100 = 150 before ceil, so the maximum progress is
            // 150.
            return (int) Math.ceil(SEEK_BAR_MAX / SEEK_BAR_MIN);
        }

        @Override
        public String getProgressText() {
            // A value of 0 or less shows as empty text, which is how a cleared field round-trips.
            return mValue > 0 ? String.format(Locale.getDefault(), "%d", mValue) : "";
        }

        @Override
        public void setProgress(int progress) {
            // Progress 0 becomes 1, so any seek bar position gives at least 100 steps.
            if (progress <= 0) { // It is for rounding up.
                progress = 1;
            }
            mValue = progress * SEEK_BAR_MIN;
        }

        @Override
        public int getProgress() {
            // Values at or above 15000 show as the full bar. Otherwise integer division floors the
            // value, for example 5050 steps giving progress 50.
            return mValue >= SEEK_BAR_MAX ? getMaxProgress() : (int) Math.floor(mValue / SEEK_BAR_MIN);
        }

        @Override
        public void setValue(String value) {
            // Callers pass only text that is empty or already matches PATTERN_DIGITS, so parseInt
            // receives at most six digits.
            mValue = value.isEmpty() ? 0 : Integer.parseInt(value);
        }

        @Override
        public void setValue(int value) {
            mValue = value;
        }

        @Override
        public int getValue() {
            return mValue;
        }

        @Override
        public String getValidString(String value) {
            // Text that fails the pattern becomes the minimum, and text above 99999 becomes the
            // maximum. Empty text is returned unchanged, so the caller treats it as a replacement
            // and sets the value to 0.
            if (!value.isEmpty()) {
                Matcher matcher = PATTERN_DIGITS.matcher(value);
                if (!matcher.matches()) {
                    return String.valueOf(EDIT_TEXT_MIN);
                } else if (Integer.parseInt(value) > EDIT_TEXT_MAX) {
                    return String.valueOf(EDIT_TEXT_MAX);
                } else {
                    return null; // input is in the valid range, so no need to change anything
                }
            }
            return value;
        }

        @Override
        public String[] getActiveValueStrings() {
            return mActiveValuesStrings;
        }

        @Override
        public boolean isBelowMinimum() {
            return mValue < EDIT_TEXT_MIN;
        }

        @Override
        public float getValueRatio() {
            // For example, 7500 / 15000 = 0.5.
            return (float) mValue / (float) SEEK_BAR_MAX;
        }

        @Override
        public void setValueByRatio(float ratio) {
            // For example, ratio 1.2 caps at 15000, and ratio 0.3333 rounds to 5000.
            mValue = ratio <= 1 ? Math.round(SEEK_BAR_MAX * ratio) : SEEK_BAR_MAX;
        }

        @Override
        public int getActiveStringId() {
            return ActivityGoalSetupActivity.getActiveStringId(mValue, mActiveValues);
        }

        /**
         * Builds a step goal of 5000 for the given time, using the same type index this screen
         * saves for steps.
         */
        public static ActivityGoalInfo getDefaultStepGoal(long timeInMillis) {
            ActivityGoalInfo agi = new ActivityGoalInfo(timeInMillis, SPINNER_TYPE_INDEX_STEP, DEFAULT_TARGET);
            return agi;
        }
    }

    /**
     * Calorie goal: 5-calorie seek bar steps up to 750, typed values clamped to 5–9999, default
     * 250. The active thresholds are 250, 500 and 750.
     */
    private static class CaloriesStrategy implements IStrategy {
        private static final int SEEK_BAR_MAX = 750;
        private static final int SEEK_BAR_MIN = 5;
        private static final int EDIT_TEXT_MAX = 9999;
        private static final int EDIT_TEXT_MIN = 5;
        private static final int DEFAULT_TARGET = 250;
        private int mValue = DEFAULT_TARGET;
        private int[] mActiveValues = {SEEK_BAR_MIN, DEFAULT_TARGET, DEFAULT_TARGET * 2, DEFAULT_TARGET * 3};
        private String[] mActiveValuesStrings = {String.valueOf(mActiveValues[0]), String.valueOf(mActiveValues[1]),
                String.valueOf(mActiveValues[2]), String.valueOf(mActiveValues[3])};
        @Override
        public int getImageResource() {
            return R.drawable.asus_zenfit_target_setup_icon_calories;
        }

        @Override
        public int getUnitTextResId() {
            return R.string.activity_calories_info_unit;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }

        @Override
        public int getMaxProgress() {
            // 750 / 5 = 150 steps, matching the other strategies.
            return (int) Math.ceil(SEEK_BAR_MAX / SEEK_BAR_MIN);
        }

        @Override
        public String getProgressText() {
            return mValue > 0 ? String.format(Locale.getDefault(), "%d", mValue) : "";
        }

        @Override
        public void setProgress(int progress) {
            // Progress 0 becomes 1, so the lowest seek bar value is 5 calories.
            if (progress <= 0) { // It is for rounding up.
                progress = 1;
            }
            mValue = progress * SEEK_BAR_MIN;
        }

        @Override
        public int getProgress() {
            // For example, 253 calories floors to progress 50.
            return mValue >= SEEK_BAR_MAX ? getMaxProgress() : (int) Math.floor(mValue / SEEK_BAR_MIN);
        }

        @Override
        public void setValue(String value) {
            mValue = value.isEmpty() ? 0 : Integer.parseInt(value);
        }

        @Override
        public void setValue(int value) {
            mValue = value;
        }

        @Override
        public int getValue() {
            return mValue;
        }

        @Override
        public String getValidString(String value) {
            // Non-matching text becomes "5" and anything above 9999 becomes "9999". Empty text is
            // returned unchanged so the caller clears the value.
            if (!value.isEmpty()) {
                Matcher matcher = PATTERN_DIGITS.matcher(value);
                if (!matcher.matches()) {
                    return String.valueOf(EDIT_TEXT_MIN);
                } else if (Integer.parseInt(value) > EDIT_TEXT_MAX) {
                    return String.valueOf(EDIT_TEXT_MAX);
                } else {
                    return null; // input is in the valid range, so no need to change anything
                }
            }
            return value;
        }

        @Override
        public String[] getActiveValueStrings() {
            return mActiveValuesStrings;
        }

        @Override
        public boolean isBelowMinimum() {
            return mValue < EDIT_TEXT_MIN;
        }

        @Override
        public float getValueRatio() {
            return (float) mValue / (float) SEEK_BAR_MAX;
        }

        @Override
        public void setValueByRatio(float ratio) {
            mValue = ratio <= 1 ? Math.round(SEEK_BAR_MAX * ratio) : SEEK_BAR_MAX;
        }

        @Override
        public int getActiveStringId() {
            return ActivityGoalSetupActivity.getActiveStringId(mValue, mActiveValues);
        }
    }

    /**
     * Active duration in minutes: the seek bar moves one minute at a time up to 150, typed values
     * are clamped to 1–999, and the default is 30. The thresholds are [1, 50, 100, 150].
     */
    private static class ActiveDurationStrategy implements IStrategy {
        private static final int SEEK_BAR_MAX = 150;
        private static final int SEEK_BAR_MIN = 1;
        private static final int EDIT_TEXT_MAX = 999;
        private static final int EDIT_TEXT_MIN = 1;
        private static final int DEFAULT_TARGET = 30;
        private int mValue = DEFAULT_TARGET;
        /**
         * 150 / 3 = 50 and 150 × 2 / 3 = 100 in integer arithmetic.
         */
        private int[] mActiveValues = {SEEK_BAR_MIN, SEEK_BAR_MAX / 3, SEEK_BAR_MAX * 2 / 3, SEEK_BAR_MAX};
        private String[] mActiveValuesStrings = {String.valueOf(mActiveValues[0]), String.valueOf(mActiveValues[1]),
                String.valueOf(mActiveValues[2]), String.valueOf(mActiveValues[3])};
        @Override
        public int getImageResource() {
            return R.drawable.asus_zenfit_target_setup_icon_active_duration;
        }

        @Override
        public int getUnitTextResId() {
            return R.string.activity_active_duration_info_min_unit;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }

        @Override
        public int getMaxProgress() {
            return (int) Math.ceil(SEEK_BAR_MAX / SEEK_BAR_MIN);
        }

        @Override
        public String getProgressText() {
            return mValue > 0 ? String.format(Locale.getDefault(), "%d", mValue) : "";
        }

        @Override
        public void setProgress(int progress) {
            if (progress <= 0) { // It is for rounding up.
                progress = 1;
            }
            mValue = progress * SEEK_BAR_MIN;

        }

        @Override
        public int getProgress() {
            // With a step of 1, progress equals the value, capped at 150.
            return mValue >= SEEK_BAR_MAX ? getMaxProgress() : (int) Math.floor(mValue / SEEK_BAR_MIN);
        }

        @Override
        public void setValue(String value) {
            mValue = value.isEmpty() ? 0 : Integer.parseInt(value);
        }

        @Override
        public void setValue(int value) {
            mValue = value;
        }

        @Override
        public int getValue() {
            return mValue;
        }

        @Override
        public String getValidString(String value) {
            // Non-matching text becomes "1" and anything above 999 becomes "999".
            if (!value.isEmpty()) {
                Matcher matcher = PATTERN_DIGITS.matcher(value);
                if (!matcher.matches()) {
                    return String.valueOf(EDIT_TEXT_MIN);
                } else if (Integer.parseInt(value) > EDIT_TEXT_MAX) {
                    return String.valueOf(EDIT_TEXT_MAX);
                } else {
                    return null; // input is in the valid range, so no need to change anything
                }
            }
            return value;
        }

        @Override
        public String[] getActiveValueStrings() {
            return mActiveValuesStrings;
        }

        @Override
        public boolean isBelowMinimum() {
            return mValue < EDIT_TEXT_MIN;
        }

        @Override
        public float getValueRatio() {
            return (float) mValue / (float) SEEK_BAR_MAX;
        }

        @Override
        public void setValueByRatio(float ratio) {
            mValue = ratio <= 1 ? Math.round(SEEK_BAR_MAX * ratio) : SEEK_BAR_MAX;
        }

        @Override
        public int getActiveStringId() {
            return ActivityGoalSetupActivity.getActiveStringId(mValue, mActiveValues);
        }
    }

    /**
     * Distance goal, held as meters in km mode or thousandths of a mile in mile mode. Limits,
     * defaults and threshold labels depend on the unit given to the constructor. Text is parsed
     * with the default locale's number format, so the decimal symbol follows the locale.
     */
    private static class DistanceStrategy implements IStrategy {
        private static final int SEEK_BAR_MAX = 10500;
        private static final int SEEK_BAR_MIN = 70;
        private static final int EDIT_TEXT_MAX = 99990;
        private static final int EDIT_TEXT_MIN = 70;
        /**
         * The mile limits are in thousandths of a mile: 40 to 6000 on the seek bar, which is 0.04
         * to 6.00 miles.
         */
        private static final int SEEK_BAR_MAX_MILES = 6000;
        private static final int SEEK_BAR_MIN_MILES = 40;
        private static final int EDIT_TEXT_MAX_MILES = 99990;
        private static final int EDIT_TEXT_MIN_MILES = 40;
        /**
         * Scales between thousandths of a mile and displayed miles, for example 2000 / 1000 =
         * 2.00.
         */
        public static final float MULTIPLY_ORDER_MILES = 1000;

        private static final int DEFAULT_TARGET = 3500;
        private static final int DEFAULT_TARGET_MILES = 2000;
        private int mValue = DEFAULT_TARGET;
        private final int[] mActiveValues;
        private final String[] mActiveValuesStrings;
        private final int mSeekBarMin;
        private final int mSeekBarMax;
        private final int mEditTextMin;
        private final int mEditTextMax;
        private int mDistanceUnit = 0;

        /**
         * Any unit other than 1 uses the km setup. In mile mode the threshold labels come out as
         * "0.04", "2.00", "4.00" and "6.00", from 40, 6000 / 3 and 6000 × 2 / 3.
         */
        public DistanceStrategy(int unit) {
            mDistanceUnit = unit;
            mActiveValues = new int[4];
            mActiveValuesStrings = new String[4];
            switch (mDistanceUnit) {
                case 1: // mile
                    mValue = DEFAULT_TARGET_MILES;
                    mSeekBarMin = SEEK_BAR_MIN_MILES;
                    mSeekBarMax = SEEK_BAR_MAX_MILES;
                    mEditTextMin = EDIT_TEXT_MIN_MILES;
                    mEditTextMax = EDIT_TEXT_MAX_MILES;
                    mActiveValuesStrings[0] = String.format(Locale.getDefault(), "%3.2f", (float) mSeekBarMin / MULTIPLY_ORDER_MILES);
                    mActiveValuesStrings[1] = String.format(Locale.getDefault(), "%3.2f", (float) (mSeekBarMax / 3) / MULTIPLY_ORDER_MILES);
                    mActiveValuesStrings[2] = String.format(Locale.getDefault(), "%3.2f", (float) (mSeekBarMax * 2 / 3) / MULTIPLY_ORDER_MILES);
                    mActiveValuesStrings[3] = String.format(Locale.getDefault(), "%3.2f", (float) mSeekBarMax / MULTIPLY_ORDER_MILES);
                    break;
                default: // km
                    mValue = DEFAULT_TARGET;
                    mSeekBarMin = SEEK_BAR_MIN;
                    mSeekBarMax = SEEK_BAR_MAX;
                    mEditTextMin = EDIT_TEXT_MIN;
                    mEditTextMax = EDIT_TEXT_MAX;
                    mActiveValuesStrings[0] = String.format(Locale.getDefault(), "%3.2f", WellnessUtils.mToKm(mSeekBarMin));
                    mActiveValuesStrings[1] = String.format(Locale.getDefault(), "%3.2f", WellnessUtils.mToKm(mSeekBarMax / 3));
                    mActiveValuesStrings[2] = String.format(Locale.getDefault(), "%3.2f", WellnessUtils.mToKm(mSeekBarMax * 2 / 3));
                    mActiveValuesStrings[3] = String.format(Locale.getDefault(), "%3.2f", WellnessUtils.mToKm(mSeekBarMax));
                    break;
            }
            // The thresholds are in the same internal unit as mValue: [70, 3500, 7000, 10500] for
            // km and [40, 2000, 4000, 6000] for miles.
            mActiveValues[0] = mSeekBarMin;
            mActiveValues[1] = mSeekBarMax / 3;
            mActiveValues[2] = mSeekBarMax * 2 / 3;
            mActiveValues[3] = mSeekBarMax;
        }

        public int getDistanceUnit() {
            return mDistanceUnit;
        }

        @Override
        public int getImageResource() {
            return R.drawable.asus_zenfit_target_setup_icon_distance;
        }

        @Override
        public int getUnitTextResId() {
            int id = R.string.activity_distance_km_info_unit;
            switch (mDistanceUnit) {
                case 1: // mile
                    id = R.string.activity_distance_miles_info_unit;
                    break;
            }
            return id;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        @Override
        public int getMaxProgress() {
            // Both units give 150 steps: 10500 / 70 and 6000 / 40.
            return (int) Math.ceil(mSeekBarMax / mSeekBarMin);
        }

        @Override
        public String getProgressText() {
            String progressText = "";
            if (mValue > 0) {
                switch (mDistanceUnit) {
                    case 1: // mile
                        // For example, 2000 thousandths shows as "2.00" using the locale's decimal
                        // symbol.
                        progressText = String.format(Locale.getDefault(), "%3.2f", (float) mValue / MULTIPLY_ORDER_MILES);
                        break;
                    default: // km
                        progressText = String.format(Locale.getDefault(), "%3.2f", WellnessUtils.mToKm(mValue));
                        break;
                }
            }
            return progressText;
        }

        @Override
        public void setProgress(int progress) {
            if (progress <= 0) { // It is for rounding up.
                progress = 1;
            }
            // Progress 0 becomes 1, so the lowest seek bar distance is 70 m or 0.04 miles.
            mValue = progress * mSeekBarMin;
        }

        @Override
        public int getProgress() {
            return mValue >= mSeekBarMax ? getMaxProgress() : (int) Math.floor(mValue / mSeekBarMin);
        }

        @Override
        public void setValue(String value) {
            // If parsing fails, the value falls back to the minimum in display units: 0.07 for km
            // or 0.04 for miles.
            float defaultMin = (float) mEditTextMin / 1000.0f;
            if (value.isEmpty()) {
                mValue = 0;
            } else {
                switch (mDistanceUnit) {
                    case 1: // mile
                        // The cast truncates toward zero, so "1.234" miles becomes 1234 and
                        // "1.2345" becomes 1234.
                        mValue = (int)(DistanceStrategy.parseFloat(value, defaultMin) * MULTIPLY_ORDER_MILES);
                        break;
                    default:
                        mValue = (int)(WellnessUtils.kmToM(DistanceStrategy.parseFloat(value, defaultMin)));
                        break;
                }
            }
        }

        @Override
        public void setValue(int value) {
            mValue = value;
        }

        @Override
        public int getValue() {
            return mValue;
        }

        /**
         * Trims extra decimal digits and enforces the maximum. It returns null only when the
         * trimmed text equals the input and is within range. Otherwise it returns the replacement
         * string, and empty text comes back unchanged.
         */
        @Override
        public String getValidString(String value) {
            if (!value.isEmpty()) {
                char decimalSymbol = MetricUnitConvertHelper.getDecimalFormatSymbols();
                // For example, "3.505" becomes "3.50", which differs from the input, so "3.50" is
                // returned and shown.
                String newValue = trimAfterPoint(value, DEFAULT_TARGET_AFTER_DECIMAL_POINT, decimalSymbol);
                float newFloat = 0;
                try {
                    newFloat = parseFloat(newValue);
                } catch (Exception e) {
                    Log.e(TAG, "getValidString() parse exception: ", e);
                    // give the default value
                    newValue = String.format(Locale.getDefault(), "%3.2f", (float) mEditTextMin / 1000.0f);
                }
                switch (mDistanceUnit) {
                    case 1: // mile
                        // In mile mode, more than 99990 thousandths (above 99.99) is replaced with
                        // "99.99".
                        if (newFloat * MULTIPLY_ORDER_MILES > mEditTextMax) {
                            return String.format(Locale.getDefault(), "%3.2f", (float) mEditTextMax / MULTIPLY_ORDER_MILES);
                        }
                        break;
                }
                // This km-to-meter check runs after the mile check for both units. In km mode,
                // input above 99.99 km is replaced with the formatted maximum.
                if (WellnessUtils.kmToM(newFloat) > mEditTextMax) {
                    return String.format(Locale.getDefault(), "%3.2f", WellnessUtils.mToKm(mEditTextMax));
                } else if (newValue.equals(value)) {
                    return null; // input is in the valid range, so no need to change anything
                } else {
                    return newValue;
                }
            }
            return value;
        }

        /**
         * Removes only the one character just past the allowed decimal places, which covers text
         * that grows one keystroke at a time. For example, "1.234" with a maximum of 2 becomes
         * "1.23".
         */
        private String trimAfterPoint(String number, int maxCountAfterPoint, char decimalSymbol) {
            StringBuilder sb = new StringBuilder(number);
            int decimalSymbolPos = sb.indexOf(String.valueOf(decimalSymbol));
            // Text such as ".5", where the symbol is at position 0, is returned untrimmed.
            if (decimalSymbolPos <= 0) { // no decimal symbol or no integer part (.5 isn't allowed)
                return sb.toString();
            }
            int decimalCount = sb.length() - decimalSymbolPos - 1;
            if (decimalCount > maxCountAfterPoint) {
                sb.delete(decimalSymbolPos + maxCountAfterPoint + 1, decimalSymbolPos + maxCountAfterPoint + 2);
            }
            return sb.toString();
        }

        @Override
        public String[] getActiveValueStrings() {
            return mActiveValuesStrings;
        }

        @Override
        public boolean isBelowMinimum() {
            // The seek bar minimum, 70 or 40, is the threshold; in both units it equals the text
            // minimum.
            return mValue < mSeekBarMin;
        }

        @Override
        public float getValueRatio() {
            return (float) mValue / (float) mSeekBarMax;
        }

        @Override
        public void setValueByRatio(float ratio) {
            mValue = ratio <= 1 ? Math.round(mSeekBarMax * ratio) : mSeekBarMax;
        }

        @Override
        public int getActiveStringId() {
            return ActivityGoalSetupActivity.getActiveStringId(mValue, mActiveValues);
        }

        /**
         * Converts a meter goal into thousandths of a mile by scaling WellnessUtils.mToMiles by
         * 1000 and truncating.
         */
        public static int mToMiles(int m) {
            float km = m / 10500.0f;
            float miles = WellnessUtils.mToMiles(m);
            return (int) (miles * 1000);
        }

        /**
         * Converts thousandths of a mile to whole meters. Miles go to km, rounded to two decimals
         * by WellnessUtils.round, then to meters, and the result is truncated.
         */
        public static int milesToM(int miles) {
            float km = miles / 6000.0f;
            float imp = WellnessUtils.milesToKm(miles / 1000.0f);
            return (int) WellnessUtils.kmToM(WellnessUtils.round(imp, 2));
        }

        /**
         * When the locale's decimal symbol is a comma, dots are turned into commas, so "3.5"
         * parses as 3.5 with the locale's NumberFormat.
         */
        public static String replaceCommaIfNeeded(String value) {
            char decimalDotSymbol = MetricUnitConvertHelper.getDecimalFormatSymbols();
            if (decimalDotSymbol == ',') {
                // We only accept dot('.') in the value internally, so replace it.
                value = value.replace('.', ',');
            }
            return value;
        }

        /**
         * NumberFormat.parse reads from the start and may stop early, so "3.5x" gives 3.5. A
         * ParseException is thrown only when no number starts the text.
         */
        public static float parseFloat(String value) throws ParseException {
            NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
            String newValue = replaceCommaIfNeeded(value);
            Number number = format.parse(newValue);
            return number.floatValue();
        }

        /**
         * Same parsing as the throwing overload, but returns def when no number can be read.
         */
        public static float parseFloat(String value, float def) {
            NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
            float f = def;
            try {
                String newValue = replaceCommaIfNeeded(value);
                Number number = format.parse(newValue);
                f = number.floatValue();
            } catch (ParseException e) {
                Log.e(TAG, "parseFloat() parse exception: ", e);
                // if exception happens, just return default value
            }
            return f;
        }
    }

}
