/*
 * Shows the saved workout goals for one workout type as a list the user can reorder, delete from,
 * edit, or start, and writes the list back to the repository when the activity stops after a
 * change. onCreate reads the type from the launching intent, registers a local receiver that
 * closes the screen when recording starts, and builds the list, adapter, drag listener and "add
 * new" footer. Each onStart requests the goals, and the callback replaces the list and shows or
 * hides the footer against the six-goal cap. The Edit menu toggles edit mode, which shows the
 * per-row drag, delete and edit controls and takes the footer away. Drags and deletes set
 * mIsGoalChanged, which decides whether onStop saves.
 */
package com.teltario.wellness.workout;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.commonui.swipeablelistview.SwipeableListView;
import com.teltario.wellness.R;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutRepository;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.widget.BaseActivity;
import com.teltario.wellness.workout.widget.WorkoutViewHolder;

import java.util.ArrayList;

public class WorkoutGoalListActivity extends BaseActivity {
	private static final String TAG = WorkoutGoalListActivity.class.getSimpleName();
	/**
	 * Once the loaded list holds this many goals, the "add new" footer is removed, so no further
	 * goal can be added from this screen.
	 */
	private static final int MAX_GOAL_COUNT = 6;  // Maximum number of goals in the list.
	/**
	 * Backing list read by the adapter through this field, so replacing it in the load callback is
	 * enough for the adapter to show the new goals.
	 */
	ArrayList<WorkoutGoalInfo> mGoalList;
	/**
	 * Set only by a drag or a confirmed delete; onStop saves the list only while this is true.
	 */
	private boolean mIsGoalChanged = false;
	
	private SwipeableListView mListView;
	private SwipeableListView.DragListener mDragListener;
	private MyAdapter mMyAdapter;
	
	private MenuItem mEditMenuItem;
	/**
	 * Edit mode flag; it drives row control visibility, whether dragging is enabled, and whether
	 * the footer may be shown.
	 */
	private boolean mIsEditSelected;
	private View mAddNewGoalItem;
	
	private WorkoutRepository mRepo = null;
	private MyGetWorkoutGoalCallback mMyGetWorkoutGoalCallback = null;
	
	private Context mContext;
	private Intent mIntent;
	/**
	 * Workout type code; it is sent to the repository, forwarded to the edit screen and used to
	 * pick the row icon.
	 */
	private int mType;
	
