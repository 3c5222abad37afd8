/*
 * Joins two asynchronous repository results, an activity list and an activity goal list, into one
 * onDataCollected call. Each result is accepted only when its request code equals
 * getRequestCode(). Once both flags are set, the pair is delivered and the flags are reset, so the
 * next delivery needs a fresh pair.
 */
package com.teltario.wellness.hub;

import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.ActivityRepository;

import java.util.ArrayList;

/**
 *	GetActivityDataCallback waits for both the activity and the activity goal results
 *	of the same request code, then reports them together via onDataCollected.
 */

abstract class GetActivityDataCallback implements ActivityRepository.GetActivityCallback, ActivityRepository.GetActivityGoalCallback {
	
	private ArrayList<ActivityInfo>		mActivityInfoList = null;
	private ArrayList<ActivityGoalInfo>	mGoalInfoList = null;
	boolean				mIsReceiveActivity = false;
	boolean				mIsReceiveGoal = false;
	
	/**
	 * The request code is this object's hashCode(), so each callback instance matches only results
	 * tagged with its own code.
	 */
	public int getRequestCode() {
		return this.hashCode();
	}
	
    @Override
    public void onActivityLoaded(int requestCode, ArrayList<ActivityInfo> data) {
    	if (requestCode == getRequestCode()) {
    		mIsReceiveActivity = true;
    		mActivityInfoList = data;
    		
    		doCallback();
    	}
    }
    
    @Override
    public void onActivityGoalCallback(int requestCode, ArrayList<ActivityGoalInfo> data) {
    	if (requestCode == getRequestCode()) {
    		mIsReceiveGoal = true;
    		mGoalInfoList = data;
    		
    		doCallback();
    	}
    }
    
    /**
     * A second result of the same kind arriving before its partner just overwrites the stored
     * list, so the latest one is what gets delivered.
     */
    private void doCallback() {
    	if (mIsReceiveActivity && mIsReceiveGoal) {
    		onDataCollected(mActivityInfoList, mGoalInfoList);
    		// Only the flags are cleared, not the lists; onDataCollected runs again only after
    		// both results arrive anew.
    		mIsReceiveActivity = false;
    		mIsReceiveGoal = false;
    	}
    }
    
    abstract void onDataCollected(ArrayList<ActivityInfo> activity, ArrayList<ActivityGoalInfo> goal);
}
