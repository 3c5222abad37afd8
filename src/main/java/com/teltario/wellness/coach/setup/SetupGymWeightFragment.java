/*
 * Lets the user set a weight goal for a gym workout by typing a number and picking kg or lbs from
 * a wearable list. Each unit has its own WeightStrategy holding the value and its limits, and the
 * static mCurStrategy points at the active one. Typed text passes through the text watcher, which
 * validates it with the strategy and may rewrite the field. Scrolling the unit list converts the
 * value between units, and every change is reported to the host activity through onValueChanged.
 * EventBus commands either enable editing or reset the value to the unit's minimum.
 */
package com.teltario.wellness.coach.setup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.teltario.wellness.setting.SetupBaseFragment;
import com.teltario.wellness.utils.EBCommand;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps mLatestValue and mUnitLatestValue in step with what is shown, so the host activity always
 * receives the current value and unit.
 */
public class SetupGymWeightFragment extends SetupBaseFragment {

	private static final String TAG = SetupGymWeightFragment.class.getSimpleName();

	/**
	 * Unit index
	 */
	private static final int KG_INDEX = 0;
	private static final int LBS_INDEX = 1;

	/**
	 * Caps typed input at six characters, which leaves room for the largest limit, e.g. "2204.4"
	 * lbs or "999.9" kg.
	 */
	private static final int DEFAULT_TARGET_MAX_LEN = 6;
	/**
	 * Values are rounded to one digit after the decimal point, matching the "%3.1f" format used
	 * for display.
	 */
	private static final int DEFAULT_TARGET_AFTER_DECIMAL_POINT = 1;

	/**
	 * Target Value
	 */
	protected float mLatestValue = -1;
	/**
	 * Target Unit position and value in ListView
	 */
	protected int mUnitLatestPosition = -1;
	/**
	 * Equals mUnitLatestPosition, because unitValueArray stores each unit's own index.
	 */
	protected int mUnitLatestValue = -1;
	/**
	 * Target Unit value String in ListView
	 */
	protected TextView mUnitTextView;
	/**
	 * ListView
	 */
	protected WearableListView mUnitListView;
	/**
	 * ListView Adapter
	 */
	protected ListAdapter mUnitListAdapter;
	/**
	 * Target Value string and float
	 */
	protected EditText mWeightValueEditText;
	/**
	 * While true, the next central-position callback from the unit list only records the position
	 * and does not convert the value; the callback then clears the flag.
	 */
	private boolean initData = true;
	/**
	 * Cache input method manager
	 */
	public static InputMethodManager mInputMethodManager = null;

	/**
	 * The same watcher instance is removed and re-added around each programmatic setText, so that
	 * code-driven text changes skip validation.
	 */
	private MyTextWatcher mMyTextWatcher = null;

	private DataModel mDataModel;
	/**
	 * Keyed by KG_INDEX and LBS_INDEX; each unit keeps its own strategy instance, so its value
	 * survives switching units.
	 */
	private SparseArray<Strategy> mSpStrategy = null;

	private static class DataModel {
		/**
		 * Unit of measurement
		 */
		List<String> unitStringArray;
		/**
		 * Holds 0, 1, ... in parallel with unitStringArray, so a list position maps to a value
		 * equal to itself.
		 */
		List<Integer> unitValueArray;
	}

	/**
	 * Current strategy of weight edit text
	 */
	public static Strategy mCurStrategy = null;

	/**
	 * Encapsulates the value, parsing, formatting and limits of one input unit, so the fragment
	 * can swap units by swapping strategies.
	 */
	public static interface Strategy {

		public void setValue(final float value);

		public void setValue(final String valueOf);

		public float getValue();

		public String getString();

		/**
		 * Returns null when the text can stay as typed, otherwise the replacement text the field
		 * should show.
		 */
		public String getValidString(String beforeString);

		public float getMinimum();
	}

	/**
	 * Holds a weight in one unit, with limits from 1.0 to 999.9 kg, or the same limits converted
	 * to lbs.
	 */
	private static class WeightStrategy implements Strategy {

