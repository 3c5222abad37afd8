/*
 * A ScrollView whose own touch handling can be switched off at runtime through setTouchable. While
 * touch is off, onTouchEvent skips the superclass, so touches do not scroll the view.
 */
package com.teltario.wellness.workout.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class TouchableScrollView extends ScrollView {

    private boolean mTouchable = true;

    public TouchableScrollView(Context context) {
        super(context);
    }

    public TouchableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public TouchableScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTouchable(boolean touchable) {
        this.mTouchable = touchable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while disabled reports the event as not consumed, and the superclass
        // scrolling logic never sees it; when enabled, the result is whatever ScrollView returns.
        return (!mTouchable) ? false : super.onTouchEvent(ev);
    }
}
