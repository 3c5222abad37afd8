/*
 * Runs the app's main screen: it applies the theme, hosts a hub fragment and a settings fragment
 * that are swapped in one container, and keeps the action bar title, colors, menu and device
 * spinner matched to whichever is shown. The device list is loaded on a worker thread in onStart
 * and again whenever the device observer reports a change. The result is posted through mUIHandler
 * to the main looper, where it fills the spinner adapter and selects the current device.
 * mUIHandler exists only between onStart and onStop, so results that arrive after onStop are
 * dropped. While a database migration runs, a non-cancelable progress dialog stays up until
 * onMigrationFinished. Bug reports go through UserVoice, after a delay when watch logs are
 * requested first.
 */
package com.teltario.wellness;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.database.WellnessMigration;
import com.teltario.wellness.database.ZenfitDatabaseHelper;
import com.teltario.wellness.devicemgr.DeviceLayer;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.devicemgr.wear.WearDataLayerManager;
import com.teltario.wellness.ga.GaPreference;
import com.teltario.wellness.ga.GaTrackerHelper;
import com.teltario.wellness.gfit.GFitSyncService;
import com.teltario.wellness.gfit.SyncHelper;
import com.teltario.wellness.hub.HubFragment;
import com.teltario.wellness.profile.ProfileActivity;
import com.teltario.wellness.settings.SettingsFragment;
import com.teltario.wellness.settings.UserVoiceConfig;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.MainActionbar;
import com.teltario.wellness.widget.ZenfitProgressDialog;
import com.teltario.wellness.widget.drawer.DrawerController;
import com.uservoice.uservoicesdk.NewConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the migration observer so that, once registered in onCreate, the migration helper can
 * call onMigrationFinished to close the blocking progress dialog.
 */
