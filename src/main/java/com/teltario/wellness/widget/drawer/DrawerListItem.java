/*
 * Holds the state of one drawer row: its type, its label, an indicator count, and flags for row
 * visibility, indicator visibility and selection. createDefaultList builds one item per
 * DRAWER_ITEM_TYPE in enum order, taking the label from resources and both visibility flags from
 * fixed switch tables. The adapter reads visibility to map positions, changes selection and counts
 * through the setters, and reads everything back when it binds a row.
 */
package com.teltario.wellness.widget.drawer;

import android.content.res.Resources;

import com.teltario.wellness.R;

import java.util.ArrayList;

class DrawerListItem {

    private DrawerController.DRAWER_ITEM_TYPE mType = null;
    private String mName = null;
    private int mIndicatorCount = 0;
    /**
     * Set only in the constructor; it decides whether updateItemIndicatorCount accepts this item
     * and whether a count is drawn.
     */
    private boolean mIndicatorVisibility = false;
    private boolean mIsSelected = false;
    /**
     * Can change after creation through setVisibility, which shifts the positions of every later
     * row in the adapter.
     */
    private boolean mVisibility = true;

    public DrawerListItem(DrawerController.DRAWER_ITEM_TYPE type,
                          String name,
                          boolean indicatorVisibility,
                          boolean visibility) {

        mType = type;
        mName = name;
        mIndicatorVisibility = indicatorVisibility;
        mVisibility = visibility;
    }

    public DrawerController.DRAWER_ITEM_TYPE getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public boolean getVisibility() { return mVisibility; }

    public void setVisibility(boolean visible) { mVisibility = visible; }

    public boolean getIndicatorVisibility() {
        return mIndicatorVisibility;
    }

    public void setIndicatorCount(int count) {
        mIndicatorCount = count;
    }

    public int getIndicatorCount() {
        return mIndicatorCount;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    public boolean getSelected() {
        return mIsSelected;
    }

    /**
     * Returns the localized label for the type, or null when no Resources are given. Switching on
     * a null type throws a NullPointerException.
     */
    private static String getNameResIdFromType(DrawerController.DRAWER_ITEM_TYPE type, Resources res) {

        String name = null;

        if (res != null) {

            switch (type) {
                case HUB        : name = res.getString(R.string.drawer_list_hub);      break;
                case SOCIAL     : name = res.getString(R.string.drawer_list_social);   break;
                case NEWS       : name = res.getString(R.string.drawer_list_news);     break;
                case SHOP       : name = res.getString(R.string.drawer_list_shop);     break;
                case SETTING    : name = res.getString(R.string.drawer_list_settings); break;
            }

        }

        return name;

    }

    /**
     * By default only HUB and SETTING are shown; SOCIAL, NEWS and SHOP start hidden.
     */
    private static boolean getDefaultVisibility(DrawerController.DRAWER_ITEM_TYPE type) {

        boolean ret = true;

        switch (type) {
            case HUB        : ret = true;  break;
            case SOCIAL     : ret = false; break;
            case NEWS       : ret = false; break;
            case SHOP       : ret = false; break;
            case SETTING    : ret = true;  break;
        }

        return ret;
    }

    /**
     * Only SOCIAL shows an indicator by default. Because SOCIAL also starts hidden, its count can
     * still be updated even though no row displays it.
     */
    private static boolean getDefaultIndicatorVisibility(DrawerController.DRAWER_ITEM_TYPE type) {

        boolean ret = false;

        switch (type) {
            case HUB        : ret = false; break;
            case SOCIAL     : ret = true;  break;
            case NEWS       : ret = false; break;
            case SHOP       : ret = false; break;
            case SETTING    : ret = false; break;
        }

        return ret;
    }

    /**
     * Returns null without Resources, which leaves the adapter with just the avatar row. Otherwise
     * it returns five items in the order HUB, SOCIAL, NEWS, SHOP, SETTING.
     */
    public static ArrayList<DrawerListItem> createDefaultList(Resources res) {

        if (res == null)
            return null;

        ArrayList<DrawerListItem> list = new ArrayList<DrawerListItem>();

        for (DrawerController.DRAWER_ITEM_TYPE type : DrawerController.DRAWER_ITEM_TYPE.values()) {

            list.add(new DrawerListItem(
                    type,
                    getNameResIdFromType(type, res),
                    getDefaultIndicatorVisibility(type),
                    getDefaultVisibility(type)
                )
            );

        }

        return list;
    }

}
