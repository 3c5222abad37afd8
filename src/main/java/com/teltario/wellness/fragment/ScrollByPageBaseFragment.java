/*
 * Snaps vertical swipes on a ScrollView, which a subclass supplies, to whole screen-height pages.
 * The page count depends on device type, page index and whether sleep data exists. scrollByPage
 * installs a touch listener that stores the down and up Y positions, and on ACTION_UP
 * setPageScroll either snaps back or moves one screen, hiding the indicator for a second. A tap
 * with no movement on the first screen, inside a central area, triggers a device-specific action:
 * a ten-tap debug switch on Swift, or starting sleep on Sparrow. removeCallbacks cancels the
 * pending indicator and scroll runnables.
 */
package com.teltario.wellness.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.teltario.wellness.R;
import com.teltario.wellness.service.CollectStepCountService;
import com.teltario.wellness.sleep.SleepActionFragment;
import com.teltario.wellness.sleep.SleepDataModel;
import com.teltario.wellness.sleep.StartSleepActivity;
import com.teltario.wellness.utils.EBCommand;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.Utility;
import com.teltario.wellness.utils.WearDeviceType;

import de.greenrobot.event.EventBus;

public class ScrollByPageBaseFragment extends Fragment {
	private static final String TAG = ScrollByPageBaseFragment.class.getSimpleName();
	/**
	 * Message code for the delayed reset of the tap counter.
	 */
	private static final int WHAT = 0;
	/**
	 * Number of screen-high pages in each content layout; scrollByPage picks one of these.
	 */
	private static final int ACTIVITY_TOTAL_SCROLL_PAGE = 4;
	private static final int AUTO_SLEEP_NO_DATA_TOTAL_SCROLL_PAGE = 1;
	private static final int AUTO_SLEEP_TOTAL_SCROLL_PAGE = 3;
	private static final int MANUAL_SLEEP_TOTAL_SCROLL_PAGE = 4;
	private static final int MANUAL_SLEEP_NO_DATA_TOTAL_SCROLL_PAGE = 2;
	private int mTotalPage;
	private ScrollView mScrollView;
	/**
	 * Target scroll offset in pixels; swipes change it by exactly one screen height.
	 */
	private int mScrollViewPosition = 0;
	private float mStartTouchPosition;
	private float mEndTouchPosition;
	/**
	 * Set on ACTION_DOWN by checkIsClickInArea and reset to false after a tap is handled.
	 */
	private boolean mIsClickInArea = false;
	/**
	 * Taps counted since the first tap of the current five-second window.
	 */
	private int mCount;
	private Handler mDelayHandler = new Handler();
	private int mDestination = 0;
	
	public void setScrollView (View view) {
	}
	
	/**
	 * With the base stubs, scrollByPage returns at once; subclasses must override this to enable
	 * paging.
	 */
	public ScrollView getScrollView() {
		return null;
	}
	
	public void setHasSleepData (boolean has) {
	}
	
	/**
	 * The default of true means sleep pages use the with-data page count unless a subclass
	 * overrides this.
	 */
	public boolean getHasSleepData() {
		return true;
	}
	
