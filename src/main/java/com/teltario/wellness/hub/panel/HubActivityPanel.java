/*
 * Shows activity progress toward a goal in a hub panel, with the current value as primary text, "/
 * goal unit" as secondary text and a progress bar filled toward the goal. Callers push one input
 * per updatePanelInformation call: an ActivityInfo, ActivityGoalInfo or Profile, each cached in
 * its own field. Every call then redraws through doUpdateUI. Nothing is drawn from those caches
 * until a goal has arrived, and the goal's type picks steps, calories or distance. Text colors
 * depend separately on the stored step-count setting and on which device the hub is showing.
 */
package com.teltario.wellness.hub.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.wellness.R;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.ZenFitProgressBar;

import java.util.List;

public class HubActivityPanel extends HubBasePanel {
	private static final String TAG = HubActivityPanel.class.getSimpleName();
	
	private ZenFitProgressBar mProgressBar = null;
	/**
	 * Latest reading. An empty or null update clears it, while the cached goal and distance unit
	 * are kept.
	 */
	private ActivityInfo mActivityInfo = null;
	private ActivityGoalInfo mActivityGoal = null;
	
	// 0 = km, 1 = miles
	private int mDistanceUnit = 0;
	
	private final String STR_STEPS;
	private final String STR_KCAL;
	private final String STR_KM;
	private final String STR_MILES;
	
	public HubActivityPanel(Context context) {
		super(context);
		// Type code 200 is the code HubBasePanel.createPanel maps to this class, and it is passed
		// back to the listener on clicks.
		mType = 200;
		STR_STEPS = context.getString(R.string.activity_steps_info_unit);
		STR_KCAL = context.getString(R.string.activity_calories_info_unit);
		STR_KM = context.getString(R.string.activity_distance_km_info_unit);
		STR_MILES = context.getString(R.string.activity_distance_miles_info_unit);
	}

	@Override
	protected void initInfoView(View infoView) {
		super.initInfoView(infoView);
		
		if (mTextPrimary != null) {
			mTextPrimary.setText("0");
		}
		
		if (mTextPrimaryUnit != null) {
			mTextPrimaryUnit.setVisibility(View.GONE);
		}
		
		if (mTextPrimary2 != null) {
			mTextPrimary2.setVisibility(View.GONE);
		}
		
		if (mTextPrimaryUnit2 != null) {
			mTextPrimaryUnit2.setVisibility(View.GONE);
		}
		
		if (mImageSecondaryIndicator != null) {
			mImageSecondaryIndicator.setVisibility(View.GONE);
		}
		
		if (mTextSecondary != null) {
			// Placeholder shown until a goal is known, since doUpdateUI only rewrites this text
			// once mActivityGoal is set.
			String s = "/ " + String.valueOf(5000) + STR_STEPS;
			mTextSecondary.setText(s);
		}
		
		if (mImageTypeBackground != null) {
			int id = R.drawable.asus_zenfit_healthhub_bg_icon_activity;
			
			mImageTypeBackground.setImageResource(id);
		}
	}
	
