/*
 * Shows one day's sleep summary as a pager tab: a date picker picks a time range, the range goes
 * to the sleep info repository, and the reply is turned into SleepData and written into the
 * summary rows, the bar chart and the detail rows. onCreateView must run first, because it builds
 * every view, fills them with "--" placeholders, creates the repository and callback, and then
 * requests data for the picker's current range if it has one. Each request stores a code in
 * mCurLoadDataRequestCode, and the callback ignores any reply whose code differs from the one
 * stored last. The callback holds the fragment weakly and falls back to placeholders whenever the
 * reply is empty or unusable.
 */
package com.teltario.wellness.sleep;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.activity.Utils;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.SleepInfoRepository;
import com.teltario.wellness.ga.GaTrackerHelper;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.widget.activity.NavigationDatePicker;
import com.teltario.wellness.widget.sleep.SleepDayBarChartView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SleepDayFragment extends Fragment
		implements SleepDetailFragment.MyFragmentPagerAdapter.IFragmentCallback {
	private static final String TAG = SleepDayFragment.class.getSimpleName();
	public static final int AWAKE = 0;
	public static final int LIGHT = 1;
	public static final int DEEP = 2;

	private Context mContext = null;
	private Resources mResources = null;

	private NavigationDatePicker mDatePicker = null;

	private SleepInfoRepository mSleepInfoRepository = null;
	private MyGetSleepInfoCallback mMyGetSleepInfoCallback = null;
	RelativeLayout mSummaryQuality = null;
	RelativeLayout mSummaryDuration = null;
	RelativeLayout mSummaryEfficiency = null;
	TextView mTitleQualityGrade = null;
	TextView mQualityPercentage = null;
	TextView mPercentageSuffix = null;
	TextView mDurationHour = null;
	TextView mDurationMinute = null;
	TextView mEfficiencyPercentage = null;
	RelativeLayout mDetailDeepSleep = null;
	RelativeLayout mDetailLightSleep = null;
	RelativeLayout mDetailAwakeningTimes = null;
	RelativeLayout mDetailSleepLatency = null;
	TextView mDeepSleepHour = null;
	TextView mDeepSleepMinute = null;
	TextView mLightSleepHour = null;
	TextView mLightSleepMinute = null;
	TextView mAwakeningTimesValue = null;
	TextView mSleepLatencyValue = null;
	SleepDayBarChartView mSleepDayBarChartView = null;

	/**
	 * Code of the latest loadData request; replies carrying any other code are discarded, so a
	 * slow reply for an earlier date cannot overwrite a newer one.
	 */
	private int mCurLoadDataRequestCode = 0;

	private static final String MSG_PAGER_POSITION = "pager_position";
	private static final String MSG_PAGER_TITLE = "pager_title";

	/**
	 * Packs the pager position and title into the arguments bundle; SleepDetailFragment instead
	 * creates this class through Fragment.instantiate, which sets no arguments.
	 */
	public static SleepDayFragment newInstance(int position, String title) {
		SleepDayFragment fragment = new SleepDayFragment();

		Bundle args = new Bundle();
		args.putInt(MSG_PAGER_POSITION, position);
		args.putString(MSG_PAGER_TITLE, title);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The framework may call either overload depending on platform level, so both record the host
	 * context later passed to the date picker and to the repository request.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mContext = activity;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mContext = context;
	}

	/**
	 * Lets the date picker store its selection; onCreateView hands the saved bundle back to it so
	 * the recreated view reloads the same range. mDatePicker is only assigned in onCreateView, so
	 * this expects the view to have been created.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);

		mDatePicker.saveInstanceState(outState);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		mResources = getResources();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the framework attaches the returned view to the
		// container itself.
		View layout = inflater.inflate(R.layout.fragment_sleep_day, container, false);

		final LinearLayout llDatePicker = (LinearLayout)layout.findViewById(R.id.date_picker_navigation_layout);
		// Date changes come back through MyDateCallback, which calls loadData with the new range.
		mDatePicker = new NavigationDatePicker(mContext, getFragmentManager(), llDatePicker, 0, new MyDateCallback());
		mDatePicker.setSavedInstanceState(savedInstanceState);

		mSummaryQuality = (RelativeLayout)layout.findViewById(R.id.summary_quality);
		final TextView titleQuality = (TextView)mSummaryQuality.findViewById(R.id.summary_title_normal);
		titleQuality.setText(R.string.title_quality);
		mTitleQualityGrade = (TextView)mSummaryQuality.findViewById(R.id.summary_title_highlight);
		mQualityPercentage = (TextView)mSummaryQuality.findViewById(R.id.summary_content_highlight_1);
		mPercentageSuffix = (TextView)mSummaryQuality.findViewById(R.id.summary_content_normal_1);
		// Suffix shown after the quality score; updateDataOnUi hides it for scores of 100 or more.
		mPercentageSuffix.setText("/100");

		mSummaryDuration = (RelativeLayout)layout.findViewById(R.id.summary_duration);
		final ImageView durationIndicator = (ImageView)mSummaryDuration.findViewById(R.id.indicator);
		// Summary rows hide the indicator, while the detail rows below tint theirs with a per-row
		// color.
		durationIndicator.setVisibility(View.GONE);
		final TextView titleDuration = (TextView)mSummaryDuration.findViewById(R.id.title_primary);
		titleDuration.setText(R.string.title_duration);
		mDurationHour = (TextView)mSummaryDuration.findViewById(R.id.content_highlight_1);
		final TextView symbolHour = (TextView)mSummaryDuration.findViewById(R.id.content_normal_1);
		symbolHour.setText(R.string.symbol_hour);
		mDurationMinute = (TextView)mSummaryDuration.findViewById(R.id.content_highlight_2);
		// Duration rows show both an hour and a minute field, whereas efficiency, awakening and
		// latency rows use only the first value field.
		mDurationMinute.setVisibility(View.VISIBLE);
		final TextView symbolMinute = (TextView)mSummaryDuration.findViewById(R.id.content_normal_2);
		symbolMinute.setText(R.string.symbol_minute);
		symbolMinute.setVisibility(View.VISIBLE);

		mSummaryEfficiency = (RelativeLayout)layout.findViewById(R.id.summary_efficiency);
		final ImageView efficiencyIndicator = (ImageView)mSummaryEfficiency.findViewById(R.id.indicator);
		efficiencyIndicator.setVisibility(View.GONE);
		final TextView titleEfficiency = (TextView)mSummaryEfficiency.findViewById(R.id.title_primary);
		titleEfficiency.setText(R.string.title_sleep_efficiency);
		mEfficiencyPercentage =(TextView)mSummaryEfficiency.findViewById(R.id.content_highlight_1);
		final TextView symbolPercentage = (TextView)mSummaryEfficiency.findViewById(R.id.content_normal_1);
		symbolPercentage.setText("%");

		mSleepDayBarChartView = (SleepDayBarChartView)layout.findViewById(R.id.bar_chart);

		mDetailDeepSleep = (RelativeLayout)layout.findViewById(R.id.detail_deep_sleep);
		final ImageView deepSleepIndicator = (ImageView)mDetailDeepSleep.findViewById(R.id.indicator);
		deepSleepIndicator.setColorFilter(getResources().getColor(R.color.indicator_deep_sleep));
		final TextView titleDeepSleep = (TextView)mDetailDeepSleep.findViewById(R.id.title_primary);
		titleDeepSleep.setText(R.string.title_deep_sleep);
		mDeepSleepHour = (TextView)mDetailDeepSleep.findViewById(R.id.content_highlight_1);
		final TextView deepSleepHourSymbol = (TextView)mDetailDeepSleep.findViewById(R.id.content_normal_1);
		deepSleepHourSymbol.setText(R.string.symbol_hour);
		mDeepSleepMinute = (TextView)mDetailDeepSleep.findViewById(R.id.content_highlight_2);
		mDeepSleepMinute.setVisibility(View.VISIBLE);
		final TextView deepSleepMinuteSymbol = (TextView)mDetailDeepSleep.findViewById(R.id.content_normal_2);
		deepSleepMinuteSymbol.setText(R.string.symbol_minute);
		deepSleepMinuteSymbol.setVisibility(View.VISIBLE);

		mDetailLightSleep = (RelativeLayout)layout.findViewById(R.id.detail_light_sleep);
		final ImageView lightSleepIndicator = (ImageView)mDetailLightSleep.findViewById(R.id.indicator);
		lightSleepIndicator.setColorFilter(getResources().getColor(R.color.indicator_light_sleep));
		final TextView titleLightSleep = (TextView)mDetailLightSleep.findViewById(R.id.title_primary);
		titleLightSleep.setText(R.string.title_light_sleep);
		mLightSleepHour = (TextView)mDetailLightSleep.findViewById(R.id.content_highlight_1);
		final TextView lightSleepHourSymbol = (TextView)mDetailLightSleep.findViewById(R.id.content_normal_1);
		lightSleepHourSymbol.setText(R.string.symbol_hour);
		mLightSleepMinute = (TextView)mDetailLightSleep.findViewById(R.id.content_highlight_2);
		mLightSleepMinute.setVisibility(View.VISIBLE);
		final TextView lightSleepMinuteSymbol = (TextView)mDetailLightSleep.findViewById(R.id.content_normal_2);
		lightSleepMinuteSymbol.setText(R.string.symbol_minute);
		lightSleepMinuteSymbol.setVisibility(View.VISIBLE);

		mDetailAwakeningTimes = (RelativeLayout)layout.findViewById(R.id.detail_awakening_times);
		final ImageView awakeningTimesIndicator = (ImageView)mDetailAwakeningTimes.findViewById(R.id.indicator);
		awakeningTimesIndicator.setColorFilter(getResources().getColor(R.color.indicator_awakening_times));
		final TextView titleAwakeningTimes = (TextView)mDetailAwakeningTimes.findViewById(R.id.title_primary);
		titleAwakeningTimes.setText(R.string.title_awakening_times);
		mAwakeningTimesValue = (TextView)mDetailAwakeningTimes.findViewById(R.id.content_highlight_1);
		final TextView awakeningTimesSymbol = (TextView)mDetailAwakeningTimes.findViewById(R.id.content_normal_1);
		awakeningTimesSymbol.setText(R.string.symbol_time);

		mDetailSleepLatency = (RelativeLayout)layout.findViewById(R.id.detail_sleep_latency);
		final ImageView sleepLatencyIndicator = (ImageView)mDetailSleepLatency.findViewById(R.id.indicator);
		sleepLatencyIndicator.setColorFilter(getResources().getColor(R.color.indicator_sleep_latency));
		final TextView titleSleepLatency = (TextView)mDetailSleepLatency.findViewById(R.id.title_primary);
		titleSleepLatency.setText(R.string.title_sleep_latency);
		mSleepLatencyValue = (TextView)mDetailSleepLatency.findViewById(R.id.content_highlight_1);
		final TextView sleepLatencySymbol = (TextView)mDetailSleepLatency.findViewById(R.id.content_normal_1);
		sleepLatencySymbol.setText(R.string.symbol_minute);

		// Placeholders are set before any data arrives, so the rows show "--" until a reply is
		// applied.
		setDefaultValueOnUi();

		// The repository and callback must exist before the first loadData below, since loadData
		// passes both to getSleepInfo.
		mSleepInfoRepository = FitnessRepositories.getSleepInfoRepository();
		mMyGetSleepInfoCallback = new MyGetSleepInfoCallback(this);

		// When the picker has no range yet, nothing loads until it reports a date through
		// MyDateCallback.
		NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
		if (td != null) {
			loadData(td.mStartTime, td.mEndTime);
		}

		return layout;
	}

	/**
	 * Resets every value field to "--", clears the chart and shows the "/100" suffix again; used
	 * at startup and for every reply that cannot be shown. The leading space in " --" matches the
	 * space updateDataOnUi puts before a real grade.
	 */
	private void setDefaultValueOnUi() {
		mTitleQualityGrade.setText(" --");
		mQualityPercentage.setText("--");
		mPercentageSuffix.setVisibility(View.VISIBLE);
		mDurationHour.setText("--");
		mDurationMinute.setText("--");
		mSleepDayBarChartView.setEmptyData();
		mSleepDayBarChartView.invalidate();
		mEfficiencyPercentage.setText("--");
		mDeepSleepHour.setText("--");
		mDeepSleepMinute.setText("--");
		mLightSleepHour.setText("--");
		mLightSleepMinute.setText("--");
		mAwakeningTimesValue.setText("--");
		mSleepLatencyValue.setText("--");
	}
	/**
	 * Stores a fresh request code before asking the repository, so the code the callback compares
	 * against belongs to this range.
	 */
	private void loadData(long startTime, long endTime) {
		mCurLoadDataRequestCode = Utils.incSerialNumber(mCurLoadDataRequestCode);
		mSleepInfoRepository.getSleepInfo(mContext, startTime, endTime, mCurLoadDataRequestCode, mMyGetSleepInfoCallback);
	}

	/**
	 * The pager calls this with true when the tab becomes visible, and the screen name is sent to
	 * analytics only then.
	 */
	@Override
	public void setUserVisibleHint (boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			GaTrackerHelper.sendScreenName(
					GaTrackerHelper.TrackerId.APP_TRACKER, this.getClass().getSimpleName());
		}
	}

	/**
	 * Read by MyFragmentPagerAdapter.getPageTitle to label this tab.
	 */
	@Override
	public int getPageTitleResId () {
		return R.string.activity_day_tab_title;
	}

	private class MyDateCallback implements NavigationDatePicker.IDateCallback {
		@Override
		public void onDateChanged (long startTime, long endTime) {
			loadData(startTime, endTime);
		}
	}

	/**
	 * Static, holding the fragment through a WeakReference, so a pending repository request does
	 * not keep the fragment alive; if it has been collected the reply is dropped.
	 */
	private static class MyGetSleepInfoCallback implements SleepInfoRepository.GetSleepInfoCallback {
		private final WeakReference<SleepDayFragment> mFragment;

		public MyGetSleepInfoCallback(SleepDayFragment fragment) {
			mFragment = new WeakReference<SleepDayFragment> (fragment);
		}

		@Override
		public void onSleepInfoLoaded(int requestCode, ArrayList<SleepInfo> sleepInfoList) {
			SleepDayFragment fragment = mFragment.get();
			// If loadData ran again before this reply arrived, the stored code has moved on and
			// this stale reply is ignored.
			if (fragment == null || fragment.mCurLoadDataRequestCode != requestCode) {
				return;
			}

			if (sleepInfoList == null || sleepInfoList.size() == 0) {
				fragment.setDefaultValueOnUi();
				return;
			}

			// Only the last entry of the list is shown; earlier entries are ignored.
			SleepInfo sleepInfo = sleepInfoList.get(sleepInfoList.size() - 1);
			if (sleepInfo == null) {
				fragment.setDefaultValueOnUi();
				return;
			}

			// SleepDataHelper converts the raw record; a null result means it cannot be displayed.
			SleepData sleepData = SleepDataHelper.getSleepData(sleepInfo);
			if (sleepData == null) {
				fragment.setDefaultValueOnUi();
				return;
			}

			updateDataOnUi(fragment, sleepData);
		}

		private void updateDataOnUi(SleepDayFragment fragment, SleepData sleepData) {
			Log.i(TAG, "updateDataOnUi()");

			if (fragment == null || sleepData == null) {
				Log.w(TAG, "updateDataOnUi(), fragment == null || sleepData == null");
				return;
			}

			// A reply can arrive after the fragment is detached, when getResources throws
			// IllegalStateException; placeholders are set instead of values.
			Resources res = null;
			try {
				res = fragment.getResources();
			} catch (IllegalStateException ie) {
				Log.e(TAG, "updateDataOnUi(), IllegalStateException: ", ie);
				fragment.setDefaultValueOnUi();
				return;
			}
			if (res == null) {
				Log.w(TAG, "updateDataOnUi(), res == null");
				fragment.setDefaultValueOnUi();
				return;
			}

			// A night marked awake throughout shows placeholders rather than zero durations.
			if (sleepData.getIsAwakeAllNight()) {
				Log.w(TAG, "updateDataOnUi(), AwakeAllNight");
				fragment.setDefaultValueOnUi();
				return;
			}

			fragment.mSleepDayBarChartView.setSleepData(sleepData);
			fragment.mSleepDayBarChartView.invalidate();

			int qualityPercentage = sleepData.getQualityPercentage();
			// A resource id above zero is treated as a valid grade string; otherwise the grade
			// shows "--".
			int qualityGradeResourceId = SleepDataHelper.getQualityGradeResourceId(qualityPercentage);
			String qualityGrade;
			if (qualityGradeResourceId > 0) {
				qualityGrade = res.getString(qualityGradeResourceId);
			} else {
				qualityGrade = "--";
			}

			fragment.mTitleQualityGrade.setText(" " + qualityGrade);
			fragment.mQualityPercentage.setText(String.valueOf(qualityPercentage));
			// A three-digit score needs a smaller text size and drops the suffix: 87 shows as "87"
			// followed by "/100", while 100 shows as "100" alone at the three-digit size.
			if (qualityPercentage < 100) {
				fragment.mQualityPercentage.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						res.getDimensionPixelSize(R.dimen.sleep_day_summary_content_highlight_1_text_size));
				fragment.mPercentageSuffix.setVisibility(View.VISIBLE);
			} else {
				fragment.mQualityPercentage.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						res.getDimensionPixelSize(R.dimen.sleep_day_summary_content_highlight_1_3_digit_text_size));
				fragment.mPercentageSuffix.setVisibility(View.GONE);
			}

			fragment.mDurationHour.setText(String.valueOf(sleepData.getSleepDuration().mHour));
			fragment.mDurationMinute.setText(String.valueOf(sleepData.getSleepDuration().mMin));

			// The int cast drops any fraction, so an efficiency of 92.8 is shown as 92.
			fragment.mEfficiencyPercentage.setText(String.valueOf((int) sleepData.getSleepEfficiency()));

			fragment.mDeepSleepHour.setText(String.valueOf(sleepData.getDeepSleepDuration().mHour));
			fragment.mDeepSleepMinute.setText(String.valueOf(sleepData.getDeepSleepDuration().mMin));

			fragment.mLightSleepHour.setText(String.valueOf(sleepData.getLightSleepDuration().mHour));
			fragment.mLightSleepMinute.setText(String.valueOf(sleepData.getLightSleepDuration().mMin));

			fragment.mAwakeningTimesValue.setText(String.valueOf(sleepData.getAwakeningTimes()));

			// Latency is shown as a single minute count, so 1 h 5 min appears as 65.
			fragment.mSleepLatencyValue.setText(String.valueOf(sleepData.getSleepLatency().getTotalMinutes()));
		}
	}
}
