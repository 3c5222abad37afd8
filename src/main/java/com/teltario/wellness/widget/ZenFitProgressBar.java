/*
 * A View that draws progress either as a rounded horizontal bar, optionally with a marker drawable
 * or a bubble showing the percentage, or as a ring with the percentage in its middle. The TYPE set
 * through setType decides what init builds: bar drawables for every type except CIRCLE, an
 * IndicatorObj for the two indicator types, and a CircleObj for CIRCLE. Setters for colour,
 * height, padding and type rebuild these objects through init, while setProgress and setMax only
 * request a redraw. onMeasure derives the height from the type, and onDraw hands off to the
 * matching draw routine, each of which scales mProgress by mMax through getProgressPercentage.
 */
package com.teltario.wellness.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.WellnessUtils;

public class ZenFitProgressBar extends View{
	private static final int BACKGROUND_COLOR = Color.parseColor("#dbdbdb");
	private static final int FOREGROUND_COLOR_START = WellnessUtils.COLOR_DEFAULT_GRADIENT_START;
	private static final int FOREGROUND_COLOR_END = WellnessUtils.COLOR_DEFAULT_GRADIENT_END;

	private TYPE mTYPE = TYPE.NORMAL;
	/**
	 * Non-null only for BUBBLE_INDICATOR and INDICATOR, as set by initIndicator.
	 */
	private IndicatorObj mIndicator = null;
	/**
	 * Both bar drawables are null only for CIRCLE; drawHorizontalProgressbar skips whichever is
	 * null.
	 */
	private PaintDrawable mBackGroundDrawable = null;
	private GradientDrawable mForeGroundDrawable = null;
	/**
	 * Non-null only for CIRCLE; drawCircle draws nothing when it is null.
	 */
	private CircleObj mCircle = null;

	/**
	 * Not clamped here, so mProgress / mMax can exceed 1; the draw routines clamp the drawn length
	 * instead.
	 */
	private int mProgress = 0;
	private int mMax = 100;
	/**
	 * Pixels; used as the bar thickness, the ring stroke width and the diameter of the ring's end
	 * caps.
	 */
	private int mProgressHeight = 30;
	/**
	 * Read only by drawBubble, where it narrows the bar inside the view padding.
	 */
	private int mInnerPaddingLeft = 0;
	private int mInnerPaddingRight = 0;
	/**
	 * When start and end are equal, isForegroundGradient is false and the foreground is drawn in
	 * one solid colour.
	 */
	private int mColorForegroundStart = FOREGROUND_COLOR_START;
	private int mColorForegroundEnd = FOREGROUND_COLOR_END;
	private int mColorBackground = BACKGROUND_COLOR;
	
	public enum TYPE{
		NORMAL,
		BUBBLE_INDICATOR,
		INDICATOR,
		CIRCLE
	}
	
	public ZenFitProgressBar(Context context) {
		this(context, null);
	}
	
