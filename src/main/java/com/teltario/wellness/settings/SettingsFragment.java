/*
 * Builds the app's settings screen from the preferences XML and wires each row to its editor:
 * units, start of week, idle alarm, step counting, daily goal, Google Fit and about. onCreate sets
 * up a profile content observer, a local sync broadcast receiver and a wear data connection, and
 * onDestroy releases all three. onCreateView then reads the device list to decide which rows stay
 * on the screen. The four current unit fields are shared state: the profile database and the units
 * screen result fill them, and the editors read them when they are launched. A bug report path
 * checks the storage permission, copies the app database in the background and offers the copy
 * through a share chooser.
 */
package com.teltario.wellness.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.Toast;

import com.teltario.sharedata.ShareUtils;
import com.teltario.wellness.R;
import com.teltario.wellness.activity.ActivityGoalSetupActivity;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.devicemgr.wear.WearDataLayerManager;
import com.teltario.wellness.gfit.ClientManager;
import com.teltario.wellness.gfit.GFitUtils;
import com.teltario.wellness.gfit.GoogleFitActivity;
import com.teltario.wellness.hub.weather.WeatherPreference;
import com.teltario.wellness.utils.HudToastAnimation;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.ZenfitPreference;
import com.teltario.wellness.widget.ZenfitProgressDialog;
import com.teltario.wellness.widget.ZenfitSwitchPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends PreferenceFragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Request code handed to the profile repository; onProfileLoaded ignores any callback whose
     * code differs.
     */
    private static final int DATABASE_REQUEST = 10;
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    /**
     * Message codes for UiHandler, which showProgress uses to move a show or dismiss onto the main
     * thread when it is called from another thread.
     */
    public static final int UI_MSG_SHOW_PROGRESS = 10002;
    public static final int UI_MSG_DISMISS_PROGRESS = 10003;

    /**
     * Starting unit indexes, all zero; the current unit fields below copy them until the profile
     * or the units screen supplies real values. The index order matches the array passed to and
     * returned by UnitsActivity.
     */
    int[] init_units = {
        0,        //0 Weight
        0,        //1 Height
        0,        //2 Distance
        0         //3 Temperature
    };
    private ZenfitPreference unitPref;
    private ZenfitPreference startOfTheWeekPref;
    private ZenfitPreference gfitPref;
    private ZenfitSwitchPreference idleAlarmPref;
    private Preference mDailyActivityPref;
    /**
     * Shared by the units row, the goal screen launch and getDisplayUnits, which overwrites all
     * four fields each time it formats.
     */
    private int currentWeightUnit = init_units[0];
    private int currentHeightUnit = init_units[1];
    private int currentDistanceUnit = init_units[2];
    private int currentTemperatureUnit = init_units[3];
    /**
     * Set once a storage permission request comes back denied; after that, checkPermissionWrapper
     * may send the user to the app details screen instead of asking again.
     */
    private boolean isDenyClicked = false;
    private ProgressDialog mProgressDialog = null;
    /**
     * Main-looper handler created in onStart and dropped in onPause; while it is null,
     * showProgress calls from other threads are ignored.
     */
    private Handler mUiHandler = null;

    private LocalBroadcastManager mLocalBroadcastMgr;
    private WearDataLayerManager mWearDataLayerManager;
    private ProfileRepository mProfileRepository;
    private ProfileObserver mProfileObserver;
    /**
     * Latest bug report copy task, kept so that a new request can cancel the previous one.
     */
    private AsyncTask mAttachmentTask;
    /**
     * Shows or hides the shared progress dialog and creates it on first use as not cancelable. On
     * the main thread it acts directly; on other threads it posts a message, and UiHandler calls
     * back into this method on the main thread. A request that matches the dialog's current state
     * does nothing, so repeated calls have no extra effect.
     */
    private void showProgress(boolean bShow) {
        boolean bInUIThread = false;
        if( mProgressDialog == null ) {
            mProgressDialog = new ZenfitProgressDialog( getActivity(), R.style.Style_Account_ProgressDialog);
            mProgressDialog.setCancelable(false);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bInUIThread = true;
        }
        if( bShow && !mProgressDialog.isShowing() ) {
            if (bInUIThread) {
                mProgressDialog.show();
            } else if (mUiHandler != null) {
                mUiHandler.sendEmptyMessage(UI_MSG_SHOW_PROGRESS);
            }
        } else if( !bShow && mProgressDialog.isShowing() ) {
            if (bInUIThread) {
                mProgressDialog.dismiss();
            } else if (mUiHandler != null) {
                mUiHandler.sendEmptyMessage(UI_MSG_DISMISS_PROGRESS);
            }
        }
    }
    /**
     * Re-reads the idle alarm flag (default false when the key is absent) when the local
     * "com.teltario.wellness.sync" broadcast arrives. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.teltario.wellness.sync")) {
                ZenfitSwitchPreference idlePref = (ZenfitSwitchPreference) findPreference("key_idle_alarm_switch");
                // The row is off the screen while no watch is listed (onCreateView), as in onActivityResult.
                if (idlePref == null) return;
                SharedPreferences pref = idlePref.getSharedPreferences();
                boolean idleAlarmEnable = pref.getBoolean("key_idle_alarm_switch", false);
                idlePref.setChecked(idleAlarmEnable);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call below, or every lookup
        // returns null.
        addPreferencesFromResource(R.xml.preferences);

        android.app.ActionBar appActionBar = getActivity().getActionBar();
        if (appActionBar != null) {
            // A color value of zero is fully transparent, so the action bar draws no background of
            // its own.
            appActionBar.setBackgroundDrawable(new ColorDrawable(0));
        }

        // Connected here and disconnected in onDestroy; the idle alarm switch pushes its setting
        // through this connection.
        mWearDataLayerManager = new WearDataLayerManager( getActivity());
        mWearDataLayerManager.connect();

        mProfileObserver = new ProfileObserver();
        mProfileRepository = FitnessRepositories.getProfileRepository();
        // The observer reloads the profile units whenever the profile content changes.
        registerProfileObserver();

        IntentFilter filter = null;
        filter = new IntentFilter("com.teltario.wellness.sync");
        mLocalBroadcastMgr = LocalBroadcastManager.getInstance(getActivity());
        // Unregistered in onDestroy through the same manager.
        mLocalBroadcastMgr.registerReceiver(mReceiver, filter);

        // Both rows are captured here while they are still on the screen, because onCreateView may
        // remove them and later add these same objects back.
        idleAlarmPref = (ZenfitSwitchPreference) findPreference("key_idle_alarm_switch");
        mDailyActivityPref = findPreference( "key_daily_activity_goal");
        // Loads the units asynchronously. If the result arrives before onCreateView sets unitPref,
        // only the fields are updated, and the row picks them up when onCreateView runs.
        getProfileFromDB();
    }

    /**
     * Request code matched in onRequestPermissionsResult for the storage permission request.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    @Override
    public View onCreateView(LayoutInflater inflater ,ViewGroup container ,Bundle savedInstanceState ){
        final View view = super.onCreateView(inflater ,container ,savedInstanceState);
        if( view != null) {
            view.setBackgroundColor(getResources().getColor(android.R.color.background_light));
        }
        // On API 19 and below, the list is pushed down by the status bar height plus the action
        // bar height, so its first rows start below them.
        if (Build.VERSION.SDK_INT <= 19) {
            Context context = getActivity();
            int paddingTop = WellnessUtils.getStatusBarHeight(context);
            paddingTop += WellnessUtils.getActionbarHeight(context);
            if( view != null ) {
                view.setPadding(0, paddingTop, 0, 0);
            }
        }

        // get paired watch if any
        List<DeviceInfo> deviceList = DeviceManager.getAllDeviceList();
        // Two flags decide which rows are visible below: whether this phone itself reports
        // activity support, and whether any listed device has a model value of 1, 2 or 3.
        boolean bIsThisDeviceSupportStepCount = false;
        boolean bIsAnyWatchConnected = false;
        int nThisDeviceId = WellnessUtils.getZenfoneId(getActivity());

        if (null != deviceList) {
            for (DeviceInfo device : deviceList) {
                if (null != device) {
                    // A device entry whose id equals this phone's id describes the phone itself,
                    // and its capability decides step counting support.
                    if( nThisDeviceId == device.getDeviceId()) {                // check self
                        if( DeviceInfo.isDeviceSupportActivity(device.getCapability())) {
                            bIsThisDeviceSupportStepCount = true;
                        }
                    }
                    // Once one such device is found, the model check is skipped for the rest of
                    // the list.
                    if( !bIsAnyWatchConnected ) {                               // check watch
                        int nModel = device.getModel();
                        if( 1 == nModel ||
                            2 == nModel ||
                            3 == nModel ) {
                            bIsAnyWatchConnected = true;
                        }
                    }
                }
            }
        }

        unitPref = (ZenfitPreference) findPreference("units");
        // getDisplayUnits also stores its arguments, so this rewrites the current fields with
        // their own values before formatting them.
        unitPref.setText(getDisplayUnits(currentWeightUnit, currentHeightUnit, currentDistanceUnit, currentTemperatureUnit));
        unitPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), UnitsActivity.class);
                // Snapshot of the current units in the index order UnitsActivity expects; the
                // result comes back in onActivityResult under the same extra key with request code
                // 1001.
                int[] currentUnits = {currentWeightUnit, currentHeightUnit, currentDistanceUnit, currentTemperatureUnit };
                intent.putExtra("com.teltario.wellness.settings.unit", currentUnits);
                startActivityForResult(intent, 1001);
                return true;
            }
        });

        startOfTheWeekPref = (ZenfitPreference) findPreference("start_of_the_week");
        if( startOfTheWeekPref != null ) {
            // Shows the current first day of the week as the row summary.
            startOfTheWeekPref.setText(WellnessUtils.getWeekdayName(WellnessUtils.getFirstDayOfWeek(getActivity())));
            startOfTheWeekPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Dialog index 0 is Saturday, 1 is Sunday and 2 is Monday. Any other stored
                    // first day falls through to index 2, so Monday is preselected. For example, a
                    // stored Sunday checks item 1.
                    CharSequence[] options = {
                            WellnessUtils.getWeekdayName(Calendar.SATURDAY),
                            WellnessUtils.getWeekdayName(Calendar.SUNDAY),
                            WellnessUtils.getWeekdayName(Calendar.MONDAY)};
                    int nFirstDayOfWeek = WellnessUtils.getFirstDayOfWeek(getActivity());
                    int nCheckedItem = 0;
                    if (nFirstDayOfWeek == Calendar.SATURDAY) {
                        nCheckedItem = 0;
                    } else if (nFirstDayOfWeek == Calendar.SUNDAY) {
                        nCheckedItem = 1;
                    } else {
                        nCheckedItem = 2;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Copied into a final variable so the click listener can compare the tapped
                    // index with the preselected one.
                    final int i = nCheckedItem;
                    builder.setCancelable(true) // Cancelable
                            .setSingleChoiceItems(options, nCheckedItem, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Tapping the item that is already checked only closes the dialog and
                            // writes nothing.
                            if (i == id) {
                                Log.d(TAG, "the same start of week was selected.");
                                dialog.dismiss();
                            } else {
                                // Maps the tapped index back to a Calendar day, stores it and
                                // refreshes the summary; for example, tapping index 2 while Sunday
                                // was preselected stores MONDAY.
                                int nPreferDay = Calendar.SATURDAY;
                                if (id == 0) {
                                    nPreferDay = Calendar.SATURDAY;
                                } else if (id == 1) {
                                    nPreferDay = Calendar.SUNDAY;
                                } else {
                                    nPreferDay = Calendar.MONDAY;
                                }
                                WellnessUtils.setPreferStartOfWeek(getActivity(), nPreferDay);
                                startOfTheWeekPref.setText(WellnessUtils.getWeekdayName(nPreferDay));
                                Log.d(TAG, "Preferred start of week: " + nPreferDay);
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.show();
                    return true;
                }
            });
        }
        if ( idleAlarmPref != null) {
            SharedPreferences pref = idleAlarmPref.getSharedPreferences();
            // The switch reflects the stored flag and is off when the key is absent.
            boolean idleAlarmEnable = pref.getBoolean("key_idle_alarm_switch", false);
            idleAlarmPref.setChecked(idleAlarmEnable);
            idleAlarmPref.setSwitchClickListener(new ZenfitSwitchPreference.SwitchPlusClickListener() {
                @Override
                public void onCheckedChanged(Switch buttonView, boolean isChecked) {
                    // Toggling the switch pushes the idle alarm setting through the wear data
                    // connection opened in onCreate.
                    mWearDataLayerManager.setIdleAlarm(getActivity());
                }

                @Override
                public void onClick(View view) {
                    // Clicking the row outside the switch opens the idle alarm screen; an OK
                    // result makes onActivityResult re-read the flag.
                    Intent intent = new Intent();
                    intent.setClass( getActivity(), com.teltario.wellness.settings.IdleAlarmActivity.class);
                    startActivityForResult(intent, 1002);
                }
            });
        }

        // The Google Fit row only launches its screen here; onStart sets its connected or
        // disconnected text.
        gfitPref = (ZenfitPreference) findPreference("google_fit");
        if( gfitPref != null ) {
            gfitPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setClass( getActivity(), GoogleFitActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        Preference aboutPref = findPreference("about");
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
                return true;
            }
        });

        SwitchPreference countStepsPref = (SwitchPreference) findPreference("key_count_step_switch");
        if ( countStepsPref != null) {
            SharedPreferences pref = countStepsPref.getSharedPreferences();
            // Step counting defaults to on when the key is absent, unlike the idle alarm switch.
            boolean enableCountSteps =  pref.getBoolean( "key_count_step_switch", true);
            countStepsPref.setChecked(enableCountSteps);
            countStepsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Writes the new value to the default shared preferences; returning true lets
                    // the switch accept and show the change.
                    setPreferenceStepCountEnabling( getActivity(), (boolean)newValue);
                    return true;
                }
            });
        }

        if(mDailyActivityPref != null){
            mDailyActivityPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The progress dialog stays up until the repository callback dismisses it; a
                    // null repository dismisses it at once.
                    showProgress(true);
                    ActivityRepository aRepo = FitnessRepositories.getActivityRepository();
                    if (aRepo != null) {
                        // The unqualified hashCode here is the click listener's own and serves as
                        // the request code; the callback does not check it.
                        aRepo.getLastActivityGoal(getActivity(), hashCode(), new ActivityRepository.GetActivityGoalCallback() {
                            @Override
                            public void onActivityGoalCallback(int requestCode, ArrayList<ActivityGoalInfo> goalInfoList) {
                                showProgress(false);
                                ActivityGoalInfo goalInfo = null;
                                // Only the first goal in the list is used; an empty or null list
                                // closes the dialog and opens nothing.
                                if ((goalInfoList != null) && (goalInfoList.size() > 0))
                                    goalInfo = goalInfoList.get(0);
                                if(goalInfo != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("latestGoalType", goalInfo.getType());
                                    bundle.putInt("latestGoalValue", goalInfo.getGoalValue());
                                    // Passes the current distance unit along with the latest goal
                                    // type and value.
                                    bundle.putInt("distanceUnit", currentDistanceUnit);
                                    Intent intent = new Intent();
                                    intent.setClass(getActivity(), ActivityGoalSetupActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            }
                        });
                    }else{
                        showProgress(false);
                    }
                    return true;
                }
            });
        }

        //add Google Fit preference only if the feature is supported.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if( !GFitUtils.isSupportGoogleFit(getActivity()) && gfitPref != null ) {
            // Rows are removed only from the screen root; the field references remain, so later
            // code can still test them or add them back.
            preferenceScreen.removePreference(gfitPref);
        }
        //add Step Count preference only if the device support step count.
        if( !bIsThisDeviceSupportStepCount && countStepsPref != null ) {
            preferenceScreen.removePreference(countStepsPref);
        }
        //add Daily Activity Goal preference only if there is a watch or the device supports step count
        Preference dailyActivityPref = findPreference("key_daily_activity_goal");
        // dailyActivityPref shows whether the row is on the screen right now, while the field
        // holds the object captured in onCreate. The row stays when a watch is listed or when the
        // phone counts steps.
        if( mDailyActivityPref != null ) {
            if (!bIsAnyWatchConnected && !bIsThisDeviceSupportStepCount) {
                if (dailyActivityPref != null) {
                    preferenceScreen.removePreference(mDailyActivityPref);
                }
            } else {
                if (dailyActivityPref == null){
                    preferenceScreen.addPreference(mDailyActivityPref);
                }
            }
        }
        ZenfitSwitchPreference idlePref = (ZenfitSwitchPreference) preferenceScreen.findPreference("key_idle_alarm_switch");
        // The idle alarm row follows the same pattern: it is shown only when a watch is listed,
        // and it is added back from the field when it is missing.
        if (!bIsAnyWatchConnected) {
            //remove
            if( idleAlarmPref != null && idlePref != null ){
                preferenceScreen.removePreference(idleAlarmPref);
                Log.d(TAG, "removed idle alarm preference.");
            }
        } else {
            //add
            if( idleAlarmPref != null && idlePref == null ){
                preferenceScreen.addPreference(idleAlarmPref);
                Log.d(TAG, "Added idle alarm preference.");
            }
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            //For UnitsActivity
            if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    int[] units = bundle.getIntArray("com.teltario.wellness.settings.unit");
                    // Request 1001 returns an array of at least four indexes in weight, height,
                    // distance and temperature order. getDisplayUnits also stores them in the
                    // current fields, so the next launch of the units screen starts from them.
                    if (units != null && units.length >= 4) {
                        String displayUnit = getDisplayUnits(units[0], units[1], units[2], units[3]);
                        unitPref.setText(displayUnit);
                    }
                }
            }
        } else if (requestCode == 1002) {
            //For IdleAlarmActivity
            if (resultCode == Activity.RESULT_OK) {
                // Request 1002 returns from IdleAlarmActivity; on OK, the switch re-reads the
                // stored flag, which may have changed there.
                ZenfitSwitchPreference idlePref = (ZenfitSwitchPreference) findPreference("key_idle_alarm_switch");
                if( idlePref != null ){
                    SharedPreferences pref = idlePref.getSharedPreferences();
                    boolean idleAlarmEnable = pref.getBoolean("key_idle_alarm_switch", false);
                    idlePref.setChecked( idleAlarmEnable );
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh main-looper handler on each start, replacing the one that onPause cleared.
        mUiHandler = new UiHandler();

        // Google Fit support and connection are checked on a worker thread, and the row text is
        // then set on the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean supportGfit = GFitUtils.isSupportGoogleFit(getActivity());
                final boolean connected = supportGfit && ClientManager.isConnectAvailable(getActivity());

                // A one-off main-looper handler; it does not inspect the message code, and the
                // message only carries the work to the main thread.
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (supportGfit && gfitPref != null) {
                            // On unsupported devices the text is left unchanged; in that case
                            // onCreateView has already removed the row from the screen.
                            gfitPref.setText(connected ? R.string.text_connected : R.string.text_disconnect);
                        }
                    }
                }.sendEmptyMessage(999);
            }
        }).start();
    }

    @Override
    public void onPause() {
        if(mUiHandler!= null) {
            // Drops any queued show or dismiss messages. After this, showProgress calls from other
            // threads are ignored until onStart makes a new handler.
            mUiHandler.removeCallbacksAndMessages(null);
            mUiHandler = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the profile observer, the sync receiver and the wear connection that onCreate
        // set up.
        unregisterProfileObserver();
        mLocalBroadcastMgr.unregisterReceiver(mReceiver);
        mWearDataLayerManager.disconnect();
    }

    /* Show Rating Dialog */
    private void CreateRatingDialog() {
        // Builds a dialog from the encourage layout; the positive button opens the store listing
        // and the negative button only cancels.
        View encourage_us_layout = View.inflate(getActivity(), R.layout.dialog_encourage_us, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.encourage_us_title));
        builder.setView(encourage_us_layout).setCancelable(true) // Cancelable
                .setPositiveButton(getString(R.string.encourage_dialog_rate_now), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        rateOnoMarket();
                    }
                }).setNegativeButton(getString(R.string.encourage_us_cancel), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void rateOnoMarket() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Targets this package's store listing through a market scheme URI.
        intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
        if (hasLoginGoogleAccount(getActivity())) {
            // When a Google account is on the device, a HudToastAnimation runnable is posted to
            // run 1700 ms later on this thread's looper.
            new Handler().postDelayed(new HudToastAnimation(getActivity()), 1700);
        }

        try {
            startActivity(intent);
        } catch (Exception e) {
            // Reached when no activity handles the market scheme; it logs the failure and shows a
            // short toast.
            Log.e(TAG, "Unable to rate on Market: No activity available for this action!");
            Toast.makeText( getActivity(), R.string.msg_no_available_activity, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean hasLoginGoogleAccount(Context context) {
        final AccountManager am = AccountManager.get(context);
        // Counts only accounts of type com.google; any one account makes the result true.
        final Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE_GOOGLE);

        return (accounts.length > 0) ? true : false;
    }

    /**
     * Stores the four indexes in the current fields, then joins the matching unit titles with
     * comma separators. Index 0 picks the first unit of each pair, 1 the second, and any other
     * value skips that part. For weight 0, height 1, distance 1 and temperature 0, the result is
     * the kg, inches and miles titles, each followed by a comma and a space, then °C. Titles are
     * added only while the fragment is attached, so a call made while detached returns an empty
     * string but still updates the fields.
     */
    private String getDisplayUnits(int unit_weight, int unit_height, int unit_distance, int unit_temperature) {
        currentWeightUnit = unit_weight;
        currentHeightUnit = unit_height;
        currentDistanceUnit = unit_distance;
        currentTemperatureUnit = unit_temperature;

        StringBuilder sb = new StringBuilder();
        switch (unit_weight) {
            case 0:
                if (isAdded()) {
                    sb.append(getResources().getString(R.string.unit_kg_title)).append(", ");
                }
                break;
            case 1:
                if (isAdded()) {
                    sb.append(getResources().getString(R.string.unit_lbs_title)).append(", ");
                }
                break;
            default:
                break;
        }

        switch (unit_height) {
            case 0:
                if (isAdded()) {
                    sb.append(getResources().getString(R.string.unit_cm_title)).append(", ");
                }
                break;
            case 1:
                if (isAdded()) {
                    sb.append(getResources().getString(R.string.unit_inches_title)).append(", ");
                }
                break;
            default:
                break;
        }

        switch (unit_distance) {
            case 0:
                if (isAdded()) {
                    sb.append(getResources().getString(R.string.unit_km_title)).append(", ");
                }
                break;
            case 1:
                if (isAdded()) {
                    sb.append(getResources().getString(R.string.unit_miles_title)).append(", ");
                }
                break;
            default:
                break;
        }

        switch( unit_temperature ){
            case 0:
                if (isAdded()) {
                    // Temperature comes last and adds no separator, so when its index is unknown
                    // the string ends with a comma and a space.
                    sb.append("\u00B0").append("C");
                }
                break;
            case 1:
                if (isAdded()) {
                    sb.append("\u00B0").append("F");
                }
                break;
            default:
                break;
        }
        return sb.toString();
    }

    private void getProfileFromDB() {
        // Asks the repository for the profile. The callback copies the weight, height and distance
        // units from it, takes the temperature unit from the weather preference and refreshes the
        // units row. Called from onCreate and on every profile change.
        mProfileRepository.getProfile(getActivity(), DATABASE_REQUEST, new ProfileRepository.GetProfileCallback() {
            @Override
            public void onProfileLoaded(int requestCode, Profile profile) {
                // A null profile or a different request code leaves all unit fields as they were.
                if (requestCode == DATABASE_REQUEST && profile != null) {
                    currentWeightUnit = profile.getWeight_unit();
                    currentHeightUnit = profile.getHeight_unit();
                    currentDistanceUnit = profile.getDistance_unit();
                    currentTemperatureUnit = WeatherPreference.getUnit(getActivity());
                    if (unitPref != null) {
                        unitPref.setText(getDisplayUnits(currentWeightUnit, currentHeightUnit, currentDistanceUnit, currentTemperatureUnit));
                    } else {
                        Log.e(TAG, "unitPref == null!!");
                    }
                }
            }
        });
    }

    class ProfileObserver extends ContentObserver {
        public ProfileObserver() {
            // A Handler with no looper argument binds to the looper of the thread that constructs
            // it, here the thread running onCreate, so onChange is delivered there.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            getProfileFromDB();
        }
    }

    private void registerProfileObserver() {
        Uri uri = Uri.parse("content://com.teltario.wellness.provider/profile/#");
        // Descendants are included, so changes below this URI also reach the observer.
        getActivity().getContentResolver().registerContentObserver(uri, true, mProfileObserver);
    }

    private void unregisterProfileObserver() {
        getActivity().getContentResolver().unregisterContentObserver( mProfileObserver );
    }

    /**
     * Runs the database copy off the main thread and hands the result to sendMail on the main
     * thread; a null result sends nothing.
     */
    private class AttachmentTask extends AsyncTask<Void, Void, File> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected File doInBackground(Void... params) {
            return getAttachmentFile();
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);

            sendMail(result);
        }
    }

    private void startMailTask() {
        if(mAttachmentTask != null) {
            // cancel(true) stops the earlier task's onPostExecute from running, so only the newest
            // task opens the share chooser.
            mAttachmentTask.cancel( true );
        }
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        mAttachmentTask = new AttachmentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private File getAttachmentFile() {
        String fullFileName = copyWellnessDB();
        // An empty path from the copy means failure and becomes null.
        return TextUtils.isEmpty(fullFileName) ? null : new File(fullFileName);
    }

    private void sendMail(File file) {
        if (file == null) return;
        final String[] tos = null;
        final String body = getString(R.string.bug_report_email_body);
        final String subj = getString(R.string.bug_report_email_subject);

        Intent intent = new Intent(Intent.ACTION_SEND);
        // Attaches the copy by file URI with a generic binary type. The chooser lets the user pick
        // the sending app, and any launch failure is only printed.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_EMAIL, tos);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subj);
        intent.setType("application/octet-stream");
        try {
            startActivity(Intent.createChooser(intent, getString( R.string.bug_report_share)));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public String copyWellnessDB() {
        try {
            // ShareUtils supplies the backup target; without one, nothing is copied and an empty
            // path is returned.
            File backupDB = ShareUtils.getBakcupDBFile( null, true, ShareUtils.getVersionCode( getActivity()));
            if( backupDB == null ) return "";

            // The source is the app's own database file under its data directory; if that file is
            // missing, an empty path is returned as well.
            String currentDBPath = Environment.getDataDirectory() + "//data//" + getActivity().getPackageName() + "//databases//" + "asus_wellness.db";
            File currentDB = new File(currentDBPath);
            if( !currentDB.exists() ) return "";

            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = new FileInputStream(currentDB).getChannel();
                dst = new FileOutputStream(backupDB).getChannel();
                // Copies the whole source, src.size() bytes from position 0, into the backup file.
                dst.transferFrom( src, 0, src.size());
            } finally {
                // The nested finally closes dst even when closing src throws.
                try {
                    if (src != null) src.close();
                } finally {
                    if (dst != null) dst.close();
                }
            }

            return backupDB.getPath();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception has been printed; getAttachmentFile treats the empty
        // string as failure.
        return "";
    }

    private void dynamicInitBugReport() {
        Preference bugPref = findPreference( "bug_report");
        Settings.Global.getInt(getActivity().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        // Removes the bug report row from the screen when it exists.
        if( bugPref != null ) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            preferenceScreen.removePreference( bugPref );
        }
    }

    /**
     * Entry point of the bug report: it starts the mail task when storage write access is granted.
     * Otherwise it requests the permission, or, after an earlier denial where the system shows no
     * rationale, it offers the app details settings screen. For example, a first click with no
     * grant asks the system; a denial sets isDenyClicked; and a later click with no rationale
     * shown opens the OK dialog instead. Relies on the fragment's API 23 permission calls.
     */
    @TargetApi(23)
    final void checkPermissionWrapper()  {
        List<String> permissionsNeeded = new ArrayList<>();
        List<String> permissionsList = new ArrayList<>();
        // permissionsList gets the permission whenever it is not granted, while permissionsNeeded
        // gets a readable name only when addPermission reports that no rationale is needed.
        if (!addPermission(permissionsList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsNeeded.add("Write External Storage");
        }

        // An empty permissionsList means the permission is already held.
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                // The message lists every readable name, separated by commas; with one entry it
                // reads just that name.
                String message = "You need to grant access to " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++) {
                    message = message + ", " + permissionsNeeded.get(i);
                }
                if( isDenyClicked ) {
                    showMessageOKCancel( message,new DialogInterface.OnClickListener() {

                        @TargetApi(23)
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK opens this app's details screen in system settings, where the
                            // permission can be switched on by hand.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
                } else {
                    requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
            } else {
                // When a rationale should be shown, the request is simply repeated.
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        } else {
            // Already has permission, start Mail task
            startMailTask();
        }
    }

    /**
     * Adds the permission to the list when it is not granted, and returns false only in that case
     * and when the system says no rationale should be shown. A granted permission returns true
     * without touching the list.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
                return false;
        }
        return true;
    }
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // Cancel has no listener and only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getResources().getString(android.R.string.ok), okListener)
                .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                .create()
                .show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Pairs each requested permission with its result by index.
                Map<String, Integer> perms = new HashMap<>();
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Check for WRITE_EXTERNAL_STORAGE; missing when the request was interrupted
                Integer writeResult = perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (writeResult != null && writeResult == PackageManager.PERMISSION_GRANTED) {
                    startMailTask();
                } else {
                    // Permission Denied
                    isDenyClicked = true;
                    // The flag set above lets checkPermissionWrapper switch to the settings dialog
                    // on a later click.
                    Toast.makeText(getActivity(),"Need set permission enalbed for using bug report feature",Toast.LENGTH_SHORT).show();

                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Bound to the main looper, so showProgress, re-entered from here, runs its show or dismiss
     * directly; unknown codes are ignored.
     */
    private class UiHandler extends Handler {
        public UiHandler() {
            super(Looper.getMainLooper());
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UI_MSG_SHOW_PROGRESS:
                    showProgress(true);
                    break;
                case UI_MSG_DISMISS_PROGRESS:
                    showProgress(false);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Writes the step count flag to the default shared preferences asynchronously with apply; a
     * null context, preferences object or editor skips the write.
     */
    private void setPreferenceStepCountEnabling(Context context, boolean value ){
        if( context == null ) return;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
        if( pref == null ) return;
        SharedPreferences.Editor editor = pref.edit();
        if( editor == null ) return;
        editor.putBoolean("key_count_step_switch", value).apply();

    }
}
