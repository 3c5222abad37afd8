/*
 * Stand-in for com.teltario.commonui.swipeablelistview.SwipeableListView from the maker's UI
 * library, which no registry serves. Written from its callers (WorkoutGoalListActivity): a ListView
 * whose rows can be dragged to a new place while dragging is enabled. A row follows the finger
 * once it moves past the touch slop; on release the listener gets the row's item position and the
 * item position under the finger (clamped to the items, headers and footers left out).
 */
package com.teltario.commonui.swipeablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeableListView extends ListView {

    public interface DragListener {
        void onDragStart(int pos);

        void onDragEnd(int from, int to);
    }

    private boolean mDragEnabled = false;
    private DragListener mDragListener;
    private int mFrom = INVALID_POSITION;
    private float mDownY;
    private boolean mDragging = false;
    private View mDragView;
    private final int mTouchSlop;

    public SwipeableListView(Context context) {
        this(context, null);
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void enableDrag(boolean enable) {
        mDragEnabled = enable;
        if (!enable) {
            endDrag();
        }
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleDrag(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleDrag(ev) || super.onTouchEvent(ev);
    }

    private int itemCount() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    /** Item position under y, clamped to the items; the list's own position minus headers. */
    private int itemAt(float x, float y) {
        int pos = pointToPosition((int) x, (int) y);
        if (pos == INVALID_POSITION) {
            pos = (getChildCount() > 0 && y < getChildAt(0).getTop()) ? 0 : getCount() - 1;
        }
        return Math.max(0, Math.min(pos - getHeaderViewsCount(), itemCount() - 1));
    }

    private boolean handleDrag(MotionEvent ev) {
        if (!mDragEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int pos = pointToPosition((int) ev.getX(), (int) ev.getY()) - getHeaderViewsCount();
                mFrom = (pos >= 0 && pos < itemCount()) ? pos : INVALID_POSITION;
                mDownY = ev.getY();
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                if (mFrom == INVALID_POSITION) {
                    return false;
                }
                if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mDragView = getChildAt(mFrom + getHeaderViewsCount() - getFirstVisiblePosition());
                    // The list stops its own press and scroll handling for this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    if (mDragListener != null) {
                        mDragListener.onDragStart(mFrom);
                    }
                }
                if (mDragging && mDragView != null) {
                    mDragView.setTranslationY(ev.getY() - mDownY);
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    int from = mFrom;
                    endDrag();
                    int to = itemAt(ev.getX(), ev.getY());
                    if (mDragListener != null) {
                        mDragListener.onDragEnd(from, to);
                    }
                    return true;
                }
                mFrom = INVALID_POSITION;
                return false;
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = mDragging;
                endDrag();
                return wasDragging;
            default:
                return mDragging;
        }
    }

    private void endDrag() {
        if (mDragView != null) {
            mDragView.setTranslationY(0);
        }
        mDragView = null;
        mDragging = false;
        mFrom = INVALID_POSITION;
    }
}
