/*
 * Runs four text buttons as a single-choice switch. Each button is shown gray when idle and green
 * with a highlighted text style when chosen. Clicking a button other than the current one resets
 * all four to the idle look. The clicked button is then restyled from its ButtonData entry in the
 * id map, and the callback gets the view id. setDefaultClickedButton marks a starting button
 * without resetting the others or calling the callback. The active duration button is hidden
 * unless the device capability bit allows it.
 */
package com.teltario.wellness.widget.activity;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.teltario.wellness.R;

public class SwitchButtons implements View.OnClickListener {
    
    private static final String       TAG = SwitchButtons.class.getSimpleName();
    
    public static final int  ID_STEPS    = R.id.btn_steps;
    public static final int  ID_CALORIES = R.id.btn_calories;
    public static final int  ID_ACTIVE_DURATION = R.id.btn_active_duration;
    public static final int  ID_DISTANCES      = R.id.btn_distance;
    
    private Context          mContext        = null;
    
    /**
     * Starts at the steps button, so until a default is set, clicking steps does nothing.
     */
    private int              mCurSelectedId  = ID_STEPS;
    
    private TextView         mStepsBtn       = null;
    private TextView         mCaloriesBtn    = null;
    private TextView         mActiveDurationBtn = null;
    private TextView         mDistanceBtn    = null;
    
    /**
     * Maps each button's view id to its button and its green icon, for lookup on click.
     */
    private SparseArray<ButtonData> mId2BtnMap = null;
    
    private IClickCallback   mClickCallback  = null;
    
    public SwitchButtons(Context context, View parent, int deviceCapability, IClickCallback callback) {
        mContext = context;
        mClickCallback = callback;
        
        mStepsBtn = (TextView) parent.findViewById(R.id.btn_steps);
        mCaloriesBtn = (TextView) parent.findViewById(R.id.btn_calories);
        mActiveDurationBtn = (TextView) parent.findViewById(R.id.btn_active_duration);
        mDistanceBtn = (TextView) parent.findViewById(R.id.btn_distance);
        
        mStepsBtn.setOnClickListener(this);
        mCaloriesBtn.setOnClickListener(this);
        mActiveDurationBtn.setOnClickListener(this);
        mDistanceBtn.setOnClickListener(this);
        
        mId2BtnMap = new SparseArray<>();
        mId2BtnMap.put(mStepsBtn.getId(), new ButtonData(mStepsBtn, R.drawable.asus_zenfit_activity_weekly_icon_step_green));
        mId2BtnMap.put(mCaloriesBtn.getId(), new ButtonData(mCaloriesBtn, R.drawable.asus_zenfit_activity_weekly_icon_calories_green));
        mId2BtnMap.put(mActiveDurationBtn.getId(), new ButtonData(mActiveDurationBtn, R.drawable.asus_zenfit_activity_weekly_icon_active_duration_green));
        mId2BtnMap.put(mDistanceBtn.getId(), new ButtonData(mDistanceBtn, R.drawable.asus_zenfit_activity_weekly_icon_distance_green));
        
        // Every button starts in the unselected style, and none is highlighted until
        // setDefaultClickedButton runs.
        resetAllState();

        // Hide the active duration button when the device lacks capability bit 0x8000
        if ((deviceCapability & 0x8000) != 0x8000) {
            mActiveDurationBtn.setVisibility(View.GONE);
        }
    }
    
    /**
     * Expects one of the four button ids. It only highlights that button, so it is meant for the
     * initial state.
     */
    public void setDefaultClickedButton(int id) {
        mCurSelectedId = id;
        ButtonData buttonData = mId2BtnMap.get(id);
        setTextAppearance(buttonData.mButton, true);
        buttonData.mButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, buttonData.mSelectedDrawableId, 0, 0);
    }

    /**
     * Gives all four buttons the idle style and their gray icons, including a hidden button.
     */
    private void resetAllState() {
        setTextAppearance(mStepsBtn, false);
        setTextAppearance(mCaloriesBtn, false);
        setTextAppearance(mActiveDurationBtn, false);
        setTextAppearance(mDistanceBtn, false);

        mStepsBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.asus_zenfit_activity_weekly_icon_step_gray, 0, 0);
        mCaloriesBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.asus_zenfit_activity_weekly_icon_calories_gray, 0, 0);
        mActiveDurationBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.asus_zenfit_activity_weekly_icon_active_duration_gray, 0, 0);
        mDistanceBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.asus_zenfit_activity_weekly_icon_distance_gray, 0, 0);
    }

    /**
     * From SDK 23 TextView offers setTextAppearance without a Context. Older levels need the
     * Context overload.
     */
    private void setTextAppearance(TextView button, boolean clicked) {
        if (Build.VERSION.SDK_INT < 23) {
            if (clicked) {
                button.setTextAppearance(mContext, R.style.activity_switch_btn_clicked);
            } else {
                button.setTextAppearance(mContext, R.style.activity_switch_btn);
            }
        } else {  // SDK 23 or above
            if (clicked) {
                button.setTextAppearance(R.style.activity_switch_btn_clicked);
            } else {
                button.setTextAppearance(R.style.activity_switch_btn);
            }
        }
    }
    
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A repeated click on the selected button changes nothing and sends no callback.
        if (id != mCurSelectedId) {
            resetAllState();
            mCurSelectedId = id;
            
            ButtonData buttonData = mId2BtnMap.get(id);
            // An id not in the map leaves every button reset and sends no callback.
            if (buttonData != null) {
                setTextAppearance(buttonData.mButton, true);
                buttonData.mButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, buttonData.mSelectedDrawableId, 0, 0);
                if (mClickCallback != null) {
                    mClickCallback.onClicked(id);
                }
            }
        }
    }
    
    /**
     * Pairs a button with the icon it shows when selected. The idle icon is set directly in
     * resetAllState.
     */
    public static class ButtonData {
        public int      mSelectedDrawableId = 0;
        public TextView mButton             = null;
        
        public ButtonData(TextView button, int selectedDrawableId) {
            mSelectedDrawableId = selectedDrawableId;
            mButton             = button;
        }
    }
    
    public interface IClickCallback {
        void onClicked(int id);
    }
}