	public void scrollByPage(final int page) {
		if (getScrollView() == null || !isAdded()) {
			Log.i(TAG, "getScrollView() == null || !isAdded()");
			return;
		}
		mScrollView = getScrollView();
		// Example: on Sparrow with page 2 and no sleep data, mTotalPage is 2, so only one downward
		// swipe is possible.
		if (WearDeviceType.isSwift() && page == 2) {
			if (getHasSleepData()) {
				mTotalPage = AUTO_SLEEP_TOTAL_SCROLL_PAGE;
			} else {
				mTotalPage = AUTO_SLEEP_NO_DATA_TOTAL_SCROLL_PAGE;
			}
		} else if (WearDeviceType.isSparrow() && page == 2) {
			if (getHasSleepData()) {
				mTotalPage = MANUAL_SLEEP_TOTAL_SCROLL_PAGE;
			} else {
				mTotalPage = MANUAL_SLEEP_NO_DATA_TOTAL_SCROLL_PAGE;
			}
		} else {
			mTotalPage = ACTIVITY_TOTAL_SCROLL_PAGE;
		}
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isEventConsumed = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mStartTouchPosition = event.getY();
					// Only a press on the first screen can arm the tap action: on Swift page 0
					// while raw recording is off, or on Sparrow page 2.
					if (mScrollViewPosition == 0) {
						if ((WearDeviceType.isSwift() && page == 0 && 
								!getContext().getSharedPreferences("debug", Context.MODE_PRIVATE).getBoolean("debug_recording_raw", false))  ||
								(WearDeviceType.isSparrow() && page == 2) ) {
						checkIsClickInArea(event);}
					}
				}
				// Consuming only ACTION_UP lets the ScrollView follow the drag, but stops it from
				// handling the release itself, so the snap below decides the final position.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mEndTouchPosition = event.getY();
					setPageScroll();
					isEventConsumed = true;
				}
				return isEventConsumed;
			}
		});
	}
	
	private void setPageScroll() {
		// Threshold is 20% of screen height. With 1920 px, a 300 px drag is under 384 and snaps
		// back; a 500 px upward drag moves one page if the offset is below (mTotalPage-1)*1920,
		// which is 5760 for four pages.
		int screenHeightPx = getResources().getDisplayMetrics().heightPixels;
		if (mStartTouchPosition - mEndTouchPosition > 0) {
			if (mStartTouchPosition - mEndTouchPosition < screenHeightPx * 0.2) {
				mScrollView.smoothScrollTo(0, mScrollViewPosition);
			} else if (mScrollViewPosition < (mTotalPage-1) * screenHeightPx) {
				indicatorController();
				mScrollViewPosition = mScrollViewPosition + screenHeightPx;
				mScrollView.smoothScrollTo(0, mScrollViewPosition);
			}
		} else if (mStartTouchPosition - mEndTouchPosition < 0) {
			if (mStartTouchPosition - mEndTouchPosition > - screenHeightPx * 0.2) {
				mScrollView.smoothScrollTo(0, mScrollViewPosition);
			} else if (mScrollViewPosition > 0) {
				indicatorController();
				mScrollViewPosition = mScrollViewPosition - screenHeightPx;
				mScrollView.smoothScrollTo(0, mScrollViewPosition);
			}
		} else if (mScrollViewPosition == 0 && mIsClickInArea) {
			if (WearDeviceType.isSwift()) { 
				if (TargetStatusFragment.sIsUserDebugBuild || TargetStatusFragment.sIsDebugFileNodeExisted) {
					// The first tap schedules a reset 5 s later. The tenth tap before that reset
					// stores debug_recording_raw, which also stops page 0 from arming taps
					// afterwards.
					mCount ++;
					if (mCount == 1) {
						handler.sendEmptyMessageDelayed(WHAT, 5000);
					}
					Log.i(TAG, mCount + "times.");
					if (mCount == 10) {
						Toast.makeText(getContext(), "Debug Mode", Toast.LENGTH_SHORT).show();
						Log.i(TAG, "reached 10 times in 5s.");
						getContext().getSharedPreferences("debug", Context.MODE_PRIVATE)
									.edit().putBoolean("debug_recording_raw", true).commit();
					}
				}
			} else if (WearDeviceType.isSparrow()) {
				// Marks the sleep as first started, opens StartSleepActivity, posts a start_sleep
				// EBCommand naming SleepActionFragment and CollectStepCountService, then finishes
				// the host activity.
				SleepDataModel sleepDataModel = SleepDataModel.getInstance();
				sleepDataModel.setSleepStatus(SleepDataModel.eSleep.FIRST_START);
				Utility.startSingleActivity(getActivity(), StartSleepActivity.class);
				EBCommand mEBCommand = new EBCommand(SleepActionFragment.class.getName(), 
						CollectStepCountService.class.getName(), "start_sleep", true);
                EventBus.getDefault().post(mEBCommand);
                getActivity().finish();
			}
			mIsClickInArea = false;
		}
	}
	
    /**
     * Raw screen coordinates; widthPixels/10 is integer division. For 1080 px, x must lie between
     * 172.8 and 896.4.
     */
    private boolean checkIsClickInArea(MotionEvent event) {
    	float mDownInScreenX = event.getRawX();
    	float mDownInScreenY = event.getRawY();
        mIsClickInArea = (mDownInScreenX <= getResources().getDisplayMetrics().widthPixels/10*8.3
                && mDownInScreenX >= getResources().getDisplayMetrics().widthPixels/10*1.6
                && mDownInScreenY <= getResources().getDisplayMetrics().heightPixels/10*7.85
                && mDownInScreenY >= getResources().getDisplayMetrics().heightPixels/10)?true:false;
        return mIsClickInArea;
    }
    
    /**
     * Created on the thread that builds the fragment; its only job is to zero mCount when the
     * five-second window ends.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT:
				mCount = 0;
			}
		}
    };
    
    /**
     * Removing the pending runnable first restarts the one-second timer, so quick repeated swipes
     * keep the indicator hidden until one second after the last swipe.
     */
    private void indicatorController() {
    	if (getActivity() != null) {
    		getActivity().findViewById(R.id.indicator).setVisibility(View.INVISIBLE);
			mDelayHandler.removeCallbacks(delayRunnable);
			mDelayHandler.postDelayed(delayRunnable, 1000);
    	}
    }
    
    private Runnable delayRunnable = new Runnable() {
		@Override
		public void run() {
			showIndicator();
		}
	};
    
    private void showIndicator() {
    	if (getActivity() != null) {
    		getActivity().findViewById(R.id.indicator).setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Requires mScrollView from an earlier scrollByPage call. After 500 ms it scrolls from the top
     * down one screen in 20 px steps every 5 ms, for example 96 steps for 1920 px.
     */
    public void hasManualSleepDataScroll() {
    	mScrollViewPosition = 0;
    	mDestination = Utility.getScreenHeight(getActivity());
    	mScrollView.postDelayed(scrollRunnable, 500);
    }
    
    private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			mScrollViewPosition = mScrollViewPosition + 20;
			mScrollView.smoothScrollTo(0, mScrollViewPosition);
			if (mScrollViewPosition < mDestination) {
				mScrollView.postDelayed(this, 5);
			}
		}
	};
	
	/**
	 * Sets mDelayHandler to null after cancelling its runnable; the scroll animation is cancelled
	 * only on Sparrow.
	 */
	public void removeCallbacks() {
		Log.i(TAG, "removeCallbacks");
		mDelayHandler.removeCallbacks(delayRunnable);
		mDelayHandler = null;
		if (WearDeviceType.isSparrow()) {
			mScrollView.removeCallbacks(scrollRunnable);
		}
	}
}
