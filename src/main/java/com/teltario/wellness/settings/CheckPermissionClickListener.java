/*
 * Forwards a click on the preference it is attached to into the fragment's storage permission
 * check, and returns true so the click counts as handled.
 */
package com.teltario.wellness.settings;

import android.preference.Preference;

class CheckPermissionClickListener implements Preference.OnPreferenceClickListener {
    final
    SettingsFragment fragment;
    CheckPermissionClickListener(SettingsFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.checkPermissionWrapper();
        return true;
    }
}
