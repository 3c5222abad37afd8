/*
 * Wraps a DrawerLayout so an Activity can drive a left navigation drawer and receive its events
 * through one DrawerListener. The constructor runs initDrawer, initView and initDrawerList in that
 * order: the toggle forwards open, close and state events; initView finds the list and the drawer
 * child that holds it; initDrawerList attaches a DrawerListAdapter and turns row taps into item
 * types. The list cannot be set up before initView has found it. The Activity must forward menu
 * selections, configuration changes and the toggle sync so the indicator stays correct. Profile,
 * logout and row callbacks come from the adapter and list, while drawer motion callbacks come from
 * the toggle.
 */
package com.teltario.wellness.widget.drawer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import com.teltario.wellness.R;

public class DrawerController {

    private static final String TAG = "[" + DrawerController.class.getSimpleName() + "]";

    /**
     * Parsed once and painted onto the whole DrawerLayout in initDrawer.
     */
    private static final int COLOR_DRAWER_BACKGROUND = Color.parseColor("#3a4040");

    private Activity mActivity = null;

    private DrawerLayout mDrawerLayout = null;
    private DrawerListener mListener = null;
    /**
     * Stays null when the activity or layout is null, which is why every method that uses it
     * checks for null first.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * The drawer child that initView finds by walking up from the list; closeDrawer and
     * isDrawerOpen pass it to the DrawerLayout.
     */
    private View mViewDrawerLeft = null;
    private ListView mListView = null;

    private DrawerListAdapter mListAdapter = null;

    /**
     * Declaration order matters: createDefaultList adds rows in values() order, and the adapter's
     * getItemId returns the ordinal.
     */
    public enum DRAWER_ITEM_TYPE {
        HUB,
        SOCIAL,
        NEWS,
        SHOP,
        SETTING
    }

    public interface DrawerListener {
        void onDrawerClosed(View drawerView);
        void onDrawerOpened(View drawerView);
        void onDrawerStateChanged(int newState);

        /**
         * Invoked when user click on the profile image on drawer.
         */
        void onProfileClick();

        /**
         * Invoked when user click on the logout text on drawer.
         */
        void onLogoutClick();

        /**
         * Invoked when user click on a drawer list item.
         */
        void onListItemClick(DRAWER_ITEM_TYPE type);
    }

    /**
     * initView has to run before initDrawerList, because the adapter is only created once
     * mListView has been found.
     */
    public DrawerController(Activity activ, DrawerLayout layout) {

        mActivity = activ;
        mDrawerLayout = layout;

        initDrawer();
        initView();
        initDrawerList();

    }

    /**
     * The listener is kept here for the toggle and row-tap callbacks and is also passed to the
     * adapter for avatar and logout taps, so setting a new one replaces it in both places.
     */
    public void setDrawerListener(DrawerListener listener) {
        mListener = listener;

        if (mListAdapter != null)
            mListAdapter.setListener(listener);
    }

    private void initDrawer() {

        if (mActivity == null || mDrawerLayout == null)
            return;

        mDrawerLayout.setBackgroundColor(COLOR_DRAWER_BACKGROUND);

        // The anonymous subclass reads mListener on every event, so a listener set after
        // construction still receives drawer events.
        mDrawerToggle = new ActionBarDrawerToggle(
                mActivity, mDrawerLayout,
                R.drawable.asus_zenfit_health_hub_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                if (mListener != null)
                    mListener.onDrawerClosed(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                if (mListener != null)
                    mListener.onDrawerOpened(drawerView);
            }

            /**
             * Called when the drawer motion state changes.
             */
            public void onDrawerStateChanged(int newState) {
                if (mListener != null)
                    mListener.onDrawerStateChanged(newState);
            }

        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    private void initView() {

        if (mDrawerLayout != null)
            mListView = (ListView)mDrawerLayout.findViewById(R.id.drawer_left_layout_list);

        // The drawer view is the direct child of the layout that holds the list.
        if (mListView != null) {
            View v = mListView;
            // The loop stops at the first ancestor whose parent is the DrawerLayout, or at the top
            // of the tree once the parent is no longer a View. For example, a list inside a
            // LinearLayout inside the DrawerLayout yields the LinearLayout, and a list that is a
            // direct child yields the list itself.
            while (v.getParent() instanceof View && v.getParent() != mDrawerLayout)
                v = (View)v.getParent();
            mViewDrawerLeft = v;
        }

    }

    private void initDrawerList() {

        if (mListView != null) {

            mListAdapter = new DrawerListAdapter(mActivity);
            if (mListener != null)
                mListAdapter.setListener(mListener);

            mListView.setAdapter(mListAdapter);

            mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Position 0 is the avatar row, and getItem returns null for it, so tapping
                    // the avatar never fires onListItemClick.
                    DrawerListItem item = (mListAdapter != null) ? (DrawerListItem)mListAdapter.getItem(position) : null;

                    if ((item != null) && (mListener != null)) {
                        mListener.onListItemClick(item.getType());
                    }
                }
            });

        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true when the toggle consumed the click on the home icon, so the Activity can
        // stop handling that menu item.
        return (mDrawerToggle != null) ? mDrawerToggle.onOptionsItemSelected(item) : false;

    }

    public void setAvatarImage(Drawable drawable) {
        if (mListAdapter != null)
            mListAdapter.setAvatarImage(drawable);
    }

    public void setAvatarImage(Bitmap bitmap) {
        if (mListAdapter != null)
            mListAdapter.setAvatarImage(bitmap);
    }

    public void setUserNameText(String name) {
        if (mListAdapter != null)
            mListAdapter.setUserNameText(name);
    }

    public void setUserMailText(String mail) {
        if (mListAdapter != null)
            mListAdapter.setUserMailText(mail);
    }

    /**
     * Returns false when there is no adapter or no item of that type shows an indicator. Unlike
     * selectListItem, this does not call notifyDataSetChanged.
     */
    public boolean setListItemIndicatorCount(DRAWER_ITEM_TYPE type, int count) {
        return (mListAdapter != null) ? mListAdapter.updateItemIndicatorCount(type, count) : false;
    }

    /**
     * The list is refreshed even when nothing matched, because selectItem then clears every row's
     * selection and that change must also be drawn.
     */
    public boolean selectListItem(DRAWER_ITEM_TYPE type) {
        boolean ret = (mListAdapter != null) ? mListAdapter.selectItem(type) : false;
        if (mListAdapter != null)
            mListAdapter.notifyDataSetChanged();

        return ret;
    }

    public void setDrawerLockMode(int lockMode) {
        if (mDrawerLayout != null)
            mDrawerLayout.setDrawerLockMode(lockMode);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mViewDrawerLeft);
    }

    public boolean isDrawerOpen() {
        return (mDrawerLayout != null) ? mDrawerLayout.isDrawerOpen(mViewDrawerLeft) : false;
    }

    /**
     * Lets the toggle match its indicator to the drawer's current open or closed state, for
     * example once the activity has restored its state.
     */
    public void syncDrawerToggleState() {
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    public void onConfigurationChanged(Configuration config) {
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(config);
    }

}
