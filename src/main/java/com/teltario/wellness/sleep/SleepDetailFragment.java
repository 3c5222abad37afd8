/*
 * Hosts the day, week and month sleep fragments as three tabs in a ViewPager linked to a
 * TabLayout. onCreateView inflates the layout and setViewPager creates the child fragments, wraps
 * them in MyFragmentPagerAdapter, attaches the adapter to the pager and builds the tabs from it.
 * Tab labels come from each page fragment through IFragmentCallback, so every page fragment must
 * implement that interface or getPageTitle fails on its cast.
 */
package com.teltario.wellness.sleep;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;

public class SleepDetailFragment extends Fragment {
	private static final String TAG = SleepDetailFragment.class.getCanonicalName();

	private Context mContext = null;
	private Resources mResources = null;

	private ViewPager mViewPager = null;
	private TabLayout mTabLayout = null;
	private MyFragmentPagerAdapter mMyFragmentPagerAdapter = null;
	private ArrayList<Fragment> mFragments = null;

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

		mResources = getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.main_sleep_detail, container, false);
		setViewPager(layout);

		return layout;
	}

	private void setViewPager(View layout) {
		mFragments = new ArrayList<Fragment>(3);
		// The order of these adds fixes the tab order: day, week, month.
		mFragments.add(Fragment.instantiate(mContext, SleepDayFragment.class.getName()));
		mFragments.add(Fragment.instantiate(mContext, SleepWeekFragment.class.getName()));
		mFragments.add(Fragment.instantiate(mContext, SleepMonthFragment.class.getName()));
		// The child fragment manager is used because the pages are nested inside this fragment.
		mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), mResources, mFragments);

		mViewPager = (ViewPager) layout.findViewById(R.id.sleep_detail_viewpager);
		mViewPager.setAdapter(mMyFragmentPagerAdapter);
		// With three pages, a limit of 2 keeps all of them alive, so switching tabs does not
		// recreate a page or discard its loaded data.
		mViewPager.setOffscreenPageLimit(2);

		mTabLayout = (TabLayout) layout.findViewById(R.id.tabs);
		// setupWithViewPager creates one tab per adapter page and labels it with getPageTitle.
		mTabLayout.setupWithViewPager(mViewPager);
		mTabLayout.setSelectedTabIndicatorColor(mResources.getColor(R.color.colorBackground));
		mTabLayout.setBackground(new ColorDrawable(mResources.getColor(R.color.activity_background)));
		mTabLayout.setTabTextColors(mResources.getColor(R.color.tab_text_normal),
				mResources.getColor(R.color.tab_text_selected));
	}

	public static class MyFragmentPagerAdapter extends FragmentPagerAdapter
			implements ViewPager.OnPageChangeListener {
		private Resources mResources = null;
		private ArrayList<Fragment> mFragments = null;

		public MyFragmentPagerAdapter(FragmentManager fm, Resources resources, ArrayList<Fragment> fragments) {
			super(fm);

			mFragments = fragments;
			mResources = resources;

			Log.d(TAG, "MyFragmentPagerAdapter():");
		}

		/**
		 * Returns the instance built in setViewPager rather than a new one; FragmentPagerAdapter
		 * calls this only when it holds no fragment for that position.
		 */
		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, "MyFragmentPagerAdapter() position:" + position);
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Each page supplies a string resource id, which is resolved here with the Resources
			// passed to the constructor.
			return mResources.getString(((IFragmentCallback)mFragments.get(position)).getPageTitleResId());
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		/**
		 * Implemented by each page fragment to supply its tab title resource id.
		 */
		public interface IFragmentCallback {
			int getPageTitleResId();
		}//end of IFragmentCallback
	}//end of MyFragmentPagerAdapter
}
