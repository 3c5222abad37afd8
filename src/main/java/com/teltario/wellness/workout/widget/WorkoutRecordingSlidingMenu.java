/*
 * Lets the user drag a control-menu child vertically inside a FrameLayout using ViewDragHelper,
 * between a lower bound leaving REMAIN_MENU_HEIGHT pixels visible and an upper bound showing the
 * whole menu. Touch events go from onInterceptTouchEvent and onTouchEvent into the helper. Its
 * callback clamps each drag and fades the swipe-up hint views, and on release it slides the menu
 * open or closed and notifies the listener. computeScroll advances the settle animation frame by
 * frame. The three child views are looked up in onFinishInflate, so they must exist before any
 * drag.
 */
package com.teltario.wellness.workout.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;

public class WorkoutRecordingSlidingMenu extends FrameLayout {

    private static final String TAG = WorkoutRecordingSlidingMenu.class.getSimpleName();
    /**
     * Raw pixels; the drag clamp keeps this many pixels of the menu visible, and closeMenu targets
     * twice this.
     */
    private static final int REMAIN_MENU_HEIGHT = 80;

    private View mControlMenu;
    private View mTextSwipeUp;
    private View mIconSwipeUp;
    private ViewDragHelper mDragHelper;
    /**
     * mMenuHeight and mHeight are refreshed on each clamp call during a drag and stay 0 until the
     * first one.
     */
    private int mMenuHeight;
    private int mHeight;
    /**
     * Last state reported by the helper, read by isMoving.
     */
    private int mDraggingState;

    private boolean mIsSlidingMenuOpenSate = false;
    private boolean mPreventPositionReset = false;
    private OnMenuStateChangeListener mListener = null;

    public WorkoutRecordingSlidingMenu(Context context) {
        super(context);
        init();
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        this.mListener = listener;
    }

    public WorkoutRecordingSlidingMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkoutRecordingSlidingMenu(
            Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDragHelper = ViewDragHelper.create(this, 1f, new sCallBack());
    }

    private class sCallBack extends ViewDragHelper.Callback {

        @Override
        public void onViewDragStateChanged(int state) {
            mDraggingState = state;
            // An idle menu whose top has reached the expanded position counts as open; this branch
            // never sets the flag back to false.
            if ( state == ViewDragHelper.STATE_IDLE && mControlMenu.getTop() <= mHeight - mMenuHeight){
                mIsSlidingMenuOpenSate = true;
                Log.v(TAG, "The Menu is opened");
            }
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the control menu can be captured, so other children ignore drags.
            return mControlMenu == child;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Horizontal movement is locked at 0.
            return 0;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            mHeight = getHeight();
            mMenuHeight = mControlMenu.getHeight();
            float menu_start = mHeight - REMAIN_MENU_HEIGHT;
            float menu_end = mHeight - mMenuHeight;
            Log.v(TAG, "clampViewPositionVertical() menu_start = " + menu_start + ", menu_end = " + menu_end);
            // Clamps top between the two bounds; e.g. container 1000 and menu 400 give start 920
            // and end 600, so top 1000 becomes 920, top 500 becomes 600 and top 700 stays 700.
            int adjustedValue = (int)Math.max(Math.min(top, menu_start), menu_end);

            Log.v(TAG, "clampViewPositionVertical() mMenuHeight = " + mMenuHeight + ", Top = " + top +
                    ", adjustedValue = " + adjustedValue);

            // Fraction of the drag range covered; for top 700 in the example, (920 - 700) / 320 =
            // 0.6875, so the hints fade to alpha 0.3125, reaching 1 when collapsed and 0 when
            // fully open.
            float current_percentage = (menu_start - adjustedValue) / (mMenuHeight - REMAIN_MENU_HEIGHT);
            mIconSwipeUp.setAlpha(1.0f - current_percentage);
            mTextSwipeUp.setAlpha(1.0f - current_percentage);
            return adjustedValue;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            Log.v(TAG, "onViewReleased() x = " + xvel + ", y = " + yvel);
            // yvel is in pixels per second and negative means upward; with a 400-pixel menu the
            // integer threshold is 133, so slower releases trigger neither branch and the menu
            // stays where it was dropped.
            if (yvel < mMenuHeight / -3) {
                openMenu();
            } else if (yvel > mMenuHeight / 3) {
                closeMenu();
            }
        }

        protected void openMenu() {
            if (mDragHelper != null) {
                Log.v(TAG, "Open menu!");
                // smoothSlideViewTo returns true only when there is distance to animate; only then
                // are frames scheduled and the hints hidden, but the state and listener update
                // either way.
                if (mDragHelper.smoothSlideViewTo(mControlMenu, 0, (mHeight - mMenuHeight))) {
                    ViewCompat.postInvalidateOnAnimation(WorkoutRecordingSlidingMenu.this);
                    mIconSwipeUp.setAlpha(0.0f);
                    mTextSwipeUp.setAlpha(0.0f);

                }
                mIsSlidingMenuOpenSate = true;
                if (mListener != null) {
                    mListener.onMenuStateChange(true);
                }
            }
        }

        protected void closeMenu() {
            if (mDragHelper != null) {
                Log.v(TAG, "Close menu!");
                // Targets a top leaving twice REMAIN_MENU_HEIGHT visible, e.g. 1000 - 160 = 840.
                if (mDragHelper.smoothSlideViewTo(mControlMenu, 0, (mHeight - (REMAIN_MENU_HEIGHT * 2)))) {
                    ViewCompat.postInvalidateOnAnimation(WorkoutRecordingSlidingMenu.this);
                    mIconSwipeUp.setAlpha(1.0f);
                    mTextSwipeUp.setAlpha(1.0f);
                }
                mIsSlidingMenuOpenSate = false;
                if (mListener != null) {
                    mListener.onMenuStateChange(false);
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        mControlMenu = findViewById(R.id.layout_workout_recording_control_menu);
        mTextSwipeUp = findViewById(R.id.text_workout_recording_swipe_up);
        mIconSwipeUp = findViewById(R.id.icon_workout_recording_indicator_up);

        // While the menu is moving, a relayout by the parent would reset it to its layout
        // position, so its previous bounds are restored to keep the dragged offset.
        mControlMenu.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the menu where it is while it is being dragged or settling
                if (isMoving()) {
                    v.setTop(oldTop);
                    v.setBottom(oldBottom);
                    v.setRight(oldRight);
                    v.setLeft(oldLeft);
                }
            }
        });

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The helper decides interception, taking over once a drag on the captured menu passes the
        // touch slop.
        return mDragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Always consuming keeps the rest of the gesture flowing to the helper.
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling advances the animation and returns true while frames remain, so another
        // frame is scheduled. After settling finishes, the flag stays true, so isMoving keeps
        // reporting true and the layout listener keeps pinning the menu's bounds.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
            mPreventPositionReset = false;
        } else {
            mPreventPositionReset = true;
        }
    }

    public boolean isMoving() {
        return mPreventPositionReset || mDraggingState == ViewDragHelper.STATE_DRAGGING
                || mDraggingState == ViewDragHelper.STATE_SETTLING;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public interface OnMenuStateChangeListener {
        /**
         * Called from openMenu and closeMenu with true or false, even when no slide animation ran.
         */
        void onMenuStateChange(boolean isMenuExpanded);
    }
}
