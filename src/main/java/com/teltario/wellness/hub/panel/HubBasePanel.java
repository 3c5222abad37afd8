/*
 * Provides the shared frame for hub panels: a factory that builds a subclass from a type code, and
 * the lazy construction of the panel's title, date, info area and subclass graphic view.
 * Subclasses supply their graphic, their data check and their redraw logic. They reuse
 * setNormalView or setEmptyView for colors and the no-data button, and setDataDiffTime for the
 * relative "time ago" label. Clicks go to the listener with the panel type, flagged true for the
 * panel itself and false for the no-data buttons. getView builds the views once and then refreshes
 * them with doUpdateUI on every call.
 */
package com.teltario.wellness.hub.panel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.hub.HubConstants;
import com.teltario.wellness.hub.HubPanelAdapter;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

public abstract class HubBasePanel {
	private static final String TAG = HubBasePanel.class.getSimpleName();
	
	/**
	 * Maps codes 200 to 203 to the four panel subclasses; any other code returns null, so callers
	 * must check the result.
	 */
	public static HubBasePanel createPanel(Context context, int panelType){
		HubBasePanel panel = null;
		
		switch (panelType) {
		case 200:
			panel = new HubActivityPanel(context);
			break;
		case 201:
			panel = new HubWorkoutPanel(context);
			break;
		case 202:
			panel = new HubSleepPanel(context);
			break;
		case 203:
			panel = new HubHeartratePanel(context);
			break;
		}

		return panel;
	}

	protected Context mContext = null;
	/**
	 * Set by each subclass constructor and 0 until then; it selects the title and no-data strings
	 * and is reported on clicks.
	 */
	protected int mType = 0;
	protected HubPanelAdapter.HubPanelListener mListener = null;
	protected View mRootView = null;
	protected View mGraphicView = null;
	private TextView mTextTitle = null;
	private TextView mTextDate = null;
	
	protected TextView mTextPrimary = null;
	protected TextView mTextPrimaryUnit = null;
	protected TextView mTextPrimary2 = null;
	protected TextView mTextPrimaryUnit2 = null;
	protected ImageView mImageSecondaryIndicator = null;
	protected TextView mTextSecondary = null;
	protected ImageView mImageTypeBackground = null;
	protected Button mEmptyDataBtn = null;
	
	public HubBasePanel(Context context) {
		mContext = context;
	}
	
	public void setListener(HubPanelAdapter.HubPanelListener listener) {
		mListener = listener;
	}
	
	/**
	 * Subclasses decode the arguments into their own state and are expected to redraw; the
	 * accepted argument types are up to each subclass.
	 */
	abstract public void updatePanelInformation(Object ... inputArgs);
	
	protected abstract void doUpdateUI();
	
	public int getType() {
		return mType;
	}
	
	/**
	 * Separate, lazily built tree for a panel with no data, independent of mRootView.
	 */
	private View mNoDataView = null;
	
	/**
	 * Returns the panel view, creating it on first use.
	 * @param emptyDataOffset : the graphic view is shown only when this is 100
	 * @return the root view of the panel
	 */
	public View getView(int emptyDataOffset) {
		// Views are built only on the first call, but doUpdateUI runs on every call so a reused
		// view shows the latest cached data.
		if (mRootView == null) {
			createView();
		}
		
		doUpdateUI();
		
		// For example, 100 shows the graphic, and 0 or 50 hide it with GONE so it takes no space.
		int visibility = 100 == emptyDataOffset ? View.VISIBLE : View.GONE;
		
		if (mGraphicView != null) {
			mGraphicView.setVisibility(visibility);
		}
		
		return mRootView;
	}
	