public class MainActivity extends Activity implements WellnessMigration.MigrationObserver
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Preference file and key for the greeting flag. onStop sets the flag to true each time the
     * activity stops, unless a migration is still running.
     */
    private static final String PREF_NAME = "pref_tips";
    private static final String KEY_HAS_SHOWN_GREETING_MSG = "has_shown_greeting_msg";

    /**
     * Used as both the preference file name and the key inside it when the selected device id is
     * saved in onStop.
     */
    public static final String PREF_DEVICE = "pref_last_device";
    public static final String PREF_AVATAR = "pref_avatar";
    public static final String PREF_AVATAR_IS_MALE = "pref_avatar_is_male";

    /**
     * Bundle key that holds the ordinal of the fragment type shown when state is saved.
     */
    private static final String STATE_FRAGMENT_TYPE = "STATE_FRAGMENT_TYPE";
    /**
     * Static, so one lock is shared by every instance of this activity. It guards the scan that
     * reassigns mDeviceList and the main-thread copy of that list into the adapter.
     */
    private static final Object mDeviceListLocker = new Object();

    private MainActionbar mActionbar = null;
    private DeviceAdapter mDeviceAdapter = null;

    /**
     * Assigned on a worker thread under mDeviceListLocker. It is read by getIndexFromDeviceList,
     * by the adapter refresh and by checkAndUpdateGa.
     */
    private List<DeviceInfo> mDeviceList = null;

    /**
     * Changed only through selectDevice, which compares by reference. The dropdown highlight and
     * the spinner index compare by device id instead.
     */
    private DeviceInfo mCurrentDevice = null;
    /**
     * Filled asynchronously by getProfile and passed to ProfileActivity. It is still null if the
     * profile has not loaded when the menu item is tapped.
     */
    private Profile mProfile = null;

    /**
     * Main-looper handler for posting device-list results from worker threads. It is created in
     * onStart and cleared in onStop, so a null value means results are discarded.
     */
    private Handler mUIHandler = null;

    /**
     * Blue backs the hub screen and white backs the settings screen. Both must exist before
     * initActionbar runs.
     */
    private Drawable mActionBarDrawableBlue = null;
    private Drawable mActionBarDrawableWhite = null;

    /**
     * Created only when onCreate decides a migration dialog is needed. It is set to null again
     * once the migration finishes.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Stays null until the first switchFragment call. switchFragment treats null as "nothing shown
     * yet" and always runs a transaction in that case.
     */
    private DrawerController.DRAWER_ITEM_TYPE mCurrentFragmentType = null;

    private Handler mUiHandler = null;

    /**
     * Created lazily by showReportBugProgress the first time it is needed.
     */
    private ProgressDialog mReportBugProgressDialog = null;

    /**
     * Message code that UiHandler handles by closing the wait dialog and sending the bug report.
     */
    private final int UI_MSG_ENTER_USER_VOICE_REPORT_BUG = 0x2711;
    /**
     * Time in milliseconds to wait after asking connected watches for their logs before the bug
     * report opens.
     */
    private final int ENTER_USER_VOICE_REPORT_BUG_DELAY = 5000;

    /**
     * Created and connected in onCreate, disconnected in onDestroy. The report-bug menu item needs
     * it to request watch logs.
     */
    private WearDataLayerManager mWearDataLayerManager;

    /**
     * Sets the theme before super.onCreate and setContentView so the window and views are built
     * with it. Below API 21 the Holo theme is used. From API 21 on, translucent status is cleared
     * and system-bar drawing is enabled, which setStatusBarColor needs to take effect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT < 21) {
            setTheme(R.style.MainActivityThemeHolo);
        } else {
            setTheme(R.style.MainActivityTheme);
            Window window = getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.status_bar));
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The drawables are built before initActionbar because it applies the blue one right away.
        mActionBarDrawableBlue = new ColorDrawable(getResources().getColor(R.color.status_bar));
        mActionBarDrawableWhite = new ColorDrawable(0xffffffff);
        initActionbar();
        // Shows the hub first. mCurrentFragmentType is still null here, so switchFragment always
        // commits.
        selectListItem(DrawerController.DRAWER_ITEM_TYPE.HUB);
        GaTrackerHelper.init(this);
        GaTrackerHelper.registerContentObserver(this);
        // Sync checks run off the main thread. An unfinished earlier full sync is restarted first,
        // and a regular sync is always started after it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(SyncHelper.isLastFullSyncUnFinish(MainActivity.this)) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, GFitSyncService.class);
                    intent.setAction("com.teltario.wellness.gfit.action_full_sync");
                    startService(intent);
                }
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, GFitSyncService.class);
                intent.setAction("com.teltario.wellness.gfit.action_regular_sync");
                startService(intent);
            }
        }).start();

        // Decides whether to block the UI with a dialog. A migration already running always shows
        // it. If migration has not finished, the upgrade is started here on the main thread, and
        // the dialog is shown when the stored version is above 2, or when it is 2 or lower and the
        // v2 device-table step is done. For example, version 3 shows the dialog, while version 2
        // without the device-table step does not.
        boolean bShowCursor = false;
        if(WellnessMigration.isMigrationOngoing())
        {
            bShowCursor = true;
        }
        else if(!WellnessMigration.isWellnessMigrationFinished(this))
        {
            ZenfitDatabaseHelper mZenfitDbHelper = ZenfitDatabaseHelper.getInstance(this);
            SQLiteDatabase db = mZenfitDbHelper.getWritableDatabase();
            WellnessMigration.upgradeWellnessToZenfit(db, this);

            int version = WellnessMigration.getMigrationDbVersion(this);
            if ( version > 2 ||
                (version <= 2 && WellnessMigration.isDeviceTableMigrationDoneForV2(this)) )
            {
                bShowCursor = true;
            }
        }

        // The observer is registered before the dialog is shown so onMigrationFinished can close
        // it. Setting it non-cancelable keeps the user from dismissing it with back.
        if (bShowCursor)
        {
            mProgressDialog = new ZenfitProgressDialog(this, R.style.Style_Account_ProgressDialog);
            mProgressDialog.setCancelable(false);
            WellnessMigration.registerMigrationObserver(this);
            showProgress(true);
        }

        mWearDataLayerManager = new WearDataLayerManager(this);
        mWearDataLayerManager.connect();

        Log.i(TAG, String.format("Build config, type: %s, favor: %s, number: %d", "release", "real",
                Integer.valueOf(170900402)));
    }

    /**
     * The handler is created before the worker thread starts so getDeviceList has something to
     * post to. The spinner stays disabled until getDeviceList re-enables it with fresh data.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DeviceManager.connectDevices();
        mUIHandler = new Handler(Looper.getMainLooper());
        if (mActionbar != null) {
            mActionbar.setSpinnerEnable(false);
        }
        // getDeviceList runs first so that checkAndUpdateGa reads the freshly scanned mDeviceList.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getDeviceList();
                getProfile();
                //Checking and updating GA
                checkAndUpdateGa();
            }
        }).start();
        // The batching flag is false while the activity is visible, and onStop sets it back to
        // true.
        setPreferenceBatchingStatus(false);
        // mUiHandler lives from onStart until the next onPause and is recreated in onResume.
        // Clearing it in onPause also cancels a bug report that is still waiting.
        mUiHandler = new UiHandler();
    }

    /**
     * Rebuilds mUiHandler when a pause is followed by a resume without a stop, because onPause
     * sets it to null. The device observer is registered here and removed in onPause, so device
     * changes are handled only while resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mUiHandler == null) {
            mUiHandler = new UiHandler();
        }
        DeviceManager.syncDevices(this);
        verifyPermissions();
        DeviceManager.registerDeviceObserver(mDeviceObserver);
    }

    /**
     * Closes the spinner popup. Clearing mUiHandler also drops any delayed bug-report message or
     * pending show/hide request, so the report never opens after the screen has left the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        DeviceManager.unregisterDeviceObserver(mDeviceObserver);
        if (mActionbar != null)
        {
            mActionbar.dismissSpinner();
        }

        if (mUiHandler != null)
        {
            mUiHandler.removeCallbacksAndMessages(null);
            mUiHandler = null;
        }
        if (mReportBugProgressDialog != null && mReportBugProgressDialog.isShowing())
        {
            mReportBugProgressDialog.dismiss();
        }
    }

    /**
     * Nulling mUIHandler makes any later worker-thread result in getDeviceList or
     * onMigrationFinished skip its UI post. The selected device is saved here so ZenfitApplication
     * can offer it again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
        }
        mUIHandler = null;
        DeviceManager.disconnectDevices();
        saveLastDeviceToPreference();
        if(!WellnessMigration.isMigrationOngoing())
        {
            saveHasShownGreetingMsg(this);
        }
        setPreferenceBatchingStatus(true);
    }

    /**
     * Writes the flag into the default shared preferences. apply() writes it asynchronously.
     */
    private void setPreferenceBatchingStatus(boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean("DEFAULT_PREF_KEY_BATCHING_STATUS", value).apply();
            }
        }
    }

    /**
     * Saves nothing when no fragment has been shown yet, so restore then reads the default of 0.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        if ((savedInstanceState != null) && (mCurrentFragmentType != null))
        {
            savedInstanceState.putInt(STATE_FRAGMENT_TYPE, mCurrentFragmentType.ordinal());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Maps the saved ordinal back to HUB or SETTING, and ignores any other value. Restoring HUB
     * after onCreate has already shown the hub is a no-op, because switchFragment skips a type
     * that is already current.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            int saveDrawerType = savedInstanceState.getInt(STATE_FRAGMENT_TYPE);
            if (saveDrawerType == DrawerController.DRAWER_ITEM_TYPE.HUB.ordinal())
            {
                selectListItem(DrawerController.DRAWER_ITEM_TYPE.HUB);
            }
            else if (saveDrawerType == DrawerController.DRAWER_ITEM_TYPE.SETTING.ordinal())
            {
                selectListItem(DrawerController.DRAWER_ITEM_TYPE.SETTING);
            }
        }
    }

    /**
     * Disconnects the wear data layer connected in onCreate and removes the content observer
     * registered there.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        GaTrackerHelper.unregisterContentObserver();
        mWearDataLayerManager.disconnect();
    }

    /**
     * Home goes back to the hub, profile opens ProfileActivity with the current profile, settings
     * swaps fragments, and help starts UserVoice on first use or refreshes its config on later
     * uses. The call always falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                selectListItem(DrawerController.DRAWER_ITEM_TYPE.HUB);
                break;
            case R.id.profile:
                Intent intent = new Intent();
                intent.setClass(this, ProfileActivity.class);
                intent.putExtra("EXTRA_PROFILE", mProfile);
                startActivity(intent);
                break;
            case R.id.settings:
                selectListItem(DrawerController.DRAWER_ITEM_TYPE.SETTING);
                break;
            case R.id.help:
                NewConfigInterface config = UserVoiceConfig.getConfig(this);
                if (UserVoice.getContext() == null) {
                    UserVoice.init(config, this);
                } else {
                    UserVoice.updateConfig(config);
                }
                UserVoice.launchUserVoice(this);
                break;
            case R.id.report_bug:

                // The call returns false when no watch is connected. In that case the report is
                // sent at once; otherwise it waits for the watch logs.
                boolean hasConnectedWatches = mWearDataLayerManager.requestWearLogcat();
                if (!hasConnectedWatches) {
                    UserVoiceConfig.getConfig(this).sendBugReport();
                } else {
                    // While paused, mUiHandler is null, so the tap has no effect.
                    if (mUiHandler != null) {
                        showReportBugProgress(true);
                        // Dropping any pending message first means repeated taps restart the 5000
                        // ms wait instead of queuing two reports.
                        mUiHandler.removeMessages(UI_MSG_ENTER_USER_VOICE_REPORT_BUG);
                        mUiHandler.sendEmptyMessageDelayed(UI_MSG_ENTER_USER_VOICE_REPORT_BUG, ENTER_USER_VOICE_REPORT_BUG_DELAY);
                    }
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only HUB and SETTING lead to a fragment switch. Other drawer types are ignored.
     */
    private void selectListItem(DrawerController.DRAWER_ITEM_TYPE type)
    {
        switch(type)
        {
            case HUB:
            case SETTING:
                switchFragment(type);
                break;
        }
    }

    /**
     * Returns null for any type other than HUB or SETTING. This does not matter here, because only
     * selectListItem calls switchFragment, and only with those two types.
     */
    private Fragment createFragment(DrawerController.DRAWER_ITEM_TYPE type)
    {
        Fragment fragment = null;
        if (type == DrawerController.DRAWER_ITEM_TYPE.HUB)
        {
            fragment = new HubFragment();
        }
        else if (type == DrawerController.DRAWER_ITEM_TYPE.SETTING)
        {
            fragment = new SettingsFragment();
        }
        return fragment;
    }

    /**
     * A detached fragment reports isAdded() as false. So back performs the default action only
     * while the hub is showing; from settings it returns to the hub first.
     */
    @Override
    public void onBackPressed()
    {
        FragmentManager fm = getFragmentManager();
        Fragment hubFgm = fm.findFragmentByTag(DrawerController.DRAWER_ITEM_TYPE.HUB.name());
        if (hubFgm != null && hubFgm.isAdded())
        {
            super.onBackPressed();
        }
        else
        {
            selectListItem(DrawerController.DRAWER_ITEM_TYPE.HUB);
        }
    }

    /**
     * Fragments are cached in the FragmentManager under their enum name, so each one is created
     * once and then detached and attached rather than rebuilt. The method is synchronized on the
     * activity, the same monitor that checkAndUpdateGa uses.
     */
    private synchronized void switchFragment(DrawerController.DRAWER_ITEM_TYPE type)
    {
        // Asking for the type already shown does nothing.
        if ((mCurrentFragmentType == null) || (type != mCurrentFragmentType))
        {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            Fragment current = null;
            if (mCurrentFragmentType != null)
            {
                current = fm.findFragmentByTag(mCurrentFragmentType.name());
            }

            Fragment next = fm.findFragmentByTag(type.name());
            if (next == null)
            {
                next = createFragment(type);
            }

            // Detach keeps the fragment instance in the manager while its view is torn down.
            if (current != null && current.isDetached() == false)
            {
                transaction = transaction.detach(current);
            }

            // A fragment found by tag is reattached. A new one is added to the container with its
            // type name as tag, so later lookups find it.
            if (next.isDetached())
            {
                transaction = transaction.attach(next);
            }
            else if (next.isAdded() == false)
            {
                transaction = transaction.add(R.id.activity_main_frame, next, type.name());
            }

            transaction.commit();
            // Runs the transaction now, so that isAdded() in onBackPressed and the hub lookup in
            // updateHubPanels see the new state right away.
            fm.executePendingTransactions();

            // The action bar is updated before mCurrentFragmentType changes. The screen name sent
            // is the class name of the fragment now shown.
            setActionBarProperty(type);
            mCurrentFragmentType = type;
            GaTrackerHelper.sendScreenName(GaTrackerHelper.TrackerId.APP_TRACKER, next.getClass().getSimpleName());
        }
    }

    /**
     * Wraps the platform action bar. Picking a spinner row looks up the device at that position
     * and selects it; selectDevice ignores null and the device already current.
     */
    private void initActionbar()
    {
        mActionbar = new MainActionbar(this, getActionBar());
        mDeviceAdapter = new DeviceAdapter();
        mActionbar.setBackgroundDrawable(mActionBarDrawableBlue);
        mActionbar.setSpinnerAdapter(mDeviceAdapter);
        mActionbar.setOnSpinnerSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (mDeviceAdapter != null)
                {
                    DeviceInfo info = (DeviceInfo)mDeviceAdapter.getItem(position);
                    selectDevice(info);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The request code is this class's hash code. The callback ignores responses carrying any
     * other code, and it keeps the previous profile when null is returned.
     */
    private void getProfile()
    {
        ProfileRepository repo = FitnessRepositories.getProfileRepository();
        if (repo != null)
        {
            final int code = MainActivity.class.hashCode();
            repo.getProfile(this, code, new ProfileRepository.GetProfileCallback()
            {
                @Override
                public void onProfileLoaded(int requestCode, Profile profile)
                {
                    Log.i(TAG, "[getProfile], onProfileLoaded request code = " + code + ", return code = " + requestCode);
                    if (requestCode == code)
                    {
                        if (profile != null)
                        {
                            mProfile = profile;
                        }
                        else
                        {
                            Log.w(TAG, "[getProfile], onProfileLoaded , profile is not valid");
                        }
                    }
                }
            });
        }
    }

    /**
     * Called from the onStart worker thread and from the device observer. The scan and list fetch
     * run under the shared lock. A null or empty list posts nothing, so the spinner stays
     * disabled. The device DeviceManager reports as current wins; otherwise ZenfitApplication
     * picks the last one from the list.
     */
    private void getDeviceList()
    {
        Log.d(TAG, "[getDeviceList], get devices start");
        DeviceInfo device = null;
        synchronized (mDeviceListLocker)
        {
            DeviceManager.scanDevices(this);
            mDeviceList = DeviceManager.getAllDeviceList();
        }
        if ((mDeviceList != null) && (mDeviceList.size() > 0))
        {
            device = DeviceManager.getCurrentDeviceInfo();
            if (device == null)
            {
                device = ZenfitApplication.getInstance().getLastDeviceInfo(mDeviceList);
            }
            Log.d(TAG, "[getDeviceList], get devices End");
            // The handler field is copied to a local so a concurrent onStop nulling it cannot
            // cause a null dereference between the check and the post.
            final Handler uiHandler = mUIHandler;
            if (uiHandler != null)
            {
                final DeviceInfo current = device;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        synchronized (mDeviceListLocker)
                        {
                            Log.i(TAG, "[mUIHandler], update device list");
                            // The adapter gets its own copy, so a later scan that reassigns
                            // mDeviceList does not change the rows it is showing.
                            List<DeviceInfo> list = new ArrayList<>();
                            if(((mDeviceAdapter != null) && (mDeviceList != null)) && list != null)
                            {
                                list.addAll(mDeviceList);
                                mDeviceAdapter.setData(list);
                                mDeviceAdapter.notifyDataSetChanged();
                            }
                            // Selecting first means the index lookup below uses the new current
                            // device. A null device keeps the previous selection.
                            selectDevice(current);
                            if (mActionbar != null)
                            {
                                mActionbar.setSpinnerEnable(true);
                                // If the current device is not in the list, the index is -1 and
                                // the spinner position stays as it was.
                                int index = getIndexFromDeviceList(mCurrentDevice);
                                if (index >= 0)
                                {
                                    mActionbar.setSpinnerSelection(index);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Matches by device id, treating null entries as id -1. For example, ids [5, null, 9] with a
     * current id of 9 return 2. With no list or no current device the result is -1.
     */
    private int getIndexFromDeviceList(DeviceInfo current)
    {
        if (mDeviceList != null && current != null)
        {
            long currentId = current.getDeviceId();
            for(int i = 0; i < mDeviceList.size(); i++)
            {
                if(currentId == (mDeviceList.get(i) == null ? -1 : mDeviceList.get(i).getDeviceId()))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Does nothing when no device has been selected. The id goes into the PREF_DEVICE file under
     * the PREF_DEVICE key.
     */
    private void saveLastDeviceToPreference()
    {
        if(mCurrentDevice != null)
        {
            long saveId = mCurrentDevice.getDeviceId();
            SharedPreferences sp = getSharedPreferences(PREF_DEVICE, Context.MODE_PRIVATE);
            if(sp != null)
            {
                sp.edit().putLong(PREF_DEVICE, saveId).apply();
                Log.i(TAG, "[saveLastDeviceToPreference], save id is " + saveId);
            }
        }
    }

    /**
     * The comparison is by reference, so a new object with the same id still triggers a reselect.
     * The choice is pushed to DeviceManager, the dropdown is redrawn to move its highlight, and
     * the hub is asked to reload.
     */
    private void selectDevice(DeviceInfo info)
    {
        if ((info != null) && (info != mCurrentDevice))
        {
            mCurrentDevice = info;
            DeviceManager.setSelectedDevice(this, mCurrentDevice);
            if (mDeviceAdapter != null)
            {
                mDeviceAdapter.notifyDataSetChanged();
            }
            updateHubPanels();
        }
    }

    /**
     * Does nothing until a hub fragment has been created and tagged.
     */
    private void updateHubPanels()
    {
        FragmentManager fm = getFragmentManager();
        HubFragment hubFragment = (HubFragment) fm.findFragmentByTag(DrawerController.DRAWER_ITEM_TYPE.HUB.name());
        if (hubFragment != null)
        {
            hubFragment.retrieveLayoutAndData();
        }
    }

    /**
     * Active only between onResume and onPause. Each change triggers a full rescan through
     * getDeviceList.
     */
    private DeviceLayer.DeviceObserver mDeviceObserver = new DeviceLayer.DeviceObserver()
    {
        @Override
        public void onChanged(Context context)
        {
            Log.i(TAG, "Device changed!");
            getDeviceList();
        }
    };

    /**
     * Starts from the hub-style defaults and overrides them for settings: white background,
     * detail-title color, smaller text, an up arrow and no menu. The hub gets the blue bar, white
     * title, spinner and menu. mShowActionBarMenu is set before invalidateOptionsMenu so the
     * rebuilt menu sees the new value.
     */
    private void setActionBarProperty(DrawerController.DRAWER_ITEM_TYPE type)
    {
        int primaryTextId = R.string.app_name;
        int primaryTextColor = 0xffffffff;
        float primaryTextSize = getResources().getDimension(R.dimen.main_actionbar_title_text_size);
        boolean showSpinner = false;
        boolean showHomeAsUp = false;
        Drawable actionBarDrawable = mActionBarDrawableBlue;

        switch(type)
        {
            case HUB:
                mShowActionBarMenu = true;
                primaryTextId = R.string.drawer_list_hub;
                showSpinner = true;
                break;
            case SETTING:
                mShowActionBarMenu = false;
                primaryTextId = R.string.drawer_list_settings;
                primaryTextColor = getResources().getColor(R.color.detail_page_title);
                primaryTextSize = getResources().getDimension(R.dimen.action_bar_text_size);
                actionBarDrawable = mActionBarDrawableWhite;
                showHomeAsUp = true;
                break;
        }
        invalidateOptionsMenu();
        if (mActionbar != null)
        {
            mActionbar.setPrimaryText(primaryTextId);
            mActionbar.setPrimaryTextColor(primaryTextColor);
            mActionbar.setPrimaryTextSize(primaryTextSize);
            mActionbar.setBackgroundDrawable(actionBarDrawable);
            mActionbar.setSpinnerVisibility(showSpinner);
            mActionbar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    /**
     * Spinner adapter with its own list field, which shadows the activity's mDeviceList. setData
     * replaces it, and callers must notify afterwards.
     */
    class DeviceAdapter extends BaseAdapter
    {
        private List<DeviceInfo> mDeviceList = null;
        public void setData(List<DeviceInfo> data)
        {
            mDeviceList = data;
        }

        @Override
        public int getCount()
        {
            return (mDeviceList != null) ? mDeviceList.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns null past the end. For example, with 2 devices, position 2 gives null, and
            // callers treat that as no device.
            return (mDeviceList != null && mDeviceList.size() > position) ? mDeviceList.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            // The row position doubles as the item id.
            return position;
        }

        /**
         * Builds a new collapsed spinner row each time: the device name followed by an arrow image
         * with an 8 dp start margin.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // view's root ,set a LinearLayout
            LinearLayout linear = new LinearLayout(MainActivity.this);
            linear.setOrientation(LinearLayout.HORIZONTAL);
            linear.setGravity(Gravity.CENTER_VERTICAL);

            // Converts 8 dp to pixels for the current display density and rounds to a whole pixel.
            int dp_8 = Math.round(WellnessUtils.convertDpToPx(getResources().getDisplayMetrics(),
                    8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(MainActivity.this);
            textView.setTypeface(WellnessUtils.FONT_ROBOTO_MEDIUM);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTextColor(Color.parseColor("#ffffff"));
            textView.setLayoutParams(lp);
            linear.addView(textView);

            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp1.setMarginStart(dp_8);
            ImageView image = new ImageView(MainActivity.this);
            image.setImageResource(R.drawable.main_actionbar_spinner_selector);
            image.setLayoutParams(lp1);
            linear.addView(image);

            DeviceInfo info = (DeviceInfo)getItem(position);
            textView.setText(info != null ? info.getName() : "");
            return linear;
        }

        /**
         * Reuses convertView only when it is already a TextView, and otherwise inflates the row
         * layout, whose root is cast to TextView below. The row whose id matches the current
         * device gets the filled background and white text. Other rows are transparent with
         * colored text. A null item leaves the view unchanged.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            int bgColor = Color.TRANSPARENT;
            if(convertView == null || !(convertView instanceof TextView))
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_device_dropdown_list_item, parent, false);

            DeviceInfo info = (DeviceInfo)getItem(position);
            if(info != null)
            {
                String name = info.getName();
                boolean isCurrent = ((mCurrentDevice != null) && (info.getDeviceId() == mCurrentDevice.getDeviceId()));
                if(isCurrent)
                {
                    bgColor = Color.parseColor("#2fbab0");
                }
                int i = isCurrent ? Color.parseColor("#ffffff") : Color.parseColor("#2fbab0");

                TextView tv = ((TextView)convertView);
                tv.setText(name);
                tv.setTextColor(i);
                tv.setBackgroundColor(bgColor);
            }

            return convertView;
        }
    }

    /**
     * Set by setActionBarProperty and read when the menu is rebuilt after invalidateOptionsMenu.
     */
    private boolean mShowActionBarMenu = true;
    /**
     * Inflates the menu only for the hub. Returning true keeps the menu displayed, empty on the
     * settings screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (mShowActionBarMenu)
        {
            getMenuInflater().inflate(R.menu.settings_menu, menu);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on each resume. It collects the listed permissions not yet granted and hands them to
     * grantPermissions only when at least one is missing.
     */
    private void verifyPermissions()
    {
        final String[] permissions = {Manifest.permission.BODY_SENSORS, Manifest.permission.WAKE_LOCK};

        List<String> nongrantedPermissions = new ArrayList<String>();

        for (String permission : permissions)
        {
            if (!checkPermisson(permission))
            {
                nongrantedPermissions.add(permission);
            }
        }

        if (nongrantedPermissions.size() > 0)
        {
            grantPermissions(nongrantedPermissions);
        }
    }

    /**
     * True only when ContextCompat reports the permission as granted.
     */
    private boolean checkPermisson(String permission)
    {
        boolean granted = false;
        if ((ContextCompat.checkSelfPermission(this,permission)) == PackageManager.PERMISSION_GRANTED)
        {
            Log.d(TAG, "has permission: " + permission);
            granted = true;
        }

        return granted;
    }

    /**
     * For each missing permission, logs whether the platform says a rationale should be shown. No
     * permission request is issued in this method.
     */
    private void grantPermissions(List<String> permissions)
    {
        for (String permission : permissions)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                Log.d(TAG, "show permisson UI: " + permission);
            }
            else
            {
                Log.d(TAG, "Disable that feature or fall back: " + permission);
            }
        }
    }

    /**
     * Always unregisters and closes the dialog. The completion message is skipped when the
     * activity is stopped (mUIHandler is null) or when isNeededDbMigration reports false.
     * Otherwise the message and the hub reload are posted to the main looper.
     */
    @Override
    public void onMigrationFinished()
    {
        Log.i(TAG, "[onMigrationFinished] Wellness DB has migrated!");
        WellnessMigration.unregisterMigrationObserver(this);
        showProgress(false);
        mProgressDialog = null;

        if (mUIHandler == null)
        {
            return;
        }

        if(!WellnessMigration.isNeededDbMigration(this))
        {
            return;
        }

        mUIHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Resources res = getResources();
                if (res != null)
                {
                    String strMsg = res.getString(R.string.dialog_body_migration_complete, res.getString(R.string.app_name));
                    Log.i(TAG, "[onMigrationFinished], notify user that migration has finished.");
                    // Wraps the activity in a named style so the dialog takes its look from that
                    // style rather than from the activity theme.
                    Context ctw = new ContextThemeWrapper(MainActivity.this, R.style.AsusWellnessBaseTheme);
                    AlertDialog dialog = new AlertDialog.Builder(ctw)
                        .setMessage(strMsg)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                    dialog.show();
                    updateHubPanels();
                }
            }
        });
    }

    /**
     * Progress updates are ignored; the dialog just stays up until onMigrationFinished.
     */
    @Override
    public void onProgressChanged(int progress)
    {
    }

    /**
     * Checks the showing state so show and dismiss are never repeated. Does nothing when no dialog
     * was created.
     */
    private void showProgress(boolean show)
    {
        if (mProgressDialog != null)
        {
            if (show && !mProgressDialog.isShowing())
            {
                mProgressDialog.show();
            }
            else if (!show && mProgressDialog.isShowing())
            {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Returns false until saveHasShownGreetingMsg has run at least once.
     */
    public static boolean hasShownGreetingMsg(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return (sp != null && sp.getBoolean(KEY_HAS_SHOWN_GREETING_MSG, false));
    }

    public static void saveHasShownGreetingMsg(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp != null ? sp.edit() : null;
        if (editor != null)
        {
            editor.putBoolean(KEY_HAS_SHOWN_GREETING_MSG, true).apply();
        }
    }

    /**
     * Runs on the onStart worker thread after getDeviceList has filled mDeviceList, and only when
     * GaPreference says an update is due. The timestamp is written with the same "now" after all
     * the tracker updates, so the next update waits a full interval from this one.
     */
    private synchronized void checkAndUpdateGa()
    {
        // Overwritten from the packed result when an update runs.
        boolean bIsThisDeviceSupportHr = true;
        if (GaPreference.isTimeToUpdateGa(MainActivity.this, "last_update_time"))
        {
            long now = Calendar.getInstance().getTimeInMillis();
            // Device capabilities are packed as bit fields in the result
            int nResult = WellnessUtils.getDeviceListInfo(MainActivity.this, mDeviceList);
            // Bits 0–7 and 8–15 each count as true only when the whole byte equals 1, while bits
            // 16–19 are single flags. For example, 0x00050101 gives watch connected, step count
            // supported, bit 16 and bit 18 set, and bit 17 and bit 19 clear.
            boolean bIsThisDeviceSupportStepCount = ((nResult >> 8) & 0xFF) == 1 ? true : false;
            boolean bIsAnyWatchConnected = (nResult & 0xFF) == 1 ? true : false;
            boolean bIsAnyZW1Connected = ((nResult >> 16) & 0x1) == 1 ? true : false;
            boolean bIsAnyZW2Connected = ((nResult >> 17) & 0x1) == 1 ? true : false;
            boolean bIsAnyZW3Connected = ((nResult >> 18) & 0x1) == 1 ? true : false;
            bIsThisDeviceSupportHr = ((nResult >> 19) & 0x1) == 1 ? true : false;

            Log.d(TAG, String.format("[checkAndUpdateGa] IsThisDeviceSupportStepCount = %b, IsAnyWatchConnected = %b",
                bIsThisDeviceSupportStepCount, bIsAnyWatchConnected));
            Log.d(TAG, String.format("[checkAndUpdateGa] AnyZW1Connected = %b, AnyZW2Connected = %b, AnyZW3Connected = %b",
                bIsAnyZW1Connected, bIsAnyZW2Connected, bIsAnyZW3Connected));
            Log.d(TAG, String.format("[checkAndUpdateGa] bIsThisDeviceSupportHr = %b", bIsThisDeviceSupportHr));

            GaTrackerHelper.updateActivityGA(this, bIsThisDeviceSupportStepCount, bIsAnyWatchConnected);
            GaTrackerHelper.updateWorkoutGA(this, now);

            GaTrackerHelper.updateSleepGA(this, now, mDeviceList, bIsAnyZW2Connected, bIsAnyZW3Connected);
            GaTrackerHelper.updateHeartRateGA(this, now, mDeviceList, bIsThisDeviceSupportHr, bIsAnyZW1Connected);

            GaTrackerHelper.updateMiscSettingGA(this, bIsAnyZW1Connected, bIsAnyZW2Connected, bIsAnyZW3Connected);
            GaPreference.updateTimestamp(getApplicationContext(), "last_update_time", now);
        }
    }

    /**
     * Creates the dialog on first use. On the main thread it shows or dismisses directly; from any
     * other thread it sends message 10002 (show) or 10003 (dismiss) so UiHandler repeats the call
     * on the main thread. Off the main thread with no mUiHandler, the request is dropped.
     */
    private void showReportBugProgress(boolean show)
    {
        if (mReportBugProgressDialog == null)
        {
            mReportBugProgressDialog = new ZenfitProgressDialog(this, R.style.Style_Account_ProgressDialog);
            mReportBugProgressDialog.setCancelable(false);
        }

        boolean inUIThread = (Looper.myLooper() == Looper.getMainLooper());

        if (show && !mReportBugProgressDialog.isShowing())
        {
            if (inUIThread)
            {
                mReportBugProgressDialog.show();
            }
            else
            {
                if (mUiHandler != null)
                {
                    mUiHandler.sendEmptyMessage(10002);
                }
            }
        }
        else if (!show && mReportBugProgressDialog.isShowing())
        {
            if (inUIThread)
            {
                mReportBugProgressDialog.dismiss();
            }
            else
            {
                if (mUiHandler != null)
                {
                    mUiHandler.sendEmptyMessage(10003);
                }
            }
        }
    }
    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread, whichever thread
     * created it.
     */
    private class UiHandler extends Handler
    {
        public UiHandler()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                // Reached after the 5000 ms wait. The wait dialog is closed before the bug report
                // opens, and the report uses the application context.
                case UI_MSG_ENTER_USER_VOICE_REPORT_BUG:
                    showReportBugProgress(false);
                    UserVoiceConfig.getConfig(getApplicationContext()).sendBugReport();
                    break;
                // Message codes sent by showReportBugProgress from other threads. They re-enter it
                // on the main thread to show (10002) or dismiss (10003) the dialog.
                case 10002:
                    showReportBugProgress(true);
                    break;
                case 10003:
                    showReportBugProgress(false);
                    break;
            }
        }
    }

}
