/*
 * A row of the wearable workout-type list that restyles its text depending on whether it sits at
 * the list's center. The text view is found once inflation finishes, and the two center-proximity
 * callbacks swap between the selected style and the normal style.
 */
package com.teltario.wellness.coach;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.wellness.R;

public class WorkoutTypeListItem extends LinearLayout implements WearableListView.OnCenterProximityListener {
    TextView mWorkoutTypeText;
    Context mContext;

    public WorkoutTypeListItem(Context context) {
        this(context, null);
    }

    public WorkoutTypeListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkoutTypeListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation finishes; until then the callbacks below do
        // nothing because of their null checks.
        mWorkoutTypeText = (TextView) findViewById(R.id.main_text);
    }

    @Override
    public void onCenterPosition(boolean b) {
        if(mContext != null && mWorkoutTypeText != null) {
            // The boolean argument is ignored; the centered row always gets the selected style.
            mWorkoutTypeText.setTextAppearance(mContext, R.style.workout_type_list_item_selected);
        }
    }

    @Override
    public void onNonCenterPosition(boolean b) {
        if(mContext != null && mWorkoutTypeText != null) {
            mWorkoutTypeText.setTextAppearance(mContext, R.style.workout_type_list_item);
        }
    }
}
