/*
 * Base screen showing the details of one finished workout from values passed as Intent extras.
 * onCreate copies the launching intent, reads the workout type, creates the unit helper and parses
 * the extras into a WorkoutInfo and goal fields before building the layout, because the list
 * adapter and the subclass hooks read those fields. initInfoLayout puts the subclass header above
 * a list whose rows show pace, speed, weight or rate, then calories and, when enabled, heart rate,
 * and then lets the subclass fill the main content. onStart refreshes the distance unit so that a
 * setting changed elsewhere applies on return.
 */
package com.teltario.wellness.workout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.utils.GMSChecker;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.BaseActivity;
import com.teltario.wellness.workout.WorkoutHelper.WorkoutDistanceUnitTools;
import com.teltario.wellness.workout.widget.WorkoutViewHolder;

import java.util.List;

public abstract class WorkoutItemBaseActivity extends BaseActivity {
    private final static String TAG = WorkoutItemBaseActivity.class.getSimpleName();

    protected Context mContext = null;
    protected Intent mIntent = null;
    protected WorkoutInfo mInfo = null;
    /**
     * Workout type from the "workout_type" extra, 0 when absent; it selects both the first row's
     * content and the row layout.
     */
    protected int mType;
    /**
     * Goal fields keep these defaults when their extras are absent; the sub goal value holds a
     * weight in tenths, and the sub goal type picks kg for 0 and lbs otherwise.
     */
    protected int mGoalType = -1;
    protected int mGoalValue = 0;
    protected int mSubGoalType = 0;
    protected int mSubGoalValue = 0;
    /**
     * Found after the adapter is set, so that subclasses can use it in initMainContent.
     */
    protected View mMapPanel = null;

    protected WorkoutDistanceUnitTools mUnitTools;

    //For ListView index.
    private final static int INDEX_LIST_PACE = 0;
    /**
     * Adapter positions map straight to these indexes; the header view is not counted, since
     * ListView offsets positions past its headers.
     */
    private final static int INDEX_LIST_CAL = 1;
    private final static int INDEX_LIST_HR = 2;



