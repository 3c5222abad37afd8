/*
 * Feeds a list widget with rows built from a list of WorkoutInfo records, mixing month header rows
 * with workout rows. init must run first: getCount treats a missing list as empty, but the other
 * methods read the list directly. getView inflates or reuses a layout chosen by the row's view
 * type, gets a WorkoutViewHolder for it, and hands both to setupViewContent. That method fills a
 * header with its month name, or a workout row with an icon, amount, unit, date, time and
 * calories. The per-record type decides which rows are headers, while the adapter-wide mType
 * decides the icon and whether distance or count is shown.
 */
package com.teltario.wellness.workout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.workout.widget.WorkoutViewHolder;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class WorkoutAdapter extends BaseAdapter{
	private static final String TAG = WorkoutAdapter.class.getSimpleName();
	
	/**
	 * View type ids must lie in 0 to getViewTypeCount()-1, because the list widget keeps a
	 * separate pool of recycled views for each id.
	 */
	private static final int ITEM_TYPE_ITEM = 0x0000;
	private static final int ITEM_TYPE_SEPARATOR = 0x0001;
	private static final int ITEM_TYPE_MAX_COUNT = 2;
	
	private ArrayList<WorkoutInfo> mWorkoutInfos;
	/**
	 * One workout category for the whole list, read by the switch in setupViewContent. Values
	 * outside 2 to 11 leave the icon, count and unit views as inflated, or as a reused row last
	 * set them.
	 */
	private int mType;
	private WorkoutHelper.WorkoutDistanceUnitTools mUnitTools;
	private Context mContext;
	
	/**
	 * These hold the most recently bound holder of each kind and are only written in getView.
	 */
	WorkoutViewHolder mItemViewHolder;
	WorkoutViewHolder mSeparatorViewHolder;
	
	/**
	 * The list is kept by reference, so later changes to it show on the next getView or getCount.
	 * Call notifyDataSetChanged after changing it.
	 */
	public void init(Context context, int type, ArrayList<WorkoutInfo> workoutInfos) {
		mContext = context;
		mType = type;
		mWorkoutInfos = workoutInfos;
		mUnitTools = new WorkoutHelper.WorkoutDistanceUnitTools(context);
	}

	public int getCount() {
		return mWorkoutInfos != null ? mWorkoutInfos.size() : 0;
	}

	public Object getItem(int position) {
		return mWorkoutInfos.get(position);
	}

	/**
	 * The id is just the position, so ids do not stay with a record when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	// workout type 99 marks a month separator entry
	@Override
	public int getItemViewType(int position) {
	    return  mWorkoutInfos.get(position).getType() == 99 ? ITEM_TYPE_SEPARATOR : ITEM_TYPE_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		return ITEM_TYPE_MAX_COUNT;
	}
	
	/**
	 * Header rows cannot be clicked or selected, and every other row can.
	 */
	@Override
	public boolean isEnabled(int position) {
		return  mWorkoutInfos.get(position).getType() == 99 ? false : true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
	    int listType = getItemViewType(position);
	    // A non-null convertView is reused as is. The widget only offers a view of the same type,
	    // since types are declared through getItemViewType and getViewTypeCount.
	    if(convertView == null){
	    	if(listType == ITEM_TYPE_SEPARATOR) {
	    		view = LayoutInflater.from(mContext).inflate(R.layout.list_item_workout_separator, null); 
	    	}
	    	else {
	    		view = LayoutInflater.from(mContext).inflate(R.layout.list_item_workout_main, null); 
	    	}       
	    }
	    
        if(listType == ITEM_TYPE_SEPARATOR) {
	        mSeparatorViewHolder = WorkoutViewHolder.get(view);
	        setupViewContent(position, mSeparatorViewHolder);
        }
        else {
        	mItemViewHolder = WorkoutViewHolder.get(view);
        	setupViewContent(position, mItemViewHolder);
        }
        
        return view;
	}
	
	private void setupViewContent(int position, WorkoutViewHolder viewholder) {
		
		if(getItemViewType(position) == ITEM_TYPE_SEPARATOR) {
			TextView textMonth = (TextView) viewholder.getView(R.id. text_list_item_separator);
			Calendar calendar = Calendar.getInstance();
	    	calendar.setTimeInMillis(mWorkoutInfos.get(position).getDuration().getStartTime());
	    	DateFormatSymbols dfs = new DateFormatSymbols();
	    	// Calendar.MONTH is zero-based, matching the months array. For example, a start time
	    	// in March gives 2, which selects the default locale's name for March.
	    	textMonth.setText(dfs.getMonths()[calendar.get(Calendar.MONTH)]);
	    	View viewUpperLine = viewholder.getView(R.id.img_list_item_separator_upperline);
	    	// The line above the header is hidden only on the very first row, so the list does not
	    	// open with a line.
	    	viewUpperLine.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		}
		else {
			TextView textDate = (TextView) viewholder.getView(R.id.text_list_item_workout_date);
			ImageView iconType = (ImageView) viewholder.getView(R.id.img_list_item_workout_type_icon);
			TextView textCount = (TextView) viewholder.getView(R.id.text_list_item_workout_count);
			TextView textunit = (TextView) viewholder.getView(R.id.text_list_item_workout_unit);
			TextView textTime = (TextView) viewholder.getView(R.id.text_list_item_workout_time);
			TextView textCal = (TextView) viewholder.getView(R.id.text_list_item_workout_calories);
			// Types 2, 3 and 7 show a distance formatted by mUnitTools, with that tool's unit
			// string. The other cases show the count followed by the times unit.
			switch(mType){
				case 2 :
					iconType.setImageResource(R.drawable.asus_zenfit_workout_icon_walk);
					textCount.setText(mUnitTools.getDistanceToShow(mWorkoutInfos.get(position).getDistance(), true));
					textunit.setText(mContext.getText(mUnitTools.getDistanceUnitStringId()));
					break;
				case 3 :
					iconType.setImageResource(R.drawable.asus_zenfit_workout_icon_run);
					textCount.setText(mUnitTools.getDistanceToShow(mWorkoutInfos.get(position).getDistance(), true));
					textunit.setText(mContext.getText(mUnitTools.getDistanceUnitStringId()));
					break;
				case 4 :
					iconType.setImageResource(R.drawable.asus_zenfit_workout_icon_push_up);
					textCount.setText(String.valueOf(mWorkoutInfos.get(position).getCounts()));
					textunit.setText(mContext.getText(R.string.workout_unit_times));
					break;
				case 5 :
					iconType.setImageResource(R.drawable.asus_zenfit_workout_icon_sit_up);
					textCount.setText(String.valueOf(mWorkoutInfos.get(position).getCounts()));
					textunit.setText(mContext.getText(R.string.workout_unit_times));
					break;
				case 6 :
					iconType.setImageResource(R.drawable.asus_zenfit_workout_icon_7minute);
					textCount.setText(String.valueOf(mWorkoutInfos.get(position).getCounts()));
					textunit.setText(mContext.getText(R.string.workout_unit_times));
					break;
				case 7 :
					iconType.setImageResource(R.drawable.asus_zenfit_workout_icon_cycling);
					textCount.setText(mUnitTools.getDistanceToShow(mWorkoutInfos.get(position).getDistance(), true));
					textunit.setText(mContext.getText(mUnitTools.getDistanceUnitStringId()));
					break;
				case 8 :
					iconType.setImageResource(R.drawable.asus_zenfit_workout_icon_shoulder_press);
					textCount.setText(String.valueOf(mWorkoutInfos.get(position).getCounts()));
					textunit.setText(mContext.getText(R.string.workout_unit_times));
					break;
				case 9 :
					iconType.setImageResource(R.drawable.asus_zenfit_workout_icon_chest_press);
					textCount.setText(String.valueOf(mWorkoutInfos.get(position).getCounts()));
					textunit.setText(mContext.getText(R.string.workout_unit_times));
					break;
				case 10 :
					iconType.setImageResource(R.drawable.asus_zenfit_workout_icon_butterfly);
					textCount.setText(String.valueOf(mWorkoutInfos.get(position).getCounts()));
					textunit.setText(mContext.getText(R.string.workout_unit_times));
					break;
				case 11 :
					iconType.setImageResource(R.drawable.asus_zenfit_workout_icon_lat_pull_down);
					textCount.setText(String.valueOf(mWorkoutInfos.get(position).getCounts()));
					textunit.setText(mContext.getText(R.string.workout_unit_times));
					break;
			}
			Calendar calendar = Calendar.getInstance();
	    	calendar.setTimeInMillis(mWorkoutInfos.get(position).getDuration().getStartTime());
	    	// MM/dd pads both fields, so the fifth of March shows as 03/05.
	    	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
	    	textDate.setText(sdf.format(calendar.getTime()));
	    	calendar.clear();
	    	DurationInfo duration = mWorkoutInfos.get(position).getDuration();
	    	// Integer division by 1000 drops the remainder, so a length of 95500 is passed as 95.
	    	textTime.setText(WorkoutHelper.parseTimeFormat(duration.getLength()/1000L));
	    	// The text is the calories value, a space, then the kcal unit string.
	    	textCal.setText(String.valueOf(mWorkoutInfos.get(position).getCalories()) + " " + mContext.getText(R.string.workout_unit_kcal));
	    	
	    	// Position 0 is skipped so that position-1 is never -1. On that row the divider keeps
	    	// whatever visibility it already had.
	    	if(position > 0) {
		    	View divider = viewholder.getView(R.id.view_list_item_header_devider);
		    	// The divider is hidden directly under a month header and shown between two
		    	// consecutive workout rows.
		    	if(getItemViewType(position-1) == ITEM_TYPE_SEPARATOR){
		    		divider.setVisibility(View.GONE);
		    	}
		    	else
		    		divider.setVisibility(View.VISIBLE);
	    	}
		}
  }  
}
