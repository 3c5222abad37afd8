/*
 * Shows the end-of-workout summary on a wearable screen and then clears the shared workout data.
 * onCreate stops WorkoutDataService, builds summary rows from the application's CoachDataModel,
 * fills five fixed row layouts by position, titles the screen from the workout type and finally
 * resets the model. getSummaryItems also records one of four workout categories in
 * mWorkoutCategory. The ambient enter and exit handlers later use that category to pick an icon
 * array and index it by row position. So the order of the item list, the row layouts and every
 * icon array must stay the same.
 */
package com.teltario.wellness.coach;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.WApplication;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.Utility;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;
import java.util.List;

public class SummeryWorkoutActivity extends WearableActivity {

    private static final String TAG = SummeryWorkoutActivity.class.getSimpleName();

    /**
     * Background is switched between black in ambient mode and the app background drawable
     * otherwise; null checks guard the case where the layout lacks this id.
     */
    ScrollView mRootView;

    /**
     * Application-wide model taken from WApplication; it is read to build the rows and reset at
     * the end of onCreate.
     */
    CoachDataModel mCoachDataModel;

    /**
     * One summary row: icon resource id, title, value text and unit, consumed by position in
     * showSummaryItems.
     */
    private class SummaryItem{
        public int mIconId;
        public String mItemTitle;
        public String mItemText;
        public String mItemUnit;

        public SummaryItem(int iconId, String itemTitle, String itemText, String itemUnit) {
            mIconId = iconId;
            mItemTitle = itemTitle;
            mItemText = itemText;
            mItemUnit = itemUnit;
        }
    }

    /**
     * Stays at the pace/distance value 0 unless getSummaryItems assigns it, for example when the
     * model is null or the type matches no case there.
     */
    private int mWorkoutCategory = 0;
    /**
     * The values of these constants are the case labels in both ambient handlers.
     */
    private final int CATEGORY_PACE_DISTANCE_WORKOUT = 0;
    private final int CATEGORY_SPEED_DISTANCE_WORKOUT = 1;
    private final int CATEGORY_SPEED_NON_DISTANCE_WORKOUT = 2;
    private final int CATEGORY_GYM_WORKOUT = 3;

    /**
     * Row containers filled by index; index i of each icon array below gives the icon for row i,
     * so every array keeps five entries in the same order.
     */
    private final int[] mItemLayoutIds = {
            R.id.target_item,
            R.id.duration_item,
            R.id.distance_times_item,
            R.id.calories_item,
            R.id.pace_speed_item};

    /**
     * Normal-mode icons for run and walk, in summary order: goal, duration, distance, calories,
     * pace.
     */
    private final int[] mDistanceWorkoutItemIconResIds = {
            R.drawable.asus_zenfit_microapp_workout_ic_goal,
            R.drawable.asus_zenfit_microapp_workout_ic_duration,
            R.drawable.asus_zenfit_microapp_workout_ic_distance,
            R.drawable.asus_zenfit_microapp_workout_ic_calories,
            R.drawable.asus_zenfit_microapp_workout_ic_pace};

    private final int[] mSpeedDistanceWorkoutItemIconResIds = {
            R.drawable.asus_zenfit_microapp_workout_ic_goal,
            R.drawable.asus_zenfit_microapp_workout_ic_duration,
            R.drawable.asus_zenfit_microapp_workout_ic_distance,
            R.drawable.asus_zenfit_microapp_workout_ic_calories,
            R.drawable.asus_zenfit_microapp_workout_ic_speed};

    /**
     * Push-up and sit-up rows show a count instead of a distance and a per-minute speed.
     */
    private final int[] mTimesWorkoutItemIconResIds = {
            R.drawable.asus_zenfit_microapp_workout_ic_goal,
            R.drawable.asus_zenfit_microapp_workout_ic_duration,
            R.drawable.asus_zenfit_microapp_workout_ic_times,
            R.drawable.asus_zenfit_microapp_workout_ic_calories,
            R.drawable.asus_zenfit_microapp_workout_ic_speed};

    /**
     * Gym order differs: goal, duration, times, weight, calories, matching the early return in
     * getSummaryItems.
     */
    private final int[] mGymWorkoutItemIconResIds = {
            R.drawable.asus_zenfit_microapp_workout_ic_goal,
            R.drawable.asus_zenfit_microapp_workout_ic_duration,
            R.drawable.asus_zenfit_microapp_workout_ic_times,
            R.drawable.asus_zenfit_microapp_workout_ic_weight,
            R.drawable.asus_zenfit_microapp_workout_ic_calories};