		private static final float DEFAULT_TARGET_KG = 10.0F;
		private static final float EDIT_TEXT_MIN_KG = (float) 1.0;
		private static final float EDIT_TEXT_MAX_KG = (float) 999.9;
		/**
		 * The lbs constants are derived from the kg ones and rounded to one decimal place, so both
		 * units cover the same physical range.
		 */
		private static final float DEFAULT_TARGET_LBS = kgToLbs(DEFAULT_TARGET_KG);
		private static final float EDIT_TEXT_MIN_LBS = kgToLbs(EDIT_TEXT_MIN_KG);
		private static final float EDIT_TEXT_MAX_LBS = kgToLbs(EDIT_TEXT_MAX_KG);

		private float mValue = DEFAULT_TARGET_KG;

		private final float mEditTextMin;
		private final float mEditTextMax;

		private int mWeightUnit = KG_INDEX;

		/**
		 * Any unit other than LBS_INDEX falls back to kilograms.
		 */
		WeightStrategy(int weightUnit) {
			mWeightUnit = weightUnit;
			switch (mWeightUnit) {
				case LBS_INDEX:
					mValue = DEFAULT_TARGET_LBS;
					mEditTextMin = EDIT_TEXT_MIN_LBS;
					mEditTextMax = EDIT_TEXT_MAX_LBS;
					break;
				case KG_INDEX:
				default:
					mValue = DEFAULT_TARGET_KG;
					mEditTextMin = EDIT_TEXT_MIN_KG;
					mEditTextMax = EDIT_TEXT_MAX_KG;
					break;
			}
		}

		@Override
		public void setValue(String value) {
			// Unparsable text falls back to the unit's minimum; empty text sets the value to 0,
			// which getString shows as an empty field.
			float def = mEditTextMin;

			if (value.isEmpty())
				mValue = 0;
			else
				mValue = WellnessUtils.round(WellnessUtils.parseFloat(value, def), DEFAULT_TARGET_AFTER_DECIMAL_POINT);
		}

		@Override
		public void setValue(float val) {
			mValue = val;
		}

		@Override
		public float getValue() {
			return mValue;
		}

		@Override
		public String getString() {
			// A value of zero or below formats as an empty string, so a cleared field stays
			// cleared when redrawn; 10 formats as "10.0".
			return (mValue > 0) ? String.format(Locale.getDefault(), "%3.1f", mValue) : "";
		}

		@Override
		public String getValidString(String value) {
			// An empty string is returned unchanged (not null), and callers handle it themselves
			// before calling here.
			if (!value.isEmpty()) {
				float float_value = 0.0F;
				char decSymbol = WellnessUtils.getDecimalFormatSymbols();
				String fValue = WellnessUtils.trimAfterPoint(value, 1, decSymbol);

				try {
					float_value = WellnessUtils.parseFloat(fValue);
				} catch (Exception e) {
					Log.e(TAG, "getValidString() parse exception: ", e);
					// On a parse failure float_value stays 0, so the max check cannot trigger, and
					// the field is normally rewritten to the minimum, e.g. "1.0" in kg.
					fValue = String.format(Locale.getDefault(), "%3.1f", mEditTextMin);
				}

				// Over-limit input is clamped to the formatted maximum, e.g. "1200" in kg becomes
				// "999.9".
				if (float_value > mEditTextMax) {
					value = String.format(Locale.getDefault(), "%3.1f", mEditTextMax);
				} else if (fValue.equals(value)) {
					value = null;
				} else {
					value = fValue;
				}
			}
			return value;
		}

		@Override
		public float getMinimum() {
			// Chosen by the same unit as mEditTextMin, so the result equals that field.
			float min = mEditTextMin;
			switch (mWeightUnit) {
				case LBS_INDEX:
					min = EDIT_TEXT_MIN_LBS;
					break;
				case KG_INDEX:
				default:
					min = EDIT_TEXT_MIN_KG;
					break;
			}
			return min;
		}

