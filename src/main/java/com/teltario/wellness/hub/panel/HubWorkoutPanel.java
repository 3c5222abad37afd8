/*
 * Shows one workout record in a hub panel. updatePanelInformation takes either a Profile, which
 * only stores the distance unit, or a WorkoutInfo, which is stored and drawn through doUpdateUI.
 * doUpdateUI picks the normal or empty look, then fills the background icon, the duration and
 * calorie views built in createGraphicView, and the primary and secondary texts inherited from
 * HubBasePanel, branching on the workout's integer type. The unit is read only while drawing, so a
 * Profile must arrive before the WorkoutInfo for distances to use it. Any view field may be null,
 * so each view write is guarded.
 */
package com.teltario.wellness.hub.panel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.workout.WorkoutHelper;

public class HubWorkoutPanel extends HubBasePanel {
    private static final String TAG = HubWorkoutPanel.class.getSimpleName();

    /**
     * Distance unit taken from the Profile; 1 switches distances to miles, and every other value
     * keeps the km unit.
     */
    private int mDistanceUnit = 0;

    private ImageView mImageDuration = null;
    private TextView mTextDuration = null;
    private ImageView mImageCalories = null;
    private TextView mTextCal = null;
    private TextView mTextCalUnit = null;
    private View mCalContainer = null;

    /**
     * Last record passed in; while it is null the empty look is drawn and hasData reports false.
     */
    private WorkoutInfo mWorkoutInfo = null;

    public HubWorkoutPanel(Context context) {
        super(context);
        mType = 201;
    }

