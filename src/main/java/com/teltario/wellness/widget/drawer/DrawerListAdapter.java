/*
 * Feeds the drawer ListView: row 0 is an avatar panel with picture, name, mail and logout views,
 * followed by each visible DrawerListItem in list order. getCount, getItem and getItemId all map a
 * position by counting only non-null, visible items after the avatar row, so hiding an item shifts
 * the positions of the rows below it. The avatar panel is inflated the first time row 0 is drawn
 * and cached afterwards, so the avatar setters do nothing until then. Selection and indicator
 * counts live on the items, and getView applies them each time a row is bound.
 */
package com.teltario.wellness.widget.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;

class DrawerListAdapter extends BaseAdapter {

    private static final String TAG = "[" + DrawerListAdapter.class.getSimpleName() + "]";

    /**
     * These static Drawable instances are set as the background of every row that uses them.
     */
    private static final Drawable DRAWABLE_BG_NORMAL = new ColorDrawable(Color.TRANSPARENT);
    private static final Drawable DRAWABLE_BG_SELECTED = new ColorDrawable(Color.parseColor("#2fbbb1"));

    private static final int COLOR_TEXT_NORMAL = Color.parseColor("#ffffff");
    private static final int COLOR_TEXT_SELECTED = Color.parseColor("#f1f1f1");

    private Context mContext = null;

    private LayoutInflater mLayoutInflater = null;
    /**
     * Null when no Context was given; the adapter then shows only the avatar row.
     */
    private ArrayList<DrawerListItem> mList = null;
    private DrawerController.DrawerListener mListener = null;

    private AvatarPanelController mAvatarPanel = null;

    /**
     * Its view fields are not private, so the adapter's setters can reach them directly once
     * getRootView has inflated the panel.
     */
    private class AvatarPanelController {

        private View mRootView = null;

        ImageView mImageAvatar = null;
        TextView mTextUserName = null;
        TextView mTextMail = null;

        /**
         * Inflates at most once; every later call returns the cached view, whatever inflater or
         * parent is passed.
         */
        public View getRootView(LayoutInflater inflater, ViewGroup parent) {

            if (mRootView != null)
                return mRootView;

            if (inflater == null)
                return null;

            mRootView = inflater.inflate(R.layout.main_drawer_avatar, parent, false);

            if (mRootView != null) {

                mImageAvatar = (ImageView)mRootView.findViewById(R.id.drawer_left_image_avatar);

                if (mImageAvatar != null) {
                    mImageAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The adapter's current mListener is read at click time, so a listener
                            // set after inflation is still notified.
                            if (mListener != null)
                                mListener.onProfileClick();

                        }
                    });
                }

                mTextUserName = (TextView)mRootView.findViewById(R.id.drawer_left_text_username);

                mTextMail = (TextView)mRootView.findViewById(R.id.drawer_left_text_email);

                // Keeps a long user name on one line and ends it with an ellipsis.
                mTextUserName.setMaxLines(1);
                mTextUserName.setEllipsize(TextUtils.TruncateAt.END);

                final View viewLogout = mRootView.findViewById(R.id.drawer_left_text_logout);