	@Override
	protected View createGraphicView() {
		View view = null;

		if (mContext != null) {
			RelativeLayout layout = new RelativeLayout(mContext);
			
			mProgressBar = new ZenFitProgressBar(mContext);
			// -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and the -1 given to addRule is
			// RelativeLayout.TRUE.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
			int l = (int) WellnessUtils.convertDpToPx(mContext.getResources()
					.getDisplayMetrics(), 7.0F);
			params.setMargins(l, 0, 0, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
			mProgressBar.setLayoutParams(params);
			mProgressBar.setInnerPaddingDP(10,
					0);
			mProgressBar.setType(ZenFitProgressBar.TYPE.BUBBLE_INDICATOR);
			mProgressBar.setProgressHeightDP(17);
			layout.addView(mProgressBar);
			

			// Starts at 0 of 100 until doUpdateUI sets the goal value as the maximum.
			mProgressBar.setMax(100);
			mProgressBar.setProgress(0);
			
			view = layout;
		}
		
		return view;
	}
	
	@Override
	public void updatePanelInformation(Object... inputArgs) {
		
		// Only the first argument is read; any further elements are ignored.
		if ((inputArgs == null) || (inputArgs.length <= 0)) {
			mActivityInfo = null;
		} else {
			Object obj = inputArgs[0];
			if (obj == null) {
				mActivityInfo = null;
			} else {
				if (obj instanceof ActivityInfo) {
					mActivityInfo = (ActivityInfo) obj;
				} else if (obj instanceof ActivityGoalInfo) {
					mActivityGoal = (ActivityGoalInfo) obj;
				} else if (obj instanceof Profile) {
					mDistanceUnit = ((Profile) obj).getDistance_unit();
				} else {
					// Throwing here skips doUpdateUI, so an unsupported input leaves the panel
					// unchanged.
					throw new IllegalArgumentException("input argument invalid. obj = " + obj.getClass());
				}
			}
		}
		
		doUpdateUI();
	}
	
	@Override
	protected void doUpdateUI() {
		// Colors are applied before the goal check, so a change to the step-count setting shows
		// even when there is no goal yet.
		if (isNeedGrayOutPanel())
			setDisableStepCountView();
		else
			setEnableStepCountView();
		
		int progress;
		int max;
		
		// With no goal, the texts, bar and date keep whatever they showed last.
		if (mActivityGoal != null) {
			
			String primaryStr = null, secondaryStr = null;
			
			int type = mActivityGoal.getType();
			int goalValue = mActivityGoal.getGoalValue();
			
			switch(type) {
			case 0: // steps
				if (mActivityInfo != null) {
					
					int steps = mActivityInfo.getStepCount();
					// For example, 3200 steps against a goal of 8000 gives progress 3200 and max
					// 8000, with the goal comma-formatted before the steps unit.
					progress = steps;
					
				} else {
					progress = 0;
				}
				
				primaryStr = WellnessUtils.addComma(progress);
				
				max = goalValue;
				secondaryStr = genSecondaryStr(WellnessUtils.addComma(goalValue),
						STR_STEPS);
				
				break;
			case 1: // calories
				if (mActivityInfo != null) {
					
					float calorise = mActivityInfo.getCalories();
					// The int cast truncates, so 245.9 kcal shows and fills as 245.
					progress = (int) calorise;
					
				} else {
					progress = 0;
				}
				
				primaryStr = WellnessUtils.addComma(progress);
				
				max = goalValue;
				secondaryStr = genSecondaryStr(WellnessUtils.addComma(goalValue),
						STR_KCAL);
				
				break;
			case 3: // distance in meters
				
				float distance = 0.0f;
				
				if (mActivityInfo != null) {
					distance = mActivityInfo.getDistance();
				}
				
				// The bar works in whole meters against a goal in meters, while the text is
				// converted to km, or to miles when mDistanceUnit is 1.
				progress = (int) distance;
				max = goalValue;
				
				float km = WellnessUtils.mToKm(distance);
				float kmGoal = WellnessUtils.mToKm(goalValue);

				String measureStr = STR_KM;
				
				if (mDistanceUnit == 1) {
					km = WellnessUtils.kmToMiles(km);
					kmGoal = WellnessUtils.kmToMiles(kmGoal);
					
					measureStr = STR_MILES;
				}
				
				// The current value is floored to two decimals and the goal is rounded, so the
				// displayed progress never rounds up past what was reached.
				primaryStr = String.format(
						"%.2f",
						WellnessUtils.floorToPrecision(km, 2));
				secondaryStr = genSecondaryStr(String.format("%.2f",
						WellnessUtils.round(kmGoal, 2)), measureStr);
				
				break;
			// Type 2 and any other code land here, which clears both texts by setting them to null
			// and shows an empty bar out of 100.
			default:
				// unusual case, do nothing ....
				primaryStr = null;
				secondaryStr = null;
				
				progress = 0;
				max = 100;
				
				break;
			}
			
			if (mProgressBar != null) {
				mProgressBar.setProgress(progress);
			}
			
			if (mProgressBar != null) {
				mProgressBar.setMax(max);
			}
			
			if (mTextPrimary != null) {
				mTextPrimary.setText(primaryStr);
			}
			
			if (mTextSecondary != null) {
				mTextSecondary.setText(secondaryStr);
			}
			
			// Uses the reading's end time, or 0 when there is no reading or duration; 0 makes the
			// date text null.
			setDataDiffTime((mActivityInfo != null)
					&& (mActivityInfo.getDuration() != null) ? mActivityInfo
					.getDuration().getEndTime() : 0);
		}
	}
	
	@Override
	protected boolean hasData() {
		// The goal alone counts as data; a panel with a goal but no reading still draws zero
		// progress.
		return (mActivityGoal != null);
	}
	
	private String genSecondaryStr(String value, String measure) {
		return "/ " + value + " " + measure;
	}
	
	/**
	 * Returns true only when the step-count switch is stored as false, the device list is non-null
	 * and the current hub device's id equals this phone's id. A null context, null preferences or
	 * null list or device each leave the panel ungrayed.
	 */
	private boolean isNeedGrayOutPanel() {
		boolean doNeedGrayOut = false;
		
		// step counting is treated as enabled when the setting has never been stored
		
		if(mContext == null) {
			Log.w(TAG, "isNeedGrayOutPanel(), mContext == null");
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			if(pref == null) {
				Log.w(TAG, "isNeedGrayOutPanel(), defaultSharedPreferences == null");
			} else {
				boolean hasStepCount = pref.getBoolean("key_count_step_switch",
						true);
				
				if(!hasStepCount) {
					List<DeviceInfo> deviceInfoList = DeviceManager.getAllDeviceList();
					if(deviceInfoList == null) {
						Log.w(TAG, "isNeedGrayOutPanel(), deviceList == null");
					} else {
						int myself = WellnessUtils.getZenfoneId(mContext);
						DeviceInfo deviceInfo = DeviceManager.getCurrentDeviceInfo();
						
						if(deviceInfo == null) {
							Log.w(TAG, "isNeedGrayOutPanel(), currentPanelDevice == null");
						} else {
							long dId = deviceInfo.getDeviceId();
							
							// The int id is widened to long for the comparison.
							if(dId == myself) {
								Log.i(TAG, "User turned off step count and hub panel is this device, gray out activity panel.");
								
								doNeedGrayOut = true;
							}
						}
					}
					
				}
			}
		}
		
		return doNeedGrayOut;
	}
	
	/**
	 * Restores colors only on the primary and secondary texts, the two that
	 * setDisableStepCountView grays out.
	 */
	protected void setEnableStepCountView(){
		
		if(mContext == null) {
			Log.w(TAG, "setEnableStepCountView(), mContext == null");
		} else {
			final int normalColor = mContext.getResources().getColor(R.color.hub_primary_text_color);
			final int secondaryColor = mContext.getResources().getColor(R.color.hub_secondary_text_color);
			
			if (mTextPrimary != null) {
				mTextPrimary.setTextColor(normalColor);
			}
			
			if (mTextSecondary != null) {
				mTextSecondary.setTextColor(secondaryColor);
			}
		}
	}
	
	protected void setDisableStepCountView() {
		if(mContext == null) {
			Log.w(TAG, "setDisableStepCountView(), mContext == null");
		} else {
			final int disableColor = mContext.getResources().getColor(R.color.hub_empty_data_text_color);
			
			if (mTextPrimary != null) {
				mTextPrimary.setTextColor(disableColor);
			}
			
			if (mTextSecondary != null) {
				mTextSecondary.setTextColor(disableColor);
			}
		}
	}
}
