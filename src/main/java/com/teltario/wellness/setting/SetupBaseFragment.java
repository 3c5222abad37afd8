/*
 * Base for single-column setting pickers on a wearable list: a subclass supplies the labels, the
 * parallel values and a default position, and this class shows them and reports the centred
 * choice. onCreate must run before onCreateView, because the adapter and the label lookups use the
 * context it stores. onCreateView fills the lists once, builds the list and adapter, and scrolls
 * to the last known position. Each time a row settles in the centre, its value goes to the host
 * activity through SetupValueListAdapter.
 */
package com.teltario.wellness.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.wellness.Profile.model.ProfileModel;
import com.teltario.wellness.R;
import com.teltario.wellness.coach.setup.WearableListItem;
import com.teltario.wellness.utils.Log;

import java.util.List;

public abstract class SetupBaseFragment extends Fragment {
    private static final String TAG = SetupBaseFragment.class.getSimpleName();
    public Context mContext;
    public ProfileModel mProfileModel;
    protected WearableListView mListView;
    protected ListAdapter mListAdapter;
    protected List<String> mModelDataStringArray;
    protected List<Integer> mValues;
    /**
     * Stays -1 until the subclass picks an index in initModelDataOptionsArray.
     */
    protected int mDefaultPosition = -1;
    /**
     * Index of the row last reported as centred; it survives view re-creation and is used as the
     * scroll target.
     */
    protected int mLatestPosition = -1;
    public final int DEFAULT_POSITION = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileModel = new ProfileModel();
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Only the first view creation fills the lists and resets the position; later ones keep
        // mLatestPosition, so the list returns to the user's last pick.
        if (mModelDataStringArray == null || mValues == null) {
            initModelDataOptionsArray();
            mLatestPosition = mDefaultPosition;
        }
        View view = inflater.inflate(R.layout.setting_setup_single_listview, container, false);
        mListView = view.findViewById(R.id.value_list_view);
        mListAdapter = new ListAdapter(mContext, mModelDataStringArray, createAdapterArgs());
        mListView.setAdapter(mListAdapter);
        // Of the four callbacks, only onCentralPositionChanged acts; the others are left empty.
        mListView.addOnScrollListener(new WearableListView.OnScrollListener() {
            @Override
            public void onScroll(int scroll) {
            }

            @Override
            public void onAbsoluteScrollChange(int scroll) {
            }

            @Override
            public void onScrollStateChanged(int scroll) {
            }

            @Override
            public void onCentralPositionChanged(int position) {
                Activity activity = getActivity();
                // The callback runs only if the host activity implements SetupValueListAdapter.
                if (activity instanceof SetupValueListAdapter
                    && mValues != null) {
                    Log.d(TAG, "onCentralPositionChanged: " + position);
                    // The bounds check keeps mValues.get from throwing on a position outside the
                    // value list.
                    if(position >= 0 && position < mValues.size()){
                        mLatestPosition = position;
                        // Labels and values are parallel lists, so the label at this row maps to
                        // this value. It goes in the first callback slot, and -1 fills the other
                        // three.
                        int updateValue = mValues.get(position);
                        ((SetupValueListAdapter) activity).onValueChanged(updateValue, -1, -1, -1);
                    }
                }
            }
        });
        Log.w(TAG, "onCreateView(), mListView.scrollToPosition: " + mLatestPosition);
        // With the default of -1 left unchanged, -1 is passed here as the scroll target.
        mListView.scrollToPosition(mLatestPosition);
        return view;
    }

    /**
     * Must set mModelDataStringArray, mValues and mDefaultPosition, with values in the same order
     * as labels.
     */
    protected abstract void initModelDataOptionsArray();
    protected abstract void updateUI(Integer goalType, Integer unit, Integer height);
    protected abstract String[] getUnitString();

    /**
     * Puts the normal and selected row text styles under the two keys that each row gets via
     * setArgs in onBindViewHolder.
     */
    protected Bundle createAdapterArgs() {
        Bundle args = new Bundle();
        args.putInt("main_style_normal", R.style.setting_single_list_item);
        args.putInt("main_style_selected", R.style.setting_single_list_item_selected);

        return args;
    }
    /**
     * Same keys as the no-argument version; true picks the unit row styles and false the plain
     * list styles.
     */
    protected Bundle createAdapterArgs(boolean isUnitUse) {
        Bundle args = new Bundle();
        args.putInt("main_style_normal",
                    isUnitUse ? R.style.setting_unit_list_item : R.style.setting_list_item);
        args.putInt("main_style_selected",
            isUnitUse ? R.style.setting_unit_list_item_selected : R.style.setting_list_item_selected);

        return args;
    }

    /**
     * The host activity implements this to receive a picked value; how many of the four arguments
     * are meaningful depends on the caller.
     */
    public interface SetupValueListAdapter {
         void onValueChanged(int goalType, int height, int unitSystem,
            int financeUnit);
    }

    /**
     * Adapter that holds the option list by reference, so its row count and texts follow that
     * list.
     */
    public class ListAdapter extends WearableListView.Adapter {
        private List<String> mOptions;
        private Context mContext;
        private LayoutInflater mInflater;
        private Bundle mTextStyles;
        private int mTextViewGravity;

        /**
         * A gravity of -1 means the rows keep the gravity from their layout.
         */
        public ListAdapter(Context context, List<String> options, Bundle textStyles) {
            this(context, options, textStyles, -1);
        }

        public ListAdapter(Context ctx, List<String> options, Bundle textStyles, int textViewGravity) {
            mContext = ctx;
            mOptions = options;
            mTextStyles = textStyles;
            mTextViewGravity = textViewGravity;
            // With a null context no inflater is created, so rows can only be made when a context
            // was given.
            if (mContext != null) {
                mInflater = LayoutInflater.from(mContext);
            }
        }

        @Override
        public int getItemCount() {
            // A null option list shows as an empty list instead of failing.
            return mOptions == null ? 0 : mOptions.size();
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout's root must be a WearableListItem for this cast and the setArgs call
            // to hold.
            WearableListItem item = (WearableListItem) mInflater.inflate(R.layout.common_setup_goal_list_item,
                                                                         null);
            return new WearableListView.ViewHolder(item);

        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            TextView textView = holder.itemView.findViewById(R.id.tv_main);
            if (textView != null) {
                textView.setText(mOptions.get(position));
            }
            ((WearableListItem) holder.itemView).setArgs(mTextStyles);
            // Only a non-negative gravity is applied; the -1 sentinel skips this.
            if (mTextViewGravity >= 0) {
                TextView view = holder.itemView.findViewById(R.id.tv_main);
                view.setGravity(mTextViewGravity);
            }
            // Each row's view is tagged with its position.
            holder.itemView.setTag(position);
        }
    }
}
