/*
 * Turns a list of panel type ids into the rows of a list view, showing one or two panels per row.
 * setTypeList drops invalid and duplicate ids, sorts the rest and splits them into rows. getView
 * finds each row's type ids by adding up the panel counts of earlier rows, then puts each panel's
 * cached view into a horizontal LinearLayout with dividers. Panels are created on first use
 * through a PanelCollection that the adapter keeps for its lifetime. The listener reaches a panel
 * only when that panel is created, so setListener must come before the first getView or
 * updatePanelInfo.
 */
package com.teltario.wellness.hub;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.teltario.wellness.R;
import com.teltario.wellness.hub.panel.HubBasePanel;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class HubPanelAdapter extends BaseAdapter {
    private static final String TAG = HubPanelAdapter.class.getSimpleName();

    private static final int MINI_RAW_COUNT = 3;
    static final int LIST_DIVIDER_WIDTH_PX = 1; //px

    /**
     * Static, so each new adapter overwrites the row height for every instance.
     */
    private static int mRawHeightPx = 0;

    private Context mContext = null;

    private ArrayList<Integer> mTypeList = null;
    private ArrayList<ListItem> mItemList = null;

    private HubPanelListener mListener = null;

    private PanelCollection mPanelCollection = new PanelCollection();

    public HubPanelAdapter(Context context) {
        mContext = context;
        mRawHeightPx = mContext.getResources()
                .getDimensionPixelSize(R.dimen.hub_panel_raw_height);
    }

    /**
     * Order matters: initItemList counts the normalized list, not the caller's raw one.
     */
    public void setTypeList(ArrayList<Integer> list) {
        mTypeList = list;

        checkTypeList();
        initItemList();
    }

    public void setListener(HubPanelListener listener) {
        mListener = listener;
    }

    public void updatePanelInfo(int type, Object... objs) {
        Log.d(TAG, "[updatePanelInfo], type = " + type);

        // May create the panel here, before any row shows it, so the data is kept until the panel
        // is displayed.
        HubBasePanel panel = getOrCreatePanel(type);

        if (panel != null) {
            panel.updatePanelInformation(objs);
        } else {
            Log.w(TAG, "[updatePanelInfo], can't get panel");
        }

        notifyDataSetChanged();
    }

    /**
     * The HashSet drops duplicates, and sorting gives a fixed order that does not depend on hash
     * order; for example [5, 2, 5] becomes [2, 5]. A new list is assigned, so the caller's list is
     * left unchanged.
     */
    private void checkTypeList() {
        if (mTypeList != null) {
            HashSet<Integer> set = new HashSet<>();

            for (Integer type : mTypeList) {
                if (HubConstants.isTypeValid(type)) {
                    set.add(type);
                }
            }

            mTypeList = new ArrayList<>(set);
            Collections.sort(mTypeList);
        }
    }

    /*
        row count:
            count <= 3:       count rows, 1 panel in each
            3 < count <= 6:   3 rows, the last (count - 3) rows hold 2 panels
            count > 6:        (count + 1) / 2 rows, 2 panels in each
                              except the first one when count is odd
    */
    private void initItemList() {
        Log.d(TAG, "[initItemList], mTypelist = " + mTypeList);

        if (mTypeList == null || mTypeList.size() <= 0) {
            mItemList = null;
        } else {
            if (mItemList == null) {
                mItemList = new ArrayList<>();
            } else {
                mItemList.clear();
            }

            // Examples: 2 types give 2 rows and no pairs; 5 types give 3 rows with 2 pairs; 7
            // types give 4 rows with 3 pairs.
            int raws = MINI_RAW_COUNT;
            int count = mTypeList.size();
            if (count <= MINI_RAW_COUNT) {
                raws = count;
            } else if (count > MINI_RAW_COUNT * 2) {
                raws = (count + 1) / 2;
            }

            int twoColumnCount = count - raws;
            int panelCount;
            // Inserting at index 0 pushes the two-panel rows, which are built first, to the
            // bottom; 5 types give the row counts [1, 2, 2] and 7 types give [1, 2, 2, 2].
            for (int i = raws; i > 0; i--) {
                panelCount = 1;
                if (twoColumnCount > 0) {
                    panelCount = 2;
                    twoColumnCount--;
                }

                mItemList.add(0, new ListItem(panelCount));
            }

            Log.d(TAG, "[initItemList], mItemList = " + mItemList);

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Zero rows when the type list was null or empty.
        return (mItemList != null) ? mItemList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (mItemList != null) ? mItemList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) getItem(position);
        if (item == null) {
            return null;
        }

        LinearLayout container;
        if (convertView != null && convertView instanceof LinearLayout) {
            container = (LinearLayout) convertView;
        } else {
            container = createContainer();
        }

        if (container == null) {
            return null;
        }

        // A reused row still holds the previous row's panels and divider.
        container.removeAllViews();

        // 100: full-width panel, 101: half-width panel
        int panelType = (item.mPanelCount == 1) ? 100 : 101;

        for (int i = 0; i < item.mPanelCount; i++) {
            HubBasePanel panel = getPanel(position, i);
            if (panel != null) {
                View view = panel.getView(panelType);
                if (view != null) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    // Weight 1 on both panels splits the width equally; the 1px divider between
                    // them keeps its fixed width.
                    lp.weight = 1;
                    view.setLayoutParams(lp);

                    // Each panel returns the same cached view, which may still be attached to
                    // another row; a view can have only one parent, so it must be detached before
                    // addView.
                    ViewGroup parentView = (ViewGroup) view.getParent();
                    if (parentView != null) {
                        parentView.removeView(view);
                    }

                    container.addView(view);

                    // Dividers go only between panels, never after the last one.
                    if (i < item.mPanelCount - 1) {
                        // add Divider
                        View div = getDivider();
                        if (div != null) {
                            container.addView(div);
                        }
                    }
                }
            }
        }

        return container;
    }

    private LinearLayout createContainer() {
        LinearLayout container = null;

        if (mContext != null) {
            container = new LinearLayout(mContext);

            container.setOrientation(LinearLayout.HORIZONTAL);

            AbsListView.LayoutParams listlp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mRawHeightPx);

            container.setLayoutParams(listlp);
        }

        return container;
    }

    private View getDivider() {
        View div = null;

        if (mContext != null) {
            div = new View(mContext);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LIST_DIVIDER_WIDTH_PX, ViewGroup.LayoutParams.MATCH_PARENT);
            div.setLayoutParams(lp);

            div.setBackgroundColor(HubConstants.COLOR_DIVIDER);
        }

        return div;
    }

    /**
     * Finds the type index by adding up the panel counts of earlier rows; with rows [1, 2, 2], row
     * 2 column 1 gives 1 + 2 + 1 = 4, so mTypeList.get(4).
     */
    private HubBasePanel getPanel(int rawPosition, int columnPosition) {
        HubBasePanel panel = null;

        if (mItemList != null) {
            int num = 0;
            for (int i = 0; i < rawPosition; i++) {
                ListItem item = (i < mItemList.size()) ? mItemList.get(i) : null;
                if (item != null) {
                    num += item.mPanelCount;
                }
            }

            int type = 0;
            num += columnPosition;
            if (mTypeList != null) {
                type = mTypeList.get(num);
            }

            panel = getOrCreatePanel(type);
        }

        return panel;
    }

    /*
        if corresponding panel does not exist, create it and store it
        in the collection.
     */
    private HubBasePanel getOrCreatePanel(int type) {
        // The listener is attached only on creation; panels that already exist keep whatever
        // listener they had.
        HubBasePanel panel = mPanelCollection.get(type);
        if (panel == null) {
            panel = mPanelCollection.put(mContext, type);
            if (panel != null) {
                panel.setListener(mListener);
            }
        }

        return panel;
    }

    public interface HubPanelListener {
        void onPanelClick(int type, boolean isFullScreenPanel);
    }
}
