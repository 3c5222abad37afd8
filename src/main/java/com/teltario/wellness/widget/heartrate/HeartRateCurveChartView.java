/*
 * Draws a heart-rate chart: a shaded normal band, grid lines, axis labels and one marker per
 * reading, plus either the last reading's value (day type) or min–max bars with an average
 * polyline (week type). Callers hand in reading lists, a time range and x labels. onSizeChanged
 * fixes the legend and axis positions, then initData builds the y labels, the plot scale and the
 * screen points. onDraw then renders from those cached fields. The point lists stay index-aligned
 * with the reading lists, and several draw steps rely on that.
 */
package com.teltario.wellness.widget.heartrate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;

/**
 * All pixel positions are computed before drawing. Data set after the view has been sized is not
 * mapped to points until initData runs again, so callers must call initData after changing
 * readings, time range or x labels.
 */
public class HeartRateCurveChartView extends View {
    private static final String TAG = HeartRateCurveChartView.class.getSimpleName();

    public static final int CHART_TYPE_DAY = 0;
    public static final int CHART_TYPE_WEEK = 1;

    /**
     * Legend slots per row: each legend gets a third of the usable width, and a legend's row is
     * its visible index divided by three.
     */
    private final int EACH_ROW_LEGEND_COUNT = 3;
    /**
     * An x label column is its widest text plus this ratio on each side, so a 100 px label takes
     * 130 px.
     */
    private final float X_LABEL_EXTEND_MARGIN_RATIO = 0.15f;
    private final float Y_LABEL_EXTEND_MARGIN_RATIO = 0.1f;

    /**
     * Seven labels up to 140 step by 140 / 7 = 20, giving 20, 40, … 140.
     */
    private static final int Y_LABEL_COUNT = 7;
    private static final int Y_LABEL_MAXIMUM = 140;

    /**
     * Bounds, in beats, of the shaded band drawn behind the curves.
     */
    public static final int NORMAL_RANGE_UPPER = 100;
    public static final int NORMAL_RANGE_LOWER = 60;

    private TextPaint mValueTextPaint = null;
    private TextPaint mLegendTextPaint = null;
    private TextPaint mXLabelTextPaint = null;
    private TextPaint mYLabelTextPaint = null;
    private TextPaint mLastPtTextPaint = null;

    private Paint mHLinePaint = null;
    private Paint mNormalRangePaint = null;
    private Paint mMaxValueHLinePaint = null;
    private Paint mWeekLinesPaint = null;

    private int mChartType = CHART_TYPE_DAY;

    private float mWidth;
    private float mHeight;

    /**
     * Horizontal span that the time range is mapped onto.
     */
    private float mDrawWidth;
    
    private float mDrawStartPosX;
    private float mDrawStartPosY;
    /**
     * Pixels per beat, so a beat value b sits at mDrawStartPosY - b * mDrawDH.
     */
    private float mDrawDH;

    private float mXLabelWidth;
    private float mXLabelMarginTop;
    private float mXLabelMarginBottom;
    private float mXLabelStartPosY;

    private float mYLabelWidth;
    private float mLastPtValueMarginEnd;

    private float mLineStrokeWidth;
    /**
     * Beat value mapped to the top edge of the view; it sets the vertical scale.
     */
    private int mTopBoundValue;

    private float mMinMaxLineWidth;
    private float mAvgLineWidth;
    private float mMinMaxMarkHeight;

    private float mLegendTextSize;
    private float mLegendTextMarginStart;
    private float mLegendMarginTop;
    private float mLegendMarginStart;
    private float mLegendMarginEnd;
    private float mLegendVerticalGap;
    private float mLegendHeight;
    private float mLegendWidth;
    private float mLegendStartPosX;
    private float mLegendStartPosY;

    /**
     * Pairs an icon with a caption. mIsShow only decides whether the pair appears in the legend
     * rows; reading markers use the icon regardless.
     */
    public static class Legend {
        public static final int LEGEND_COUNT = 6, LEGEND_PER_ROW_COL_COUNT = 3;
        public boolean mIsShow = false;
        public final Drawable mDrawable;
        public final String mText;

        public Legend(Drawable drawable, String text, boolean isShow) {
            mDrawable = drawable;
            mText = text;
            mIsShow = isShow;
        }
    }