    @Override
    protected void initInfoView(View infoView) {
        super.initInfoView(infoView);

        // The unit beside the primary value is shown only when both views exist. The second value
        // pair and the secondary icon start hidden, and setInfoView turns them on per record.
        if (mTextPrimary != null && mTextPrimaryUnit != null) {
            mTextPrimaryUnit.setVisibility(View.VISIBLE);
        }

        if (mTextPrimary2 != null) {
            mTextPrimary2.setVisibility(View.GONE);
        }
        if (mTextPrimaryUnit2 != null) {
            mTextPrimaryUnit2.setVisibility(View.GONE);
        }
        if (mImageSecondaryIndicator != null) {
            mImageSecondaryIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    protected View createGraphicView() {
        // Returns null when the context is missing or inflation fails. The cached view fields then
        // stay null and later updates skip those views.
        if (mContext != null) {
            final View root = View.inflate(mContext, R.layout.hub_panel_workout_graphic, null);
            if (root != null) {
                mImageDuration = (ImageView) root.findViewById(R.id.image_duration);
                mTextDuration = (TextView) root.findViewById(R.id.text_duration);
                mImageCalories = (ImageView) root.findViewById(R.id.image_cal);
                mTextCal = (TextView) root.findViewById(R.id.text_cal);
                mTextCalUnit = (TextView) root.findViewById(R.id.text_cal_unit);
                mCalContainer = root.findViewById(R.id.cal_container);

                return root;
            } else {
                Log.w(TAG, "[getGraphicView], can't inflate root layout");
            }
        } else {
            Log.w(TAG, "[getGraphicView], mContext is null");
        }

        return null;
    }

    @Override
    public void updatePanelInformation(Object... obj) {
        // A null list, an empty list or a null first item only clears the record. Nothing is
        // redrawn here, so the old values stay on screen until doUpdateUI runs again.
        if (obj == null || obj.length == 0 || obj[0] == null) {
            mWorkoutInfo = null;
        } else if (obj[0] instanceof WorkoutInfo) {
            mWorkoutInfo = (WorkoutInfo) obj[0];
            doUpdateUI();
        } else if (obj[0] instanceof Profile) {
            // Stores the unit without redrawing; it takes effect with the next WorkoutInfo.
            mDistanceUnit = ((Profile) obj[0]).getDistance_unit();
        } else {
            // Any other first argument type throws.
            throw new IllegalArgumentException("input argument invalid. obj = " + obj[0].getClass());
        }
    }

    @Override
    protected void doUpdateUI() {
        if (mWorkoutInfo != null) {
            // setNormalView runs before the setters so it restores the colours and secondary text
            // that setEmptyView may have changed.
            setNormalView();

            setBgIcon(mWorkoutInfo);
            setDuration(mWorkoutInfo);
            setCalories(mWorkoutInfo);
            setInfoView(mWorkoutInfo);

        } else {
            setEmptyView();
        }

        // The time passed on is the record's end time, or 0 when there is no record or the record
        // has no duration.
        long time = 0;
        if (mWorkoutInfo != null && mWorkoutInfo.getDuration() != null) {
            time = mWorkoutInfo.getDuration().getEndTime();
        }
        setDataDiffTime(time);
    }

    @Override
    protected void setNormalView() {
        if (mContext == null) {
            Log.w(TAG, "setNormalView(), mContext == null");
            return;
        }

        super.setNormalView();

        // Undoes the tint and the empty-data text colour applied by setEmptyView.
        final int mPrimaryTextColor = mContext.getResources().getColor(R.color.hub_primary_text_color);

        if(mTextSecondary != null) {
            mTextSecondary.setVisibility(View.VISIBLE);
        }
        if (mImageDuration != null) {
            mImageDuration.clearColorFilter();
        }
        if (mTextDuration != null) {
            mTextDuration.setTextColor(mPrimaryTextColor);
        }
        if (mImageCalories != null) {
            mImageCalories.clearColorFilter();
        }
        if (mTextCal != null) {
            mTextCal.setTextColor(mPrimaryTextColor);
        }
        if (mTextCalUnit != null) {
            mTextCalUnit.setTextColor(mPrimaryTextColor);
        }
    }

    @Override
    protected void setEmptyView() {
        if (mContext == null) {
            Log.w(TAG, "setEmptyView(), mContext == null");
            return;
        }

        super.setEmptyView();

        final int textColor = mContext.getResources().getColor(R.color.hub_empty_data_text_color);

        // The empty state shows zero placeholders in the empty-data colour. It always uses the km
        // unit string, whatever mDistanceUnit holds.
        if (mTextPrimaryUnit != null) {
            mTextPrimaryUnit.setText(R.string.activity_distance_km_info_unit);
        }
        if (mTextSecondary != null) {
            mTextSecondary.setVisibility(View.GONE);
        }
        if (mImageDuration != null) {
            mImageDuration.setColorFilter(textColor);
        }
        if (mTextDuration != null) {
            mTextDuration.setText("0:00:00");
            mTextDuration.setTextColor(textColor);
        }
        if (mImageCalories != null) {
            mImageCalories.setColorFilter(textColor);
        }
        // Shown again here because setCalories may have hidden the calorie block for an earlier
        // record.
        if (mCalContainer != null) {
            mCalContainer.setVisibility(View.VISIBLE);
        }
        if (mTextCal != null) {
            mTextCal.setText("0");
            mTextCal.setTextColor(textColor);
        }
        if (mTextCalUnit != null) {
            mTextCalUnit.setTextColor(textColor);
        }
    }

    /**
     * Fills the primary value, its unit and the secondary line from the record's type. A value
     * left null or an id left 0 hides its view, so a type that matches no case hides all of them.
     */
    private void setInfoView(@NonNull WorkoutInfo info) {

        final int type = info.getType();

        int unitTextId = 0;
        String value = null;

        String value2 = null;
        int unitTextId2 = 0;

        String secondaryText = null;
        int secondaryDrawableId = 0;

        switch (type) {
            case 2:
            case 3:
            case 7:
                unitTextId = R.string.activity_distance_km_info_unit;
                float distance = info.getDistance();
                float km = WellnessUtils.mToKm(distance);

                // Only unit value 1 converts to miles and swaps the unit string.
                if (mDistanceUnit == 1) {
                    km = WellnessUtils.kmToMiles(km);
                    unitTextId = R.string.activity_distance_miles_info_unit;
                }
                // Prints two decimals with the default locale's decimal mark, so 3.5 becomes
                // "3.50".
                value = String.valueOf(String.format("%.2f", WellnessUtils.floorToPrecision(km, 2)));
                // Type 7 gets a speed from the distance and the duration length, and types 2 and 3
                // get a pace. The speed icon appears only when that text is not null.
                if (type == 7) {
                    secondaryText = WellnessUtils.calculateSpeed(info.getDistance(), info.getDuration().getLength(), mDistanceUnit);
                } else {
                    secondaryText = WellnessUtils.calculatePace(info, mDistanceUnit);
                }
                if (secondaryText != null) {
                    secondaryDrawableId = R.drawable.asus_zenfit_healthhub_icon_speed;
                }
                break;
            case 4:
            case 5:
                // Types 4 and 5 show a repetition count with the times unit and a label chosen by
                // type.
                value = WellnessUtils.addComma(info.getCounts());
                unitTextId = R.string.workout_unit_times;

                int resId = 0;
                if (type == 4) {
                    resId = R.string.workout_label_type_pushup;
                } else {
                    resId = R.string.workout_label_type_situp;
                }
                secondaryText = mContext.getString(resId);
                break;
            case 6:
                // Type 6 sets no primary value or unit; only the duration label and its icon are
                // set.
                boolean seven_min_supported = true;
                if (seven_min_supported) {
                    secondaryText = mContext.getString(R.string.activity_duration);
                    secondaryDrawableId = R.drawable.asus_zenfit_healthhub_icon_active_duration;
                }
                break;
            case 8:
                // Types 8 to 11 fall through. The first case reached sets its machine label, and
                // later cases keep it because it is no longer null. For type 9, case 9 sets the
                // chest press label, cases 10 and 11 skip theirs, and all four types end with the
                // count and the times unit.
                secondaryText = mContext.getString(R.string.shoulder_press_machine);
            case 9:
                if (secondaryText == null) {
                    secondaryText = mContext.getString(R.string.chest_press_machine);
                }
            case 10:
                if (secondaryText == null) {
                    secondaryText = mContext.getString(R.string.butterfly_machine);
                }
            case 11:
                if (secondaryText == null) {
                    secondaryText = mContext.getString(R.string.lat_pull_down);
                }
                value = WellnessUtils.addComma(info.getCounts());
                unitTextId = R.string.workout_unit_times;
                break;
        }

        if (mTextPrimary != null) {
            mTextPrimary.setVisibility(value != null ? View.VISIBLE : View.GONE);
            mTextPrimary.setText(value);
        }

        if (mTextPrimaryUnit != null) {
            mTextPrimaryUnit.setVisibility(unitTextId > 0 ? View.VISIBLE : View.GONE);
            // Id 0 (types without a unit, such as 6) names no string and setText would throw.
            if (unitTextId > 0) {
                mTextPrimaryUnit.setText(unitTextId);
            }
        }

        if (mTextPrimary2 != null) {
            mTextPrimary2.setVisibility(value2 != null ? View.VISIBLE : View.GONE);
            mTextPrimary2.setText(value2);
        }
        if (mTextPrimaryUnit2 != null) {
            mTextPrimaryUnit2.setVisibility(unitTextId2 > 0 ? View.VISIBLE : View.GONE);
            if (unitTextId > 0) {
                mTextPrimaryUnit2.setText(unitTextId);
            }
        }

        if (mTextSecondary != null) {
            mTextSecondary.setVisibility(secondaryText != null ? View.VISIBLE : View.GONE);
            mTextSecondary.setText(secondaryText);
        }
        if (mImageSecondaryIndicator != null) {
            mImageSecondaryIndicator.setVisibility(secondaryDrawableId > 0 ? View.VISIBLE : View.GONE);
            mImageSecondaryIndicator.setImageResource(secondaryDrawableId);
        }
    }

    private void setCalories(@NonNull WorkoutInfo info) {
        // A type 6 record with no positive average heart rate hides the calorie block. Every other
        // record shows its calories with the kcal unit.
        if (info.getType() == 6 &&
                info.getAveHeartRate() <= 0) {
            if (mCalContainer != null) {
                mCalContainer.setVisibility(View.GONE);
            }
        } else {
            if (mCalContainer != null) {
                mCalContainer.setVisibility(View.VISIBLE);
            }
            if (mTextCal != null) {
                mTextCal.setText(WellnessUtils.addComma(info.getCalories()));
            }
            if (mTextCalUnit != null) {
                mTextCalUnit.setText(R.string.workout_unit_kcal);
            }
        }
    }

    private void setBgIcon(@NonNull WorkoutInfo info) {
        int drawableId = getDrawableRes(info.getType());
        if(mImageTypeBackground != null) {
            mImageTypeBackground.setImageResource(drawableId);
        }
    }

    private void setDuration(@NonNull WorkoutInfo info) {
        final DurationInfo dinfo = info.getDuration();
        long length = 0;
        if (dinfo != null) {
            // Length in milliseconds from start to end; a record with no duration gives 0.
            length = dinfo.getEndTime() - dinfo.getStartTime();
        }
        if (mTextDuration != null) {
            // Integer division drops the remainder, so 3,725,999 ms becomes 3725 seconds before
            // formatting.
            String strDuration = WorkoutHelper.parseTimeFormat(length / 1000);
            mTextDuration.setText(strDuration);
        }
    }

    /**
     * Maps the type to its background drawable; any type not listed gives 0.
     */
    private int getDrawableRes(int type) {

        int resId = 0;

        switch (type) {
            case 2:
                resId = R.drawable.asus_zenfit_healthhub_bg_icon_activity;
                break;
            case 3:
                resId = R.drawable.asus_zenfit_healthhub_bg_icon_workout_run;
                break;
            case 4:
                resId = R.drawable.asus_zenfit_healthhub_bg_icon_workout_pushup;
                break;
            case 5:
                resId = R.drawable.asus_zenfit_healthhub_bg_icon_workout_situp;
                break;
            case 6:
                resId = R.drawable.asus_zenfit_healthhub_bg_icon_workout_7_minute;
                break;
            case 7:
                resId = R.drawable.asus_zenfit_healthhub_bg_icon_cycling;
                break;
            case 8:
                resId = R.drawable.asus_zenfit_healthhub_bg_icon_workout_shoulder_press;
                break;
            case 9:
                resId = R.drawable.asus_zenfit_healthhub_bg_icon_workout_chest_press;
                break;
            case 10:
                resId = R.drawable.asus_zenfit_healthhub_bg_icon_workout_butterfly;
                break;
            case 11:
                resId = R.drawable.asus_zenfit_healthhub_bg_icon_workout_lat_pull_down;
                break;
            default:
                break;
        }

        return resId;
    }

    @Override
    protected boolean hasData() {
        return mWorkoutInfo != null;
    }
}
