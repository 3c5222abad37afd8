/*
 * Supplies a two-option on/off picker for the idle alert to the shared setup base fragment. Its
 * default position comes from the stored idle alarm switch preference.
 */
package com.teltario.wellness.setting;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;

public class SetupIdleAlertFragment extends SetupBaseFragment {

    private static final String TAG = SetupIdleAlertFragment.class.getSimpleName();

    @Override
    protected void initModelDataOptionsArray() {
        if ((mModelDataStringArray != null)
                && (mValues != null)
                && (mDefaultPosition >= 0)) {
            Log.d(TAG, "initModelDataOptionsArray(), already init.");
            return;
        }

        mModelDataStringArray = new ArrayList<>();
        mValues = new ArrayList<>();

        String[] unitString = getUnitString();
        for (int i = 0; i < unitString.length; i++) {
            mModelDataStringArray.add(unitString[i]);
            mValues.add(i);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing preference counts as off.
        boolean idleOn = prefs.getBoolean("key_idle_alarm_switch", false);

        // On maps to position 0 and off to position 1, matching the label order in getUnitString.
        mDefaultPosition = idleOn ? 0 : 1;
    }

    @Override
    protected void updateUI(final Integer valueCmVisibility,
                            final Integer valueFtVisibility,
                            final Integer unitLbsVisibility) {
    }

    @Override
    protected String[] getUnitString() {
        return new String[] { mContext.getString(R.string.idle_alarm_on),
                              mContext.getString(R.string.idle_alarm_off) };
    }
}
