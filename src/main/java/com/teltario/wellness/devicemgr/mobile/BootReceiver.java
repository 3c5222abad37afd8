/*
 * Starts MobileDataLayerListenerService after device boot or after this app's package is replaced,
 * but only once the tutorial is turned off and the profile is not being set up for the first time.
 */
package com.teltario.wellness.devicemgr.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = BootReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = (intent != null) ? intent.getAction() : null;
		Log.d(TAG, "onReceive: " + action);

		if (action != null) {
			boolean startService = false;

			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				startService = true;
			} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				// For a package broadcast the data URI's scheme-specific part is the package name,
				// so updates of other packages are ignored.
				String packageName = (intent.getData() != null) ? intent.getData().getSchemeSpecificPart() : null;

				if (packageName != null && packageName.equals("com.teltario.wellness")) {
					startService = true;
				}
			}

			if (startService) {
				// The preference and profile checks run on a new thread, outside onReceive.
				new Thread(new Runnable() {
					@Override
					public void run() {
						boolean isFirstSettingProfile = WellnessUtils.isFirstSettingProfile(context);
						Log.d(TAG, "isFirstSettingProfile = " + isFirstSettingProfile);

						SharedPreferences sharedPref = context.getSharedPreferences("com.teltario.wellness.oobe", Context.MODE_PRIVATE);
						// The tutorial flag defaults to true when unset, so the service starts
						// only after it has been stored as false.
						boolean showTutorial = (sharedPref == null || sharedPref.getBoolean("oobe.tutorial.enabled", true)) || isFirstSettingProfile;

						if (!showTutorial) {
							Intent svcIntent = new Intent(context, MobileDataLayerListenerService.class);
							context.startService(svcIntent);
						}
					}
				}).start();
			}
		}
	}
}
