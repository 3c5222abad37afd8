/*
 * Lists three setting entries (idle alarm, activity goal and profile) in a WearableListView.
 * Tapping an entry starts SetupBaseActivity with the entry's position in the PAGE_INDEX extra. The
 * inner ListAdapter binds each string to a WearableListItem, passes it the style bundle from
 * createAdapterArgs, and handles the clicks. List order is the contract: positions 0, 1 and 2
 * match SetupBaseActivity's IDLE_ALERT_INDEX, DAILY_GOAL_INDEX and PROFILE_INDEX.
 */
package com.teltario.wellness.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.coach.setup.WearableListItem;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class SelectSettingActivity extends FragmentActivity {

    private static final String TAG = SelectSettingActivity.class.getSimpleName();
    /**
     * Intent extra key that SetupBaseActivity reads to choose which setting flow to show.
     */
    public static final String PAGE_INDEX = "page_index";

    /**
     * Filled by initSettingStringArray before the adapter is built; an entry's index is the page
     * index it launches.
     */
    private List<String> mSettingStringArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_setting_activity);

        /**
         * Data source for WearableListView.Adapter
         */
        initSettingStringArray();

        // Get the list component from the layout of the activity
        WearableListView listView = (WearableListView) findViewById(R.id.setting_list);

        // Assign an adapter to the list
        ListAdapter listAdapter = new ListAdapter(SelectSettingActivity.this,
                mSettingStringArray, createAdapterArgs());
        listView.setAdapter(listAdapter);

        // Set a click listener
        listView.setClickListener(listAdapter);
    }

    /**
     * Two style resource IDs under fixed keys, handed to every list item through setArgs; it is
     * protected so a subclass can supply other styles.
     */
    protected Bundle createAdapterArgs() {
        Bundle b = new Bundle();
        b.putInt("main_style_normal", R.style.setting_single_list_item);
        b.putInt("main_style_selected", R.style.setting_single_list_item_selected);
        return b;
    }

    /**
     * Builds a new list each time it is called; reordering resIds changes which SetupBaseActivity
     * flow each entry opens.
     */
    private void initSettingStringArray() {
        mSettingStringArray = new ArrayList<String>();

        int[] resIds = {R.string.idle_alarm_text, R.string.activitygoal, R.string.profile};

        for (int index = 0; index < resIds.length; index++) {
            // Adding at the loop index keeps the list in resIds order.
            mSettingStringArray.add(index, getString(resIds[index]));
        }
    }

    /**
     * An adapter for mapping a list of Strings to a WearableListView.
     */
    protected class ListAdapter extends WearableListView.Adapter implements
            WearableListView.ClickListener {
        /**
         * The context comes from the constructor and is also used as the source of the launch
         * intent in onClick.
         */
        private Context mContext;
        private List<String> mOptions;
        private LayoutInflater mInflater;
        private Bundle mTextStyles;
        /**
         * A negative value means the item's text keeps its layout gravity.
         */
        private int mTextViewGravity;

        /**
         * The inflater is created only for a non-null context, and onCreateViewHolder depends on
         * it.
         */
        ListAdapter(Context context, List<String> sentences, Bundle setTextStyles,
                int textViewGravity) {
            super();
            mContext = context;
            mOptions = sentences;
            mTextStyles = setTextStyles;
            mTextViewGravity = textViewGravity;
            if (mContext != null) {
                mInflater = LayoutInflater.from(mContext);
            }
        }

        /**
         * Passes -1 for the gravity, so bound items keep their layout gravity.
         */
        ListAdapter(Context context, List<String> sentences, Bundle setTextStyles) {
            this(context, sentences, setTextStyles, -1);
        }

        @Override
        public int getItemCount() {
            // A null option list counts as empty.
            return mOptions == null ? 0 : mOptions.size();
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The cast requires the root of common_setup_goal_list_item to be a WearableListItem;
            // it is inflated without a parent.
            WearableListItem v = (WearableListItem) mInflater.inflate(
                    R.layout.common_setup_goal_list_item,
                    null);
            return new WearableListView.ViewHolder(v);

        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            // retrieve the text view
            TextView tv = (TextView) holder.itemView.findViewById(com.teltario.wellness.R.id.tv_main);
            // The text is set only when tv_main is found.
            if (tv != null)
                tv.setText(mOptions.get(position));

            ((WearableListItem) holder.itemView).setArgs(mTextStyles);

            // Gravity is applied only when a non-negative value was given to the four-argument
            // constructor.
            if (mTextViewGravity >= 0) {
                ((TextView) holder.itemView.findViewById(com.teltario.wellness.R.id.tv_main))
                        .setGravity(mTextViewGravity);
            }
            // replace list item's metadata
            holder.itemView.setTag(position);
        }

        @Override
        public void onClick(WearableListView.ViewHolder viewHolder) {
            // A null holder gives -1, which fails the range check below, so nothing is launched.
            int position = viewHolder == null ? -1 : viewHolder.getAdapterPosition();
            Log.d(TAG, "onClick, position: " + position);

            if (mOptions == null) {
                initSettingStringArray();
            }

            // Only in-range positions launch; for example, position 1 starts SetupBaseActivity
            // with PAGE_INDEX 1, the daily goal flow.
            if (position >= 0 && position < mOptions.size()) {
                Intent intent = new Intent();
                intent.setClass(mContext, SetupBaseActivity.class);
                intent.putExtra(PAGE_INDEX, position);
                SelectSettingActivity.this.startActivity(intent);
            }
        }

        @Override
        public void onTopEmptyRegionClick() {

        }
    }
}
