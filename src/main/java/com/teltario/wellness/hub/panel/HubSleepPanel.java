/*
 * Shows a hub card for one night's sleep. updatePanelInformation converts a SleepInfo into
 * SleepData through SleepDataHelper and calls doUpdateUI. doUpdateUI writes hours and minutes, a
 * quality grade, and three horizontal bars for awake, light and deep time against a shared
 * maximum. createGraphicView builds the bars through createProgressContainer, which also stores
 * each bar in its field; until that has run, the null checks in doUpdateUI skip the bars. With no
 * data, the bars are zeroed and the primary texts show dashes.
 */
package com.teltario.wellness.hub.panel;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.sleep.SleepData;
import com.teltario.wellness.sleep.SleepDataHelper;
import com.teltario.wellness.sleep.SleepTimeSpan;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.ZenFitProgressBar;

public class HubSleepPanel extends HubBasePanel {
    private static final String TAG = HubSleepPanel.class.getSimpleName();

    /**
     * Null means nothing to show; hasData reads only this field.
     */
    private SleepData mSleepData = null;
    private ZenFitProgressBar mProgressBarAwake = null;
    private ZenFitProgressBar mProgressBarLight = null;
    private ZenFitProgressBar mProgressBarDeep = null;

    /**
     * Initialized after the super constructor has set mContext; rounded to whole pixels.
     */
    private final int DP_4 = Math.round(WellnessUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(),
            4));

    /**
     * Gives each bar row its one-letter label and bar colour.
     */
    private enum ProgressbarType {
        AWAKE("A", Color.parseColor("#ddeb38")),
        LIGHT("L", Color.parseColor("#1fbcb0")),
        DEEP("D", Color.parseColor("#09766e"));

        String value = "";
        int color = 0;
        ProgressbarType(String text, int colorValue) {
            value = text;
            color = colorValue;
        }
    }

    public HubSleepPanel(Context context) {
        super(context);
        mType = 202;
    }

    @Override
    protected void initInfoView(@NonNull  View infoView) {
        super.initInfoView(infoView);
        if (mTextPrimaryUnit != null) {
            mTextPrimaryUnit.setVisibility(View.VISIBLE);
            mTextPrimaryUnit.setText(R.string.symbol_hour);
        }
        if (mTextPrimary2 != null) {
            mTextPrimary2.setVisibility(View.VISIBLE);
        }
        if (mTextPrimaryUnit2 != null) {
            mTextPrimaryUnit2.setVisibility(View.VISIBLE);
            mTextPrimaryUnit2.setText(R.string.symbol_minute);
        }
        if (mImageSecondaryIndicator != null) {
            mImageSecondaryIndicator.setVisibility(View.VISIBLE);
            mImageSecondaryIndicator.setImageResource(R.drawable.asus_zenfit_healthhub_icon_sleep);
        }
        if (mImageTypeBackground != null) {
            mImageTypeBackground.setImageResource(R.drawable.asus_zenfit_healthhub_bg_icon_sleep);
        }
    }

    @Override
    protected View createGraphicView() {
        // Stays null when there is no context, and the caller then receives null.
        RelativeLayout layout = null;

        if (mContext != null) {
            LinearLayout linear = new LinearLayout(mContext);
            linear.setOrientation(LinearLayout.VERTICAL);

            float DP = WellnessUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(), 6);
            // Truncated with a cast here, whereas DP_4 is rounded.
            int margin = (int) DP;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            View v = createProgressContainer(ProgressbarType.AWAKE);
            if (v != null) {
                v.setLayoutParams(lp);
                linear.addView(v);
            }

            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the second and third rows get the 6 dp gap above them.
            lp.setMargins(0, margin, 0, 0);
            v = createProgressContainer(ProgressbarType.LIGHT);
            if (v != null) {
                v.setLayoutParams(lp);
                linear.addView(v);
            }

            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, margin, 0, 0);
            v = createProgressContainer(ProgressbarType.DEEP);
            if (v != null) {
                v.setLayoutParams(lp);
                linear.addView(v);
            }

            DP = WellnessUtils.convertDpToPx(mContext.getResources().getDisplayMetrics(), 17);
            margin = (int) DP;

            layout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.setMarginStart(margin);
            // -1 is RelativeLayout.TRUE, which turns on vertical centring.
            rlp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            linear.setLayoutParams(rlp);

            layout.addView(linear);
        }

        return layout;
    }

    private View createProgressContainer(@NonNull ProgressbarType type) {
        LinearLayout layout = null;
        if (mContext != null) {
            layout = new LinearLayout(mContext);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView text = new TextView(mContext);
            text.setTypeface(WellnessUtils.FONT_ROBOTO_BOLD);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            text.setTextColor(Color.parseColor("#5f5f5f"));
            text.setText(type.value);
            text.setIncludeFontPadding(false);
            text.setLayoutParams(lp);
            layout.addView(text);

            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginStart(DP_4);

            ZenFitProgressBar progress = new ZenFitProgressBar(mContext);
            progress.setType(ZenFitProgressBar.TYPE.NORMAL);
            // Each bar is 12 dp tall, beside a 12 dip bold label.
            progress.setProgressHeightDP(12);
            progress.setProgressColor(type.color);
            progress.setLayoutParams(lp);
            layout.addView(progress);

            // Keeps a reference to each bar so doUpdateUI can set its max and progress later.
            if (type == ProgressbarType.AWAKE) {
                mProgressBarAwake = progress;

            } else if (type == ProgressbarType.LIGHT){
                mProgressBarLight = progress;

            } else if (type == ProgressbarType.DEEP){
                mProgressBarDeep = progress;
            }
        }

        return layout;
    }

    @Override
    public void updatePanelInformation(Object... objs) {
        // Drops the data without refreshing the view.
        if (objs == null || objs.length == 0) {
            mSleepData = null;
            return;
        }

        Object arg1 = objs[0];
        if (arg1 != null) {
            if (!(arg1 instanceof SleepInfo)) {
                throw new IllegalArgumentException("first argument should be a SleepInfo object");
            }

            // Only this branch refreshes the view. A null first argument clears mSleepData but
            // leaves the current UI as it is until doUpdateUI runs again.
            mSleepData = SleepDataHelper.getSleepData((SleepInfo) arg1);
            doUpdateUI();

        } else {
            mSleepData = null;
        }
    }

    @Override
    protected void doUpdateUI() {
        if (mSleepData != null) {

            setNormalView();

            SleepTimeSpan span = mSleepData.getSleepDuration();
            if (mTextPrimary != null) {
                mTextPrimary.setText(String.valueOf(span.mHour));
            }
            if (mTextPrimary2 != null) {
                mTextPrimary2.setText(String.valueOf(span.mMin));
            }

            if (mTextSecondary != null) {
                int resId = SleepDataHelper.getQualityGradeResourceId(mSleepData.getQualityPercentage());
                mTextSecondary.setText(resId);
            }

            // Awake time is what remains of the total after deep and light sleep. For example,
            // total 480, deep 120 and light 300 give awake 60. All three bars share max 480, so
            // their lengths compare against the whole night.
            int total = span.getTotalMinutes();
            int deep = mSleepData.getDeepSleepDuration().getTotalMinutes();
            int light = mSleepData.getLightSleepDuration().getTotalMinutes();
            int awake = total - deep - light;

            if (mProgressBarAwake != null) {
                mProgressBarAwake.setMax(total);
                mProgressBarAwake.setProgress(awake);
            }
            if (mProgressBarLight != null) {
                mProgressBarLight.setMax(total);
                mProgressBarLight.setProgress(light);
            }
            if (mProgressBarDeep != null) {
                mProgressBarDeep.setMax(total);
                mProgressBarDeep.setProgress(deep);
            }
        } else {

            // A nonzero max with zero progress draws each bar as empty.
            if (mProgressBarAwake != null) {
                mProgressBarAwake.setMax(100);
                mProgressBarAwake.setProgress(0);
            }
            if (mProgressBarLight != null) {
                mProgressBarLight.setMax(100);
                mProgressBarLight.setProgress(0);
            }
            if (mProgressBarDeep != null) {
                mProgressBarDeep.setMax(100);
                mProgressBarDeep.setProgress(0);
            }

            setEmptyView();
        }

        // Passes the awake time, or 0 when there is no data.
        setDataDiffTime(mSleepData != null ? mSleepData.getAwakeTime() : 0);
    }

    @Override
    protected void setEmptyView() {

        if (mContext == null) {
            Log.w(TAG, "setEmptyView(), mContext == null");
            return;
        }

        super.setEmptyView();
        if (mTextPrimary != null) {
            // Dashes replace both the hour and minute numbers in the empty state.
            mTextPrimary.setText("-");
        }
        if (mTextPrimary2 != null) {
            mTextPrimary2.setText("-");
        }
    }

    @Override
    protected boolean hasData() {
        // Unlike the heart-rate panel, there is no list here, so any non-null SleepData counts as
        // data.
        return mSleepData != null;
    }
}
