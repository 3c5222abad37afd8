/*
 * Builds one short hub message per request and hands it to an OnTipGenerateListener from a
 * background thread. getTipMessage chooses among a greeting, a goal-achievement message and a
 * rotating tip. The greeting wins while it has not been shown or a migration is running.
 * Otherwise, outside sleep hours and at most once per day, it loads activity and goal data for
 * yesterday, the past week or the past month, and falls back to the time-of-day tip when no goal
 * was reached. A busy flag is set when a request starts and cleared in doCallback, so calls made
 * while a request is in flight do nothing. Tip rotation and the daily achievement check are stored
 * through PreferenceHelper under yyyy-MM-dd date strings.
 */
package com.teltario.wellness.hub;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.teltario.wellness.MainActivity;
import com.teltario.wellness.R;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.database.WellnessMigration;
import com.teltario.wellness.utils.TimeUnitInMillis;
import com.teltario.wellness.utils.WellnessUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TipController {

	private Context mContext = null;
	private OnTipGenerateListener mListener = null; 
	/**
	 * True from the start of a request until doCallback runs. It is read and written only through
	 * the synchronized accessors below, so the worker threads see the latest value.
	 */
	private boolean mIsBusy = false;
	
	public TipController(Context context){
		mContext = context;
	}
	
	private synchronized void setIsBusy(boolean busy){
		mIsBusy = busy;
	}
	
	private synchronized boolean isBusy(){
		return mIsBusy;
	}
	
	public void setListener(OnTipGenerateListener listener){
		mListener = listener;
	}
	
	/**
	 * Chosen by getTipType from the current hour. It selects the tip string array, and it is also
	 * the key for the stored tip index and date.
	 */
	enum TipType {
		SLEEP,
		WORKOUT,
		HEALTH
	}
	
	/**
	 * Called on a worker thread, not the thread that called getTipMessage.
	 */
	interface OnTipGenerateListener{
		void onTipGenerate(String message);
	}
	
    /**
     * Synchronized on the same monitor as the busy accessors, so the check and set of the busy
     * flag cannot interleave with another caller. The method returns at once, and the result
     * arrives later through doCallback.
     */
    public synchronized void getTipMessage() {
    	
    	if(!isBusy()){
    		
    		setIsBusy(true);
    		
    	    final String today = today();
    	    final TipType type = getTipType();
    	    
    	    // Sleep tips never check achievements. Example: at 21:00 getTipType gives SLEEP, so no
    	    // repository query is made even if today has not been checked yet.
    	    boolean shouldCheckAchievement = (type != TipType.SLEEP)&&  shouldQueryAchievement(today);
    	
    	    if (shouldShowGreetingMsg()) {
    		    new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        doCallback(doGetGreetingMsg());
                    }
                }).start();
    	    } else {
    	
	    	    if (shouldCheckAchievement){
	    	    	
	    	    	
		    		final QueryRange range;
		    		
		    		// Month is tested first, so when the 1st of the month is also the first day of
		    		// the week, the whole previous month is checked rather than the last seven
		    		// days.
		    		if(isFirstDayOfMonth()){
		    			range = QueryRange.Month;
		    		}else if(isFirstDayOfWeek()){
		    			range = QueryRange.Week;
		    		}else{
		    			range = QueryRange.Day;
		    		}
		    		
		    		DurationInfo duration = getQueryDuration(range);
		    		
		    		ActivityRepository repository = FitnessRepositories.getActivityRepository();
		    		
		    		// Both repository queries below receive this same callback and request code. A
		    		// null list in onDataCollected skips the goal check and falls through to an
		    		// ordinary tip.
		    		GetActivityDataCallback callback = new GetActivityDataCallback(){
		        
						@Override
						void onDataCollected(final ArrayList<ActivityInfo> aList, final ArrayList<ActivityGoalInfo> goalList) {
							
							new Thread(new Runnable(){
	                            
	                            @Override
	                            public void run(){
	                                String msg = null;
	
	                                if((aList != null)&&(goalList != null)){
	                                
		                                // Month and week data are checked day by day for an
		                                // unbroken run of reached goals, while a one-day range
		                                // sums its entries against a single goal.
		                                if((range == QueryRange.Month)||(range == QueryRange.Week)){
		                                    msg = checkIsReached_for_merged_list(aList,goalList);
		                                }else{
		                                	msg = checkIsReached_for_split_list(aList,goalList);
		                                }
	                                
	                                }
	                                
	                                if(TextUtils.isEmpty(msg)){
	                                    msg = doGetTip(type,today);
	                                }
	                                
	                                // Saved whether or not a goal was reached, so
	                                // shouldQueryAchievement returns false for the rest of this
	                                // date and later requests go straight to tips.
	                                PreferenceHelper.saveCheckAchievementDate(mContext, today);
	                                
	                                doCallback(msg);
	                                
	                            }
	                        }).start();
	                        
	    	    		}
	    	    	};
	    	    	
	    	    	repository.getActivityAllInfo(mContext, duration.getStartTime(), duration.getEndTime(), callback.getRequestCode(), callback);
	    	    	repository.getActivityGoal(mContext, duration.getStartTime(), duration.getEndTime(), callback.getRequestCode(), callback);
	    	    	
	    	    }else{ 
	                
	    	    	new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            doCallback(doGetTip(type,today));
                        }
                    }).start();
	    	        
	    	    }
    	    }
    	}
    }
    
    /**
     * Counts how many consecutive days, walking back from yesterday, met the goal in force on each
     * day. Entries are read from the end of aList, so the newest day must come last, with one
     * entry per day and no gaps. The first missing, mismatched or unreached day ends the count.
     * The count then picks the month, week or daily message, and null is returned when no day
     * qualifies.
     */
    private String checkIsReached_for_merged_list(ArrayList<ActivityInfo> aList, ArrayList<ActivityGoalInfo> goalList){
        
        if((aList == null)||(aList.isEmpty())){
            return null;
        }
        
        if((goalList == null)||(goalList.isEmpty())){
            return null;
        }
        
        int continueReachCount = 0;
        
        final long yesterdayLastMillisLocal = getYesterdayLastMillis();
        final long yesterdayLastMillisUTC = getYesterdayLastMillis(true);
        long diffUTC = yesterdayLastMillisUTC - yesterdayLastMillisLocal;
        // Example: when the current month is March in a non-leap year, this is 28, so the month
        // message needs 28 reached days in a row.
        int days = howManyDaysOfLastMonth();
        final long one_day = TimeUnitInMillis.daysInMillis(1);
        
        // Step k of the loop (k = continueReachCount) checks the day that began k+1 local
        // midnights before today. Entry order has to match that exactly.
        for(int i = aList.size()-1; i >= 0; i--){
            
            final ActivityInfo info = aList.get(i);
            
            if(info == null){
                break;
            }
            
            final Calendar dayCalendar = Calendar.getInstance();
            dayCalendar.setTimeInMillis(yesterdayLastMillisLocal + 1);
            // Stepping back with Calendar keeps local day boundaries correct across
            // daylight-saving changes, where a day is not always 24 hours long.
            dayCalendar.add(Calendar.DAY_OF_MONTH, -continueReachCount);
            final long currentDayEndMillis = dayCalendar.getTimeInMillis() - 1;
            dayCalendar.add(Calendar.DAY_OF_MONTH, -1);
            final long currentDayStartMillis = dayCalendar.getTimeInMillis();
            // The UTC boundary is plain arithmetic in whole days back from UTC midnight of today's
            // local date. It is used only to choose which goal applies.
            final long currentDayStartMillisUTC = yesterdayLastMillisUTC + 1 - one_day * (continueReachCount + 1);
            
            if(info.getDuration().getStartTime() != currentDayStartMillis){
                break;
            }
            
            ActivityGoalInfo goal = null;
            
            // Scanning goals from the end takes the last goal whose time is not after that day's
            // UTC start, which is the goal in force then if goalList is in ascending time order.
            for(int j = goalList.size() - 1; j >=0; j--){
                
                ActivityGoalInfo tempGoal = goalList.get(j);
                
                if(currentDayStartMillisUTC >= tempGoal.getTime()){
                    goal = tempGoal;
                    break;
                }
            }
            
            if(goal == null){
                break;
            }
            
            boolean isReached = false;
            
            // goal types: 0 = steps, 1 = calories, 3 = distance
            switch(goal.getType()){
            
                case 0:
                	isReached = info.getStepCount() >= goal.getGoalValue();
                    break;                      
                case 3:
                	isReached = info.getDistance() >= goal.getGoalValue();
                    break;
                case 1:
                	// Calories are rounded to the nearest whole number before the compare, e.g.
                	// 499.5 becomes 500 and meets a goal of 500.
                	isReached = Math.round(info.getCalories()) >= goal.getGoalValue();
                    break;  
            }
            
            if(!isReached){
                break;
            }
            
            continueReachCount++;
        }
        
        String message_title = null; 
        String message_subtitle = null;
        
        // Each message needs its day and a long enough streak. Example: on the first day of the
        // week with a 4-day streak, the week test fails and the daily message is used.
        if (isFirstDayOfMonth() && continueReachCount >= days) {
            message_title = mContext.getResources().getString(
                R.string.month_goal_achieved_message_title);
            message_subtitle = mContext.getResources().getString(
                R.string.month_goal_achieved_message_subtitle);
        } else if (isFirstDayOfWeek() && continueReachCount >= 7) {
            message_title = mContext.getResources().getString(
                R.string.week_goal_achieved_message_title);
            message_subtitle = mContext.getResources().getString(
                R.string.week_goal_achieved_message_subtitle);
        } else if (continueReachCount >= 1) {
            message_title = mContext.getResources().getString(
                R.string.daily_goal_achieved_message_title);
            message_subtitle = mContext.getResources().getString(
                R.string.daily_goal_achieved_message_subtitle);
        }
        
        if ((!TextUtils.isEmpty(message_title)) && (!TextUtils.isEmpty(message_subtitle))) {
            return message_title + " " + message_subtitle;
        }
        
        return null;
    }
    
    /**
     * Used for the one-day range. It adds up every entry in aList and compares the total with only
     * the first goal in goalList. A null activity list, or no goal, gives null. An empty activity
     * list gives totals of zero, which meet only a goal value of zero or below.
     */
    private String checkIsReached_for_split_list(ArrayList<ActivityInfo> aList, ArrayList<ActivityGoalInfo> goalList){

        if(aList == null){
            return null;
        }
        
        ActivityGoalInfo goal = null;
        
        if((goalList != null)&&(!goalList.isEmpty())){
            goal = goalList.get(0);
        }
        
        if(goal == null){
            return null;
        }
        
        int totalSteps = 0;
        int totalDistance = 0;
        float totalClories = 0f;
        
        for(ActivityInfo ai : aList){
        
            totalSteps += ai.getStepCount();
        	totalDistance += ai.getDistance();
            totalClories += ai.getCalories();
            
        }
        
        int activityValue = 0;
        
        // goal types: 0 = steps, 1 = calories, 3 = distance
        switch(goal.getType()){
            
            case 0:
            	activityValue = totalSteps;
                break;                      
            case 3:
            	activityValue = totalDistance;
            	break;
            case 1:
            	activityValue = Math.round(totalClories);
                break;  
        }
        
        boolean isAchieved = activityValue >= goal.getGoalValue();
        
        if(isAchieved){
            String message_title = mContext.getResources().getString(R.string.daily_goal_achieved_message_title);
            String message_subtitle = mContext.getResources().getString(R.string.daily_goal_achieved_message_subtitle);
            if ((!TextUtils.isEmpty(message_title)) && (!TextUtils.isEmpty(message_subtitle))) {
                return message_title + " " + message_subtitle;
            }
        }
        
        return null;
	
    }
    
    /**
     * Rotates through the tips of one type, moving forward at most once per calendar date. The
     * first call for a type stores today's date and the stored index, then shows that tip. Later
     * calls on the same date repeat it. The first call on a new date advances the index and stores
     * both.
     */
    private String doGetTip(TipType type,String today){
        final String[] tipArray = getTipArray(type);
        
        String resultTip = null;
        
        String lastTipDate = PreferenceHelper.getLastTipDate(mContext, type);
        
        int tipIndex = PreferenceHelper.getLastIndex(mContext, type);
        
        // A non-empty stored date that differs from today means a new day has started since the
        // last tip of this type.
        if(!TextUtils.isEmpty(lastTipDate)&&!lastTipDate.equals(today)){
            
            //Need to increase tip index. Save index and date
            if(++tipIndex >= tipArray.length){
                // Wraps to the start. Example: with 5 tips and a stored index of 4, the increment
                // gives 5, which resets to 0.
                tipIndex = 0;
            }
            
            resultTip = tipArray[tipIndex];
            
            PreferenceHelper.saveTipIndex(mContext, type, tipIndex);
            PreferenceHelper.saveTipDate(mContext, type, today);
        }else{
            
            //Need to save today
            if(TextUtils.isEmpty(lastTipDate)){
                //First time
                PreferenceHelper.saveTipDate(mContext, type, today);
                PreferenceHelper.saveTipIndex(mContext, type, tipIndex);
            }
            
            // A stored index can exceed a shorter tip array, for example one from a different
            // locale's resources. It is reset to 0 here so the array read stays in range.
            if(tipIndex < tipArray.length){
                resultTip = tipArray[tipIndex];
            }else{
                resultTip = tipArray[0];
                PreferenceHelper.saveTipIndex(mContext, type, 0);
            }
        }
        return resultTip;
    }
    
    /**
     * Formats the greeting with the app name, and adds the migration notice while a migration is
     * running. This matches shouldShowGreetingMsg, which forces the greeting during migration even
     * after it has been shown.
     */
    private String doGetGreetingMsg(){
        String resultTip = "";
        Resources res = mContext.getResources();
        if (res != null) {
            resultTip = res.getString(R.string.msg_greeting,
                    res.getString(R.string.app_name));
        }
        if (WellnessMigration.isMigrationOngoing()) {
            resultTip = resultTip + " "
                    + res.getString(R.string.msg_under_migration);
        }
        return resultTip;
    }
    
    /**
     * The busy flag is cleared only after the listener returns. A request that started while the
     * listener is still running is therefore ignored, and with no listener the message is dropped
     * but the flag is still cleared.
     */
    private void doCallback(String msg){
    	if(mListener != null){
    		mListener.onTipGenerate(msg);
    	}
    	setIsBusy(false);
    }
	
	enum QueryRange{
		Month,
		Week,
		Day
	}
	
	/**
	 * Month covers the whole previous calendar month. Week covers the seven local days before
	 * today, and Day covers yesterday. Each range ends at the last millisecond before today's
	 * local midnight, or before the current month began.
	 */
	private DurationInfo getQueryDuration(QueryRange range){
		return (range == QueryRange.Month) ? getLastMonthDuration(): ((range == QueryRange.Week) ? getLastWeekDuration() : getLastDayDuration());
	}

    /**
     * Month values run from 0 to 11, so January (0) maps to December of the year before. Example:
     * in January this returns 31, the length of the previous December.
     */
    private int howManyDaysOfLastMonth() {
        Calendar calendar = Calendar.getInstance();

        int lastYear = calendar.get(Calendar.YEAR);
        int lastMonth = calendar.get(Calendar.MONTH);

        if (lastMonth == 0) {
            lastMonth = 11;
            lastYear = lastYear - 1;
        } else {
            lastMonth = lastMonth - 1;
        }

        calendar.set(lastYear, lastMonth, 1, 0, 0, 0);
        calendar.clear(Calendar.MILLISECOND);

        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private DurationInfo getLastMonthDuration() {
        Calendar calendar = Calendar.getInstance();

        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        if (month == 0) {
            month = 11;
            year = year - 1;
        } else {
            month = month - 1;
        }

        // Sets midnight on the 1st of the previous month. Clearing the milliseconds is needed
        // because Calendar.set leaves the current millisecond-of-second in place.
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.clear(Calendar.MILLISECOND);

        final long startMillis = calendar.getTimeInMillis();

        // The last millisecond of that month.
        calendar.add(Calendar.MONTH, 1);
        final long endMillis = calendar.getTimeInMillis() - 1;

        return new DurationInfo(startMillis, endMillis);

    }

    private DurationInfo getLastWeekDuration() {
        final long endMillis = getYesterdayLastMillis();

        Calendar calendar = Calendar.getInstance();
        // Adding 1 gives today's local midnight. Subtracting seven calendar days keeps the start
        // on a local midnight even across a daylight-saving change.
        calendar.setTimeInMillis(endMillis + 1);
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        final long startMillis = calendar.getTimeInMillis();

        return new DurationInfo(startMillis, endMillis);

    }

    private DurationInfo getLastDayDuration() {
        final long endMillis = getYesterdayLastMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endMillis + 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        final long startMillis = calendar.getTimeInMillis();

        return new DurationInfo(startMillis, endMillis);
    }

    private long getYesterdayLastMillis() {
        return getYesterdayLastMillis(false);
    }

    /**
     * Returns one millisecond before midnight on today's local date. With utc set, that midnight
     * is taken in UTC for the same year, month and day. Example: on the local 10th, utc gives
     * 23:59:59.999 UTC on the 9th, whatever the device time zone.
     */
    private long getYesterdayLastMillis(boolean utc) {

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        if(utc){
        	// The date fields were read in local time above, so only the zone used to interpret
        	// them changes here.
        	calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
        }
        
        calendar.set(year, month, day, 0, 0, 0);
        calendar.clear(Calendar.MILLISECOND);

        return calendar.getTimeInMillis() - 1;
    }

    private boolean shouldQueryAchievement(String today){
    	String checkDate = PreferenceHelper.getCheckAchievementDate(mContext);
    	// A null stored date means no check has been recorded yet, so a query is needed.
    	return checkDate == null || !checkDate.equals(today);
    }
    
    private boolean shouldShowGreetingMsg() {
        boolean hasShown = MainActivity.hasShownGreetingMsg(mContext);
        return !hasShown || WellnessMigration.isMigrationOngoing();
    }	
	
    private String[] getTipArray(TipType type){
    	return (type == TipType.HEALTH) ? mContext.getResources().getStringArray(R.array.hub_tips_heart_health) : 
    		((type == TipType.WORKOUT) ? mContext.getResources().getStringArray(R.array.hub_tips_workout) :  
                mContext.getResources().getStringArray(R.array.hub_tips_sleep));
    }
    
    /**
     * This date string is the key compared with the stored tip and achievement dates, so every
     * caller must keep the same yyyy-MM-dd pattern.
     */
    private static String today(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return sdf.format(cal.getTime());
    }
    
    /**
     * Example: 02:00 to 11:59 gives HEALTH, 12:00 to 19:59 gives WORKOUT, and 20:00 to 01:59 gives
     * SLEEP.
     */
    private TipType getTipType(){
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour >= 2 && hour < 12) {
            return TipType.HEALTH;
        } else if (hour >= 12 && hour < 20) {
            return TipType.WORKOUT;
        } else {
            return TipType.SLEEP;
        }
    }
    
    private boolean isFirstDayOfMonth(){
    	int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    	return day == 1;
	}
    
    /**
     * The compare matches only if WellnessUtils returns a value in Calendar's DAY_OF_WEEK
     * numbering, where SUNDAY is 1.
     */
    private boolean isFirstDayOfWeek(){
                
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int firstDayOfWeek = WellnessUtils.getFirstDayOfWeek(mContext);
        
    	return day == firstDayOfWeek;
	}
}