    /**
     * Light variants used by setEnterAmbientUI; gym icons in ambient mode are decoded and tinted
     * white rather than set directly.
     */
    private final int[] mDistanceWorkoutItemLightIconResIds = {
            R.drawable.asus_zenfit_microapp_workout_ic_goal_light,
            R.drawable.asus_zenfit_microapp_workout_ic_duration_light,
            R.drawable.asus_zenfit_microapp_workout_ic_distance_light,
            R.drawable.asus_zenfit_microapp_workout_ic_calories_light,
            R.drawable.asus_zenfit_microapp_workout_ic_pace_light};

    private final int[] mSpeedDistanceWorkoutItemLightIconResIds = {
            R.drawable.asus_zenfit_microapp_workout_ic_goal_light,
            R.drawable.asus_zenfit_microapp_workout_ic_duration_light,
            R.drawable.asus_zenfit_microapp_workout_ic_distance_light,
            R.drawable.asus_zenfit_microapp_workout_ic_calories_light,
            R.drawable.asus_zenfit_microapp_workout_ic_speed_light};

    private final int[] mTimesWorkoutItemLightIconResIds = {
            R.drawable.asus_zenfit_microapp_workout_ic_goal_light,
            R.drawable.asus_zenfit_microapp_workout_ic_duration_light,
            R.drawable.asus_zenfit_microapp_workout_ic_times_light,
            R.drawable.asus_zenfit_microapp_workout_ic_calories_light,
            R.drawable.asus_zenfit_microapp_workout_ic_speed_light};

    private final int[] mGymWorkoutItemLightIconResIds = {
            R.drawable.asus_zenfit_microapp_workout_ic_goal_light,
            R.drawable.asus_zenfit_microapp_workout_ic_duration_light,
            R.drawable.asus_zenfit_microapp_workout_ic_times_light,
            R.drawable.asus_zenfit_microapp_workout_ic_weight,
            R.drawable.asus_zenfit_microapp_workout_ic_calories_light};

