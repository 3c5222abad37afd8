/*
 * Shows the activity detail screen: onCreate sets the action bar title and then places one
 * ActivityDetailFragment in the content view under a fixed tag, reusing the instance the fragment
 * manager already holds. The Up button leads back the same way as the back key.
 */
package com.teltario.wellness.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.teltario.wellness.R;
import com.teltario.wellness.widget.BaseActivity;

/**
 * Hosts ActivityDetailFragment (day, week and month pages) in the content view.
 */
public class ActivityDetailActivity extends BaseActivity {
    private static final String TAG = ActivityDetailActivity.class.getSimpleName();
    private static final String FRAGMENT_TAG = "tagActivityDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar(R.string.activity_detail_title, 0, null, null);

        // A fragment restored after recreation is reused, so the content view holds one.
        ActivityDetailFragment adf = (ActivityDetailFragment) getFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG);
        if (adf == null) {
            adf = new ActivityDetailFragment();
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The replace swaps out whatever the content view holds. The tag is what findFragmentByTag
        // looks up on the next recreation, so the two must stay the same string.
        ft.replace(android.R.id.content, adf, FRAGMENT_TAG);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes back through onBackPressed. The item is still passed to the superclass,
            // whose result is returned.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
