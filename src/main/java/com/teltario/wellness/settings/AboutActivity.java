package com.teltario.wellness.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity {

	private final static String TAG = AboutActivity.class.getSimpleName();

	private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_wellness);
        setActionBar(R.string.drawer_list_about, 0, null, null);
        initView();
    }

    /**
     * Must run after setContentView, because the list view is looked up in that layout; the same
     * adapter object is then registered as the click listener.
     */
    private void initView() {
    	mListView = (ListView) findViewById(R.id.about_list_view);
		AboutAdapter adapter = new AboutAdapter(getItems());
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(adapter);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Up/Home goes back like the system Back key, and every item, home included, still falls
        // through to the base class.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            	onBackPressed();
                break;
        }
		return super.onOptionsItemSelected(item);
	}

    /**
     * Rows appear in the order they are added here. The first two use the two-argument SettingItem
     * constructor and so get the 65 dp default height, while the legal row passes 85 dp.
     */
    private ArrayList<SettingItem> getItems() {
        ArrayList<SettingItem> items = new ArrayList<SettingItem>();

        SettingItem mSettingItem = new SettingItem(getResources().getString(R.string.app_name), getResources().getString(R.string.about_copyright_content));
        items.add(mSettingItem);

        mSettingItem = new SettingItem(getResources().getString(R.string.about_version_title), getVersion());
        items.add(mSettingItem);

        mSettingItem = new SettingItem(getResources().getString(R.string.about_legal_info_title), getResources().getString(R.string.about_legal_info_content), 85);
        items.add(mSettingItem);

        return items;
    }

    private String getVersion() {
		// If the package lookup throws NameNotFoundException, the exception is swallowed and this
		// initial value is returned.
		String versionName = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

    /**
     * Row model whose fields are set only in the constructor; the height is converted from dp to
     * whole pixels once, using the activity's current display metrics.
     */
    private class SettingItem {
        private String mTitle;
        private String mContent;
        private int mHeight;

        public SettingItem(String title, String content) {
            this(title, content, 65);
        }

        public SettingItem(String title, String content, int hightDp) {
        	mTitle = title;
        	mContent = content;
            // Math.round turns the float pixel value into an int, so for example 127.5 becomes
            // 128.
            mHeight = Math.round(WellnessUtils.convertDpToPx(AboutActivity.this.getResources().getDisplayMetrics(), hightDp));
        }

        public String getTitle() {
            return mTitle;
        }

        public String getContent() {
            return mContent;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    private class AboutAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private List<SettingItem> mSettingList;

        public AboutAdapter(ArrayList<SettingItem> list) {
            mSettingList = list;
        }

        @Override
        public int getCount() {
            return mSettingList.size();
        }

        @Override
        public SettingItem getItem(int position) {
            return mSettingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Using the position as the ID works because the row list never changes after
            // construction.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated when there is nothing to recycle, or when the recycled view
            // has no ViewHolder tag, so the cast below always finds a holder.
            if(convertView == null || convertView.getTag() == null){
                convertView = getLayoutInflater().inflate(R.layout.about_listitem, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.primary_text);
                holder.content = (TextView) convertView.findViewById(R.id.secondary_text);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            final SettingItem settingItem= getItem(position);
            // With these guards, a row layout that lacks primary_text or secondary_text does not
            // crash; the missing view is simply left unset.
            if(null != settingItem && null != holder){
                if(null != holder.title) {
                	holder.title.setText(settingItem.getTitle());
                }
                if(null != holder.content) {
                	holder.content.setText(settingItem.getContent());
                }
            }
            return convertView;
        }

        public class ViewHolder {
        	public TextView title;
            public TextView content;
        }

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			return;
		}

    }

}
