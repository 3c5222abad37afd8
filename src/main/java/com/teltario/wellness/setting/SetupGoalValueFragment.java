/*
 * Edits one activity goal value (steps, calories or distance in km or miles) on a wearable setup
 * screen and reports each change to the host activity. Four Strategy objects, held in mSpStrategy,
 * each parse, clamp and format the value for one goal type. The one in the static mCurStrategy
 * receives the typed text. After each change, updateStrategyValueByRatio moves the other three to
 * the same fraction of their own ranges, so switching goal type or unit keeps a proportional
 * value. EventBus commands switch the goal type, clamp the value or unlock the field, and the unit
 * list swaps between the two distance strategies. onCreateView must build the model, views and
 * text watcher before initDefaultValue runs, because it writes to the field.
 */
package com.teltario.wellness.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.EBCommand;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.ProfileHelper;
import com.teltario.wellness.utils.WellnessUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SetupGoalValueFragment extends SetupBaseFragment{
    private static final String TAG = SetupGoalValueFragment.class.getSimpleName();

    /**
     * Built once per fragment instance by initModelDataOptionsArray and kept when the view is
     * rebuilt, so unit labels and the adapter are reused.
     */
    private DataModel mDataModel;

    protected EditText mGoalValueEditText;

    protected WearableListView mUnitListView;
    protected SetupBaseFragment.ListAdapter mUnitListAdapter;
    protected TextView mUnitTextView;
    /**
     * Last value reported to the activity; onValueChanged turns it into meters for a distance goal
     * in miles.
     */
    protected int mLatestValue = -1;
    protected int mUnitLatestPosition = -1;
    /**
     * Equals the list position, because unitValueArray holds 0..n-1; 1 means miles.
     */
    protected int mUnitLatestValue = -1;

    /**
     * Static, so one input manager is shared by every instance; enableClickable fetches it again
     * if it is still null.
     */
    public static InputMethodManager mInputMethodManager = null;

    /**
     * True until the unit list's first central-position callback after onCreateView, so that first
     * callback only records the position and does not convert the value.
     */
    private boolean initData = true;

    /**
     * Character cap for the field, so a steps entry can reach six digits (for example 150000) and
     * is then clamped to 99999 by StepsStrategy.
     */
    private static final int DEFAULT_TARGET_MAX_LEN = 6;
    /**
     * Digits kept after the decimal separator when a distance entry is trimmed.
     */
    private static final int DEFAULT_TARGET_AFTER_DECIMAL_POINT = 2;

    private MyTextWatcher mMyTextWatcher = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy; while registered, commands arrive in
        // onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field stays locked on every resume until a command_enable_edit_text event arrives.
        enableClickable(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any keyboard opened by enableClickable(true) so it does not outlive the screen.
        if (mGoalValueEditText != null && mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(mGoalValueEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Must run first: initDefaultValue reads mDataModel.unitValueArray, and the adapter is set
        // on the list below.
        initModelDataOptionsArray();
        initData = true;

        View v = inflater.inflate(R.layout.key_value_for_setup, container, false);

        mGoalValueEditText = (EditText)v.findViewById(R.id.key_value);
        mUnitListView = (WearableListView) v.findViewById(R.id.unit_list_view);
        mUnitTextView = (TextView) v.findViewById(R.id.unit_text);

        // Fetched here so onPause and enableClickable can use it later.
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        mMyTextWatcher = new MyTextWatcher(this);
        mGoalValueEditText.addTextChangedListener(mMyTextWatcher);
        // Only length is limited here; digit, range and decimal checks are left to the strategy
        // inside the watcher.
        mGoalValueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DEFAULT_TARGET_MAX_LEN)});

        mGoalValueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Confirming a value under the strategy minimum (for example 40 steps against 100)
                // resets it through limitGoalValue before the field is locked.
                if(mCurStrategy != null && mCurStrategy.getValue() < mCurStrategy.getMinimum()) {
                    limitGoalValue();
                }
                enableClickable(false);
                // Returning false leaves the editor action unconsumed.
                return false;
            }
        });

        // Needs mGoalValueEditText and mMyTextWatcher set up, because
        // updateStrategyValueByRatio(..., true) swaps the listener and writes the field text.
        initDefaultValue();
        onValueChanged();

        mUnitListView.setAdapter(mUnitListAdapter);

        mUnitListView.addOnScrollListener(new WearableListView.OnScrollListener() {

            @Override
            public void onScroll(int i) {

            }

            @Override
            public void onAbsoluteScrollChange(int i) {

            }

            @Override
            public void onScrollStateChanged(int i) {

            }

            @Override
            public void onCentralPositionChanged(int position) {
                Log.d(TAG, "onUnitCentralPositionChanged: " + position);
                // Ignores positions outside the two units.
                if (position < 0 || position >= mDataModel.unitValueArray.size()) {
                    return;
                }

                mUnitLatestPosition = position;
                mUnitLatestValue = mDataModel.unitValueArray.get(position);
                // The position is stored even on the skipped first callback, so a later goal-type
                // change picks the right distance strategy.
                if(initData == false) {
                    // Km chosen: the mile strategy holds thousandths of a mile (2000 means 2.00
                    // miles), so milesToM turns it into meters, which the km strategy stores as
                    // is.
                    if(position == 0) {
                        int mile = mCurStrategy.getValue();
                        mCurStrategy = mSpStrategy.get(DISTANCE_KM);
                        mCurStrategy.setValue(DistanceStrategy.milesToM(mile));
                    }else if(position == 1) {
                        int km = mCurStrategy.getValue();
                        mCurStrategy = mSpStrategy.get(DISTANCE_MILE);
                        mCurStrategy.setValue(km);
                    }

                    // Re-spreads the converted value to the other strategies and rewrites the
                    // field in the new unit without firing the watcher.
                    updateStrategyValueByRatio(mCurStrategy, mCurStrategy.getValueRatio(), true);

                    mLatestValue = mCurStrategy.getValue();
                    onValueChanged();
                }else{
                    initData = false;
                }
            }
        });
        // Shows the profile's distance unit, or km when none was loaded; this is the scroll whose
        // callback initData consumes.
        if(mUnitListView != null) mUnitListView.scrollToPosition(mUnitLatestPosition < 0 ? 0 : mUnitLatestPosition);

        return v;
    }

    @Override
    protected void initModelDataOptionsArray() {
        // Guard so a rebuilt view does not add duplicate unit entries.
        if (mDataModel != null) {
            Log.d(TAG, "initModelDataOptionsArray(), already init.");
        } else {
            mDataModel = new DataModel();
            mDataModel.unitStringArray = new ArrayList<>();
            mDataModel.unitValueArray = new ArrayList<>();

            String[] unit = getUnitString();
            for(int i=0; i<unit.length; i++) {
                mDataModel.unitStringArray.add(unit[i]);
                // The value stored for each unit is its index, so position and value always match.
                mDataModel.unitValueArray.add(i);
            }
            mUnitListAdapter = new SetupBaseFragment.ListAdapter (mContext,
                    mDataModel.unitStringArray,
                    createAdapterArgs(true),
                    Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    protected void updateUI(Integer pList, Integer pText, Integer p) {
        if (pList != null) {
            mUnitListView.setVisibility(pList);
        }

        if (pText != null) {
            mUnitTextView.setVisibility(pText);
        }
    }

    @Override
    protected String[] getUnitString() {
        return new String[]{
                mContext.getString(R.string.km),
                mContext.getString(R.string.miles)
        };
    }

    private void onValueChanged() {
        Activity activity = getActivity();
        // Reports only when the host activity implements SetupValueListAdapter; otherwise the
        // change is just logged.
        if (activity instanceof SetupValueListAdapter) {
            // distance goal (type 3) with the mile unit (value 1)
            if(mGoalType == 3 && mUnitLatestValue == 1){
                // Overwrites mLatestValue with the meter value, so the activity receives meters
                // for distance in either unit.
                mLatestValue = DistanceStrategy.milesToM(mLatestValue);
            }
            ((SetupValueListAdapter)activity).onValueChanged(-1, -1, mLatestValue, mUnitLatestValue);
        } else {
            Log.w(TAG, "onValueChanged, activity: " + activity);
        }
    }

    private int mGoalType = 0;
    /**
     * EventBus calls this on the main thread because of its name, so views can be touched
     * directly.
     */
    public void onEventMainThread(EBCommand ebCommand) {
        if(ebCommand != null) {
            Log.d(TAG, "onEventMainThread(), ebCommand: " + ebCommand.command);
            if("command_change_goal_type".equals(ebCommand.command)){
                mGoalType = (int)ebCommand.param;
                // Goal types other than 0, 1 and 3 keep the current strategy, and the value is
                // re-sent unchanged.
                switch (mGoalType){
                    case 0: // steps
                        updateUI(View.GONE, View.VISIBLE, null);
                        mUnitTextView.setText(R.string.steps);
                        mCurStrategy = mSpStrategy.get(STRATEGY_STEPS);
                        break;
                    case 1: // calories
                        updateUI(View.GONE,View.VISIBLE, null);
                        mUnitTextView.setText(R.string.calories_unit);
                        mCurStrategy = mSpStrategy.get(STRATEGY_CALORIES);
                        break;
                    case 3: // distance
                        updateUI(View.VISIBLE,View.GONE, null);
                        // If the stored unit position is neither 0 nor 1, the current strategy
                        // stays in use.
                        if(mUnitLatestPosition == 0) {
                            mCurStrategy = mSpStrategy.get(DISTANCE_KM);
                        }else if(mUnitLatestPosition == 1) {
                            mCurStrategy = mSpStrategy.get(DISTANCE_MILE);
                        }

                        break;
                }

                // The new strategy already holds a value proportional to the old one, because
                // every edit spreads the ratio.
                mLatestValue = mCurStrategy.getValue();

                // The listener is detached while writing, so setText does not run the watcher and
                // spread the value again.
                mGoalValueEditText.removeTextChangedListener(mMyTextWatcher);
                mGoalValueEditText.setText(mCurStrategy.getString());
                mGoalValueEditText.addTextChangedListener(mMyTextWatcher);

                onValueChanged();
            }else if("command_goal_value_limit".equals(ebCommand.command)) {
                limitGoalValue();
            }else if("command_enable_edit_text".equals(ebCommand.command)) {
                enableClickable(true);
            }
        }
    }

    private static final int STRATEGY_STEPS = 0;
    private static final int STRATEGY_CALORIES = 1;
    private static final int DISTANCE_KM = 2;
    private static final int DISTANCE_MILE = 3;
    private SparseArray<Strategy> mSpStrategy = null;
    public static Strategy mCurStrategy = null;

    /**
     * Validates every text change through mCurStrategy, stores the value, spreads it to the other
     * strategies and reports it.
     */
    private class MyTextWatcher implements TextWatcher {

        /**
         * Held weakly so the watcher keeps no strong reference to the fragment; a cleared
         * reference makes each change a no-op.
         */
        private final WeakReference<SetupGoalValueFragment> mActivity;

        MyTextWatcher(SetupGoalValueFragment activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            SetupGoalValueFragment activity = mActivity.get();
            if(activity == null) return;

            String afterText = s.toString();

            // Empty text stores 0; getString then gives "" so the field stays empty, and the other
            // strategies drop to the 1/150 floor ratio.
            if(!afterText.isEmpty()) {
                // getValidString returns null when the text is acceptable as typed, or a
                // replacement such as "99999" for a steps entry of 123456.
                String validString = mCurStrategy.getValidString(afterText);
                if(validString != null) {
                    mCurStrategy.setValue(validString);

                    // The replacement is written with the listener removed to avoid recursing into
                    // this method, and the cursor is put back at the end.
                    activity.mGoalValueEditText.removeTextChangedListener(activity.mMyTextWatcher);
                    final String finalAfterText = mCurStrategy.getString();
                    activity.mGoalValueEditText.setText(finalAfterText);
                    activity.mGoalValueEditText.setSelection(finalAfterText.length());
                    activity.mGoalValueEditText.addTextChangedListener(activity.mMyTextWatcher);
                }else{
                    // Accepted text is parsed into the strategy's internal unit without rewriting
                    // the field, so the user's typing is kept.
                    mCurStrategy.setValue(afterText);
                }
            }else{
                mCurStrategy.setValue(afterText);
            }

            // false: the field already shows what the user typed, so it is not rewritten.
            activity.updateStrategyValueByRatio(mCurStrategy, mCurStrategy.getValueRatio(), false);

            mLatestValue = mCurStrategy.getValue();

            onValueChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Builds the four strategies, then loads the saved goal and unit and picks the strategy that
     * matches the goal type.
     */
    private void initDefaultValue() {
        mSpStrategy = new SparseArray<>();
        mSpStrategy.put(STRATEGY_STEPS, new StepsStrategy());
        mSpStrategy.put(STRATEGY_CALORIES, new CaloriesStrategy());
        mSpStrategy.put(DISTANCE_KM, new DistanceStrategy(0));
        mSpStrategy.put(DISTANCE_MILE, new DistanceStrategy(1));

        mGoalType = ProfileHelper.getActivityGoalType(getContext());
        // The saved goal is read from getStepgoal for every goal type; for distance it is treated
        // as meters by setValue(int).
        final int value = mProfileModel.getStepgoal();
        mLatestValue = value;
        mUnitLatestPosition = mProfileModel.getDistanceUnit();
        // Throws if the stored unit is outside 0..1, since only two entries exist.
        mUnitLatestValue = mDataModel.unitValueArray.get(mUnitLatestPosition);
        switch (mGoalType){
            case 1: // calories
                mCurStrategy = mSpStrategy.get(STRATEGY_CALORIES);
                break;
            case 3: // distance
                if(mUnitLatestPosition == 0) {
                    mCurStrategy = mSpStrategy.get(DISTANCE_KM);
                }else if(mUnitLatestPosition == 1) {
                    mCurStrategy = mSpStrategy.get(DISTANCE_MILE);
                }
                break;
            default:
                mCurStrategy = mSpStrategy.get(STRATEGY_STEPS);
                break;
        }
        // For the mile strategy this converts meters to thousandths of a mile; the others store
        // the value as is.
        mCurStrategy.setValue(value);
        mLatestValue = mCurStrategy.getValue();

        // Seeds the other three strategies from the saved goal and shows it in the field.
        updateStrategyValueByRatio(mCurStrategy, mCurStrategy.getValueRatio(), true);

        // The unit list is shown only for distance; otherwise the fixed unit label is shown.
        updateUI(mGoalType == 3 ? View.VISIBLE : View.GONE, mGoalType == 3 ? View.GONE : View.VISIBLE, null);
    }

    private void updateStrategyValueByRatio(Strategy curStrategy, float valueRatio, boolean bUpdateGoalValueEditText) {
        // Floor ratio: 1/150 of each range is exactly each minimum (15000/150 = 100 steps, 750/150
        // = 5 kcal, 10500/150 = 70 m, 6000/150 = 40 thousandths of a mile).
        float fix = 1.0f/150.0f;
        // Looks strategies up by key with i, which works because the keys are exactly 0..3.
        for(int i=0; i<mSpStrategy.size(); i++) {
            Strategy strategy = mSpStrategy.get(i);
            if(strategy == curStrategy) continue;
            // Example: 5000 steps gives 5000/15000 = 1/3, so calories become 250, km 3500 m and
            // miles 2000; ratios above 1 cap at each range maximum.
            strategy.setValueByRatio(valueRatio >= fix ? valueRatio : fix);
        }

        if(bUpdateGoalValueEditText) {
            mGoalValueEditText.removeTextChangedListener(mMyTextWatcher);
            mGoalValueEditText.setText(mCurStrategy.getString());
            mGoalValueEditText.addTextChangedListener(mMyTextWatcher);
        }
    }

    /**
     * Resets the current value to its minimum, shows it, spreads it and reports it.
     */
    private void limitGoalValue(){
        switch (mGoalType){
            case 3: // distance
                // For distance, 70 goes through setValue(int), so the mile strategy reads it as
                // meters and converts it into thousandths of a mile.
                mCurStrategy.setValue(70);
                break;
            default:
                mCurStrategy.setValue(mCurStrategy.getMinimum());
                break;
        }

        mGoalValueEditText.removeTextChangedListener(mMyTextWatcher);
        mGoalValueEditText.setText(mCurStrategy.getString());
        mGoalValueEditText.addTextChangedListener(mMyTextWatcher);

        updateStrategyValueByRatio(mCurStrategy, mCurStrategy.getValueRatio(), false);

        mLatestValue = mCurStrategy.getValue();

        onValueChanged();
    }

    /**
     * Locks or unlocks the value field; unlocking also focuses it and forces the soft keyboard up.
     */
    private void enableClickable(boolean enable) {
        if(mGoalValueEditText != null) {
            mGoalValueEditText.setClickable(enable);
            mGoalValueEditText.setLongClickable(enable);
            mGoalValueEditText.setEnabled(enable);
            // Cursor goes to the end of the text in both states.
            mGoalValueEditText.setSelection(mGoalValueEditText.getText().length());
            if(enable) {
                //request focus and show keyboard
                mGoalValueEditText.requestFocus();
                if(mInputMethodManager != null) {
                    mInputMethodManager.showSoftInput(mGoalValueEditText, InputMethodManager.SHOW_FORCED);
                } else {
                    mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.showSoftInput(mGoalValueEditText, InputMethodManager.SHOW_FORCED);
                }
            } else {
                mGoalValueEditText.clearFocus();
            }
        }
    }

    /**
     * Each implementation keeps one int in its own internal unit: steps, kilocalories, meters, or
     * thousandths of a mile. The ratio methods map that int to a fraction of a base range, so
     * values can move between strategies.
     */
    public interface Strategy{
        void setValue(String value);

        void setValue(int value);

        int getValue();

        String getString();

        String getValidString(String raw);

        float getValueRatio();

        void setValueByRatio(float ratio);

        int getMinimum();
    }

    /**
     * Steps: editable range is 100..99999, and ratio scale runs up to 15000; the default 5000 is
     * one third of that scale.
     */
    private static class StepsStrategy implements Strategy{
        private static final int DEFAULT_TARGET = 5000;
        private static final int BASE_MAX = 15000;
        private static final int EDIT_TEXT_MAX = 99999;
        private static final int EDIT_TEXT_MIN = 100;
        private int mValue = DEFAULT_TARGET;

        @Override
        public void setValue(String value) {
            // Empty text becomes 0; non-empty text must already be digits, which the watcher
            // checks first through getValidString.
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
        public String getString() {
            // Values of 0 or below show as empty text.
            return mValue > 0 ? String.format(Locale.getDefault(), "%d", mValue) : "";
        }

        @Override
        public String getValidString(String raw) {
            if(!raw.isEmpty()) {
                // Text that does not match the digit pattern is replaced by the minimum, 100; six
                // digits cannot overflow parseInt.
                if(!WellnessUtils.PATTERN_DIGITS.matcher(raw).matches()) {
                    raw = String.valueOf(EDIT_TEXT_MIN);
                } else if(Integer.parseInt(raw) > EDIT_TEXT_MAX) {
                    raw = String.valueOf(EDIT_TEXT_MAX);
                } else {
                    raw = null;
                }
            }
            return raw;
        }

        @Override
        public float getValueRatio() {
            return mValue/(float)BASE_MAX;
        }

        @Override
        public void setValueByRatio(float ratio) {
            // Ratio 0.5 gives round(7500) = 7500; above 1 the value sticks at 15000.
            mValue = ratio <= 1.0f ? Math.round(ratio*BASE_MAX) : BASE_MAX;
        }

        @Override
        public int getMinimum() {
            return EDIT_TEXT_MIN;
        }
    }

    /**
     * Calories work like StepsStrategy with an editable range of 5..9999 and a ratio scale of 750;
     * the default 250 is one third.
     */
    private static class CaloriesStrategy implements Strategy{

        private static final int DEFAULT_TARGET = 250;
        private static final int BASE_MAX = 750;
        private static final int EDIT_TEXT_MAX = 9999;
        private static final int EDIT_TEXT_MIN = 5;
        private int mValue = DEFAULT_TARGET;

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
        public String getString() {
            return mValue > 0 ? String.format(Locale.getDefault(), "%d", mValue) : "";
        }

        @Override
        public String getValidString(String raw) {
            if(!raw.isEmpty()) {
                if(!WellnessUtils.PATTERN_DIGITS.matcher(raw).matches()) {
                    raw = String.valueOf(EDIT_TEXT_MIN);
                } else if(Integer.parseInt(raw) > EDIT_TEXT_MAX) {
                    raw = String.valueOf(EDIT_TEXT_MAX);
                } else {
                    raw = null;
                }
            }
            return raw;
        }

        @Override
        public float getValueRatio() {
            return mValue/(float)BASE_MAX;
        }

        @Override
        public void setValueByRatio(float ratio) {
            mValue = ratio <= 1.0f ? Math.round(ratio*BASE_MAX) : BASE_MAX;
        }

        @Override
        public int getMinimum() {
            return EDIT_TEXT_MIN;
        }

    }

    /**
     * Distance in km or miles. mValue holds meters for km (unit 0) and thousandths of a mile for
     * miles (unit 1), so 2000 in miles mode shows as "2.00". Minimums are 70 m or 0.04 miles, and
     * the maximum shown is 99.99 in either unit.
     */
    private static class DistanceStrategy implements Strategy{
        private static final int DEFAULT_TARGET_KM = 3500;
        private static final int DEFAULT_TARGET_MILE = 2000;
        private static final int BASE_MAX_KM = 10500;
        private static final int BASE_MAX_MILE = 6000;
        private static final float MULTIPLY_ORDER_MILE = 1000;
        private static final int EDIT_TEXT_MAX_MILE = 99990;
        private static final int EDIT_TEXT_MAX_KM = 99990;
        private static final int EDIT_TEXT_MIN_MILE = 40;
        private static final int EDIT_TEXT_MIN_KM = 70;
        private int mValue = DEFAULT_TARGET_KM;
        // 0: km, 1: miles
        private int mDistanceUnit = 0;
        private final int mEditTextMin;
        private final int mEditTextMax;

        /**
         * Any unit other than 1 is treated as km.
         */
        DistanceStrategy(int distanceUnit) {
            mDistanceUnit = distanceUnit;
            switch (mDistanceUnit) {
                case 1:
                    mValue = DEFAULT_TARGET_MILE;
                    mEditTextMin = EDIT_TEXT_MIN_MILE;
                    mEditTextMax = EDIT_TEXT_MAX_MILE;
                    break;
                default:
                    mValue = DEFAULT_TARGET_KM;
                    mEditTextMin = EDIT_TEXT_MIN_KM;
                    mEditTextMax = EDIT_TEXT_MAX_KM;
                    break;
            }
        }

        @Override
        public void setValue(String value) {
            // def is the minimum in display units (0.07 km or 0.04 miles), passed to
            // WellnessUtils.parseFloat as the default.
            float def = mEditTextMin/MULTIPLY_ORDER_MILE;
            if(value.isEmpty()) {
                mValue = 0;
            } else {
                switch (mDistanceUnit) {
                    case 1:
                        // Example: "1.5" in miles mode becomes 1500 thousandths of a mile.
                        mValue = (int) (WellnessUtils.parseFloat(value, def) * MULTIPLY_ORDER_MILE);
                        break;
                    default:
                        mValue = (int)WellnessUtils.kmToM(WellnessUtils.parseFloat(value, def));
                        break;
                }
            }
        }

        @Override
        public void setValue(int value) {
            switch (mDistanceUnit) {
                case 1:
                    // setValue(int) always takes meters; the mile strategy converts them so
                    // getString can divide by 1000.
                    mValue = mToMiles(value);
                    break;
                default:
                    mValue = value;
                    break;
            }
        }

        @Override
        public int getValue() {
            return mValue;
        }

        @Override
        public String getString() {
            String value;

            if(mValue > 0) {
                switch (mDistanceUnit) {
                    case 1:
                        // Both units print with two decimals in the default locale, so the
                        // separator follows the device locale.
                        value = String.format(Locale.getDefault(), "%3.2f", (float)mValue/MULTIPLY_ORDER_MILE);
                        break;
                    default:
                        value = String.format(Locale.getDefault(), "%3.2f", WellnessUtils.mToKm(mValue));
                        break;
                }
            } else {
                value = "";
            }

            return value;
        }

        @Override
        public String getValidString(String raw) {
            if(!raw.isEmpty()) {
                char decimalSeparator = WellnessUtils.getDecimalFormatSymbols();
                // Cuts the text to two decimals using the locale's separator; the result differs
                // from raw when extra digits were cut.
                String afterTrim = WellnessUtils.trimAfterPoint(raw, DEFAULT_TARGET_AFTER_DECIMAL_POINT, decimalSeparator);
                float parseValue = 0;
                try {
                    parseValue = WellnessUtils.parseFloat(afterTrim);
                } catch (Exception e) {
                    Log.e(TAG, "getValidString() parse exception: ", e);
                    // On a parse failure, the minimum becomes the replacement text and parseValue
                    // stays 0, so the range checks below pass.
                    afterTrim = String.format(Locale.getDefault(), "%3.2f", mEditTextMin/MULTIPLY_ORDER_MILE);
                }
                switch (mDistanceUnit) {
                    case 1:
                        // Miles over 99.99 are replaced by "99.99" at once.
                        if(parseValue * MULTIPLY_ORDER_MILE > mEditTextMax) {
                            raw = String.format(Locale.getDefault(),"%3.2f", mEditTextMax/MULTIPLY_ORDER_MILE);
                            return raw;
                        }
                        break;
                    default:
                        break;
                }
                // Km entries over 99990 m are replaced by 99.99 km; mile entries reaching here are
                // at most 99.99, so this branch does not fire for them.
                if(WellnessUtils.kmToM(parseValue) > mEditTextMax) {
                    raw = String.format(Locale.getDefault(), "%3.2f", WellnessUtils.mToKm(mEditTextMax));
                } else if(afterTrim.equals(raw)) {
                    raw = null;
                } else {
                    raw = afterTrim;
                }
            }
            return raw;
        }

        @Override
        public float getValueRatio() {
            float ratio;
            switch (mDistanceUnit){
                case 1:
                    // Ratio scale is 6 miles (6000) or 10.5 km (10500 m); both defaults are one
                    // third of their scale.
                    ratio = mValue/(float)BASE_MAX_MILE;
                    break;
                default:
                    ratio = mValue/(float)BASE_MAX_KM;
                    break;
            }
            return ratio;
        }

        @Override
        public void setValueByRatio(float ratio) {
            switch (mDistanceUnit){
                case 1:
                    mValue = ratio <= 1.0f ? Math.round(ratio*BASE_MAX_MILE) : BASE_MAX_MILE;
                    break;
                default:
                    mValue = ratio <= 1.0f ? Math.round(ratio*BASE_MAX_KM) : BASE_MAX_KM;
                    break;
            }
        }

        @Override
        public int getMinimum() {
            // Returned in internal units: 40 thousandths of a mile or 70 m.
            int minimum;
            switch (mDistanceUnit){
                case 1:
                    minimum = EDIT_TEXT_MIN_MILE;
                    break;
                default:
                    minimum = EDIT_TEXT_MIN_KM;
                    break;
            }
            return minimum;
        }

        private int mToMiles(int m) {
            float ratio = m/(float)BASE_MAX_KM;
            // Meters to miles via WellnessUtils, then times 1000 to get this strategy's
            // thousandths.
            return (int)(WellnessUtils.mToMiles(m) * MULTIPLY_ORDER_MILE);
        }

        private static int milesToM(int miles) {
            float ratio = miles/(float)BASE_MAX_MILE;
            // Thousandths of a mile become miles (2000 gives 2.0), then km rounded to two
            // decimals, then meters; static so the unit-list callback can use it.
            float savedMile = WellnessUtils.round(WellnessUtils.milesToKm((float)(miles/MULTIPLY_ORDER_MILE)), 2);

            return (int)WellnessUtils.kmToM(savedMile);
        }
    }

    /**
     * Unit labels for the list adapter and the matching unit values, kept in the same order.
     */
    private class DataModel {
        List<String> unitStringArray;
        List<Integer> unitValueArray;
    }

}