	private View createView() {
		LayoutInflater inflater = null;
		
		if (mContext != null) {
			inflater = LayoutInflater.from(mContext);
		}
		
		if (inflater != null) {
			// Inflated without a parent, so the layout params for the child views are set in code
			// below.
			mRootView = inflater.inflate(R.layout.hub_panel_base, null);
			
			mTextTitle = (TextView) mRootView.findViewById(R.id.title);
			mTextDate = (TextView) mRootView.findViewById(R.id.date);
			
			LinearLayout container = (LinearLayout) mRootView.findViewById(R.id.container);
			View infoView = inflater.inflate(R.layout.hub_panel_base_infomation, null);
			
			if (infoView != null) {
				// initInfoView runs before createGraphicView, so the text fields already exist
				// when a subclass builds its graphic.
				initInfoView(infoView);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                infoView.setLayoutParams(params);
			} else {
				Log.w(TAG, "[" + "createView" + "]" + ", get info view failed");
			}
			
			mGraphicView = createGraphicView();
			
			if (mGraphicView != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                mGraphicView.setLayoutParams(params);
			} else {
				Log.w(TAG, "[" + "createView" + "]" + ", get graphic view failed");
			}
			
			if (mGraphicView != null) {
				// The graphic is added before the info view, so it comes first in the container;
				// both share the width by weight 1.
				container.addView(mGraphicView);
			}
			
			if (infoView != null) {
				container.addView(infoView);
			}
		} else {
			Log.w(TAG, "[" + "createView" + "]" + ", can't get layout inflater, mContext = " + mContext);
		}
		
		if (mRootView != null) {
			// A click anywhere on the panel reports true, while the no-data buttons report false
			// for the same type.
			mRootView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onPanelClick(mType, true);
					}
				}
			});
		}
		
		if (mTextTitle != null) {
			int id = HubConstants.getPanelNameStringRes(mType);
			
			// The title is only set when HubConstants returns a positive resource id, so an
			// unknown type leaves the layout's default text.
			if (id > 0) {
				mTextTitle.setText(id);
			}
		}
		
		return mRootView;
	}
	
	abstract protected View createGraphicView();
	
	/**
	 * Subclasses call this first and then adjust the views. A null infoView leaves every field
	 * null, which is why the setters check each field.
	 */
	protected void initInfoView(View infoView) {
		if(infoView != null){
			mTextPrimary = (TextView) infoView.findViewById(R.id.primary_text);
			mTextPrimaryUnit = (TextView) infoView.findViewById(R.id.primary_text_unit);
			mTextPrimary2 = (TextView) infoView.findViewById(R.id.primary_text2);
			mTextPrimaryUnit2 = (TextView) infoView.findViewById(R.id.primary_text_unit2);
			mImageSecondaryIndicator = (ImageView) infoView.findViewById(R.id.secondary_indicator);
			mTextSecondary = (TextView) infoView.findViewById(R.id.secondary_text);
			mImageTypeBackground = (ImageView) infoView.findViewById(R.id.type_background);
			mEmptyDataBtn = (Button) infoView.findViewById(R.id.empty_data_btn);
		}
	}
	
	abstract protected boolean hasData();
	
	/**
	 * Undoes setEmptyView: it restores the normal colors, clears the indicator tint, shows the
	 * background image and hides the no-data button.
	 */
	protected void setNormalView() {
		if(mContext == null) {
			Log.w(TAG, "setNormalView(), mContext == null");
		} else {
			final int normalColor = mContext.getResources().getColor(R.color.hub_primary_text_color);
			final int dateAndSecondaryColor = mContext.getResources().getColor(R.color.hub_secondary_text_color);
			
			if (mTextPrimary != null) {
				mTextPrimary.setTextColor(normalColor);
			}
			
			if (mTextPrimaryUnit != null) {
				mTextPrimaryUnit.setTextColor(normalColor);
			}
			
			if (mTextPrimary2 != null) {
				mTextPrimary2.setTextColor(normalColor);
			}
			
			if (mTextPrimaryUnit2 != null) {
				mTextPrimaryUnit2.setTextColor(normalColor);
			}
			
			if (mTextSecondary != null) {
				mTextSecondary.setTextColor(dateAndSecondaryColor);
			}
			
			if (mImageSecondaryIndicator != null) {
				mImageSecondaryIndicator.clearColorFilter();
			}
			
			if (mImageTypeBackground != null) {
				mImageTypeBackground.setVisibility(View.VISIBLE);
			}
			
			if (mEmptyDataBtn != null) {
				mEmptyDataBtn.setVisibility(View.GONE);
			}
		}
	}
	
	protected void setEmptyView() {
		if(mContext == null) {
			Log.w(TAG, "setEmptyView(), mContext == null");
		} else {
			final int normalColor = mContext.getResources().getColor(R.color.hub_empty_data_text_color);
			
			if (mTextPrimary != null) {
				mTextPrimary.setTextColor(normalColor);
				// The empty state also overwrites the values with "--", so setNormalView alone
				// does not restore numbers; the subclass has to redraw them.
				mTextPrimary.setText("--");
			}
			
			if (mTextPrimaryUnit != null) {
				mTextPrimaryUnit.setTextColor(normalColor);
			}
			
			if (mTextPrimary2 != null) {
				mTextPrimary2.setTextColor(normalColor);
				mTextPrimary2.setText("--");	
			}
			
			if (mTextPrimaryUnit2 != null) {
				mTextPrimaryUnit2.setTextColor(normalColor);
			}
			
			if (mTextSecondary != null) {
				mTextSecondary.setTextColor(normalColor);
				mTextSecondary.setText("--");
			}
			
			if (mImageSecondaryIndicator != null) {
				mImageSecondaryIndicator.setColorFilter(normalColor);
			}
			
			if (mImageTypeBackground != null) {
				mImageTypeBackground.setVisibility(View.GONE);
			}
			
			if (mEmptyDataBtn != null) {
				mEmptyDataBtn.setVisibility(View.VISIBLE);
				mEmptyDataBtn.setText(HubConstants.getPanelNoDataStrRes(mType));
				mEmptyDataBtn.setAllCaps(false);
				// Each call replaces the button's previous listener, so repeated calls do not
				// stack callbacks.
				mEmptyDataBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onPanelClick(mType, false);
						}
					}
				});
			}
		}
	}
	
	private Button mBtnNoData = null;
	/**
	 * Builds a second panel from the same base layout, with the date hidden and a round no-data
	 * button centered where the content would be. Only the button text is refreshed on later
	 * calls.
	 */
	private View getNoDataView() {
		if (mNoDataView == null) {
			LayoutInflater inflater = null;
			if (mContext != null) {
				inflater = LayoutInflater.from(mContext);
			}
			
			if (inflater != null) {
				mNoDataView = inflater.inflate(R.layout.hub_panel_base, null);
				
				TextView view = (TextView) mNoDataView.findViewById(R.id.title); 
				view.setText(HubConstants.getPanelNameStringRes(mType));
				
				view = (TextView) mNoDataView.findViewById(R.id.date);
				view.setVisibility(View.GONE);
				
				LinearLayout container = (LinearLayout) mNoDataView.findViewById(R.id.container);
				
				RelativeLayout widget = new RelativeLayout(mContext);
				
				Button btn = new Button(mContext);
				btn.setBackgroundResource(R.drawable.hub_btn_bg_nodata);
				btn.setText(HubConstants.getPanelNoDataStrRes(mType));
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				btn.setTextColor(Color.parseColor("#5f5f5f"));
				btn.setAllCaps(false);
				btn.setTypeface(WellnessUtils.FONT_ROBOTO_MEDIUM);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onPanelClick(mType, false);
						}
					}
				});
				
				// The 78 dp size is converted to pixels and rounded, and used for both width and
				// height to make a square button.
				int btnSizeDp = 78;
				int btnSizePx = Math.round(WellnessUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(),
						btnSizeDp));
				RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(btnSizePx, btnSizePx);
				rlLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				btn.setLayoutParams(rlLayoutParams);
				widget.addView(btn);
				
				mBtnNoData = btn;
				
				LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(-1, -1);
				widget.setLayoutParams(llLayoutParams);
				
				container.addView(widget);
			}
		} 
		
		if (mBtnNoData != null) {
			mBtnNoData.setText(HubConstants.getPanelNoDataStrRes(mType));
		}
		
		// mTextDate belongs to the main view, not this one, so this call clears the main panel's
		// date label.
		setDataDiffTime(0);
		
		return mNoDataView;
		
	}
	
	/**
	 * Returns null when originTime is 0 or less. Otherwise the elapsed time is reported in the
	 * largest whole unit that is non-zero, using 365-day years and 30-day months.
	 */
	private String getTimeDiffString(long originTime) {
		String s = null;
		
		if (originTime > 0) {
			long currentTime = System.currentTimeMillis();
			long diff = currentTime - originTime;
			
			long y = diff / 31536000000L;  // 365 days
			long m = diff / 2592000000L;   // 30 days
			long w = diff / 604800000L;
			long d = diff / 86400000L;
			long h = diff / 3600000L;
			long mi = diff / 60000L;
			
			String suffix = null;
			
			Resources res = mContext.getResources();
			
			// Units are checked from largest to smallest. For example, 40 days gives m=1, so "1"
			// plus the month text, and 10 days gives w=1; 90 minutes gives h=1, so "1" plus the
			// hour text.
			if (y > 0) {
				if (y == 1) {
					suffix = res.getString(R.string.text_year);
				} else {
					suffix = res.getString(R.string.text_years);
				}
				
				s = String.valueOf(y) + " " + suffix;
			} else if (m > 0) {
				if (m == 1) {
					suffix = res.getString(R.string.text_month);
				} else {
					suffix = res.getString(R.string.text_months);
				}
				
				s = String.valueOf(m) + " " + suffix;
			} else if (w > 0) {
				if (w == 1) {
					suffix = res.getString(R.string.text_week);
				} else {
					suffix = res.getString(R.string.text_weeks);
				}
				
				s = String.valueOf(w) + " " + suffix;
			} else if (d > 0) {
				if (d == 1) {
					suffix = res.getString(R.string.text_day);
				} else {
					suffix = res.getString(R.string.text_days);
				}
				
				s = String.valueOf(d) + " " + suffix;
			} else if (h > 0) {
				if (h == 1) {
					suffix = res.getString(R.string.text_hour_ago);
				} else {
					suffix = res.getString(R.string.text_hours_ago);
				}
				
				s = String.valueOf(h) + " " + suffix;
			} else {
				// Under a minute, or a time in the future (negative diff), is shown as 1 minute.
				if (mi <= 0) {
					mi = 1;
				}
				
				if (mi == 1) {
					suffix = res.getString(R.string.text_minute_ago);
				} else {
					suffix = res.getString(R.string.text_minutes_ago);
				}
				
				s = String.valueOf(mi) + " " + suffix;
			}
			
		}
		
		return s;
	}
	
	/**
	 * Passing 0 or less sets the date text to null, clearing it.
	 */
	protected void setDataDiffTime(long dataTime) {
		String s = getTimeDiffString(dataTime);
		
		if (mTextDate != null) {
			mTextDate.setText(s);
		}
	}
	
}