    /**
     * Order matters: the summary is built before the model is reset, and mWorkoutCategory is set
     * before any ambient callback reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_summary_workout);

        mRootView = (ScrollView)findViewById(R.id.root_layout);

        mCoachDataModel = ((WApplication)getApplication()).getCoachDataModel();

        // The workout data service is stopped as soon as the summary screen opens.
        stopService(new Intent(this, WorkoutDataService.class));

        // Needed for onEnterAmbient and onExitAmbient to be called for this activity.
        setAmbientEnabled();

        // Also sets mWorkoutCategory as a side effect.
        List<SummaryItem> summeryItems = getSummaryItems();
        showSummaryItems(summeryItems);

        TextView title = (TextView) findViewById(R.id.workout_type);
        if(title == null)
        {
            Log.w(TAG, "onCreate(), title == null");
        }
        else
        {
            // Selection lets a long title scroll as a marquee.
            title.setSelected(true); // selected to scroll text

            // Types not listed here keep the layout's default title text.
            switch (mCoachDataModel.getType()) {
                case RUN:
                    title.setText(R.string.workout_choose_run);
                    break;
                case PUSHUP:
                    title.setText(R.string.pushup);
                    break;
                case SITUP:
                    title.setText(R.string.situp);
                    break;
                case WALK:
                    title.setText(R.string.workout_choose_walk);
                    break;
                case BIKE:
                    title.setText(R.string.cycling);
                    break;
                case SHOULDER_PRESS:
                    title.setText(R.string.shoulder_press_machine);
                    break;
                case CHEST_PRESS:
                    title.setText(R.string.chest_press_machine);
                    break;
                case BUTTERFLY:
                    title.setText(R.string.butterfly_machine);
                    break;
                case LAT_PULL_DOWN:
                    title.setText(R.string.lat_pull_down);
                    break;
            }

            // The reset sits inside the else branch, so it runs only when the title view exists,
            // and after getSummaryItems has read the model.
            mCoachDataModel.resetData();
        }
    }

    /**
     * Finishing on stop means the summary is not kept once the user leaves it.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        finish();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        setEnterAmbientUI();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        setExitAmbientUI();
    }

    /**
     * Ambient look: black background, normal title colour and light icons chosen by
     * mWorkoutCategory and row index; rows or views not found are skipped.
     */
    private void setEnterAmbientUI() {
        if(mRootView != null){
            mRootView.setBackgroundResource(R.color.black);
        }

        if (mItemLayoutIds != null) {
            for (int i = 0; i < mItemLayoutIds.length; i++) {
                ViewGroup layout = (ViewGroup)findViewById(mItemLayoutIds[i]);
                if (layout != null) {
                    TextView itemTitle = (TextView)layout.findViewById(R.id.item_title);
                    if (itemTitle != null)
                        itemTitle.setTextColor(getResources().getColor(R.color.workout_text_normal));

                    ImageView itemIcon = (ImageView)layout.findViewById(R.id.item_icon);
                    if (itemIcon != null) {
                        switch(mWorkoutCategory)
                        {
                            case CATEGORY_PACE_DISTANCE_WORKOUT:
                                itemIcon.setImageResource(mDistanceWorkoutItemLightIconResIds[i]);
                                break;
                            case CATEGORY_SPEED_DISTANCE_WORKOUT:
                                itemIcon.setImageResource(mSpeedDistanceWorkoutItemLightIconResIds[i]);
                                break;
                            case CATEGORY_SPEED_NON_DISTANCE_WORKOUT:
                                itemIcon.setImageResource(mTimesWorkoutItemLightIconResIds[i]);
                                break;
                            case CATEGORY_GYM_WORKOUT:
                                // Gym icons are drawn as bitmaps so they can be tinted; here the
                                // tint is plain white.
                                itemIcon.setImageBitmap(WellnessUtils.tintImage(
                                        BitmapFactory.decodeResource(
                                                getResources(), mGymWorkoutItemLightIconResIds[i]),
                                        Color.WHITE));
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of setEnterAmbientUI: restores the background drawable, highlight title colour and
     * the normal icon set for the same category.
     */
    private void setExitAmbientUI() {
        if(mRootView != null){
            mRootView.setBackgroundResource(R.drawable.asus_zenfit_microapp_bg);
        }

        if (mItemLayoutIds != null) {
            for (int i = 0; i < mItemLayoutIds.length; i++) {
                ViewGroup layout = (ViewGroup)findViewById(mItemLayoutIds[i]);
                if (layout != null) {
                    TextView itemTitle = (TextView)layout.findViewById(R.id.item_title);
                    if (itemTitle != null)
                        itemTitle.setTextColor(getResources().getColor(R.color.workout_text_highlight));

                    ImageView itemIcon = (ImageView)layout.findViewById(R.id.item_icon);
                    if (itemIcon != null) {
                        switch(mWorkoutCategory)
                        {
                            case CATEGORY_PACE_DISTANCE_WORKOUT:
                                itemIcon.setImageResource(mDistanceWorkoutItemIconResIds[i]);
                                break;
                            case CATEGORY_SPEED_DISTANCE_WORKOUT:
                                itemIcon.setImageResource(mSpeedDistanceWorkoutItemIconResIds[i]);
                                break;
                            case CATEGORY_SPEED_NON_DISTANCE_WORKOUT:
                                itemIcon.setImageResource(mTimesWorkoutItemIconResIds[i]);
                                break;
                            case CATEGORY_GYM_WORKOUT:
                                // Uses the same gym_workout_icon tint that showSummaryItems
                                // applies to every icon when the screen is first drawn.
                                itemIcon.setImageBitmap(WellnessUtils.tintImage(
                                        BitmapFactory.decodeResource(getResources(), mGymWorkoutItemIconResIds[i]),
                                        getResources().getColor(R.color.gym_workout_icon)));
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the model is missing, in which case showSummaryItems draws nothing.
     * Otherwise it returns goal and duration first, then the category-specific rows.
     */
    private List<SummaryItem> getSummaryItems(){
        String itemTitle, itemText, itemUnit;
        List<SummaryItem> summaryItems = null;

        if(mCoachDataModel == null)
            return summaryItems;

        summaryItems = new ArrayList<>();

        //Goal
        itemTitle = getString(R.string.workout_summary_goal_title);
        itemText = mCoachDataModel.getTargetString(this);
        itemUnit = mCoachDataModel.getTargetUnitString(this);
        // The percentage is added only when a goal is set; for example, a percent string of "75"
        // turns the title into the goal title plus " (75%)".
        if(!itemText.equals(getString(R.string.workout_goal_none)))
        {
            itemTitle += " (" + mCoachDataModel.getPercentString() + "%)";
        }
        summaryItems.add(new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_goal,
                                         itemTitle, itemText, itemUnit));
        Log.d(TAG, "getSummaryItems(), Goal: " + itemTitle + " " + itemUnit);

        //Duration
        itemTitle = getString(R.string.workout_summary_duration_title);
        // Duration has no separate unit; the formatted time string is shown alone.
        itemText = Utility.formatTime(mCoachDataModel.getTotalTime());
        itemUnit = "";
        summaryItems.add(new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_duration,
                                         itemTitle, itemText, itemUnit));
        Log.d(TAG, "getSummaryItems(), Duration: " + itemText);

        // distance/times item and pace/speed/weight item
        SummaryItem distanceTimesSummaryItem = null;
        SummaryItem paceSpeedSummaryItem = null;

        switch (mCoachDataModel.getType()) {
            case RUN:
            case WALK:
                //Distance
                mWorkoutCategory = CATEGORY_PACE_DISTANCE_WORKOUT;
                itemText = mCoachDataModel.getDistanceValueString();
                // Any unit other than KM is treated as miles.
                if (mCoachDataModel.getUnit() == CoachDataModel.eUnit.KM) {
                    itemUnit = getString(R.string.km);
                } else {
                    itemUnit = getString(R.string.miles);
                }
                distanceTimesSummaryItem = new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_distance,
                        getString(R.string.workout_summary_distance_title),
                        itemText,
                        itemUnit);
                Log.d(TAG, "getSummaryItems(), Distance: " + itemText + " " + itemUnit);

                //Pace
                itemText = mCoachDataModel.getWorkoutPaceString();
                // An empty pace string is shown as "--".
                if (TextUtils.isEmpty(itemText)) {
                    itemText = "--";
                }
                if (mCoachDataModel.getUnit() == CoachDataModel.eUnit.KM) {
                    itemUnit = getString(R.string.workout_unit_min_per_km);
                } else {
                    itemUnit = getString(R.string.workout_unit_min_per_miles);
                }
                paceSpeedSummaryItem = new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_pace,
                        getString(R.string.workout_summary_pace_title),
                        itemText, itemUnit);
                Log.d(TAG, "getSummaryItems(), Pace: " + itemText + " " + itemUnit);
                break;

            case PUSHUP:
            case SITUP:
                //Times
                mWorkoutCategory = CATEGORY_SPEED_NON_DISTANCE_WORKOUT;
                itemText = mCoachDataModel.getCoachValueString();
                itemUnit = getString(R.string.unit_quantity_plurals);
                // The singular unit is used only when the text is all digits and parses to 0 or 1;
                // "1" gives singular, "12" plural, and non-numeric text such as "--" keeps the
                // plural.
                if(!TextUtils.isEmpty(itemText) && TextUtils.isDigitsOnly(itemText)){
                    int timesValue = Integer.parseInt(itemText);
                    if(timesValue <= 1){
                        itemUnit = getString(R.string.unit_quantity );
                    }
                }
                distanceTimesSummaryItem = new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_times,
                        getString(R.string.workout_summary_times_title),
                        itemText, itemUnit);
                Log.d(TAG, "getSummaryItems(), Times: " + itemText + " " + itemUnit);

                //Speed (times/min)
                itemText = mCoachDataModel.getWorkoutSpeedString();
                if (TextUtils.isEmpty(itemText)) {
                    itemText = "--";
                }
                itemUnit = getString(R.string.workout_unit_times_per_min);
                paceSpeedSummaryItem = new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_speed,
                        getString(R.string.workout_summary_speed_title),
                        itemText, itemUnit);
                Log.d(TAG, "getSummaryItems(), Speed: " + itemText + " " + itemUnit);
                break;

            case BIKE:
                //Distance
                mWorkoutCategory = CATEGORY_SPEED_DISTANCE_WORKOUT;
                itemText = mCoachDataModel.getDistanceValueString();
                if (mCoachDataModel.getUnit() == CoachDataModel.eUnit.KM) {
                    itemUnit = getString(R.string.km);
                } else {
                    itemUnit = getString(R.string.miles);
                }
                distanceTimesSummaryItem = new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_distance,
                        getString(R.string.workout_summary_distance_title),
                        itemText, itemUnit);
                Log.d(TAG, "getSummaryItems(), Distance: " + itemText + " " + itemUnit);

                //Speed (unit/hour)
                itemText = mCoachDataModel.getWorkoutSpeedString();
                if (TextUtils.isEmpty(itemText)) {
                    itemText = "--";
                }
                if (mCoachDataModel.getUnit() == CoachDataModel.eUnit.KM) {
                    itemUnit = getString(R.string.workout_unit_km_per_hours);
                } else {
                    itemUnit = getString(R.string.workout_unit_miles_per_hours);
                }
                paceSpeedSummaryItem = new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_speed,
                        getString(R.string.workout_summary_speed_title),
                        itemText, itemUnit);
                Log.d(TAG, "getSummaryItems(), Speed: " + itemText + " " + itemUnit);
                break;

            case SHOULDER_PRESS:
            case CHEST_PRESS:
            case BUTTERFLY:
            case LAT_PULL_DOWN:
                // Gym machines show a repetition count and a weight instead of distance.
                mWorkoutCategory = CATEGORY_GYM_WORKOUT;
                //Times
                itemText = mCoachDataModel.getCoachValueString();
                itemUnit = getString(R.string.unit_quantity_plurals);
                if(!TextUtils.isEmpty(itemText) && TextUtils.isDigitsOnly(itemText)){
                    int timesValue = Integer.parseInt(itemText);
                    if(timesValue <= 1){
                        itemUnit = getString(R.string.unit_quantity);
                    }
                }
                distanceTimesSummaryItem = new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_times,
                        getString(R.string.workout_summary_times_title),
                        itemText, itemUnit);
                Log.d(TAG, "getSummaryItems(), Times: " + itemText + " " + itemUnit);

                //Weight
                itemText = String.valueOf(mCoachDataModel.getGymWorkoutWeight());
                if (TextUtils.isEmpty(itemText)) {
                    itemText = "--";
                }
                // A weight unit of 0 selects kilograms; every other value selects pounds.
                if (mCoachDataModel.getGymWorkoutWeightUnit() == 0) {
                    itemUnit = getString(R.string.kg);
                } else {
                    itemUnit = getString(R.string.lbs);
                }
                paceSpeedSummaryItem = new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_weight,
                        getString(R.string.workout_gym_weight),
                        itemText, itemUnit);
                Log.d(TAG, "getSummaryItems(), Weight: " + itemText + " " + itemUnit);

                // gym order: times, weight, calories
                itemText = String.valueOf(mCoachDataModel.getTotalCalories());
                itemUnit = getString(R.string.calories_unit);
                Log.d(TAG, "getSummaryItems(), Calories: " + itemText + " " + itemUnit);

                // Gym returns early so calories lands in the fifth row after weight, matching the
                // gym icon arrays used in ambient mode.
                summaryItems.add(distanceTimesSummaryItem);
                summaryItems.add(paceSpeedSummaryItem);
                summaryItems.add(new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_calories,
                        getString(R.string.workout_summary_calories_title), itemText, itemUnit));
                return summaryItems;
        }

        // Both middle rows stay null if the type matched no case, leaving only goal, duration and
        // calories.
        if(distanceTimesSummaryItem != null){
            summaryItems.add(distanceTimesSummaryItem);
        }

        //Calories
        itemText = String.valueOf(mCoachDataModel.getTotalCalories());
        itemUnit = getString(R.string.calories_unit);
        summaryItems.add(new SummaryItem(R.drawable.asus_zenfit_microapp_workout_ic_calories,
                                         getString(R.string.workout_summary_calories_title), itemText, itemUnit));
        Log.d(TAG, "getSummaryItems(), Calories: " + itemText + " " + itemUnit);

        //Pace or speed
        if(paceSpeedSummaryItem != null){
            summaryItems.add(paceSpeedSummaryItem);
        }

        return summaryItems;
    }

    /**
     * Fills rows 0 to min(5, list size) minus 1; with three items only the first three layouts get
     * data and the rest keep their layout defaults. Every icon is tinted with gym_workout_icon
     * whatever the category. Unlike the ambient handlers, this method does not null-check the
     * views.
     */
    private void showSummaryItems(List<SummaryItem> summaryItems){
        if(summaryItems == null || mItemLayoutIds == null)
            return;

        for(int i = 0; i < mItemLayoutIds.length && summaryItems.size() > i; i++){
            ViewGroup layout = (ViewGroup)findViewById(mItemLayoutIds[i]);
            ImageView itemIcon = (ImageView)layout.findViewById(R.id.item_icon);
            TextView itemTitle = (TextView)layout.findViewById(R.id.item_title);
            TextView itemText = (TextView)layout.findViewById(R.id.item_text);
            TextView itemUnit = (TextView)layout.findViewById(R.id.item_unit);

            SummaryItem item = summaryItems.get(i);
            itemIcon.setImageBitmap(WellnessUtils.tintImage(
                    BitmapFactory.decodeResource(getResources(), item.mIconId),
                    getResources().getColor(R.color.gym_workout_icon)));
            itemTitle.setText(item.mItemTitle);
            itemText.setText(item.mItemText);
            itemUnit.setText(item.mItemUnit);
        }
    }
}
