/*
 * Builds the workout screen from the capability bits in the launching intent. onCreate copies the
 * profile into WorkoutSPHelper and filters TYPES through TYPE_FUNCTIONS into mTypes and the
 * drop-down names, then shows the chosen page. The spinner's onItemSelected and showPage share
 * mTypes, whose indexes are the spinner positions. A local broadcast receiver ends the screen, and
 * it is unregistered in onDestroy.
 */
package com.teltario.wellness.workout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.widget.BaseActivity;

import java.util.ArrayList;

/**
 * Workout main screen: one WorkoutBaseFragment page per workout type the device capability
 * ("support_workout_types") supports, picked from the action bar drop-down, opened on
 * "last_workout_type" when that type has a page and on the first page otherwise.
 */
public class WorkoutDetailActivity extends BaseActivity {
    private static final String TAG = WorkoutDetailActivity.class.getSimpleName();
    private static final String FRAGMENT_TAG = "tagWorkoutType";

    // Workout types in page order, and the capability bits that give each one a page.
    private static final int[] TYPES = {WorkoutInfo.TYPE_RUN, WorkoutInfo.TYPE_WALK, WorkoutInfo.TYPE_CYCLING,
            WorkoutInfo.TYPE_7MINUTES, WorkoutInfo.TYPE_PUSHUP, WorkoutInfo.TYPE_SITUP, WorkoutInfo.TYPE_SHOULDER_PRESS,
            WorkoutInfo.TYPE_CHEST_PRESS, WorkoutInfo.TYPE_BUTTERFLY, WorkoutInfo.TYPE_LAT_PULL_DOWN};
    /**
     * These entries run parallel to TYPES by index. A type gets a page when the capability shares
     * any bit with its entry, so both arrays must keep the same length and order. The four gym
     * types share one bit, so they appear or disappear together.
     */
    private static final int[] TYPE_FUNCTIONS = {
            DeviceInfo.FUNCTION_RUN_WEARABLE | DeviceInfo.FUNCTION_RUN_PHONE,
            DeviceInfo.FUNCTION_WALK_WEARABLE | DeviceInfo.FUNCTION_WALK_PHONE,
            DeviceInfo.FUNCTION_CYCLING_WEARABLE | DeviceInfo.FUNCTION_CYCLING_PHONE,
            DeviceInfo.FUNCTION_7MINUTES_WEARABLE | DeviceInfo.FUNCTION_7MINUTES_PHONE,
            DeviceInfo.FUNCTION_PUSHUP, DeviceInfo.FUNCTION_SITUP,
            DeviceInfo.FUNCTION_GYM_WORKOUT, DeviceInfo.FUNCTION_GYM_WORKOUT,
            DeviceInfo.FUNCTION_GYM_WORKOUT, DeviceInfo.FUNCTION_GYM_WORKOUT};

    /**
     * These are the types that have a page, in page order: index i is both spinner position i and
     * page i.
     */
    private final ArrayList<Integer> mTypes = new ArrayList<Integer>();
    private int mCapability;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The workout screens read weight, height and distance unit through WorkoutSPHelper.
        Profile profile = FitnessRepositories.getProfileRepository().getProfile(this);
        if (profile != null) {
            WorkoutSPHelper.setUserWeight(this, profile.getWeight());
            WorkoutSPHelper.setUserHeight(this, profile.getHeight());
            WorkoutSPHelper.setDistanceUnit(this, profile.getDistance_unit());
        }

        // A missing extra gives 0, so no type gets a page.
        mCapability = getIntent().getIntExtra(DeviceInfo.KEY_INTENT_WORKOUT_CAPABILITIES, 0);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < TYPES.length; i++) {
            // For example, a capability holding only FUNCTION_WALK_PHONE and FUNCTION_PUSHUP gives
            // mTypes [TYPE_WALK, TYPE_PUSHUP].
            if ((mCapability & TYPE_FUNCTIONS[i]) != 0) {
                mTypes.add(TYPES[i]);
                names.add(getString(WorkoutHelper.getTypeStringIdByType(TYPES[i])));
            }
        }
        setActionBar(R.string.function_workout, 0, names, this);
        // With no supported type, no page is shown and the receiver is not registered.
        if (mTypes.isEmpty()) {
            return;
        }

        // indexOf gives -1 when the extra is missing or its type has no page, and max turns that
        // into page 0. For example, mTypes [RUN, CYCLING] with last type CYCLING give page 1.
        int page = Math.max(0, mTypes.indexOf(getIntent().getIntExtra(DeviceInfo.KEY_INTENT_LAST_WORKOUT_TYPE, -1)));
        View spinner = getSupportActionBar().getCustomView();
        // The selection is synced only when the custom view is a Spinner, so that the drop-down
        // shows the page that is opened.
        if (spinner instanceof Spinner) {
            ((Spinner) spinner).setSelection(page);
        }
        showPage(page);

        // The countdown sends this when a recording starts; the recording screen opens this
        // screen again when it ends.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStartRecordingReceiver,
                new IntentFilter(WorkoutCountdownActivity.INTENT_ACTION_WORKOUT_START_RECORDING));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        showPage(position);
    }

    private void showPage(int position) {
        int type = mTypes.get(position);
        // A page of this type that the fragment manager already holds is kept rather than rebuilt.
        // The tag ends with the type code, so each type has its own tag.
        if (getFragmentManager().findFragmentByTag(FRAGMENT_TAG + type) != null) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt(WorkoutBaseFragment.KEY_INTENT_WORKOUT_TYPE, type);
        // Index 0: the device is a watch, which picks the watch wording of the no-record message.
        args.putBooleanArray(WorkoutBaseFragment.KEY_IS_MATCH_WEARABLE_DEVICES,
                new boolean[]{(mCapability & DeviceInfo.WORKOUT_CAPABILITY_ZW1) != 0});
        // The full capability is passed on as well, not just the bit for this type.
        args.putInt(DeviceInfo.KEY_INTENT_WORKOUT_CAPABILITIES, mCapability);
        // The arguments are set before the commit, so the fragment has them when it is created.
        WorkoutBaseFragment fragment = WorkoutBaseFragment.newInstence(type);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, FRAGMENT_TAG + type).commit();
    }

    private final BroadcastReceiver mStartRecordingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen closes when a recording starts.
            finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back. The item still goes to the superclass, whose result is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy, so it does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStartRecordingReceiver);
        super.onDestroy();
    }
}