	public ZenFitProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ZenFitProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);
		// mTYPE already starts as NORMAL, so this returns false and init builds the NORMAL
		// objects; no XML attributes are read, so all configuration comes through the setters.
		switchType(TYPE.NORMAL);
		init();
	}
	
	/**
	 * Each builder reads mTYPE and the colour fields, so init must run again after any of these
	 * change, which the setters do.
	 */
	private void init() {
		initProgressDrawable(mTYPE);
		initIndicator(mTYPE);
		initCircle(mTYPE);
		invalidate();
	}

	/**
	 * Returns true only for an actual change, letting setType skip a rebuild when the same type is
	 * set again.
	 */
	private boolean switchType(TYPE type) {
		if (mTYPE != type) {
			mTYPE = type;
			return true;
		}
		return false;
	}
	
	private void initIndicator(TYPE type) {
		if (type == TYPE.BUBBLE_INDICATOR || type == TYPE.INDICATOR) {
			Resources res = this.getResources();
			IndicatorObj indicator = new IndicatorObj();
			Drawable d = null;
			if (type==TYPE.BUBBLE_INDICATOR)
				d = res.getDrawable(R.drawable.asus_zenfit_healthhub_progress_circle);
			else
				d = res.getDrawable(R.drawable.asus_zenfit_weight_weekly_progress_dot);
			// Bounds are set to the intrinsic size because drawBubble reads the size from
			// getBounds, while drawNormal uses the intrinsic size directly.
			if (d != null)
				d.setBounds(new Rect(0, 0, d.getIntrinsicWidth(),
						d.getIntrinsicHeight()));
			indicator.mDrawable = d;
			// Only the bubble shows text, so only it gets text paints; drawBubble reads both
			// without a null check.
			if (type == TYPE.BUBBLE_INDICATOR){
				TextPaint primaryTP = new TextPaint();
				primaryTP.density = res.getDisplayMetrics().density;
				primaryTP.setTextAlign(Paint.Align.CENTER);
				primaryTP.setTypeface(WellnessUtils.FONT_ROBOTO_LIGHT);
				primaryTP.setTextSize(res
						.getDimensionPixelSize(R.dimen.zenfit_progress_bar_primary_text_size));
				primaryTP.setColor(Color.parseColor("#384c6b"));
				primaryTP.setAntiAlias(true);
				indicator.mPrimaryTextPaint = primaryTP;
				
				TextPaint secondaryTP = new TextPaint();
				secondaryTP.density = res.getDisplayMetrics().density;
				secondaryTP.setTextAlign(Paint.Align.CENTER);
				secondaryTP.setTypeface(WellnessUtils.FONT_ROBOTO_LIGHT);
				secondaryTP.setTextSize(res
						.getDimensionPixelSize(R.dimen.zenfit_progress_bar_secondary_text_size));
				secondaryTP.setColor(Color.parseColor("#384c6b"));
				secondaryTP.setAntiAlias(true);
				indicator.mSecondaryTextPaint = secondaryTP;
			}
			mIndicator = indicator;
		} else
			mIndicator = null;
	}
	
	private boolean isForegroundGradient(){
		return (mColorForegroundStart != mColorForegroundEnd);
	}
	
	private void initProgressDrawable(TYPE type) {
		if (type != TYPE.CIRCLE) {
			mBackGroundDrawable = new PaintDrawable(mColorBackground);
			mForeGroundDrawable = new GradientDrawable();
			if (isForegroundGradient()){
				// The gradient spans the drawable's bounds, which are set to the filled width on
				// each draw, so it stretches over the filled part rather than the whole bar.
				mForeGroundDrawable.setColors(new int[] { mColorForegroundStart, mColorForegroundEnd });
				mForeGroundDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
			}else{
				mForeGroundDrawable.setColor(mColorForegroundStart);
			}
		} else {
			mBackGroundDrawable = null;
			mForeGroundDrawable = null;
		}
	}
	
	private void initCircle(TYPE type){
		if (type == TYPE.CIRCLE) {
			mCircle = new CircleObj();
			
			Paint bgPaint = new Paint();
			bgPaint.setAntiAlias(true);
			bgPaint.setStyle(Paint.Style.STROKE);
			bgPaint.setColor(mColorBackground);
			mCircle.mBgPaint = bgPaint;
			
			Paint fgPaint = new Paint();
			fgPaint.setAntiAlias(true);
			fgPaint.setStyle(Paint.Style.STROKE);
			// No colour is set here; drawCircle sets either a shader or a solid colour on each
			// draw.
			mCircle.mFgPaint = fgPaint;
			
			// The start drawable is drawn at the top of the ring and the end drawable at the point
			// where the progress arc ends.
			mCircle.mIndicatorStart = getResources().getDrawable(R.drawable.asus_zenfit_progress_circle_arrow);
			mCircle.mIndicatorStart.setBounds(0, 0, mCircle.mIndicatorStart.getIntrinsicWidth(), mCircle.mIndicatorStart.getIntrinsicHeight());
			
			mCircle.mIndicatorEnd = getResources().getDrawable(R.drawable.asus_zenfit_progress_circle_end);
			mCircle.mIndicatorEnd.setBounds(0, 0, mCircle.mIndicatorEnd.getIntrinsicWidth(), mCircle.mIndicatorEnd.getIntrinsicHeight());
			
		} else
			mCircle = null;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidthSize = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int measuredHeightSize = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		
		// Example: with zero padding, mProgressHeight 30 and an indicator 80 tall,
		// BUBBLE_INDICATOR gives 80 + 15 = 95, since the bar is centred on the bubble's bottom
		// edge; INDICATOR gives max(30, 80) = 80; NORMAL gives 30.
		int progWidth = mProgressHeight;
		int indicatorHeight = 0;
		if (mIndicator != null && mIndicator.mDrawable != null)
			indicatorHeight = mIndicator.mDrawable.getIntrinsicHeight();
		
		int measuredHeight = 0;
		if (mTYPE == TYPE.BUBBLE_INDICATOR)
			measuredHeight = getPaddingTop() + indicatorHeight + progWidth / 2 + getPaddingBottom();
		else if (mTYPE == TYPE.INDICATOR)
			measuredHeight = getPaddingTop() + Math.max(progWidth, indicatorHeight) + getPaddingBottom();
		else if(mTYPE==TYPE.CIRCLE)
			measuredHeight = measuredHeightSize;
		else
			measuredHeight = getPaddingTop() + progWidth + getPaddingBottom();
		
		setMeasuredDimension(measuredWidthSize, measuredHeight);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		switch (mTYPE) {
		case NORMAL:
		case INDICATOR:
			drawNormal(canvas);
			break;
		case BUBBLE_INDICATOR:
			drawBubble(canvas);
			break;
		case CIRCLE:
			drawCircle(canvas);
			break;
		}
	}
	
	/**
	 * The bar's top is placed at the bubble's height minus half the bar height, so the bar
	 * straddles the bubble's bottom edge, matching onMeasure.
	 */
	private void drawBubble(Canvas canvas) {
		if (mIndicator != null && mIndicator.mDrawable != null) {
			int indcatorW = mIndicator.mDrawable.getBounds().width();
			int indcatorH = mIndicator.mDrawable.getBounds().height();
			int barDrawableW = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - mInnerPaddingLeft
					- mInnerPaddingRight;
			// Example: a 300 px bar at progress 50 of 100 gives xPos 150; a 60 px bubble is then
			// shifted to 150 - 30 = 120, and the shift is clamped to [0, view width - bubble
			// width] so the bubble stays inside the view at both ends.
			int xPos = (int) (barDrawableW * getProgressPercentage(mProgress));

			// draw background and progress bar
			xPos = drawHorizontalProgressbar(canvas, getPaddingLeft() + mInnerPaddingLeft, getPaddingTop()
					+ indcatorH - mProgressHeight / 2, barDrawableW, mProgressHeight, xPos);

			canvas.save();
			float dxIndicator = getPaddingLeft() + mInnerPaddingLeft + xPos - indcatorW / 2;
			float dxIndicatorMax = getMeasuredWidth() - indcatorW;
			if (dxIndicator < 0) {
				dxIndicator = 0;
			} else if (dxIndicator > dxIndicatorMax) {
				dxIndicator = dxIndicatorMax;
			}
			canvas.translate(dxIndicator, getPaddingTop());
			mIndicator.mDrawable.draw(canvas);

			TextPaint primaryTP = mIndicator.mPrimaryTextPaint;
			TextPaint secondaryTP = mIndicator.mSecondaryTextPaint;
			float primayText = primaryTP.descent() - primaryTP.ascent();
			float secondayText = secondaryTP.descent() - secondaryTP.ascent();

			float x = indcatorW / 2;
			// Stacks the number above the "%" and centres the pair vertically in the bubble; each
			// baseline is the line's top plus the absolute ascent.
			float top = indcatorH / 2 - (primayText + secondayText) / 2;
			float y = top + Math.abs(primaryTP.ascent());
			// Multiplying before dividing gives a whole percentage, e.g. progress 37 of max 50
			// gives 3700 / 50 = 74; values above 999 show as "999".
			int progValue = (int) getProgressPercentage(mProgress * 100);
			String progressBarValue = progValue <= 999 ? String.valueOf(progValue) : "999";
			canvas.drawText(progressBarValue, x, y, primaryTP);
			top += primayText;
			y = top + Math.abs(secondaryTP.ascent());
			canvas.drawText("%", x, y, secondaryTP);

			canvas.restore();
		} else
			drawNormal(canvas);
	}
	
	private void drawNormal(Canvas canvas) {
		int barW = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		// Centres the bar vertically in the content area; the offset is clamped to 0 when the view
		// is shorter than the bar.
		int paddingHeight = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - mProgressHeight) / 2;
		int xPos = (int) (barW * getProgressPercentage(mProgress));
		// draw background and progress bar
		drawHorizontalProgressbar(canvas, getPaddingLeft(), getPaddingTop() + (paddingHeight > 0 ? paddingHeight : 0),
				barW, mProgressHeight, xPos);

		Drawable indicatorDrawable = mIndicator != null ? mIndicator.mDrawable : null;
		// draw indicator
		if (mTYPE == TYPE.INDICATOR && indicatorDrawable != null) {
			// The marker is centred on the fill end and clamped inside the view, then centred
			// vertically on the whole view height.
			float dx = getPaddingLeft() + xPos - indicatorDrawable.getIntrinsicWidth() / 2;
			float dxIndicatorMax = getMeasuredWidth() - indicatorDrawable.getIntrinsicWidth();
			if (dx < 0)
				dx = 0;
			else if (dx > dxIndicatorMax)
				dx = dxIndicatorMax;
			float dy = getMeasuredHeight() / 2 - indicatorDrawable.getIntrinsicHeight() / 2;
			canvas.save();
			canvas.translate(dx, dy);
			indicatorDrawable.draw(canvas);
			canvas.restore();
		}
	}
	
	
	/**
	 * A non-zero fill shorter than barH is widened to barH so the pill shape, with corner radius
	 * barH / 2, stays round, e.g. xPos 5 with barH 30 becomes 30; zero stays zero, so empty
	 * progress draws no visible fill. The fill is capped at barW, and the adjusted xPos is
	 * returned so drawBubble places the bubble at the drawn end.
	 */
	private int drawHorizontalProgressbar(Canvas canvas, float sx, float sy, int barW, int barH, int xPos) {
		if (xPos>0 && xPos<barH) {
			xPos = barH;
		}
		
		if (xPos>barW)
			xPos = barW;
			
		canvas.save();
		canvas.translate(sx, sy);

		// draw background
		if (mBackGroundDrawable != null) {
			updateBackgroundBounds(barW, barH);
			mBackGroundDrawable.draw(canvas);
		}
		
		// draw progressbar
		if (mForeGroundDrawable != null) {
			updateForeGroundBounds(xPos, barH);
			mForeGroundDrawable.draw(canvas);
		}
		canvas.restore();
		
		return xPos;
	}

	private void drawCircle(Canvas canvas) {
		if (mCircle != null) {
			int barDrawableW = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
			int barDrawableH = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
			// circleR is used as the ring's diameter; subtracting the stroke width keeps the
			// stroke, which straddles the path, inside the content box, e.g. 200x200 with stroke
			// 20 gives circleR 180 and an outer edge at radius 100.
			int circleR = Math.min(barDrawableW, barDrawableH) - mProgressHeight;
			
			float percent = getProgressPercentage(mProgress);
			// Capped at a full turn; there is no lower clamp.
			if (percent > 1.0f) {
				percent = 1.0f;
			}
			
			float cx = getMeasuredWidth() / 2;
			float cy = getMeasuredHeight() / 2;
			
			canvas.save();
			// draw background and progress bar
			RectF rect = new RectF((int) (cx - circleR / 2), (int) (cy - circleR / 2), (int) (circleR / 2 + cx),
					(int) (circleR / 2 + cy));
			Paint bgPaint = mCircle.mBgPaint;
			if (bgPaint != null) {
				bgPaint.setStrokeWidth(mProgressHeight);
				canvas.drawArc(rect, 0, 360, false, bgPaint);
			}
			Paint fgPaint = mCircle.mFgPaint;
			if (fgPaint != null) {
				fgPaint.setStrokeWidth(mProgressHeight);
				if (isForegroundGradient())
					fgPaint.setShader(getGradient(cx, cy, percent));
				else
					fgPaint.setColor(mColorForegroundStart);
				// Canvas angles run clockwise from 3 o'clock, so 270 starts the arc at 12 o'clock.
				canvas.drawArc(rect, 270, 360 * percent, false, fgPaint);
			}
			
			// Converts the sweep to radians measured clockwise from 12 o'clock; screen y grows
			// downward, hence cy minus the cosine term. Example: percent 0.25 gives π/2 and an end
			// point of (cx + circleR / 2, cy), the 3 o'clock point.
			double angle = 360 * percent;
            angle = (angle / 180) * Math.PI;
            double endX = (circleR / 2 * Math.sin(angle));
            double endY = (circleR / 2 * Math.cos(angle));
            PointF end = new PointF((float) (cx + endX), (float) (cy - endY));
            
            canvas.save();
            // With a gradient, discs of the start and end colours, each mProgressHeight across,
            // are painted at both arc ends to round them off.
            if (isForegroundGradient()){
                {
                    Paint paintStartCircle = new Paint();
                    paintStartCircle.setColor(mColorForegroundStart);
                    canvas.translate(cx - mProgressHeight / 2, cy - circleR / 2 - mProgressHeight / 2);
                    canvas.drawArc(new RectF(0, 0, mProgressHeight, mProgressHeight), 0, 360, true, paintStartCircle);
                }
                canvas.restore();
                canvas.save();
                {
                    Paint paintEndCircle = new Paint();
                    paintEndCircle.setColor(mColorForegroundEnd);
                    canvas.translate(end.x - mProgressHeight / 2, end.y  - mProgressHeight / 2);
                    canvas.drawArc(new RectF(0, 0, mProgressHeight, mProgressHeight), 0, 360, true, paintEndCircle);
                }
                canvas.restore();
            }

            // draw arrow
            if (mCircle.mIndicatorStart != null) {
                canvas.save();
                canvas.translate(cx - mCircle.mIndicatorStart.getBounds().width() / 2,
                        cy - circleR / 2 - mCircle.mIndicatorStart.getBounds().height() / 2);
                mCircle.mIndicatorStart.draw(canvas);
                canvas.restore();
            }
            
            if (mCircle.mIndicatorEnd != null) {
                canvas.save();
                canvas.translate(end.x - mCircle.mIndicatorEnd.getBounds().width() / 2,
                        end.y  - mCircle.mIndicatorEnd.getBounds().height() / 2);
                mCircle.mIndicatorEnd.draw(canvas);
                canvas.restore();
            }
			// set text
			int progValue = (int) getProgressPercentage(mProgress * 100);
			String progressBarValue = progValue <= 999 ? String.valueOf(progValue) : "999";
			Resources res = this.getResources();
			TextPaint percentTP = new TextPaint();
			percentTP.density = getResources().getDisplayMetrics().density;
			percentTP.setTypeface(WellnessUtils.FONT_ROBOTO_MEDIUM);
			percentTP.setColor(Color.parseColor("#475064"));
			percentTP.setTextSize(res.getDimensionPixelSize(R.dimen.zenfit_progress_bar_percent_text_size));
			percentTP.setAntiAlias(true);
			// The number is centre-aligned at cx - percentW / 2 and the "%" is drawn left-aligned
			// right after it, so the number and "%" together are centred on cx.
			float percentW = percentTP.measureText("%");

			TextPaint mainTP = new TextPaint();
			mainTP.density = getResources().getDisplayMetrics().density;
			mainTP.setTextAlign(Paint.Align.CENTER);
			mainTP.setTypeface(WellnessUtils.FONT_ROBOTO_MEDIUM);
			mainTP.setColor(Color.parseColor("#475064"));
			mainTP.setAntiAlias(true);
			float textNumHMax = 0;
			// Inner radius of the ring: the path radius minus half the stroke.
			float seatchR = (circleR / 2) - mProgressHeight / 2;
			int textSize = res.getDimensionPixelSize(R.dimen.zenfit_progress_bar_main_text_size);
			float textNumWMax = 0;

			// shrink the text until it fits inside the ring
			while (true) {
				mainTP.setTextSize(textSize);
				float textNumH = mainTP.descent() - mainTP.ascent();
				float textNumW = mainTP.measureText(progressBarValue);
				textNumHMax = (float) Math.sqrt(seatchR * seatchR - (textNumH * textNumH) / 4) * 2;
				if ((textNumW + percentW) <= textNumHMax || textSize <= 1) {
					textNumWMax = textNumW;
					break;
				}
				textSize--;
			}
			// Places the baseline so the text's ascent-to-descent box is centred on cy.
			float y = cy - (mainTP.descent() - mainTP.ascent()) / 2;
			y += Math.abs(mainTP.ascent());
			float x = cx - percentW / 2;
			canvas.drawText(progressBarValue, x, y, mainTP);
			canvas.drawText("%", x + textNumWMax / 2, y, percentTP);
			canvas.restore();
		}
	}
	
	private SweepGradient getGradient(float cx, float cy, float progressPercent) {
		// The colours run from start at 0 to end at progressPercent, then to 0, a fully
		// transparent colour int, at 1, so the end colour lands at the arc's end.
		SweepGradient gradient = new SweepGradient(cx,cy, new int[] { mColorForegroundStart, mColorForegroundEnd,
				0 }, new float[] { 0, progressPercent, 1 });

		Matrix mat = new Matrix();
		gradient.getLocalMatrix(mat);
		// A SweepGradient begins at 3 o'clock; rotating by 270 about the centre moves its start to
		// 12 o'clock to match the arc.
		mat.preRotate(270, cx, cy);
		gradient.setLocalMatrix(mat);

		return gradient;
	}
	
	/**
	 * l is used as the width and t as the height; negative values become 0, and a corner radius of
	 * half the height gives the pill shape.
	 */
	private void updateBackgroundBounds(int l, int t) {
		if (l < 0)
			l = 0;
		if (t < 0)
			t = 0;
		if (mBackGroundDrawable != null) {
			mBackGroundDrawable.setBounds(0, 0, l, t);
			mBackGroundDrawable.setCornerRadius(t/2);
		}
	}
	
	private void updateForeGroundBounds(int l, int t) {
		if (l < 0)
			l = 0;
		if (t < 0)
			t = 0;
		if (mForeGroundDrawable != null){
			mForeGroundDrawable.setBounds(0, 0, l, t);
			mForeGroundDrawable.setCornerRadius(t/2);
		}
	}
	
	public void setProgressColor(int colorForeground) {
		// Setting both colours equal turns the gradient off for both bar and ring.
		mColorForegroundStart = colorForeground;
		mColorForegroundEnd = colorForeground;
		init();
	}
	
	public void setBackgroundProgressColor(int colorBG) {
		mColorBackground = colorBG;
		init();
	}
	
	public void setProgressHeightDP(int progressHeightDP) {
		// The value from WellnessUtils.convertDpToPx is truncated to an int before it is applied.
		setProgressHeightPX((int) WellnessUtils.
				convertDpToPx(this.getResources().getDisplayMetrics(), progressHeightDP));
	}
	
	public void setProgressHeightPX(int progressHeightPX) {
		// Rebuilds only when the height actually changes.
		if (mProgressHeight!=progressHeightPX) {
			mProgressHeight = progressHeightPX;
			init();
		}
	}

	public void setInnerPaddingDP(int paddingDP) {
		int paddingPX = (int) WellnessUtils.convertDpToPx(this.getResources()
				.getDisplayMetrics(), paddingDP);
		setInnerPaddingPX(paddingPX, paddingPX);
	}
	
	public void setInnerPaddingDP(int paddingLeftDP, int paddingRightDP) {
		int paddingLeftPX = (int) WellnessUtils.convertDpToPx(this.getResources()
				.getDisplayMetrics(), paddingLeftDP);
		int paddingRightPX = (int) WellnessUtils.convertDpToPx(this.getResources()
				.getDisplayMetrics(), paddingRightDP);
		setInnerPaddingPX(paddingLeftPX, paddingRightPX);
	}
	
	public void setInnerPaddingPX(int paddingPX) {
		setInnerPaddingPX(paddingPX, paddingPX);
	}
	
	/**
	 * Rebuilds only when either side changes; only drawBubble reads these values.
	 */
	public void setInnerPaddingPX(int paddingLeftPX, int paddingRightPX) {
		if (mInnerPaddingLeft!=paddingLeftPX || mInnerPaddingRight!=paddingRightPX) {
			mInnerPaddingLeft = paddingLeftPX;
			mInnerPaddingRight = paddingRightPX;
			init();
		}
	}

	public void setType(TYPE type) {
		if (switchType(type))
			init();
	}
	
	public TYPE getType(){
		return mTYPE;
	}

	public void setProgress(int progress) {
		mProgress = progress;
		// postInvalidate may be called from a non-UI thread; the draw routines clamp the value
		// when drawing.
		this.postInvalidate();
	}
	
	public void setMax(int max) {
		mMax = max;
		this.postInvalidate();
	}
	
	public int getMax() {
		return mMax;
	}
	
	public int getProgress() {
		return mProgress;
	}
	
	private float getProgressPercentage(int progress) {
		// Returns the raw ratio, which can exceed 1, or 0 when mMax is zero or negative, avoiding
		// a division by zero.
		return mMax > 0 ? (float) progress / mMax : 0.0f;
	}
}
