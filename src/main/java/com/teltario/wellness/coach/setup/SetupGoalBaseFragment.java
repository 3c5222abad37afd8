/*
 * Base class for a wearable setup page where the user picks a goal target by scrolling a list.
 * Subclasses fill mModelDataStringArray (labels), mValues and mDefaultPosition in
 * initModelDataOptionsArray. onCreateView then builds the list from the labels and scrolls to the
 * remembered row. When the centred row changes, or the page becomes visible to the user, the value
 * at mLatestPosition is sent to the host activity, but only if it implements
 * SetupTargetValueAdapter. The code treats the two lists as parallel: centred row i reports
 * mValues.get(i).
 */
package com.teltario.wellness.coach.setup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.WApplication;
import com.teltario.wellness.coach.CoachDataModel;
import com.teltario.wellness.utils.Log;

import java.util.List;

public abstract class SetupGoalBaseFragment extends Fragment {
    private static final String TAG = SetupGoalBaseFragment.class.getSimpleName();

    /**
     * -1 means not yet known; getLatestPosition replaces it with the default, or 0 when the
     * default is also negative.
     */
    protected int mDefaultPosition = -1;
    protected int mLatestPosition = -1;

    protected WearableListView mListView;
    protected List<String> mModelDataStringArray;
    protected List<Integer> mValues;
    protected GoalTargetListAdapter mListAdapter;