    /**
     * Indexed by the HrData type constants, so a reading's mType picks its marker directly.
     */
    private Legend[] mLegends = null;

    /**
     * Holds the canvas of the current onDraw pass so the draw helpers can share it without
     * parameters.
     */
    private Canvas mCanvas = null;
    /**
     * Each inner list is one series. A null entry is a gap: it still takes an index so the point
     * list built from it lines up.
     */
    private ArrayList<ArrayList<HrData>> mHrDataLists = null;
    private ArrayList<ArrayList<PointF>> mCurvePointLists;
    private ArrayList<String> mXLabelList = null;
    private ArrayList<String> mYLabelList = null;
    private int mAge;

    private long mTimeRangeStart, mTimeRangeEnd;

    /**
     * One reading: mType must be 0..5 because it indexes mLegends, mBeat sets the height, and
     * mMeasureTime must use the same scale as setTimeRange.
     */
    public static class HrData {
        public static final int TYPE_RESTING = 0;
        public static final int TYPE_GENERAL = 1;
        public static final int TYPE_MINIMUM = 2;
        public static final int TYPE_MAXIMUM = 3;
        public static final int TYPE_AVERAGE = 4;
        public static final int TYPE_GENERAL_RANGE = 5;

        public int mType = 0;
        public int mBeat = 0;
        public long mMeasureTime = 0;

        public HrData(int type, int beat, long measureTime) {
            mType = type;
            mBeat = beat;
            mMeasureTime = measureTime;
        }
    }

    public HeartRateCurveChartView(Context context) {
        super(context);
        init(null, 0);
    }

    public HeartRateCurveChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public HeartRateCurveChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads every size, color and font from resources once and builds the paints and the six
     * legends; layout values that depend on the view size are left to onSizeChanged.
     */
    private void init(AttributeSet attrs, int defStyle) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final Resources res = getResources();
        final float density = res.getDisplayMetrics().density;