    @Override
    protected void onCreate(Bundle bIndex) {
        Log.d(TAG, "onCreate");
        super.onCreate(bIndex);

        setContentView(R.layout.main_workout_item_detail);
        mContext = this;
        // Works on a copy of the launching intent, so changes made through mIntent do not touch
        // the intent returned by getIntent.
        mIntent = new Intent(getIntent());

        // Read before parseWorkoutInfo, which passes mType into the WorkoutInfo.
        mType = mIntent.getIntExtra("workout_type", 0);
        mUnitTools = new WorkoutDistanceUnitTools(mContext);
        parseWorkoutInfo(mIntent);
        initInfoLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the distance unit; rows bound afterwards use it, while rows already on screen
        // keep their text until they are bound again.
        mUnitTools.recheckUnit(mContext);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads each workout extra only when present, so missing values fall back to 0, a null
     * location list or the field defaults; with a null intent nothing is read and mInfo stays
     * null.
     */
    private void parseWorkoutInfo(Intent intent) {
        long startTime = 0;
        long endTime = 0;
        int counts = 0;
        int distance = 0;
        int calorie = 0;
        int averageHeartRate = 0;
        List<Location> locationList = null;
        if (intent == null) {
            Log.d(TAG, "Intent didn't be initialized, skipped.");
        } else {
            if (intent.hasExtra("WorkoutInfo_starttime")) {
                startTime = intent.getLongExtra("WorkoutInfo_starttime", 0);
            }

            if (intent.hasExtra("WorkoutInfo_endtime")) {
                endTime = intent.getLongExtra("WorkoutInfo_endtime", 0);
            }
            if (intent.hasExtra("WorkoutInfo_counts")) {
                counts = intent.getIntExtra("WorkoutInfo_counts", 0);
            }
            if (intent.hasExtra("WorkoutInfo_distance")) {
                distance = intent.getIntExtra("WorkoutInfo_distance", 0);
            }
            if (intent.hasExtra("WorkoutInfo_calories")) {
                calorie = intent.getIntExtra("WorkoutInfo_calories", 0);
            }
            if (intent.hasExtra("WorkoutInfo_heartrate")) {
                averageHeartRate = intent.getIntExtra("WorkoutInfo_heartrate", 0);
            }
            if (intent.hasExtra("WorkoutInfo_location")) {
                locationList = intent.getParcelableArrayListExtra("WorkoutInfo_location");
            }
            if (intent.hasExtra("WorkoutInfo_goal_type")) {
                mGoalType = intent.getIntExtra("WorkoutInfo_goal_type", -1);
            }
            if (intent.hasExtra("WorkoutInfo_goal_value")) {
                mGoalValue = intent.getIntExtra("WorkoutInfo_goal_value", 0);
            }
            if (intent.hasExtra("WorkoutInfo_sub_goal_type")) {
                mSubGoalType = intent.getIntExtra("WorkoutInfo_sub_goal_type", 0);
            }
            if (intent.hasExtra("WorkoutInfo_sub_goal_value")) {
                mSubGoalValue = intent.getIntExtra("WorkoutInfo_sub_goal_value", 0);
            }
            // The duration is kept as start and end times; the rows later use its length in
            // milliseconds for pace, speed and rate.
            mInfo = new WorkoutInfo(new DurationInfo(startTime, endTime), counts, mType,
                    distance, calorie, averageHeartRate, locationList);
        }
    }

    /**
     * The header is added before setAdapter, as older Android versions require, and is not
     * selectable; initMainContent runs last, once the list and mMapPanel exist.
     */
    private void initInfoLayout() {
        setActionBar(R.string.workout_detail_page_title, 0, null, this);

        LinearLayout headerView = setupHeaderView();

        ListView listview = (ListView) findViewById(R.id.listview_workout_detail);
        if (headerView != null) {
            listview.addHeaderView(headerView, null, false);
        }

        listview.setAdapter(new myAdapter(this, mInfo));
        mMapPanel = findViewById(R.id.workout_item_map_layout);
        initMainContent();
    }

    /**
     * Subclass hooks: setupHeaderView may return null for no header, and initMainContent is called
     * once per onCreate after the list is built.
     */
    protected abstract void initMainContent();
    protected abstract LinearLayout setupHeaderView();


    /**
     * Fills one detail row by index, logging and skipping a null holder. The first row depends on
     * mType: types 3 and 2 show pace, 7 average speed, 8 to 11 the weight lifted, and any other
     * type repetitions per minute.
     */
    private void setupView(int index, WorkoutViewHolder viewholder) {
        if (viewholder == null) {
            Log.d(TAG, "Empty view, ignore.");
            return;
        }

        ImageView icon = (ImageView)viewholder.getView(R.id.img_list_item_detail_icon);
        TextView text_function = (TextView)viewholder.getView(R.id.text_list_item_detail_header_function);
        TextView text_count = (TextView)viewholder.getView(R.id.text_list_item_detail_header_count);
        TextView text_unit = (TextView)viewholder.getView(R.id.text_list_item_detail_header_unit);

        switch(index) {
            case INDEX_LIST_PACE:
                // Pace, speed or weight
                if (mType == 3 || mType == 2) {
                    icon.setImageResource(R.drawable.asus_zenfit_workout_icon_pace);
                    text_count.setText(WellnessUtils.calculatePace(mInfo, mUnitTools.getUnit()));
                    text_unit.setText(mUnitTools.getMovingUnitStringId(mType));
                    text_function.setText(R.string.workout_detail_label_avg_pace);
                } else if (mType == 7) {
                    icon.setImageResource(R.drawable.asus_zenfit_workout_icon_speed);
                    text_count.setText(WellnessUtils.calculateSpeed(mInfo.getDistance(), mInfo.getDuration().getLength(), mUnitTools.getUnit()));
                    text_unit.setText(mUnitTools.getMovingUnitStringId(mType));
                    text_function.setText(R.string.workout_detail_label_avg_speed);
                } else if (mType == 8 || mType == 9 || mType == 10
                        || mType == 11) {
                    Bitmap weight_icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.asus_zenfit_workout_icon_weight);
                    weight_icon = WellnessUtils.tintImage(weight_icon, Color.WHITE);
                    icon.setImageBitmap(weight_icon);
                    // The weight is stored in tenths, so 625 shows as "62.5".
                    text_count.setText(String.valueOf(mSubGoalValue / 10.0f));
                    text_unit.setText((mSubGoalType == 0) ? R.string.unit_kg_title : R.string.unit_lbs_title);
                    text_function.setText(R.string.workout_gym_weight);
                } else {
                    icon.setImageResource(R.drawable.asus_zenfit_workout_icon_speed);
                    // Uses the duration in whole seconds, so a workout shorter than one second
                    // shows "0".
                    text_count.setText(WorkoutHelper.parseTimesPerMins(mInfo));
                    text_unit.setText(R.string.workout_unit_times_per_min);
                    text_function.setText(R.string.workout_detail_label_speed);
                }
                break;
            case INDEX_LIST_CAL:
                // Calories
                icon.setImageResource(R.drawable.asus_zenfit_workout_icon_calorie);
                text_function.setText(R.string.workout_detail_label_calories);
                text_count.setText(String.valueOf(mInfo.getCalories()));
                text_unit.setText(R.string.workout_unit_kcal);
                break;
            case INDEX_LIST_HR:
                // Heart Rate
                icon.setImageResource(R.drawable.asus_zenfit_workout_icon_heartrate);
                text_function.setText(R.string.workout_detail_label_heartrate);
                text_count.setText(String.valueOf(mInfo.getAveHeartRate()));
                text_unit.setText(R.string.heart_rate_day_info_unit);
                break;
            default:
                Log.d(TAG, "Invalid workout item index " + index + ", skipped.");
                break;
        }
    }

    /**
     * Read-only adapter; it keeps its own context and info, but setupView reads the activity's
     * mInfo, mType and mUnitTools, and the adapter is built from that same mInfo.
     */
    class myAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context mContext;
        WorkoutViewHolder mViewholder;
        WorkoutInfo mInfo;

        public myAdapter(Context context, WorkoutInfo info) {
            this.mContext = context;
            this.mInfo = info;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Two rows, pace and calories, unless heart rate is enabled for workouts;
            // WorkoutHelper.isSupportHeartrateForWorkout returns false, so the heart rate row is
            // not reached.
            return WorkoutHelper.isSupportHeartrateForWorkout()? 3 : 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every row is disabled, so taps do nothing and no selection is drawn.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.v(TAG, "getView() : position = " + position);
            if (convertView == null) {
                // Run, walk and cycling show a map when locations are available
                if (mType == 3 || mType == 2 || mType == 7) {
                    if (GMSChecker.isGMSInstalled(mContext) && mInfo.getLocationList() != null && mInfo.getLocationList().size() > 0) {
                        convertView = inflater.inflate(R.layout.list_item_workout_map_detail, null);
                    } else {
                        convertView = inflater.inflate(R.layout.list_item_workout_item_detail, null);
                    }
                } else {
                    convertView = inflater.inflate(R.layout.list_item_workout_item_detail, null);
                }
            }

            // The holder lands in a field but is used only for this call, binding the row at this
            // position.
            mViewholder = WorkoutViewHolder.get(convertView);
            setupView(position, mViewholder);
            return convertView;
        }

    }
}