		/**
		 * Rounded to one decimal place so that converted values line up with the one-decimal
		 * display.
		 */
		private static float kgToLbs(float kg) {
			return WellnessUtils.round(WellnessUtils.kgToLbs(kg), 1);
		}

		private static float lbsToKg(float pounds) {
			return WellnessUtils.round(WellnessUtils.lbsToKg(pounds), 1);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration must be matched by the unregister in onDestroy; events then reach
		// onEventMainThread.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Editing stays off on each resume until a "command_enable_edit_text" event turns it on.
		enableClickable(false);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides any soft keyboard still open for the field when the page loses focus.
		if (mWeightValueEditText != null && mInputMethodManager != null)
			mInputMethodManager.hideSoftInputFromWindow(mWeightValueEditText.getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Must run before initDefaultValue, which reads the unit position and value loaded from
		// preferences here.
		initModelDataOptionsArray();
		View v = inflater.inflate(R.layout.key_value_for_setup, container, false);

		mWeightValueEditText = (EditText) v.findViewById(R.id.key_value);
		mUnitListView = (WearableListView) v.findViewById(R.id.unit_list_view);
		mUnitTextView = (TextView) v.findViewById(R.id.unit_text);

		// Cached in a static field so that enableClickable and onPause can use it.
		mInputMethodManager = (InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));

		mMyTextWatcher = new MyTextWatcher(this);
		mWeightValueEditText.addTextChangedListener(mMyTextWatcher);
		mWeightValueEditText.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(DEFAULT_TARGET_MAX_LEN)
		});

