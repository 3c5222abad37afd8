/*
 * Shows a hub card that summarizes heart-rate readings. updatePanelInformation takes a list of
 * HeartRateInfo from its first argument, skips null entries, stores the result in mInfoList and
 * calls doUpdateUI. doUpdateUI either fills up to three text rows (date and beat) or passes the
 * whole list to a chart. It also puts the first reading's beat and measure type into the base
 * panel's primary and secondary texts. createGraphicView stacks the rows, the chart and an
 * empty-state image in one RelativeLayout. doUpdateUI, setNormalView and setEmptyView then toggle
 * them so that at most one of the three is visible.
 */
package com.teltario.wellness.hub.panel;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.HubHeartRateChartView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HubHeartratePanel extends HubBasePanel {
    private static final String TAG = HubHeartratePanel.class.getSimpleName();

    /**
     * Null means no readings, and doUpdateUI tests for null to choose the empty view. An empty
     * call to updatePanelInformation clears the list in place instead, which hasData also treats
     * as no data.
     */
    private ArrayList<HeartRateInfo> mInfoList = null;

    private LinearLayout mTextContainer = null;
    private HubHeartRateChartView mChartView = null;
    private ImageView mEmptyGraphicView = null;

    /**
     * Field initializers run after the super constructor, so these read mContext as the base
     * constructor left it. Each dp size is rounded to whole pixels.
     */
    private final String STRING_BPM = mContext.getResources().getString(R.string.heart_rate_day_info_unit);
    private final int DP_6 = Math.round(WellnessUtils.convertDpToPx(mContext.getResources().getDisplayMetrics()
            , 6));
    private final int DP_9 = Math.round(WellnessUtils.convertDpToPx(mContext.getResources().getDisplayMetrics()
            , 9));
    private final int DP_17 = Math.round(WellnessUtils.convertDpToPx(mContext.getResources().getDisplayMetrics()
            , 17));
    /**
     * One holder per text row; the length 3 matches the literal 3 that doUpdateUI uses to choose
     * between rows and chart.
     */
    private InfoViewHolder[] mHolderArray = new InfoViewHolder[3];


    public HubHeartratePanel(Context context) {
        super(context);
        mType = 203;
    }

    @Override
    protected void initInfoView(@NonNull View infoView) {
        super.initInfoView(infoView);
        if (mTextPrimaryUnit != null) {
            mTextPrimaryUnit.setVisibility(View.VISIBLE);
            mTextPrimaryUnit.setText(R.string.heart_rate_day_info_unit);
        }
        if (mTextPrimary2 != null) {
            mTextPrimary2.setVisibility(View.GONE);
        }
        if (mTextPrimaryUnit2 != null) {
            mTextPrimaryUnit2.setVisibility(View.GONE);
        }
        if (mImageSecondaryIndicator != null) {
            mImageSecondaryIndicator.setVisibility(View.VISIBLE);
            mImageSecondaryIndicator.setImageResource(R.drawable.asus_zenfit_healthhub_icon_heartrate);
        }
        if (mImageTypeBackground != null) {
            mImageTypeBackground.setImageResource(R.drawable.asus_zenfit_healthhub_bg_icon_heartrate);
        }
    }

    @Override
    protected View createGraphicView() {

        mTextContainer = new LinearLayout(mContext);
        mTextContainer.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < mHolderArray.length; i++) {
            InfoViewHolder holder = createInfoHolder();
            LinearLayout linear = holder.mContaioner;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            linear.setLayoutParams(lp);
            mTextContainer.addView(linear);

            mHolderArray[i] = holder;
        }

        RelativeLayout root = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, the value that turns on a rule without an anchor, such as
        // CENTER_VERTICAL.
        rlp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        rlp.setMarginStart(DP_17);
        mTextContainer.setLayoutParams(rlp);
        // All three graphics start GONE; doUpdateUI and setEmptyView decide which one to show.
        mTextContainer.setVisibility(View.GONE);
        root.addView(mTextContainer);

        mChartView = new HubHeartRateChartView(mContext);
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        rlp1.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        rlp1.setMargins(DP_17, DP_9, 0, DP_9);
        mChartView.setLayoutParams(rlp1);
        mChartView.setVisibility(View.GONE);
        root.addView(mChartView);

        mEmptyGraphicView = new ImageView(mContext);
        mEmptyGraphicView.setImageResource(R.drawable.asus_zenfit_heartrate_default);
        mEmptyGraphicView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Reuses the chart's params, so the empty image fills the same area with the same margins
        // as the chart.
        mEmptyGraphicView.setLayoutParams(rlp1);
        mEmptyGraphicView.setVisibility(View.GONE);
        root.addView(mEmptyGraphicView);

        return root;
    }

    /**
     * Builds one row: date icon, date text, heart icon and beat text, with 6 dp gaps after each
     * icon and 9 dp before the heart icon.
     */
    private InfoViewHolder createInfoHolder() {
        LinearLayout linear = new LinearLayout(mContext);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams lp_date_indicator = new LinearLayout.LayoutParams(ViewGroup
                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView image_date_indicator = new ImageView(mContext);
        image_date_indicator.setImageResource(R.drawable.asus_zenfit_healthhub_icon_date);
        image_date_indicator.setLayoutParams(lp_date_indicator);
        linear.addView(image_date_indicator);

        LinearLayout.LayoutParams lp_date = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_date.setMarginStart(DP_6);
        TextView textDate = createTextView();
        // Placeholder text; doUpdateUI overwrites it before the row's container is made visible.
        textDate.setText("16/04/20");
        textDate.setLayoutParams(lp_date);
        linear.addView(textDate);

        LinearLayout.LayoutParams lp_bpm_indicator = new LinearLayout.LayoutParams(ViewGroup
                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_bpm_indicator.setMarginStart(DP_9);
        ImageView image_bpm_indicator = new ImageView(mContext);
        image_bpm_indicator.setImageResource(R.drawable.asus_zenfit_healthhub_icon_heartrate);
        image_bpm_indicator.setLayoutParams(lp_bpm_indicator);
        linear.addView(image_bpm_indicator);

        LinearLayout.LayoutParams lp_bpm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_bpm.setMarginStart(DP_6);
        TextView textBpm = createTextView();
        textBpm.setText("126 bpm");
        textBpm.setLayoutParams(lp_bpm);
        linear.addView(textBpm);

        return new InfoViewHolder(linear, textDate, textBpm);
    }

    private TextView createTextView() {
        TextView text = new TextView(mContext);
        text.setTypeface(WellnessUtils.FONT_ROBOTO_NORMAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setTextColor(Color.parseColor("#5f5f5f"));
        return text;
    }

    @Override
    public void updatePanelInformation(Object... objs) {
        // Clears the stored list but does not refresh the view; the previous UI stays until
        // doUpdateUI runs again.
        if (objs == null || objs.length == 0) {
            if (mInfoList != null) {
                mInfoList.clear();
            }
            return;
        }

        ArrayList<HeartRateInfo> list = new ArrayList<>();

        Object arg1 = objs[0];
        if (arg1 != null) {

            // Only the container type is checked here. Each element is checked in the loop below,
            // and null elements are skipped rather than rejected.
            if (!(arg1 instanceof ArrayList)) {
                throw new IllegalArgumentException("first argument should be a ArrayList<HeartRateInfo>, not "
                        + arg1.getClass());
            }

            for (Object o : (ArrayList<?>) arg1) {
                if (o != null) {

                    if (!(o instanceof HeartRateInfo)) {
                        throw new IllegalArgumentException("first argument should be a ArrayList<HeartRateInfo>, not "
                                + arg1.getClass());
                    }

                    list.add((HeartRateInfo) o);
                }
            }
        }

        // An empty result becomes null, so doUpdateUI shows the empty view. For example, a list
        // holding only nulls ends up here as null.
        mInfoList = list.isEmpty() ? null : list;
        doUpdateUI();
    }

    @Override
    protected void doUpdateUI() {
        HeartRateInfo info = null;

        if (mInfoList != null) {

            setNormalView();

            // Three readings or fewer fit the fixed text rows; a fourth switches the panel to the
            // chart.
            if (mInfoList.size() <= 3) {
                if (mTextContainer != null) {
                    mTextContainer.setVisibility(View.VISIBLE);
                }

                if (mChartView != null) {
                    mChartView.setVisibility(View.GONE);
                }

                for (int i = 0; i < mInfoList.size(); i++) {
                    final HeartRateInfo heartRateInfo = mInfoList.get(i);

                    // Guards against a list longer than the holder array, although the size check
                    // above already keeps the index within 3.
                    InfoViewHolder holder = (mHolderArray != null && i < mHolderArray.length) ?
                            mHolderArray[i] : null;
                    if (heartRateInfo != null && holder != null) {
                        // A new formatter is built on each pass, using the device's default
                        // locale.
                        holder.mTextDate.setText((new SimpleDateFormat("yy/MM/dd",
                                Locale.getDefault())).format(heartRateInfo.getMeasureTime()));
                        // Shows the beat followed by a space and the unit string from resources.
                        holder.mTextBmp.setText(heartRateInfo.getBeat() + " " + STRING_BPM);
                        if (holder.mContaioner != null) {
                            holder.mContaioner.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Unused rows become INVISIBLE rather than GONE, so they keep their height and the
                // vertically centred block does not shift. With 2 readings, only row index 2 is
                // hidden.
                for (int i = mInfoList.size(); i < mHolderArray.length; i++) {
                    InfoViewHolder holder = mHolderArray[i];
                    if (holder != null && holder.mContaioner != null) {
                        mHolderArray[i].mContaioner.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (mTextContainer != null) {
                    mTextContainer.setVisibility(View.GONE);
                }

                if (mChartView != null) {
                    mChartView.setVisibility(View.VISIBLE);
                    // The chart receives the whole list, not just the first three readings.
                    mChartView.setData(mInfoList);
                }
            }

            // The headline is simply the first element; nothing here sorts the list, so the
            // caller's order decides which reading is shown.
            info = mInfoList.get(0);
            if (mTextPrimary != null) {
                mTextPrimary.setText(String.valueOf(info.getBeat()));
            }

            if (mTextSecondary != null) {
                mTextSecondary.setText(getHRTypeResId(info.getMeasureType()));
            }

        } else {
            setEmptyView();
        }

        // Passes the headline reading's time, or 0 when the empty view is shown.
        setDataDiffTime(info != null ? info.getMeasureTime() : 0);
    }

    @Override
    protected void setNormalView() {

        // Without a context, the method returns before the base class or the empty image is
        // touched.
        if (mContext == null) {
            Log.w(TAG, "setNormalView(), mContext == null");
            return;
        }

        super.setNormalView();

        if (mEmptyGraphicView != null) {
            mEmptyGraphicView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setEmptyView() {

        if (mContext == null) {
            Log.w(TAG, "setEmptyView(), mContext == null");
            return;
        }

        super.setEmptyView();

        if (mTextContainer != null) {
            mTextContainer.setVisibility(View.GONE);
        }

        if (mChartView != null) {
            mChartView.setVisibility(View.GONE);
        }

        if (mEmptyGraphicView != null) {
            mEmptyGraphicView.setVisibility(View.VISIBLE);
        }
    }

    // 0 = resting, 1 = normal, 2 = workout
    private int getHRTypeResId(int type) {
        // Any value outside 0 to 2 yields 0 instead of a string resource.
        return type == 0 ? R.string.heart_rate_type_resting
                : type == 1 ? R.string.heart_rate_type_normal
                : type == 2 ? R.string.heart_rate_type_workout
                : 0;
    }

    @Override
    protected boolean hasData() {
        // Returns false both for null and for the empty list left by an empty update call.
        return mInfoList != null && !mInfoList.isEmpty();
    }

    /**
     * Keeps one row's container and texts, so doUpdateUI can set text and visibility without
     * looking the views up.
     */
    private class InfoViewHolder {
        LinearLayout mContaioner = null;
        TextView mTextDate = null;
        TextView mTextBmp = null;

        InfoViewHolder(LinearLayout linear, TextView date, TextView bmp) {
            mContaioner = linear;
            mTextDate = date;
            mTextBmp = bmp;
        }
    }
}
