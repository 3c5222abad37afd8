/*
 * Contract for a view that follows a ViewPager's pages, receiving page-change events itself and
 * able to forward them to another listener.
 */
package com.teltario.wellness.tutorial;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
    void notifyDataSetChanged();
    void setCurrentItem(int item);
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
