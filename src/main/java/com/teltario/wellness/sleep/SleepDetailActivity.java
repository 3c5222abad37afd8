package com.teltario.wellness.sleep;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.teltario.wellness.R;
import com.teltario.wellness.widget.BaseActivity;

/**
 * Hosts SleepDetailFragment (day, week and month pages), opened from the hub's sleep panel.
 */
public class SleepDetailActivity extends BaseActivity {
    private static final String TAG = SleepDetailActivity.class.getSimpleName();
    private static final String FRAGMENT_TAG = "tagSleepDetailActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar(R.string.function_sleep, 0, null, null);

        // After recreation the framework restores the fragment under this tag; it is reused.
        SleepDetailFragment sf = (SleepDetailFragment) getFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG);
        if (sf == null) {
            sf = new SleepDetailFragment();
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, sf, FRAGMENT_TAG);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up acts like back.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
