/*
 * Supplies the tutorial pages to a ViewPager. getCount fixes the count at OOBE_PAGE_NO, and
 * getItem builds a new TutorialFragment for a position from parallel title, image and subtitle
 * arrays.
 */
package com.teltario.wellness.tutorial;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.teltario.wellness.R;

public class TutorialFragmentAdapter extends FragmentPagerAdapter {
    /**
     * TutorialActivity also reads this to find the last page, so each array in getItem needs this
     * many entries, in matching order.
     */
    public static final int OOBE_PAGE_NO = 2;

    private Context mContext;

    public TutorialFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // The arrays are rebuilt on each call. The modulo below maps an out-of-range position back
        // into them; for example, position 3 gives 3 % 2 = 1, the second page.
        final String[] title = {
                mContext.getString(R.string.tutorial_title_p1),
                mContext.getString(R.string.tutorial_title_p2)
        };
        final int[] image = {
                R.mipmap.asus_zenfit_oobe_stay_health,
                R.mipmap.asus_zenfit_oobe_stay_connection
        };
        final String[] subtitle = {
                mContext.getString(R.string.tutorial_subtitle_p1),
                mContext.getString(R.string.tutorial_subtitle_p2)
        };
        // In order to handle case incorrectly call getItem().
        // e.g.: getItem(OOBE_PAGE_NO+1)
        return TutorialFragment.newInstance(title[position % title.length],
                subtitle[position % subtitle.length], image[position % image.length]);
    }

    @Override
    public int getCount() {
        return OOBE_PAGE_NO;
    }
}
