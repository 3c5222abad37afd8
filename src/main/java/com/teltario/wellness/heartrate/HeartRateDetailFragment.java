/*
 * Builds the heart-rate detail page as a tabbed ViewPager with a day page and a week page. The
 * pages live in this fragment's child fragment manager through the shared pager adapter from
 * ActivityDetailFragment. The TabLayout is linked to the pager and colored from resources cached
 * in onCreate.
 */
package com.teltario.wellness.heartrate;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.wellness.R;
import com.teltario.wellness.activity.ActivityDetailFragment;

import java.util.ArrayList;

public class HeartRateDetailFragment extends Fragment {
    private static final String TAG = HeartRateDetailFragment.class.getSimpleName();

    private Context mContext = null;
    private Resources mResources = null;
    private ViewPager mViewPager = null;
    private TabLayout mTabLayout = null;
    private ActivityDetailFragment.MyFragmentPagerAdapter mMyFragmentPagerAdapter = null;
    private ArrayList<Fragment> mFragments = null;

    public HeartRateDetailFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because setViewPager, called from onCreateView, reads every tab color from
        // it.
        mResources = getResources();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View baseView = inflater.inflate(R.layout.main_heart_rate_detail, container, false);
        setViewPager(baseView);

        return baseView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setViewPager(View parent) {
        // New page fragments are created each time the view is built.
        mFragments = new ArrayList<>(2);

        mFragments.add(Fragment.instantiate(mContext, HeartRateDayFragment.class.getName()));
        mFragments.add(Fragment.instantiate(mContext, HeartRateWeekFragment.class.getName()));

        // The child fragment manager nests the pages inside this fragment instead of the activity.
        mMyFragmentPagerAdapter = new ActivityDetailFragment.MyFragmentPagerAdapter(getChildFragmentManager(), mResources, mFragments);
        mViewPager = (ViewPager)parent.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        // With only two pages, a limit of 2 keeps both created, so the week page loads along with
        // the day page.
        mViewPager.setOffscreenPageLimit(2);
        mTabLayout = (TabLayout)parent.findViewById(R.id.tabs);
        // Tabs are created from the adapter's pages and follow the pager's selection.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setSelectedTabIndicatorColor(mResources.getColor(R.color.colorBackground));
        mTabLayout.setBackground(new ColorDrawable(mResources.getColor(R.color.activity_background)));
        mTabLayout.setTabTextColors(mResources.getColor(R.color.tab_text_normal),
                mResources.getColor(R.color.tab_text_selected));
    }
}
