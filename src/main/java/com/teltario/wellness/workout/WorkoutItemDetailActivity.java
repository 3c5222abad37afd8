/*
 * Builds the header of a workout record's detail screen: a vertical layout holding a value panel
 * (rep count or distance) above a duration row, both filled from the inherited mInfo and chosen by
 * mType. setupHeaderView calls two inflate helpers in turn and adds each view that comes back
 * non-null. inflateCountLayout uses a fall-through switch to pick the icon, title, value and unit.
 * It then paints the value with a vertical two-colour gradient and fills in the start time and
 * date. The main content area is left untouched, since initMainContent is empty.
 */
package com.teltario.wellness.workout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;

import java.text.DateFormat;
import java.util.Calendar;

public class WorkoutItemDetailActivity extends WorkoutItemBaseActivity {

    private static final String TAG = WorkoutItemDetailActivity.class.getSimpleName();

    /**
     * Start and end colours of the value gradient, parsed by Color.parseColor each time
     * setTextGradient runs.
     */
    private static final String COUNT_COLOR_START = "#e0f027";
    private static final String COUNT_COLOR_END   = "#2ee4e5";

    /**
     * Left empty, so everything this screen adds is built in setupHeaderView.
     */
    @Override protected void initMainContent() {}

    @Override
    protected LinearLayout setupHeaderView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The value panel is added first so it sits above the duration row; a null from either
        // helper just leaves that part out.
        View view = inflateCountLayout(inflater, linearLayout);
        if(view != null){
            linearLayout.addView(view);
        }
        view = inflateFirstColumns(inflater, linearLayout);
        if(view != null){
            linearLayout.addView(view);
        }