	private WorkoutHelper.WorkoutDistanceUnitTools mUnitTools;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_workout_goal_list);
		mIntent = new Intent(getIntent());
		mContext = this;
		// Without the extra the type is 2, which setupListViewContent maps to the walk icon.
		mType = mIntent.getIntExtra("workout_type", 2);
		mUnitTools = new WorkoutHelper.WorkoutDistanceUnitTools(mContext);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(StartRecordingReceiver,
                new IntentFilter("intent_action_start_recording"));
		// Must run in onCreate because it creates mRepo and the load callback that onStart uses.
		prepareActivityLayout();
	}

	@Override
	protected void onStart() {
		// Runs on every start, so coming back from the edit screen reloads the goals from the
		// repository.
		super.onStart();
		// Retrieval workout goal info from repository
		mRepo.getWorkoutGoalInfo(this, mType, mType, mMyGetWorkoutGoalCallback);
		
		// Re-check distance unit
		mUnitTools.recheckUnit(mContext);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Update to repository if goal info changed.
		if (mRepo != null && mIsGoalChanged) {
			// Passes the whole list, so both the order left by drags and any deletions are saved.
			mRepo.setWorkoutGoal(this, mGoalList);
		}
	}

	private void prepareActivityLayout() {
	    setActionBar(R.string.workout_label_goal_list, R.menu.goal_menu, null, this);

		// Starts empty, so the adapter reports no rows until the load callback delivers goals.
		mGoalList = new ArrayList<WorkoutGoalInfo>();
		mMyAdapter = new MyAdapter(this);
		
		mListView = (SwipeableListView) findViewById(R.id.listview_workout_goal);
		mListView.setAdapter(mMyAdapter);
		
		mDragListener = new SwipeableListView.DragListener(){

			@Override
			public void onDragStart(int pos) {}

			@Override
			public void onDragEnd(int from, int to) {
				Log.v(TAG, "Drag item from " + from + " to " + to);
				// For example, with three goals a drop at position 3, the footer's slot, returns
				// here.
				if (to >= mGoalList.size()) {
					// Nothing is done for an out-of-range target.
					return;
				}
				// Removes the item by object and reinserts it at the target; with [A,B,C], moving
				// 0 to 2 gives [B,C] and then [B,C,A].
				WorkoutGoalInfo item = mGoalList.get(from);
				mGoalList.remove(item);
				mGoalList.add(to, item);
				mMyAdapter.notifyDataSetChanged();
				
				mIsGoalChanged = true;
			}
        };
        // Dragging stays off until the Edit menu turns edit mode on.
        mListView.enableDrag(false);
        mListView.setDragListener(mDragListener);
        
        // The footer uses the same row layout as the goals; setupAddNewItem relabels it and hides
        // its drag, delete and edit icons.
        mAddNewGoalItem = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_workout_goal, null);
        setupAddNewItem(mAddNewGoalItem);
        // As the last row, the footer sits at position mGoalList.size(), which the item click
        // listener uses to recognize "add new".
        mListView.addFooterView(mAddNewGoalItem);

		mListView.setOnItemClickListener(new MyOnItemclieckListener());
		
		mRepo = FitnessRepositories.getWorkoutRepository();
		mMyGetWorkoutGoalCallback = new MyGetWorkoutGoalCallback();
	}
	
	private void setupAddNewItem(View item) {
		((TextView)item.findViewById(R.id.text_list_item_goal_name)).setText(R.string.workout_label_goal_add_new);
		((ImageView)item.findViewById(R.id.img_list_item_goal_icon)).setImageResource(R.drawable.asus_zenfit_goallist_icon_plus);
		
		((ImageView)item.findViewById(R.id.drag_list_item_image)).setVisibility(View.GONE);
		((ImageView)item.findViewById(R.id.img_list_item_delete_icon)).setVisibility(View.GONE);
		((ImageView)item.findViewById(R.id.img_list_item_edit_icon)).setVisibility(View.GONE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	// ListView Adapter
	class MyAdapter extends BaseAdapter {
		WorkoutViewHolder mViewholder;
		Context mContext;
		LayoutInflater inflater;

		public MyAdapter(Context context) {
			mContext = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Inflates a row only when no recycled view is passed in, then binds the goal at this
		 * position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.v(TAG, "getView() : position = " + position);
			if (convertView == null)
				convertView = inflater.inflate(R.layout.list_item_workout_goal, null);
			WorkoutViewHolder mViewholder = this.mViewholder;
			this.mViewholder = WorkoutViewHolder.get(convertView);
			setupListViewContent(mGoalList.get(position), this.mViewholder, position);
			
			return convertView;
		}

		public int getCount() {
			return mGoalList.size();
		}

		@Override
		public Object getItem(int position) {
			return mGoalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain positions, so they change whenever a drag or delete shifts the
			// list.
			return position;
		}
		
		@Override
		public boolean isEnabled(int position){
            return true;
        }
	}
	
	/**
	 * All three edit controls share one visibility taken from edit mode, so they appear and
	 * disappear together.
	 */
	private void setupListViewContent(WorkoutGoalInfo listData, WorkoutViewHolder holder, int position) {
		ImageView dragBtn = (ImageView)holder.getView(R.id.drag_list_item_image);
		ImageView deleteBtn = (ImageView)holder.getView(R.id.img_list_item_delete_icon);
		ImageView editBtn = (ImageView)holder.getView(R.id.img_list_item_edit_icon);
		ImageView goalImg = (ImageView)holder.getView(R.id.img_list_item_goal_icon);
		TextView goalName = (TextView)holder.getView(R.id.text_list_item_goal_name);

		int visibility = mIsEditSelected ? View.VISIBLE : View.GONE;
		
		// Setup drag button resource
		dragBtn.setVisibility(visibility);

		// Setup delete button resource
		deleteBtn.setVisibility(visibility);
		deleteBtn.setClickable(mIsEditSelected);
        // A new listener is made on every bind so it holds this row's current position;
        // notifyDataSetChanged after a drag or delete rebinds rows and refreshes these positions.
        deleteBtn.setOnClickListener(new MyGoalBtnClickListener(position));
        
        // Setup edit button resource
        editBtn.setVisibility(visibility);
        editBtn.setClickable(mIsEditSelected);
        editBtn.setOnClickListener(new MyGoalBtnClickListener(position));
        
        // Setup imageview of goal icon
        switch (mType) {
		// The icon follows the activity's workout type, not the goal itself, so every row shows
		// the same icon; unknown types get the run icon.
		case 2:
			goalImg.setImageResource(R.drawable.asus_zenfit_goallist_icon_walk);
			break;
		case 3:
			goalImg.setImageResource(R.drawable.asus_zenfit_goallist_icon_run);
			break;
		case 6:
			goalImg.setImageResource(R.drawable.asus_zenfit_goallist_icon_7minute);
			break;
		case 4:
			goalImg.setImageResource(R.drawable.asus_zenfit_goallist_icon_pushup);
			break;
		case 5:
			goalImg.setImageResource(R.drawable.asus_zenfit_goallist_icon_situp);
			break;
		case 7:
			goalImg.setImageResource(R.drawable.asus_zenfit_goallist_icon_cycling);
			break;
		default:
			Log.d(TAG, "Invalid type, use Run as default.");
			goalImg.setImageResource(R.drawable.asus_zenfit_goallist_icon_run);
			break;
		}   
        
        goalName.setText(listData.getName());
	}
	
	// Button click listener
	private class MyGoalBtnClickListener implements View.OnClickListener{
		private int mPosition;
		
		public MyGoalBtnClickListener (int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			// One listener class serves both buttons and tells them apart by the clicked view's
			// id.
			switch (v.getId()) {
			case R.id.img_list_item_delete_icon:
				Log.v(TAG, "Delete icon of Goal : " + mPosition + " is selected!");
				AlertDialog dialog = setupDeleteConfirmDialog();
				dialog.show();
				break;
			case R.id.img_list_item_edit_icon:
				Log.v(TAG, "Edit icon of Goal : " + mPosition + " is selected!");
				startGoalEditActivity(false, mPosition);
				break;
			default:
				break;
			}
		}
		
		/**
		 * The message is the confirm text followed by the goal name in quotes; the cancel button
		 * closes the dialog without changing anything.
		 */
		private AlertDialog setupDeleteConfirmDialog() {
			AlertDialog dialog = new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
							.setMessage(mContext.getString(R.string.workout_message_record_delete_confim)
									+ " \"" + mGoalList.get(mPosition).getName() + "\" ?")
							.setPositiveButton(R.string.workout_btn_ok, new GoalDeleteClickListener())
							.setNegativeButton(R.string.workout_btn_cancel, null)
							.create();
			return dialog;
		}
		
		private class GoalDeleteClickListener implements DialogInterface.OnClickListener {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes by the position captured when the row was bound; the flag below makes
				// onStop save the shorter list.
				mGoalList.remove(mPosition);
				mMyAdapter.notifyDataSetChanged();
				
				mIsGoalChanged = true;
			}
		}

	}
	
	// ListView click listener
	private class MyOnItemclieckListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions below the list size are goals; the position equal to the size is the
			// footer.
			Log.d(TAG, "Item pressed, position = " + position);
			// Add new goal if the last item is selected.
			if (position == mGoalList.size()) {
				Log.d(TAG, "User select to add new goal.");
				// A new goal has no existing data, so a null goal and position 0 are passed to the
				// intent builder.
				startGoalEditActivity(true, 0);
			} else {
				Log.d(TAG, "User select to start goal " + position);
				Intent startCountdownIntent = WorkoutHelper.prepareGoalIntent(
						mGoalList.get(position), position);
				// The intent built from the goal and its position is sent to the countdown screen
				// to start that goal.
				startCountdownIntent.setClass(WorkoutGoalListActivity.this, WorkoutCountdownActivity.class);
				startActivity(startCountdownIntent);
			}
		}
	}
	
	/**
	 * Both branches add "is_new_goal" and the workout type, so the edit screen can tell adding
	 * from editing and knows which type it is working on.
	 */
	private void startGoalEditActivity(boolean is_new, int position) {
		Intent editIntent = null;
		if (is_new) {
			editIntent = WorkoutHelper.prepareGoalIntent(null, position);
			editIntent.putExtra("is_new_goal", true);
		} else {
			editIntent = WorkoutHelper.prepareGoalIntent(mGoalList.get(position), position);
			editIntent.putExtra("is_new_goal", false);
		}
		editIntent.putExtra("workout_type", mType);
		editIntent.setClass(this, WorkoutGoalEditActivity.class);
		startActivity(editIntent);
	}
	
	// Workout repository load callback
	private class MyGetWorkoutGoalCallback implements WorkoutRepository.GetWorkoutGoalCallback {
		
		@Override
		public void onWorkoutGoalLoaded(int requestCode, ArrayList<WorkoutGoalInfo> goals) {
			Log.v(TAG, "onWorkoutGoalLoaded() request code = " + requestCode);
			
			// A null result leaves the current list and footer unchanged.
			if (goals != null) {
				mGoalList = goals;
				dumpGoalListInfos(goals);
				mMyAdapter.notifyDataSetChanged();
				// With 6 or more goals the footer is removed if present; with fewer it is added
				// back only when absent and edit mode is off, so it is never attached twice.
				if (mGoalList.size() >= MAX_GOAL_COUNT) {
					if (mListView.getFooterViewsCount() > 0)
						mListView.removeFooterView(mAddNewGoalItem);
				} else if (mListView.getFooterViewsCount() == 0 && !mIsEditSelected) {
					mListView.addFooterView(mAddNewGoalItem);
				}
			}
		}
	};
	
	private void dumpGoalListInfos(ArrayList<WorkoutGoalInfo> goals) {
		for (int i = 0; i < goals.size(); i++) {
			WorkoutGoalInfo info = goals.get(i);
			Log.v(TAG, "Goal[" + i + "]: Name = " + info.getName()
					+ ", Type = " + info.getType() + ", Unit = " + info.getUnit()
					+ ", target = " + info.getTarget());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//respond to menu item selection
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_edit:
			// Entering edit mode removes the footer; leaving it re-adds the footer only below the
			// cap, and the notify below rebinds rows to show or hide their controls.
			mIsEditSelected = !mIsEditSelected;
			item.setTitle(mIsEditSelected ? R.string.menu_done : R.string.workout_label_goal_menu_edit);
			mListView.enableDrag(mIsEditSelected);
			if (mIsEditSelected) {
				mListView.removeFooterView(this.mAddNewGoalItem);
			} else {
				if (mGoalList.size() < MAX_GOAL_COUNT) {
					mListView.addFooterView(this.mAddNewGoalItem);
				}
			}
			mMyAdapter.notifyDataSetChanged();
			break;
		}
		
		// Every selection still reaches the superclass, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v(TAG, "onCreateOptionsMenu()...");
		boolean result = super.onCreateOptionsMenu(menu);
		mEditMenuItem = menu.findItem(R.id.menu_edit);
		return result;
	}
	
	private BroadcastReceiver StartRecordingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks the action again even though the filter in onCreate only admits this one.
			if (intent.getAction().equals("intent_action_start_recording")){
				try {
					WorkoutGoalListActivity.this.finish();
				} catch (Exception ex) {
					Log.e(TAG, "Fail to finish activity WorkoutGoalListActivity: "+ ex);
				}
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		try{
			// Failures are logged and swallowed so that super.onDestroy always runs.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(StartRecordingReceiver);
		}catch(Exception ex){
			Log.e(TAG, "Fail to unregister receiver : "+ ex);
		}
		
		super.onDestroy();
	}
}
