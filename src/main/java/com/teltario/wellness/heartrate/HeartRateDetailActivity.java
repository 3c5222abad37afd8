/*
 * Hosts the heart-rate detail screen, setting the action bar title and placing the detail fragment
 * in the content area.
 */
package com.teltario.wellness.heartrate;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.teltario.wellness.R;
import com.teltario.wellness.widget.BaseActivity;

public class HeartRateDetailActivity extends BaseActivity {
    private static final String TAG = HeartRateDetailActivity.class.getSimpleName();
    private static final String FRAGMENT_TAG = "tagHeartRateDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar(R.string.heart_rate_title, 0, null, null);

        // After recreation, the fragment restored under the tag is reused instead of stacking a
        // second one.
        HeartRateDetailFragment pf = (HeartRateDetailFragment) getFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG);
        if (pf == null) {
            pf = new HeartRateDetailFragment();
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, pf, FRAGMENT_TAG);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation behaves like Back, and the item is still passed on to the superclass.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