        // When neither part was added (for example with a null inflater) null is returned instead
        // of an empty layout.
        if(linearLayout.getChildCount() > 0){
            return linearLayout;
        }
        return null;
    }

    /**
     * The duration row reuses a list-item layout; with a null mInfo the row is still returned,
     * showing an empty value.
     */
    private View inflateFirstColumns(final LayoutInflater inflater, final ViewGroup viewGroup) {

        if(inflater == null){
            return null;
        }

        View itemView = inflater.inflate(R.layout.list_item_workout_item_detail,
                viewGroup, false);
        if(itemView == null){
            return null;
        }
        View v_divider = (View)itemView.findViewById(R.id.view_list_item_header_devider);
        ImageView imgIcon = (ImageView)itemView.findViewById(R.id.img_list_item_detail_icon);
        TextView text_function = (TextView) itemView
                .findViewById(R.id.text_list_item_detail_header_function);
        TextView text_count = (TextView) itemView
                .findViewById(R.id.text_list_item_detail_header_count);
        TextView text_unit = (TextView) itemView
                .findViewById(R.id.text_list_item_detail_header_unit);

        // The shared row layout's divider and unit views are not used here, because the formatted
        // duration carries its own units.
        v_divider.setVisibility(View.GONE);
        imgIcon.setImageResource(R.drawable.asus_zenfit_workout_icon_time);
        text_function.setText(R.string.workout_detail_label_duration);

        String strTime = "";
        if(mInfo != null){
            // getLength() is divided by 1000 to turn milliseconds into whole seconds for
            // parseTimeFormat, e.g. 125000 becomes 125.
            strTime = WorkoutHelper.parseTimeFormat(mInfo.getDuration().getLength() / 1000);
        }

        text_count.setText(strTime);
        text_unit.setVisibility(View.GONE);

        return itemView;
    }

    private View inflateCountLayout(final LayoutInflater inflater, final ViewGroup viewGroup) {
        if(inflater == null){
            return null;
        }

        // Every value below is read from mInfo, so without it nothing is inflated.
        if(mInfo == null){
            return null;
        }

        View layout = inflater.inflate(R.layout.main_workout_item_detail_count,  viewGroup, false);
        if(layout == null){
            return null;
        }

        ImageView workoutIcon = (ImageView)layout.findViewById(R.id.icon_workout_item_detail);
        TextView mainTitle = (TextView)layout.findViewById(R.id.workout_item_main_title);
        TextView mainCount = (TextView)layout.findViewById(R.id.text_item_detail_count);
        TextView unit = (TextView)layout.findViewById(R.id.workout_item_main_unit);
        TextView textDetailTime = (TextView)layout.findViewById(R.id.text_item_detail_time);
        TextView textDetailDate = (TextView)layout.findViewById(R.id.text_item_detail_date);

        // Zero means "not chosen": each of these is applied only when positive, so an mType
        // outside the switch keeps the layout's defaults, apart from the value text, which becomes
        // empty.
        int resDrawable     = 0;
        int resTitle        = 0;
        float textSize      = 0;
        int resUnit         = 0;
        SpannableString text = new SpannableString("");

        // Cases fall through so that each group shares its title, value and unit
        switch(mType) {
            // Trace: mType 4 sets the push-up icon, then each later case sees a non-zero
            // resDrawable and keeps it, ending in case 11, which sets the count title, value and
            // unit. Entering at 9 picks the chest-press icon the same way, so types 4–6 and 8–11
            // share one count display.
            case 4:
                resDrawable = R.drawable.asus_zenfit_workout_detail_icon_push_up;
            case 5:
                if(resDrawable == 0){
                    resDrawable = R.drawable.asus_zenfit_workout_detail_icon_sit_up;
                }
            case 6:
                if(resDrawable == 0){
                    resDrawable = R.drawable.asus_zenfit_goal_setup_icon_7minute;
                }
            case 8:
                if(resDrawable == 0){
                    resDrawable = R.drawable.asus_zenfit_workout_detail_icon_shoulder_press;
                }
            case 9:
                if(resDrawable == 0){
                    resDrawable = R.drawable.asus_zenfit_workout_detail_icon_chest_press;
                }
            case 10:
                if(resDrawable == 0){
                    resDrawable = R.drawable.asus_zenfit_workout_detail_icon_butterfly;
                }
            case 11:
                if(resDrawable == 0){
                    resDrawable = R.drawable.asus_zenfit_workout_detail_icon_lat_pull_down;
                }
                resTitle = R.string.workout_detail_label_count;
                // The rep count is shown as plain digits with no span, so the whole number keeps
                // one size.
                text = SpannableString.valueOf(String.valueOf(mInfo.getCounts()));
                resUnit = R.string.workout_unit_times;
                break;
            // Types 2, 3 and 7 pick their icon by the same fall-through, then share the distance
            // title, value and unit below.
            case 2:
                resDrawable = R.drawable.asus_zenfit_goal_setup_icon_walk;
            case 3:
                if(resDrawable == 0){
                    resDrawable = R.drawable.asus_zenfit_goal_setup_icon_run;
                }
            case 7:
                // The distance value is shrunk to 80% of the layout's size, and half of that goes
                // to the decimals span: a 100 px value becomes 80 px, with its last two characters
                // at 40 px.
                textSize = mainCount.getTextSize() * 0.80f;
                if(resDrawable == 0){
                    resDrawable = R.drawable.asus_zenfit_workout_detail_icon_cycling;
                }
                resTitle = R.string.workout_detail_label_distance;
                text = getSpannableString(mInfo.getDistance(), (int)(textSize / 2.0f));
                resUnit = mUnitTools.getDistanceUnitStringId();
                break;
        }

        if(resDrawable > 0){
            workoutIcon.setImageResource(resDrawable);
        }

        if(resTitle > 0){
            mainTitle.setText(resTitle);
        }

        // Only the distance types set textSize. It is in pixels because getTextSize() returns
        // pixels, hence COMPLEX_UNIT_PX.
        if(textSize > 0){
            mainCount.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        }

        mainCount.setText(text);

        // This must follow setTextSize, because setTextGradient derives the gradient's end point
        // from the current text size.
        setTextGradient(mainCount);

        mainCount.setIncludeFontPadding(false);

        if(resUnit > 0){
            unit.setText(resUnit);
        }

        // Time and date come from the same start timestamp, formatted in the device's default time
        // zone by Calendar and DateFormat.
        textDetailTime.setText(parseItemDetailTimeFormat(mInfo.getDuration().getStartTime()));
        textDetailDate.setText(parseItemDetailDateFormat(mInfo.getDuration().getStartTime()));


        return layout;
    }

    /**
     * The gradient runs vertically in the paint's coordinates from y = shaderHeight to y =
     * textSize − shaderHeight, and CLAMP holds the end colours beyond that range. Example: a 120
     * px text with a 20 px shader height blends from y 20 to y 100.
     */
    private void setTextGradient(TextView textView){
        Log.d(TAG,"setTextGradient() Set detail value gradient, text size = " + textView.getTextSize());
        int shaderHeight = mContext.getResources().getDimensionPixelSize(R.dimen.workout_item_detail_shader_height);
        Shader textShader=new LinearGradient(0, shaderHeight, 0, (textView.getTextSize() - shaderHeight),
                Color.parseColor(COUNT_COLOR_START),Color.parseColor(COUNT_COLOR_END),
                Shader.TileMode.CLAMP);
        textView.getPaint().setShader(textShader);
    }

    private String parseItemDetailDateFormat(long time) {
        String strDate;
        String formate;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        // getDateInstance() with no style uses the default locale's medium date style.
        DateFormat df = DateFormat.getDateInstance();
        formate = df.format(cal.getTime());

        strDate = formate;

        return strDate;
    }

    /**
     * Builds a 24-hour "H:mm" string with the hour unpadded, e.g. 9:05 gives "9:05" and 14:30
     * gives "14:30".
     */
    private String parseItemDetailTimeFormat(long time) {
        String strTime;
        String hour;
        String min;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        // Minutes below 10 get a leading zero so the value always has two digits.
        if (cal.get(Calendar.MINUTE) < 10) {
            min = "0" + cal.get(Calendar.MINUTE);
        } else {
            min = String.valueOf(cal.get(Calendar.MINUTE));
        }

        hour = cal.get(Calendar.HOUR_OF_DAY) + ":";

        strTime = hour + min;

        return strTime;
    }

    /**
     * Shrinks and thins the last two characters (the decimals) of the shown distance. For example,
     * 12345 m shows "12.34" and spans characters 3 and 4, while 500 m shows "0.50" and spans
     * characters 2 and 3. They end at the length of the shown text, which in miles is shorter than
     * the raw value's digit count.
     */
    private SpannableString getSpannableString(final int distance, final int px){

        // Only the length of the formatted text is used here, as the end index of both spans; the
        // text itself is formatted again below.
        int numOfBIntegerWithoutRidingPoint = mUnitTools.getDistanceToShow(distance, true).length();

        // A length of three or less is raised to four, which puts the span on indices 2 to 4, the
        // same range as a four-character text such as "0.50".
        if(numOfBIntegerWithoutRidingPoint <= 3){
            numOfBIntegerWithoutRidingPoint = 4;
        }

        SpannableString msp = new SpannableString(mUnitTools.getDistanceToShow(distance, true));
        // The second argument false makes px an absolute pixel size rather than
        // density-independent pixels.
        msp.setSpan(new AbsoluteSizeSpan(px, false),
                numOfBIntegerWithoutRidingPoint - 2, numOfBIntegerWithoutRidingPoint,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The typeface span is EXCLUSIVE_INCLUSIVE, so text inserted at its end would also be
        // thin, while the size span is EXCLUSIVE_EXCLUSIVE and would not grow.
        msp.setSpan(new TypefaceSpan("sans-serif-thin"),
                numOfBIntegerWithoutRidingPoint - 2, numOfBIntegerWithoutRidingPoint,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return msp;
    }

}
