package com.teltario.wellness.workout.widget;

import android.util.SparseArray;
import android.view.View;

/**
 * Kept in a row view's tag: finds each child view once by id and returns the cached view after
 * that.
 */
public class WorkoutViewHolder {

    private final View mView;
    private final SparseArray<View> mViews = new SparseArray<View>();

    private WorkoutViewHolder(View view) {
        mView = view;
        view.setTag(this);
    }

    public static WorkoutViewHolder get(View view) {
        Object tag = view.getTag();
        if (tag instanceof WorkoutViewHolder) {
            return (WorkoutViewHolder) tag;
        }
        return new WorkoutViewHolder(view);
    }

    public View getView(int id) {
        View child = mViews.get(id);
        if (child == null) {
            child = mView.findViewById(id);
            mViews.put(id, child);
        }
        return child;
    }
}