		// When an editor action such as done is pressed, a value below the unit's minimum
		// (including 0 from an empty field) is raised to that minimum, and editing is then
		// disabled.
		mWeightValueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (mCurStrategy != null) {
					float value = mCurStrategy.getValue();
					if (value < mCurStrategy.getMinimum()) {
						limitGoalValue();
					}
				}
				enableClickable(false);
				// Returning false leaves the system's default handling of the action in place.
				return false;
			}
		});
		// Set just before attaching the scroll listener, so the first central-position callback,
		// caused by scrollToPosition below, does not convert the restored value.
		initData = true;
		initDefaultValue();
		onValueChanged();
		/**
		 * Set ListView adapter
		 */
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
				// Ignores positions outside the unit list; within range, both the position and the
				// unit value are recorded, even during init.
				if (position >= 0 && position < mDataModel.unitValueArray.size()) {
					mUnitLatestPosition = position;
					mUnitLatestValue = mDataModel.unitValueArray.get(position);

					// Converting a value from lbs to kg, e.g. 22.0 lbs, uses lbsToKg and gives
					// about 10.0 kg, which becomes the new kg strategy value.
					if (!initData) {
						if (position == KG_INDEX) {
							/* convert unit */
							float lbsValue = mCurStrategy.getValue();
							mCurStrategy = mSpStrategy.get(KG_INDEX);
							mCurStrategy.setValue(WeightStrategy.lbsToKg(lbsValue));

						} else if (position == LBS_INDEX) {
							/* convert unit */
							float kgValue = mCurStrategy.getValue();
							mCurStrategy = mSpStrategy.get(LBS_INDEX);
							mCurStrategy.setValue(WeightStrategy.kgToLbs(kgValue));
						}

						// The watcher is detached so that this setText does not feed back into
						// validation and onValueChanged twice.
						mWeightValueEditText.removeTextChangedListener(mMyTextWatcher);
						mWeightValueEditText.setText(mCurStrategy.getString());
						mWeightValueEditText.addTextChangedListener(mMyTextWatcher);

						mLatestValue = mCurStrategy.getValue();
						onValueChanged();

					} else
						initData = false;
				}
			}
		});

		// Restores the saved unit; a negative position falls back to kg.
		if (mUnitListView != null)
			mUnitListView.scrollToPosition(((mUnitLatestPosition < 0) ? 0 : mUnitLatestPosition));

		return v;
	}

	@Override
	protected void initModelDataOptionsArray() {

		// Runs once per fragment instance; later view recreations keep the existing model and
		// adapter.
		if (mDataModel != null) {
			Log.d(TAG, "initModelDataOptionsArray(), already init.");
			return;
		}

		mDataModel = new DataModel();
		mDataModel.unitStringArray = new ArrayList<>();
		mDataModel.unitValueArray = new ArrayList<>();

		String[] unit = getUnitString();

		// Builds one entry per unit string, storing index k as that unit's value.
		for (int k = 0; k < unit.length; k++) {
			mDataModel.unitStringArray.add(unit[k]);
			mDataModel.unitValueArray.add(k);
		}

		mUnitListAdapter = new ListAdapter(mContext, mDataModel.unitStringArray, createAdapterArgs(true), Gravity.START | Gravity.CENTER_VERTICAL);

		final Activity activity = getActivity();
		if (activity != null) {
			// Restores the last saved weight (default 10.0) and unit position (default 0, kg) from
			// the same preference file used by the other goal pages.
			SharedPreferences pref = activity.getSharedPreferences("pref_workout_goal_position", Context.MODE_PRIVATE);
			if (pref != null) {
				mLatestValue = pref.getFloat("pref_key_gym_workout_weight_goal_value", 10.0f);
				mUnitLatestPosition = pref.getInt("pref_key_gym_workout_weight_unit_goal_position", 0);
				// The stored position indexes unitValueArray, so it must be 0 or 1.
				mUnitLatestValue = mDataModel.unitValueArray.get(mUnitLatestPosition);
			}
		}
	}

	@Override
	protected void updateUI(Integer value1, Integer value2, Integer value3) {

	}

	@Override
	protected String[] getUnitString() {
		return new String[]{
				mContext.getString(R.string.kg),
				mContext.getString(R.string.lbs)
		};
	}

	/**
	 * Notifies the host only when it implements SetupTargetValueAdapter; otherwise the change is
	 * only logged.
	 */
	private void onValueChanged() {
		Activity activity = getActivity();
		if (activity instanceof SetupGoalBaseFragment.SetupTargetValueAdapter) {
			SetupGoalBaseFragment.SetupTargetValueAdapter targetValueAdapter = (SetupGoalBaseFragment.SetupTargetValueAdapter) activity;
			// Passes -1 for the first two arguments, then the current weight and unit value.
			targetValueAdapter.onGymWorkoutValueChanged(-1, -1, mLatestValue, mUnitLatestValue);

		} else
			Log.w(TAG, "onValueChanged, activity: " + activity);
	}

	/**
	 * Holds the fragment weakly, so the watcher does not keep it alive; once the fragment is gone,
	 * edits are ignored.
	 */
	private class MyTextWatcher implements TextWatcher {
		private final WeakReference<SetupGymWeightFragment> mActivity;

		MyTextWatcher(SetupGymWeightFragment activity) {
			mActivity = new WeakReference<SetupGymWeightFragment>(activity);
		}

		@Override
		public void beforeTextChanged(CharSequence beforeString, int start,
				int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence afterString, int start,
				int before, int count) {
			String beforeString = null;
			SetupGymWeightFragment activity = mActivity.get();
			if (activity != null) {
				beforeString = afterString.toString();
				if (!beforeString.isEmpty()) {
					// The strategy decides whether the typed text needs rewriting (trimmed or
					// clamped) or can stay as typed.
					String modify = mCurStrategy.getValidString(beforeString);
					if (modify != null) {
						mCurStrategy.setValue(modify);

						activity.mWeightValueEditText.removeTextChangedListener(activity.mMyTextWatcher);
						String strNew = mCurStrategy.getString();
						activity.mWeightValueEditText.setText(strNew);
						// After the rewrite, the cursor moves to the end so that typing continues
						// after the corrected text.
						activity.mWeightValueEditText.setSelection(strNew.length());
						activity.mWeightValueEditText.addTextChangedListener(activity.mMyTextWatcher);

					} else {
						mCurStrategy.setValue(beforeString);
					}
				} else {
					// Empty text sets the value to 0 through the strategy, and 0 is reported as
					// the latest value.
					mCurStrategy.setValue(beforeString);
				}

				//set goal value
				mLatestValue = mCurStrategy.getValue();
				// Every keystroke, whether or not it was rewritten, pushes the current value to
				// the host.
				onValueChanged();
			}

		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}

	}

	/**
	 * Called on the main thread by EventBus for each EBCommand; commands other than the two
	 * handled here are ignored.
	 */
	public void onEventMainThread(EBCommand ebCommand) {

		if (ebCommand != null) {
			Log.d(TAG, "onEventMainThread(), ebCommand: " + ebCommand.command);
			if ("command_goal_value_limit".equals(ebCommand.command)) {
				limitGoalValue();
			} else if ("command_enable_edit_text".equals(ebCommand.command)) {
				enableClickable(true);
			}
		}
	}

	/**
	 * Creates fresh strategies for both units, then selects the one for the restored unit and
	 * loads the restored value into it. mUnitLatestPosition and mLatestValue must already be set.
	 */
	private void initDefaultValue() {
		mSpStrategy = new SparseArray<>();
		mSpStrategy.put(KG_INDEX, new WeightStrategy(KG_INDEX));
		mSpStrategy.put(LBS_INDEX, new WeightStrategy(LBS_INDEX));

		// mUnitLatestPosition is used directly as the SparseArray key.
		mCurStrategy = mSpStrategy.get(mUnitLatestPosition);
		mCurStrategy.setValue(mLatestValue);

		mWeightValueEditText.removeTextChangedListener(mMyTextWatcher);
		mWeightValueEditText.setText(mCurStrategy.getString());
		mWeightValueEditText.addTextChangedListener(mMyTextWatcher);
	}

	/**
	 * Resets the value to the active unit's minimum, e.g. 1.0 kg, and reports it. Any other unit
	 * position keeps the current strategy.
	 */
	private void limitGoalValue() {
		switch (mUnitLatestPosition) {
			case KG_INDEX:
				mCurStrategy = mSpStrategy.get(KG_INDEX);
				break;
			case LBS_INDEX:
				mCurStrategy = mSpStrategy.get(LBS_INDEX);
				break;
		}

		// getMinimum is read from the strategy just chosen, so the reset always uses the active
		// unit's limit.
		mCurStrategy.setValue(mCurStrategy.getMinimum());
		mWeightValueEditText.removeTextChangedListener(mMyTextWatcher);
		mWeightValueEditText.setText(mCurStrategy.getString());
		mWeightValueEditText.addTextChangedListener(mMyTextWatcher);

		mLatestValue = mCurStrategy.getValue();
		onValueChanged();
		// Editing ends after the reset, the same as after an editor action.
		enableClickable(false);
	}

	/**
	 * Turns editing of the field on or off; turning it on focuses the field and forces the soft
	 * keyboard open.
	 */
	private void enableClickable(boolean clickable) {
		if (mWeightValueEditText != null) {
			mWeightValueEditText.setClickable(clickable);
			mWeightValueEditText.setLongClickable(clickable);
			mWeightValueEditText.setEnabled(clickable);
			// Moves the cursor to the end in both cases, so re-enabled editing appends to the
			// existing value.
			mWeightValueEditText.setSelection(mWeightValueEditText.getText().length());
			if (clickable) {
				mWeightValueEditText.requestFocus();
				if (mInputMethodManager != null)
					mInputMethodManager.showSoftInput(mWeightValueEditText, InputMethodManager.SHOW_FORCED);
				else {
					// Fetches the input method manager lazily when no instance was cached before.
					mInputMethodManager = (InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
					mInputMethodManager.showSoftInput(mWeightValueEditText, InputMethodManager.SHOW_FORCED);
				}
			} else
				mWeightValueEditText.clearFocus();
		}
	}
}