        //Y label width has to be specified in order to get the real position
        mYLabelWidth = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_view_y_label_width);

        mValueTextPaint = new TextPaint();
        mValueTextPaint.density = density;
        mValueTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_LIGHT);
        mValueTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_view_value_text_size));
        mValueTextPaint.setColor(Color.parseColor("#5f5f5f"));
        mValueTextPaint.setTextAlign(Paint.Align.LEFT);
        mValueTextPaint.setAntiAlias(true);

        mLegendTextSize = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_view_legend_text_size);
        mLegendTextPaint = new TextPaint();
        mLegendTextPaint.density = density;
        mLegendTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_NORMAL);
        mLegendTextPaint.setTextSize(mLegendTextSize);
        mLegendTextPaint.setColor(Color.parseColor("#5f5f5f"));
        mLegendTextPaint.setTextAlign(Paint.Align.LEFT);
        mLegendTextPaint.setAntiAlias(true);

        mXLabelTextPaint = new TextPaint();
        mXLabelTextPaint.density = density;
        mXLabelTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_MEDIUM);
        mXLabelTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_view_x_label_text_size));
        mXLabelTextPaint.setColor(Color.parseColor("#5f5f5f"));
        mXLabelTextPaint.setTextAlign(Paint.Align.CENTER);
        mXLabelTextPaint.setAntiAlias(true);

        mYLabelTextPaint = new TextPaint(mXLabelTextPaint);
        mYLabelTextPaint.setTextAlign(Paint.Align.RIGHT);

        mLineStrokeWidth = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_view_line_stroke_width);

        mHLinePaint = new Paint();
        mHLinePaint.setStrokeWidth(mLineStrokeWidth);
        mHLinePaint.setColor(Color.parseColor("#ececec"));
        mHLinePaint.setStyle(Paint.Style.STROKE);
        mHLinePaint.setAntiAlias(true);

        mMaxValueHLinePaint = new Paint(mHLinePaint);
        mMaxValueHLinePaint.setColor(Color.parseColor("#1fbcb0"));
        mMaxValueHLinePaint.setPathEffect(new DashPathEffect(new float[] {4, 8}, 1));

        final int clrResting = res.getColor(R.color.heart_rate_resting_curve_color);
        final int clrNormal = res.getColor(R.color.heart_rate_normal_curve_color);
        final int clrNormalRange = res.getColor(R.color.heart_rate_normal_range_color);
        final int clrMaxMinAvg = res.getColor(R.color.heart_rate_max_min_avg_curve_color);

        mMinMaxLineWidth = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_min_max_line_stroke_width);
        mAvgLineWidth = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_avg_line_stroke_width);

        mWeekLinesPaint = new Paint();
        mWeekLinesPaint.setStrokeWidth(mMinMaxLineWidth);
        mWeekLinesPaint.setColor(clrMaxMinAvg);
        mWeekLinesPaint.setStyle(Paint.Style.STROKE);
        mWeekLinesPaint.setAntiAlias(true);

        mNormalRangePaint = new Paint();
        mNormalRangePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_normal_range_stroke_width));
        mNormalRangePaint.setColor(clrNormalRange);
        mNormalRangePaint.setStyle(Paint.Style.FILL);
        mNormalRangePaint.setAlpha(128);
        mNormalRangePaint.setAntiAlias(true);
        
        // The minimum and maximum legends share this one drawable instance.
        final Drawable dbMaxMin = res.getDrawable(R.drawable.asus_zenfit_heart_rate_weekly_legend_max_min);
        dbMaxMin.setBounds(0, 0, dbMaxMin.getIntrinsicWidth(), dbMaxMin.getIntrinsicHeight());
        mMinMaxMarkHeight = res.getDimensionPixelSize(R.dimen.heart_rate_week_legend_max_min_avg_width_height);

        // Markers are 8 dp squares, so a density of 3 gives 24 px.
        final int wh = (int) (8.0f * density);
        mLegends = new Legend[Legend.LEGEND_COUNT];
        mLegends[HrData.TYPE_RESTING] = new Legend(createShapeDrawable(new OvalShape(), clrResting, wh, wh), 
                res.getString(R.string.heart_rate_legend_resting), false);
        mLegends[HrData.TYPE_GENERAL] = new Legend(createShapeDrawable(new OvalShape(), clrNormal, wh, wh), 
                res.getString(R.string.heart_rate_legend_normal), false);
        mLegends[HrData.TYPE_MINIMUM] = new Legend(dbMaxMin, 
                res.getString(R.string.heart_rate_legend_minimum), false);
        mLegends[HrData.TYPE_MAXIMUM] = new Legend(dbMaxMin, 
                res.getString(R.string.heart_rate_legend_maximum), false);
        mLegends[HrData.TYPE_AVERAGE] = new Legend(createShapeDrawable(new OvalShape(), clrMaxMinAvg, wh, wh), 
                res.getString(R.string.heart_rate_legend_average), false);
        mLegends[HrData.TYPE_GENERAL_RANGE] = new Legend(createShapeDrawable(new RectShape(), clrNormalRange, wh, wh), 
                res.getString(R.string.heart_rate_legend_normal_range), true);

        mXLabelMarginTop = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_x_label_margin_top);
        mXLabelMarginBottom = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_x_label_margin_bottom);
        
        mLegendTextMarginStart = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_legend_text_margin_start);
        mLegendMarginTop = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_legend_margin_top);
        mLegendMarginStart = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_legend_margin_start);
        mLegendMarginEnd = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_legend_margin_end);
        mLegendVerticalGap = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_legend_vertical_gap);
        // Room for two legend rows: two text heights plus one gap, matching six legends at three
        // per row.
        mLegendHeight = mLegendVerticalGap + mLegendTextSize * 2f;

        // Half a marker width is added so the value text starts past the right edge of the marker
        // it labels rather than at its centre.
        mLastPtValueMarginEnd = res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_last_pt_value_margin_end) + 0.5f * wh;
        
        mLastPtTextPaint = new TextPaint();
        mLastPtTextPaint.density = density;
        mLastPtTextPaint.setTextSize(res.getDimensionPixelSize(R.dimen.heart_rate_curve_chart_last_pt_value_text_size));
        mLastPtTextPaint.setColor(Color.parseColor("#1fbcb0"));
        mLastPtTextPaint.setTextAlign(Paint.Align.LEFT);
        mLastPtTextPaint.setAntiAlias(true);
        
        mCurvePointLists = new ArrayList<ArrayList<PointF>>();
    }

    /**
     * Sets the bounds as well as the intrinsic size because Drawable.draw paints into its bounds;
     * callers move the canvas so the shape draws at the origin.
     */
    private ShapeDrawable createShapeDrawable(Shape shape, int color, int width, int height) {
        final ShapeDrawable sd = new ShapeDrawable(shape);
        sd.setIntrinsicWidth(width);
        sd.setIntrinsicHeight(height);
        sd.setBounds(new Rect(0, 0, width, height));
        sd.getPaint().setColor(color);
        return sd;
    }

    /**
     * Stores the reference only; points are built later by initData.
     */
    public void setHrDataLists(ArrayList<ArrayList<HrData>> lists) {
        mHrDataLists = lists;
    }

    public void setTimeRange(long timeRangeStart, long timeRangeEnd) {
        mTimeRangeStart = timeRangeStart;
        mTimeRangeEnd = timeRangeEnd;
    }

    /**
     * Only the label width is measured here; the drawing width and x start that depend on it are
     * computed in initYLabelWidth during initData.
     */
    public void setXLabelList(ArrayList<String> xLabelList) {
        mXLabelList = xLabelList;
        initXLabelWidth();
    }

    /**
     * initData replaces this list with the generated 20..140 labels, so a list set here lasts only
     * until the next initData.
     */
    public void setYLabelList(ArrayList<String> yLabelList) {
        mYLabelList = yLabelList;
        initYLabelWidth();
    }

    public void setChartType(int type) {
        mChartType = type;
    }

    public void setAge(int age) {
        mAge = age;
    }

    /**
     * Order matters: labels and mTopBoundValue first, then the scale and plot origin that use
     * them, then the points that use that scale.
     */
    public void initData() {
        initYLabels();
        initYLabelWidth();
        initPoints();
    }

    private void initYLabels() {
        // Top of the drawing area, above the highest label
        mTopBoundValue = 160;

        mYLabelList = new ArrayList<String>();
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            // Integer math is exact here: for i = 2, 3 * 140 / 7 = 60.
            final int label = (i + 1) * Y_LABEL_MAXIMUM / Y_LABEL_COUNT;
            mYLabelList.add(Integer.toString(label));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        
        // With a width of 1080 and margins of 30 each side, each legend slot is 340 px.
        mLegendWidth = (mWidth - mLegendMarginStart - mLegendMarginEnd) / EACH_ROW_LEGEND_COUNT;

        mLegendStartPosX = mLegendMarginStart;
        // The legend block is anchored to the bottom of the view, and the x axis is stacked above
        // it.
        mLegendStartPosY = mHeight - mLegendHeight - mLegendMarginTop;
        
        final Paint.FontMetrics fontMetrics = mXLabelTextPaint.getFontMetrics();
        final float fontHeight = fontMetrics.bottom - fontMetrics.top;
        // mXLabelStartPosY is the y of the x axis line; the x labels are drawn below it, between
        // the axis and the legends.
        mXLabelStartPosY = mLegendStartPosY - mXLabelMarginBottom - fontHeight;

        // The size is the first point where every position is known, so the whole mapping is
        // rebuilt here.
        initData();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec size for exact and at-most specs, so wrap_content fills
        // the space offered.
        final int defaultWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int defaultHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(defaultWidth, defaultHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mCanvas = canvas;

        // The normal band is painted first so the labels, grid, markers and lines appear on top of
        // it.
        drawGeneralArea();
        drawXLabel();
        drawYLabel();
        drawHLines();

        drawValueTypeMark();
        
        drawLegend();

        // Any other chart type draws the shared parts only.
        switch (mChartType) {
            case CHART_TYPE_DAY:
                drawLastPtValue();
                break;

            case CHART_TYPE_WEEK:
                drawWeekLines();
                break;
        }
    }

    /**
     * Uses the widest label's pixel bounds so every label gets the same column; with a null list
     * the previous width is kept.
     */
    private void initXLabelWidth() {
        if (mXLabelList != null) {
            float xLabelMaxTextWidth = 0;
            final Rect bounds = new Rect();
            int width;
            for (String str : mXLabelList) {
                mXLabelTextPaint.getTextBounds(str, 0, str.length(), bounds);
                width = bounds.width();
                if (xLabelMaxTextWidth < width) {
                    xLabelMaxTextWidth = width;
                }
            }
            mXLabelWidth = xLabelMaxTextWidth * (1.0f + X_LABEL_EXTEND_MARGIN_RATIO * 2.0f);
        }
    }

    private void initYLabelWidth() {
        if (mYLabelList != null) {
            // Removes the y label column and one full x label column, half a column at each end,
            // so the first and last centred x labels fit.
            mDrawWidth = mWidth - (mYLabelWidth + (mXLabelWidth + mXLabelWidth * X_LABEL_EXTEND_MARGIN_RATIO * 2.0f));

            // The plot starts half an x label column plus its side margin past the y labels, so
            // the first x label is centred on x = mDrawStartPosX.
            mDrawStartPosX = mYLabelWidth + mXLabelWidth * 0.5f + mXLabelWidth * X_LABEL_EXTEND_MARGIN_RATIO;
            // Lifted by the stroke width so points at zero beats do not overlap the axis line.
            mDrawStartPosY = mXLabelStartPosY - mLineStrokeWidth;

            // With mDrawStartPosY = 800 and a top bound of 160, each beat is 5 px, and 100 beats
            // lands at y = 300.
            mDrawDH = mDrawStartPosY / mTopBoundValue;
        }
    }

    /**
     * Maps each reading linearly: time to x across mDrawWidth, beats to y from mDrawStartPosY. The
     * time range end must exceed its start for the scale to be finite.
     */
    private void initPoints() {
        mCurvePointLists.clear();
        if (mHrDataLists != null) {
            final int size = mHrDataLists.size();
            
            PointF pt;
            // Pixels per time unit: a width of 900 over a range of 0..3600 gives 0.25, so a
            // reading at 1800 sits 450 px right of mDrawStartPosX.
            final float dw = mDrawWidth / (mTimeRangeEnd - mTimeRangeStart);
            for (int i = 0; i < size; i++) {
                final ArrayList<HrData> hrData = mHrDataLists.get(i);
                final ArrayList<PointF> pts = new ArrayList<PointF>();
                for (HrData hrd : hrData) {
                    // A null reading gives a null point rather than being skipped, which keeps
                    // indices shared with mHrDataLists.
                    pt = null;
                    if (hrd != null) {
                        pt = new PointF();
                        pt.x = mDrawStartPosX + (hrd.mMeasureTime - mTimeRangeStart) * dw;
                        pt.y = mDrawStartPosY - hrd.mBeat * mDrawDH;
                    }

                    pts.add(pt);
                }

                mCurvePointLists.add(pts);
            }
        }
    }

    /**
     * Expects three series in the order minimum, average, maximum. Each min/max pair becomes a
     * vertical bar, and consecutive averages are joined.
     */
    private void drawWeekLines() {
        if (mCurvePointLists == null || mCurvePointLists.size() == 3) {
            final ArrayList<PointF> minPts = mCurvePointLists.get(0);
            final ArrayList<PointF> avgPts = mCurvePointLists.get(1);
            final ArrayList<PointF> maxPts = mCurvePointLists.get(2);
            
            // Bars are drawn only when both series have the same length, so entry i of one pairs
            // with entry i of the other.
            if (minPts != null && maxPts != null) {
                PointF pt0, pt1;
                mWeekLinesPaint.setStrokeWidth(mMinMaxLineWidth);
                final int nMin = minPts.size();
                final int nMax = maxPts.size();
                final float half = mMinMaxMarkHeight * 0.5f;
                if (nMin == nMax) {
                    for (int i = 0; i < nMin; i++) {
                        pt0 = minPts.get(i);
                        pt1 = maxPts.get(i);
                        if (pt0 != null && pt1 != null) {
                            // Screen y grows downward, so moving the minimum up by half a mark and
                            // the maximum down by half makes the bar run between the inner edges
                            // of the two marks.
                            mCanvas.drawLine(pt0.x, pt0.y - half, pt1.x, pt1.y + half, mWeekLinesPaint);
                        }
                    }
                }
            }
            
            if (avgPts != null) {
                PointF pt0, pt1;
                // The stroke width is set again because the same paint is used for the bars just
                // above.
                mWeekLinesPaint.setStrokeWidth(mAvgLineWidth);
                // Joins each point to the next; a null at either end skips that segment and breaks
                // the polyline.
                final int nAvgLines = avgPts.size() - 1;
                for (int i = 0; i < nAvgLines; i++) {
                    pt0 = avgPts.get(i);
                    pt1 = avgPts.get(i + 1);
                    if (pt0 != null && pt1 != null) {
                        mCanvas.drawLine(pt0.x, pt0.y, pt1.x, pt1.y, mWeekLinesPaint);
                    }
                }
            }
        }
    }

    /**
     * Labels the last entry of the first series with its beat value; if that entry is a gap,
     * nothing is drawn.
     */
    private void drawLastPtValue() {
        if (mCurvePointLists != null && !mCurvePointLists.isEmpty()) {
            final ArrayList<PointF> pts = mCurvePointLists.get(0);
            final int n = pts.size();
            if (n > 0) {
                final Paint.FontMetrics fontMetrics = mLastPtTextPaint.getFontMetrics();
                // Safe to index with n - 1 because the point list was built entry for entry from
                // this reading list.
                final HrData hrd = mHrDataLists.get(0).get(n - 1);
                final PointF pt = pts.get(n - 1);
                if (hrd != null && pt != null) {
                    mCanvas.save();
                    // Dropping the baseline by half the font's top distance roughly centres the
                    // text on the point.
                    mCanvas.translate(pt.x + mLastPtValueMarginEnd, pt.y + Math.abs(fontMetrics.top) * 0.5f);
                    mCanvas.drawText(String.format("%d", hrd.mBeat), 0, 0, mLastPtTextPaint);
                    mCanvas.restore();
                }
            }
        }
    }

    /**
     * Walks the point lists and reading lists in step; both must have the same series count.
     */
    private void drawValueTypeMark() {
        if (mCurvePointLists != null && mHrDataLists != null) {
            final int size = mCurvePointLists.size();
            for (int i = 0; i < size; i++) {
                final ArrayList<PointF> pts = mCurvePointLists.get(i);
                final ArrayList<HrData> hrData = mHrDataLists.get(i);
                drawValueTypeMark(pts, hrData);
            }
        }
    }

    /**
     * Centres the marker for the reading's type on each point, skipping gaps.
     */
    private void drawValueTypeMark(ArrayList<PointF> pts, ArrayList<HrData> hrData) {
        PointF pt;
        HrData hrd;
        final int n = pts.size();
        for (int j = 0; j < n; j++) {
            pt = pts.get(j);
            hrd = hrData.get(j);
            if (pt != null && hrd != null) {
                mCanvas.save();
                // The icon's width is used for both axes, which centres it correctly for the
                // square shapes built in init.
                final float half = mLegends[hrd.mType].mDrawable.getIntrinsicWidth() * 0.5f;
                mCanvas.translate(pt.x - half, pt.y - half);
                mLegends[hrd.mType].mDrawable.draw(mCanvas);
                mCanvas.restore();
            }
        }
    }

    /**
     * Spreads the labels evenly so the first is centred at mDrawStartPosX and the last at
     * mDrawStartPosX + mDrawWidth.
     */
    private void drawXLabel() {
        if (mXLabelList != null) {
            final Paint.FontMetrics fontMetrics = mXLabelTextPaint.getFontMetrics();
            final float fontAscent = Math.abs(fontMetrics.ascent);

            final int size = mXLabelList.size();
            final int spanSize = size - 1;
            // Five labels give four spans, so with a width of 800 they sit 200 px apart.
            final float spanWidth = mDrawWidth / spanSize;

            for (int i = 0; i < size; i++) {
                mCanvas.save();
                // The baseline goes one ascent plus the top margin below the axis, so the glyph
                // tops sit just under the axis line.
                mCanvas.translate(mDrawStartPosX + i * spanWidth, mXLabelStartPosY + fontAscent + mXLabelMarginTop);
                mCanvas.drawText(mXLabelList.get(i), 0, 0, mXLabelTextPaint);
                mCanvas.restore();
            }
        }
    }

    /**
     * Labels are right-aligned and placed just above the grid line for their value.
     */
    private void drawYLabel() {
        if (mYLabelList != null) {
            // The right edge of the labels sits 10% of the column width before the plot, so a 100
            // px column ends its text at 90 px.
            final float xShift = mYLabelWidth - mYLabelWidth * Y_LABEL_EXTEND_MARGIN_RATIO;
            final Paint.FontMetrics fontMetrics = mYLabelTextPaint.getFontMetrics();
            final float fontAscent = Math.abs(fontMetrics.ascent);
            final float fontHeight = fontMetrics.bottom - fontMetrics.top;
            float y;
            int size = mYLabelList.size();
            for (int i = 0; i < size; i++) {
                mCanvas.save();
                // The grid line is at axis - value * mDrawDH. The baseline then goes up by the
                // full font height and back down by the ascent, so the whole glyph box sits above
                // that line.
                y = mXLabelStartPosY - Float.parseFloat(mYLabelList.get(i)) * mDrawDH - fontHeight + fontAscent;
                mCanvas.translate(xShift, y);
                mYLabelTextPaint.setColor(Color.parseColor("#5f5f5f"));
                mCanvas.drawText(mYLabelList.get(i), 0, 0, mYLabelTextPaint);
                mCanvas.restore();
            }
        }
    }

    /**
     * The axis and grid lines share one paint, so its color is set before each group and the grid
     * color is left in place afterwards.
     */
    private void drawHLines() {
        if (mYLabelList != null) {
            // Draw X line
            mHLinePaint.setColor(Color.parseColor("#5f5f5f"));
            mCanvas.save();
            mCanvas.translate(0, mXLabelStartPosY);
            mCanvas.drawLine(0, 0, mWidth, 0, mHLinePaint);
            mCanvas.restore();

            // Draw other lines
            mHLinePaint.setColor(Color.parseColor("#ececec"));
            int size = mYLabelList.size();
            for (int i = 0; i < size; i++) {
                mCanvas.save();
                // Each grid line uses the same value-to-y rule as its label, so labels and lines
                // stay paired.
                mCanvas.translate(0, mXLabelStartPosY - Float.parseFloat(mYLabelList.get(i)) * mDrawDH);
                mCanvas.drawLine(0, 0, mWidth, 0, mHLinePaint);
                mCanvas.restore();
            }
        }
    }

    /**
     * Shades the full width between the normal lower and upper beat bounds.
     */
    private void drawGeneralArea() {
        mCanvas.save();
        // With mDrawStartPosY = 800 and 5 px per beat, the band runs from y = 300 down to y = 500,
        // 200 px tall.
        final float top = mDrawStartPosY - NORMAL_RANGE_UPPER * mDrawDH;
        final float bottom = mDrawStartPosY - NORMAL_RANGE_LOWER * mDrawDH;

        mCanvas.translate(0, top);
        mCanvas.drawRect(0, 0, mWidth, bottom - top, mNormalRangePaint);
        mCanvas.restore();
    }

    /**
     * Only legends with mIsShow set take a slot. Slots fill left to right, three per row, so
     * hidden entries leave no gaps.
     */
    private void drawLegend() {
        final Rect bounds = mLegends[0].mDrawable.getBounds();
        // The text offset uses the first legend's icon width for every legend.
        final float legendTextShift = bounds.width() + mLegendTextMarginStart;
        final Paint.FontMetrics fontMetrics = mLegendTextPaint.getFontMetrics();
        final float fontAscent = Math.abs(fontMetrics.ascent);

        int count = 0;
        for (int i = 0; i < Legend.LEGEND_COUNT; i++) {
            mCanvas.save();
            // The row is chosen from how many legends have been shown so far, not from i, so the
            // fourth visible legend starts the second row.
            mCanvas.translate(mLegendStartPosX, mLegendStartPosY + (mLegendVerticalGap + mLegendTextSize) * (count / EACH_ROW_LEGEND_COUNT));

            if (mLegends[i].mIsShow) {
                mCanvas.save();
                // Vertically centres the icon in a line of legend text, using its width as its
                // height since the icons are square.
                mCanvas.translate(mLegendWidth * (count % EACH_ROW_LEGEND_COUNT), (mLegendTextSize - mLegends[i].mDrawable.getIntrinsicWidth()) * 0.5f);
                mLegends[i].mDrawable.draw(mCanvas);
                mCanvas.restore();

                mCanvas.save();
                mCanvas.translate(mLegendWidth * (count % EACH_ROW_LEGEND_COUNT) + legendTextShift, fontAscent);
                mCanvas.drawText(mLegends[i].mText, 0, 0, mLegendTextPaint);
                mCanvas.restore();
                
                // Only shown legends advance the slot counter.
                count++;
            }

            mCanvas.restore();
        }
    }

}