    /**
     * Set in onCreate from the application object, so it is null before then, and the cast fails
     * unless the Application is a WApplication.
     */
    protected CoachDataModel mCoachDataModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCoachDataModel = ((WApplication) getActivity().getApplication()).getCoachDataModel();
    }

    abstract protected void initModelDataOptionsArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Initialisation runs only while a list is missing, so later view creations keep the
        // user's last centred row instead of resetting to the default.
        if (mModelDataStringArray == null || mValues == null) {
            initModelDataOptionsArray();
            mLatestPosition = mDefaultPosition;
        }

        View v = inflater.inflate(R.layout.fragment_setup_goal, container, false);

        mListView = (WearableListView) v.findViewById(R.id.list_view);
        if (mListView != null) {
            // The adapter is given the label list itself, so the rows shown are exactly the
            // entries of mModelDataStringArray.
            mListAdapter = new GoalTargetListAdapter(getActivity(), mModelDataStringArray,
                    createAdapterArgs());
            mListView.setAdapter(mListAdapter);

            mListView.addOnScrollListener(new WearableListView.OnScrollListener() {

                @Override
                public void onScroll(int i) {

                }

                @Override
                public void onAbsoluteScrollChange(int i) {

                }

                @Override
                public void onScrollStateChanged(int i) {

                }

                // The other scroll callbacks are empty; only a change of the centred row updates
                // state and notifies the activity.
                @Override
                public void onCentralPositionChanged(int i) {
                    Activity activity = getActivity();
                    if (activity instanceof SetupTargetValueAdapter
                            && mValues != null) {
                        Log.d(TAG, "onCentralPositionChanged: " + i);
                        // Positions outside mValues are ignored, so a centred row with no matching
                        // value reports nothing rather than throwing.
                        if (i >= 0 && i < mValues.size()) {
                            mLatestPosition = i;
                            ((SetupTargetValueAdapter) activity).onTargetValueChanged(getFragmentIndex(), mValues.get(mLatestPosition),
                                    getLatestPosition(), getLatestExtraPosition());
                        }
                    }
                }
            });

            Log.w(TAG, "onCreateView(), mListView.scrollToPosition: " + mLatestPosition);
            // This restores the last centred row, or the default row on first creation.
            mListView.scrollToPosition(mLatestPosition);
        }
        return v;
    }

    /**
     * Subclasses can override this to pass other text styles; the Bundle reaches each row through
     * setArgs in onBindViewHolder.
     */
    protected Bundle createAdapterArgs() {
        Bundle args = new Bundle();
        args.putInt("main_style_normal", R.style.workout_goal_list_item);
        args.putInt("main_style_selected", R.style.workout_goal_list_item_selected);
        return args;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible, the activity gets the current value even if the user never
        // scrolled; getGoalValue can trigger initialisation if the lists are not built yet.
        if (isVisibleToUser) {
            // report the value at the latest position to the activity
            Activity activity = getActivity();
            if (activity instanceof SetupTargetValueAdapter) {
                Log.i(TAG, "setUserVisibleHint(), Use last position of value. position: " + mLatestPosition
                        + ", getGoalTypeImage(): " + getGoalTypeImage());
                ((SetupTargetValueAdapter) activity).onTargetValueChanged(getFragmentIndex(), getGoalValue(),
                        getLatestPosition(), getLatestExtraPosition());
                ((SetupTargetValueAdapter) activity).onSetGoalTypeImage(getGoalTypeImage());
            } else {
                Log.w(TAG, "setUserVisibleHint(), activity: " + activity);
            }
        }
    }

    abstract protected int getGoalTypeImage();
    abstract protected int getFragmentIndex();

    /**
     * This may run before onCreateView, so it initialises lazily. For example, with
     * mLatestPosition -1 and a default of -1, it returns 0; with a default of 4, it returns 4.
     */
    protected int getLatestPosition() {
        if (mLatestPosition < 0) {
            initModelDataOptionsArray();
            Log.d(TAG, "getLatestPosition(), mLatestPosition < 0, mDefaultPosition: " + mDefaultPosition);
            mLatestPosition = (mDefaultPosition >= 0) ? mDefaultPosition : 0;
        }
        return mLatestPosition;
    }

    /**
     * The base class has no second selector and returns -1; subclasses may override this.
     */
    protected int getLatestExtraPosition() {
        return -1;
    }

    /**
     * Returns -1 only if mValues is still null after initialisation; otherwise returns the value
     * at getLatestPosition, which may itself run initialisation.
     */
    protected int getGoalValue() {
        if (mValues == null) {
            initModelDataOptionsArray();
        }
        return (mValues == null) ? -1 : mValues.get(getLatestPosition());
    }

    /**
     * Binds each label to tv_main, applies the style Bundle and an optional gravity, and tags the
     * row view with its adapter position.
     */
    protected class GoalTargetListAdapter extends WearableListView.Adapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private List<String> mOptions;
        private Bundle mTextStyles;
        private int mTextViewGravity;

        /**
         * A gravity of -1 leaves the layout's own gravity. If context is null, mInflater stays
         * null and onCreateViewHolder would fail.
         */
        public GoalTargetListAdapter(Context context, List<String> options, Bundle textStyles, int textViewGravity) {
            mContext = context;
            mOptions = options;
            mTextStyles = textStyles;
            mTextViewGravity = textViewGravity;
            if (mContext != null) {
                mInflater = LayoutInflater.from(mContext);
            }
        }

        public GoalTargetListAdapter(Context context, List<String> options, Bundle textStyles) {
            this(context, options, textStyles, -1);
        }

        @Override
        public int getItemCount() {
            return (mOptions == null) ? 0 : mOptions.size();
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The row layout must have a WearableListItem as its root, or this cast throws.
            WearableListItem l = (WearableListItem) mInflater.inflate(R.layout.common_setup_goal_list_item, null);
            WearableListView.ViewHolder h = new WearableListView.ViewHolder(l);
            return h;
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int i) {
            TextView v = (TextView) viewHolder.itemView.findViewById(R.id.tv_main);
            if (v != null) {
                v.setText(mOptions.get(i));
            }
            ((WearableListItem) viewHolder.itemView).setArgs(mTextStyles);
            // Gravity is applied only when it is non-negative, so the three-argument constructor,
            // which passes -1, skips this step.
            if (mTextViewGravity >= 0) {
                ((TextView)((WearableListItem) viewHolder.itemView).findViewById(R.id.tv_main)).setGravity(mTextViewGravity);
            }
            viewHolder.itemView.setTag(i);
        }
    }

    /**
     * The host activity is found by instanceof, so an activity that does not implement this gets
     * no callbacks; setUserVisibleHint only logs a warning in that case.
     */
    public interface SetupTargetValueAdapter {
        public void onTargetValueChanged(int index, int value, int latestPosition, int extraPosition);
        public void onSetGoalTypeImage(int resId);
        public void onGymWorkoutValueChanged(int quantity, int type, float positionEditText, int timeEditText);
    }
}