                if (viewLogout != null) {

                    viewLogout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (mListener != null)
                                mListener.onLogoutClick();

                        }
                    });

                    // The logout button is hidden by default.
                    viewLogout.setVisibility(View.GONE);

                }

            }

            return mRootView;
        }
    }

    public DrawerListAdapter(Context ctx) {

        mContext = ctx;
        // Without a Context there is no inflater, so getView can only hand back the views it was
        // given.
        mLayoutInflater = (mContext != null) ? LayoutInflater.from(ctx) : null;

        createList();

        mAvatarPanel = new AvatarPanelController();
    }

    public void setListener(DrawerController.DrawerListener listener) {
        mListener = listener;
    }

    private void createList() {

        if (mContext == null) {

            mList = null;

        } else {

            mList = DrawerListItem.createDefaultList(mContext.getResources());

        }

    }

    @Override
    public int getCount() {

        // Starts at 1 for the avatar row. With the default list only HUB and SETTING are visible,
        // so the count is 3.
        int count = 1;

        if (mList != null) {
            for (DrawerListItem item : mList) {
                if (item != null && item.getVisibility())
                    count ++;
            }
        }

        return count;
    }

    @Override
    public Object getItem(int position) {

        if (position == 0)
            return null;

        DrawerListItem ret = null;

        if (mList != null) {

            // Counting starts at 1 to skip the avatar row. With the defaults, position 1 gives HUB
            // and position 2 gives SETTING (hidden SOCIAL, NEWS and SHOP are skipped), and any
            // position past the end gives null.
            int count = 1;

            for (DrawerListItem item : mList) {

                if (item == null || !item.getVisibility())
                    continue;

                if (count == position) {

                    ret = item;
                    break;

                } else {
                    count ++;
                }
            }

        } else {
            Log.w(TAG, "[getItem] mItemMap = null");
        }

        return ret;
    }

    @Override
    public long getItemId(int position) {

        // The avatar row reports id 0; other rows report their type's ordinal, so position 2 under
        // the defaults returns 4 for SETTING.
        if (position == 0)
            return 0;

        if (mList != null) {
            int count = 1;

            for (DrawerListItem item : mList) {
                if (item == null || !item.getVisibility())
                    continue;

                if (count == position) {
                    return item.getType().ordinal();
                }

                count ++;
            }
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (position == 0) {

            // position 0 always shows the cached avatar panel, tagged with 0.

            View viewAvatar = (mAvatarPanel != null) ? mAvatarPanel.getRootView(mLayoutInflater, parent) : null;

            if (viewAvatar != null) {
                viewAvatar.setTag(Integer.valueOf(0));
            }

            return viewAvatar;
        }

        int viewType = 0;

        // Only an Integer tag is read. The avatar view is tagged 0, so if it is recycled as
        // convertView it is not overwritten as an item row.
        if ((convertView != null)
                && (convertView.getTag() != null)
                && (convertView.getTag() instanceof Integer) ) {

            viewType = ((Integer)convertView.getTag()).intValue();
        }

        // Inflate a new item view unless the recycled view carries a non-zero tag

        View convertView2 = convertView;

        if (viewType == 0) {

            if (mLayoutInflater != null && parent != null) {

                // If the inflater or parent is null, the recycled view, possibly null, goes on to
                // updateItemView unchanged.
                convertView2 = mLayoutInflater.inflate(R.layout.main_drawer_list_item, parent, false);

            }

        }

        // If the position is out of range, getItem returns null and the view is returned without
        // being bound.
        return updateItemView((DrawerListItem)getItem(position), convertView2);
    }

    /**
     * The selected state decides the background, the typeface and the text colour of both the name
     * and the indicator. Each property is set whether or not the row is selected, so a recycled
     * row never keeps styling from an earlier item.
     */
    private View updateItemView(final DrawerListItem item, View inflatedView) {

        if (item != null && inflatedView != null) {

            boolean selected = item.getSelected();

            final Drawable dBackground = (selected) ? DRAWABLE_BG_SELECTED : DRAWABLE_BG_NORMAL;

            inflatedView.setBackground(dBackground);

            final TextView name = (TextView) inflatedView.findViewById(R.id.drawer_listitem_text);
            final TextView indicator = (TextView) inflatedView.findViewById(R.id.drawer_listitem_indicator);

            Typeface typeface = (selected) ? WellnessUtils.FONT_ROBOTO_MEDIUM : WellnessUtils.FONT_ROBOTO_LIGHT;
            int textColorId = (selected) ? COLOR_TEXT_SELECTED : COLOR_TEXT_NORMAL;

            if (name != null) {
                name.setText(item.getName());
                name.setTypeface(typeface);
                name.setTextColor(textColorId);
            }

            if (indicator != null) {
                // Only items created with a visible indicator show a count, written as its decimal
                // value; for all other items the indicator is removed from the layout.
                if (item.getIndicatorVisibility()) {

                    indicator.setVisibility(View.VISIBLE);
                    indicator.setText(String.valueOf(item.getIndicatorCount()));
                    indicator.setTypeface(typeface);
                    indicator.setTextColor(textColorId);

                } else {

                    indicator.setVisibility(View.GONE);

                }
            }

        }

        return inflatedView;
    }

    /**
     * Updates only the first non-null item of that type whose indicator is shown, and returns true
     * for it even if the item itself is hidden. It returns false when the list is null or no such
     * item exists.
     */
    public boolean updateItemIndicatorCount(DrawerController.DRAWER_ITEM_TYPE type, int count) {

        boolean ret = false;

        if (mList != null) {
            for (DrawerListItem item : mList) {

                if (item == null)
                    continue;

                if (item.getType() != type)
                    continue;

                if (!item.getIndicatorVisibility())
                    continue;

                item.setIndicatorCount(count);
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Every non-null item is written: the matching type becomes selected and all the others are
     * cleared. The result is true if any item matched, so an unknown type leaves every row
     * unselected and returns false.
     */
    public boolean selectItem(DrawerController.DRAWER_ITEM_TYPE type) {

        boolean ret = false;

        if (mList == null)
            return ret;

        for (DrawerListItem item : mList) {
            if (item == null)
                continue;

            boolean match = (item.getType() == type);
            ret |= match;
            item.setSelected(match);
        }

        return ret;
    }

    /**
     * Does nothing until row 0 has been drawn, because mImageAvatar is only assigned inside
     * getRootView. The same holds for the other avatar setters below.
     */
    public void setAvatarImage(Drawable drawable) {

        if (mAvatarPanel.mImageAvatar != null) {
            mAvatarPanel.mImageAvatar.setImageDrawable(drawable);
        }
    }

    public void setAvatarImage(Bitmap bitmap) {

        if (mAvatarPanel.mImageAvatar != null) {
            mAvatarPanel.mImageAvatar.setImageBitmap(bitmap);
        }
    }

    public void setUserNameText(String name) {

        if (mAvatarPanel.mTextUserName != null) {
            mAvatarPanel.mTextUserName.setText(name);
        }

    }

    public void setUserMailText(String mail) {

        if (mAvatarPanel.mTextMail != null) {
            mAvatarPanel.mTextMail.setText(mail);
        }
    }
}
