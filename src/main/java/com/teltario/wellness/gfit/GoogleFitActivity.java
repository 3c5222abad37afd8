/*
 * Shows a switch that connects or disconnects a Google Fit account and a button that starts or
 * stops a full data sync run by GFitSyncService. All screen state lives in mStatus: changeStatus
 * stores a new value and makes sure updateView redraws the widgets on the main thread. It can be
 * called from the main thread or from worker threads. mUIHandler exists only between onStart and
 * onStop, so status changes made outside that window update mStatus but not the views. onStart
 * starts and binds the service and checks the client connection on a worker thread. Sign-in goes
 * through startActivityForResult, and its result is handled in onActivityResult.
 */
package com.teltario.wellness.gfit;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.heartrate.PermissionCheckHelper;
import com.teltario.wellness.utils.GMSChecker;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.NetworkHelper;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.BaseActivity;
import com.teltario.wellness.widget.ZenFitProgressBar;
import com.teltario.wellness.widget.ZenfitProgressDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleFitActivity extends BaseActivity implements PermissionCheckHelper.OnCheckPermissionListener {
    private static final String TAG = GoogleFitActivity.class.getSimpleName();

    private static final int REQUEST_CODE_SIGN_IN = 52486;
    /**
     * Set one above the sign-in code so that onActivityResult can tell a resolution result apart
     * from a sign-in result.
     */
    private static final int REQUEST_CODE_RESOLUTION = REQUEST_CODE_SIGN_IN + 1;
    /**
     * Message codes that mUIHandler understands; worker threads send these so that view work runs
     * on the main looper.
     */
    private int UI_WHAT_UPDATE_VIEW = 100;
    private int UI_WHAT_START_SYNC = 101;
    private int UI_WHAT_FAILED_TO_CONNECT = 102;

    /**
     * Stays null unless onCreate finds exactly one or two missing permissions; when null,
     * onConnectBtnClick signs in without a permission step.
     */
    private PermissionCheckHelper mPermissionCheckHelper = null;

    /**
     * IDLE is the value only until onStart first changes it; updateView leaves the widgets
     * untouched for IDLE.
     */
    private enum STATUS {IDLE, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, SYNCING}

    private STATUS mStatus = STATUS.IDLE;

    private Handler mUIHandler = null;
    private ProgressDialog mProgressDialog = null;

    private Switch mSwitchConnect = null;
    private Button mBtnSync = null;
    private TextView mTextProgress = null;
    private ZenFitProgressBar mProgressBar = null;
    private View mViewGfitGroup = null;
    private View mViewSyncGroup = null;
    private TextView mTextViewHint = null;
    private View mViewNotices = null;

    /**
     * Service callbacks post their work to mUIHandler so widgets are touched only on the main
     * looper. The field is copied into a local first because onStop can null it between the check
     * and the post. Events that arrive while the activity is stopped are dropped.
     */
    private GFitSyncService.FullSyncListener mListener = new GFitSyncService.FullSyncListener() {
        @Override
        public void onProgressUpdate(final int progress, final int max) {
            final Handler handler = mUIHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(progress, max);
                    }
                });
            }
        }

        @Override
        public void onSyncFinish() {
            final Handler handler = mUIHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A finish that arrives after the user has started disconnecting must not
                        // move the status back to CONNECTED, so only SYNCING is replaced.
                        if (mStatus == STATUS.SYNCING) {
                            changeStatus(STATUS.CONNECTED);
                        }
                    }
                });
            }
        }
    };


    /**
     * Set in onServiceConnected and cleared in onStop and onServiceDisconnected; binding is
     * asynchronous, so every use checks it for null first.
     */
    private GFitSyncService.GFitSyncServiceBinder mServiceInstance = null;
    private ServiceConnection mServiceConnection = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the result is null, or its length is anything other than one or two, no helper is
        // created.
        String[] notGrant = GFitUtils.checkNotGrantedPermission(this);
        if (notGrant != null) {
            if (notGrant.length == 1) {
                mPermissionCheckHelper = new PermissionCheckHelper(this, new PermissionCheckHelper.OnePermDlgTextStrategy(this, notGrant[0], R.string.permission_integrated_google_fit_explanation), GoogleFitActivity.this);
            } else if (notGrant.length == 2) {
                mPermissionCheckHelper = new PermissionCheckHelper(this, new PermissionCheckHelper.TwoPermDlgTextStrategy(this, notGrant, R.string.permission_integrated_google_fit_explanation), GoogleFitActivity.this);
            }
        }

        setContentView(R.layout.activity_google_fit);

        // Not cancelable, so the user cannot dismiss it while a connect or disconnect is still
        // running; showProgress and updateView close it.
        mProgressDialog = new ZenfitProgressDialog(this, R.style.Style_Account_ProgressDialog);
        mProgressDialog.setCancelable(false);

        mSwitchConnect = (Switch) findViewById(R.id.connect_switch);
        mBtnSync = (Button) findViewById(R.id.btn_sync);

        mTextProgress = (TextView) findViewById(R.id.textview_sync_progress);
        mProgressBar = (ZenFitProgressBar) findViewById(R.id.sync_progress);
        mProgressBar.setProgressHeightDP(17);


        mViewGfitGroup = findViewById(R.id.gfit_panel);
        mViewSyncGroup = findViewById(R.id.sync_progress_panel);

        // The stored flag is applied before the listener is attached, so this setChecked does not
        // trigger onConnectBtnClick.
        boolean _isSignIn = Preference.hasUserSignIn(this);
        mSwitchConnect.setChecked(_isSignIn);
        mSwitchConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onConnectBtnClick(isChecked);
            }
        });
        // The button acts only in CONNECTED (start) and SYNCING (stop); in every other status a
        // click does nothing.
        mBtnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStatus == STATUS.CONNECTED) {
                    startSync();
                } else if (mStatus == STATUS.SYNCING) {
                    stopSync();
                }
            }
        });

        mTextViewHint = (TextView) findViewById(R.id.gfit_hint);
        mViewNotices = findViewById(R.id.gfit_notice);
        TextView noticeLine1 = (TextView) findViewById(R.id.gfit_notice_1);
        // Makes links inside the notice text clickable.
        noticeLine1.setMovementMethod(LinkMovementMethod.getInstance());

        setActionBar(R.string.text_google_fit, 0, null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Here mUIHandler is still null and this runs on the main thread, so changeStatus calls
        // updateView directly and the progress dialog appears at once.
        changeStatus(STATUS.CONNECTING);
        // A new handler is made on every start because onStop discards the old one along with its
        // queued messages.
        mUIHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == UI_WHAT_UPDATE_VIEW) {
                    updateView();
                } else if (msg.what == UI_WHAT_START_SYNC) {
                    startSync();
                } else if (msg.what == UI_WHAT_FAILED_TO_CONNECT) {
                    showConnectFailDialog();
                }
            }
        };
        // check 有沒有連接到 google fit
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lookup runs on a worker thread; a non-null client is treated as connected.
                // The bind below has usually not completed yet, so mServiceInstance is often null
                // here. In that case onServiceConnected moves CONNECTED on to SYNCING if a sync is
                // running.
                GoogleApiClient client = ClientManager.getClientInstance(GoogleFitActivity.this);
                boolean isConn = (client != null) ? true : false;

                if (isConn) {
                    // 確認有沒有在跑 full sync
                    boolean isSyncing = (mServiceInstance != null && mServiceInstance.isDoingFullSync() && !mServiceInstance.isCanceled()) ? true : false;
                    if (isSyncing) {
                        changeStatus(STATUS.SYNCING);
                    } else {
                        changeStatus(STATUS.CONNECTED);
                    }
                } else {
                    changeStatus(STATUS.DISCONNECTED);
                }
            }
        }).start();

        // 嘗試 bind service

        Intent intent = new Intent();
        intent.setClass(this, GFitSyncService.class);
        // The service is started as well as bound, so Android keeps it alive after onStop unbinds
        // and a running full sync can continue.
        startService(intent);
        mServiceConnection = new MyServiceConnection();
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Teardown order: first close the dialog, then drop queued UI messages, then detach the
        // sync listener, and finally unbind. After this, changes from worker threads still set
        // mStatus but cause no redraw.
        showProgress(false);
        if (mUIHandler != null) {
            mUIHandler.removeCallbacksAndMessages(null);
            mUIHandler = null;
        }

        if (mServiceInstance != null) {
            mServiceInstance.setFullSyncListener(null);
        }
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        mServiceInstance = null;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed sign-in, or any resolution result, ends in DISCONNECTED; only a
        // successful sign-in goes on to the worker thread below.
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                // login google
                boolean signInResult = ClientManager.handleGoogleSignInResult(this, data);
                Log.d(TAG, "[onActivityResult], signInResult = " + signInResult);
                if (signInResult) {
                    // 有 被 google fit 收編
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a worker thread. On success it records the sign-in time,
                            // sets CONNECTED and sends UI_WHAT_START_SYNC, so startSync's
                            // confirmation dialog appears on the main thread.
                            ClientManager.ClientAndResult result = ClientManager.getClientAndResult(GoogleFitActivity.this);
                            boolean isConn = (result != null && result.client != null) ? true : false;
                            if (isConn) {
                                Preference.writeLong(GoogleFitActivity.this, Preference.KEY_LONG_SIGN_IN_TIME, System.currentTimeMillis());
                                changeStatus(STATUS.CONNECTED);
                                final Handler handler = mUIHandler;
                                if (handler != null) {
                                    handler.sendEmptyMessage(UI_WHAT_START_SYNC);
                                }
                            } else {
                                // Without a client, a resolution is launched if the
                                // ConnectionResult offers one; otherwise, or if launching fails,
                                // the connect-failure dialog is queued.
                                ConnectionResult connectionResult = (result != null) ? result.result : null;
                                boolean hasReslution = connectionResult != null && connectionResult.hasResolution();
                                if (hasReslution) {
                                    // 啟動 resolution activity
                                    try {
                                        connectionResult.startResolutionForResult(GoogleFitActivity.this, REQUEST_CODE_RESOLUTION);
                                    } catch (IntentSender.SendIntentException e) {
                                        Log.d(TAG, "[onActivityResult], exception start Resolution Intent = " + e.getMessage());
                                        e.printStackTrace();
                                        final Handler handler = mUIHandler;
                                        if (handler != null) {
                                            handler.sendEmptyMessage(UI_WHAT_FAILED_TO_CONNECT);
                                        }
                                    }
                                } else {
                                    final Handler handler = mUIHandler;
                                    if (handler != null) {
                                        handler.sendEmptyMessage(UI_WHAT_FAILED_TO_CONNECT);
                                    }
                                }
                                // The status is set to DISCONNECTED even after a resolution is
                                // launched; when that resolution returns with
                                // REQUEST_CODE_RESOLUTION, the status stays DISCONNECTED and
                                // sign-in is not retried.
                                changeStatus(STATUS.DISCONNECTED);
                            }
                        }
                    }).start();
                } else {
                    // 沒有登入成功
                    changeStatus(STATUS.DISCONNECTED);
                }
            } else {
                changeStatus(STATUS.DISCONNECTED);
            }
        } else if (requestCode == REQUEST_CODE_RESOLUTION) {
            changeStatus(STATUS.DISCONNECTED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If permissions are still missing, the progress dialog is closed and the view redrawn so
        // the switch matches mStatus again. The result is then passed on to the helper, whose
        // listener is this activity.
        String[] notGrant = GFitUtils.checkNotGrantedPermission(this);
        if (notGrant != null) {
            showProgress(false);
            updateView();
        }
        if (mPermissionCheckHelper != null) {
            mPermissionCheckHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void showConnectFailDialog() {
        WellnessUtils.showDialog(this, 0, R.string.msg_fail_connect_google_fit, android.R.string.ok, -1, null, null);
    }

    /**
     * Each direction acts only when the dialog is in the other state, so repeated calls are
     * harmless.
     */
    private void showProgress(boolean show) {
        if (mProgressDialog != null) {
            if (show && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            } else if (!show && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    private void doSignIn() {
        changeStatus(STATUS.CONNECTING);
        Intent intent = ClientManager.getGoogleSignInIntent(this);
        startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
    }

    private void onConnectBtnClick(boolean isChecked) {
        // The switch already matches the state, so there is nothing to do.
        if (isChecked && (mStatus == STATUS.CONNECTED || mStatus == STATUS.SYNCING)) {
            return;
        }
        if (!isChecked && mStatus == STATUS.DISCONNECTED) {
            return;
        }
        // On an early exit, updateView puts the switch back to match mStatus. For example, in
        // DISCONNECTED it unchecks the switch. That fires this method again with isChecked false,
        // and the check above returns at once.
        boolean netWorkAvailable = NetworkHelper.isNetworkAvailable(this);
        if (!netWorkAvailable) {
            NetworkHelper.showNetworkDialog(this);

            updateView();
            return;
        }
        boolean gmsStatus = GMSChecker.checkGmsStatusAndshowErrorDialog(this);
        if (!gmsStatus) {
            updateView();
            return;
        }
        showProgress(true);
        // A running sync is stopped before the account is signed out or signed in.
        if (mServiceInstance != null && mServiceInstance.isDoingFullSync() && !mServiceInstance.isCanceled()) {
            mServiceInstance.stopFullSync();
        }
        switch (mStatus) {
            case CONNECTED:
            case SYNCING:
                changeStatus(STATUS.DISCONNECTING);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // signOut returning false means sign-out failed, so the status goes back
                        // to CONNECTED. Otherwise it becomes DISCONNECTED.
                        boolean disconnect = !ClientManager.signOut(GoogleFitActivity.this);
                        if (disconnect) {
                            changeStatus(STATUS.CONNECTED);
                        } else {
                            changeStatus(STATUS.DISCONNECTED);
                        }
                    }
                }).start();
                break;
            case DISCONNECTED:
                boolean doSignIn = true;
                // From Android M on, if a permission helper exists, the permission flow runs
                // first; onPermissionGranted calls doSignIn later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d(TAG, "onConnectBtnClick -1");
                    if (mPermissionCheckHelper != null && isChecked) {
                        doSignIn = false;
                        mPermissionCheckHelper.checkPermission();
                    }
                }
                if (doSignIn) {
                    if (isChecked) {
                        doSignIn();
                    }
                }
                break;
        }

    }

    private void startSync() {
        boolean netWorkAvailable = NetworkHelper.isNetworkAvailable(this);
        if (!netWorkAvailable) {
            NetworkHelper.showNetworkDialog(this);
            return;
        }
        // Nothing starts until the user confirms. The listener is attached again before the sync
        // starts so that progress reaches this screen.
        WellnessUtils.showDialog(this, 0, R.string.dialog_body_ask_sync_data, android.R.string.yes, android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mServiceInstance != null) {
                    mServiceInstance.setFullSyncListener(mListener);
                    mServiceInstance.startFullSync(true);
                    changeStatus(STATUS.SYNCING);
                }
            }
        }, null);
    }

    private void stopSync() {
        WellnessUtils.showDialog(this, 0, R.string.dialog_body_ask_stop_sync, android.R.string.yes, android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The service is stopped only if it reports a full sync. The status is still
                // returned to CONNECTED so that the button shows the sync label again.
                if (mServiceInstance != null && mServiceInstance.isDoingFullSync()) {
                    mServiceInstance.stopFullSync();
                }
                if (mStatus == STATUS.SYNCING) {
                    changeStatus(STATUS.CONNECTED);
                }
            }
        }, null);
    }

    /**
     * The bar takes the values as integers. The text shows a rounded percentage; for example,
     * progress 3 of max 8 gives 37.5, which rounds to "38%". When max is zero or less, the text
     * shows "0%" and nothing is divided by zero.
     */
    private void updateProgress(float progress, float max) {
        if (mProgressBar != null) {
            mProgressBar.setProgress((int) progress);
            mProgressBar.setMax((int) max);
        }
        if (mTextProgress != null) {
            float percentage = max <= 0 ? 0 : progress / max * 100;
            String percentText = String.valueOf(Math.round(percentage)) + "%";
            mTextProgress.setText(percentText);
        }
    }

    /**
     * Setting the same status again does nothing. On the main thread the view is redrawn directly
     * and any queued redraw is dropped. From other threads, pending redraws are merged into one
     * message, and it reads the latest mStatus when it runs.
     */
    private void changeStatus(STATUS newStatus) {
        if (mStatus != newStatus) {
            mStatus = newStatus;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (mUIHandler != null) {
                    mUIHandler.removeMessages(UI_WHAT_UPDATE_VIEW);
                }
                updateView();
            } else {
                final Handler handler = mUIHandler;
                if (handler != null) {
                    handler.removeMessages(UI_WHAT_UPDATE_VIEW);
                    handler.sendEmptyMessage(UI_WHAT_UPDATE_VIEW);
                }
            }
        }
    }

    /**
     * Runs only on the main thread. In CONNECTED, DISCONNECTED and SYNCING, setChecked here fires
     * onConnectBtnClick, which returns at once because the switch then matches mStatus.
     */
    private void updateView() {
        switch (mStatus) {
            case IDLE:
                break;
            case CONNECTING:
                mSwitchConnect.setEnabled(false);
                mTextViewHint.setVisibility(View.VISIBLE);
                mViewGfitGroup.setVisibility(View.GONE);
                showProgress(true);
                break;
            case CONNECTED:
                if (!mSwitchConnect.isChecked()) {
                    mSwitchConnect.setChecked(true);
                }
                mSwitchConnect.setEnabled(true);
                mTextViewHint.setVisibility(View.GONE);
                mViewNotices.setVisibility(View.VISIBLE);
                mViewGfitGroup.setVisibility(View.VISIBLE);
                mBtnSync.setEnabled(true);
                mBtnSync.setText(R.string.text_sync_now);
                mViewSyncGroup.setVisibility(View.GONE);
                showProgress(false);
                break;
            case DISCONNECTING:
                mSwitchConnect.setEnabled(false);
                mViewSyncGroup.setVisibility(View.GONE);
                mBtnSync.setText(R.string.text_sync_now);
                mBtnSync.setEnabled(false);

                showProgress(true);
                break;
            case DISCONNECTED:
                if (mSwitchConnect.isChecked()) {
                    mSwitchConnect.setChecked(false);
                }
                mSwitchConnect.setChecked(false);
                mSwitchConnect.setEnabled(true);
                mTextViewHint.setVisibility(View.VISIBLE);
                mViewGfitGroup.setVisibility(View.GONE);
                showProgress(false);
                break;
            case SYNCING:
                if (!mSwitchConnect.isChecked()) {
                    mSwitchConnect.setChecked(true);
                }
                mSwitchConnect.setEnabled(true);
                mTextViewHint.setVisibility(View.GONE);
                mViewNotices.setVisibility(View.GONE);
                mViewGfitGroup.setVisibility(View.VISIBLE);
                mBtnSync.setText(R.string.text_stop);
                mBtnSync.setEnabled(true);
                mViewSyncGroup.setVisibility(View.VISIBLE);
                // Progress is read from the service directly because listener updates arrive only
                // while it is bound and the screen is started.
                if (mServiceInstance != null) {
                    updateProgress(mServiceInstance.getProgress(), mServiceInstance.getMax());
                }
                showProgress(false);
                break;
        }
    }

    @Override
    public void onPermissionGranted() {
        doSignIn();
    }

    /**
     * Takes the binder only when it has the expected type, and attaches the sync listener. A sync
     * found while the status is CONNECTED moves the screen to SYNCING. In any other status it is
     * left to the worker thread in onStart to pick up.
     */
    private class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "[onServiceConnected], name = " + name);
            if (service != null && (service instanceof GFitSyncService.GFitSyncServiceBinder)) {
                mServiceInstance = (GFitSyncService.GFitSyncServiceBinder) service;
                mServiceInstance.setFullSyncListener(mListener);
                // 確實有在 sync, 更新 ui
                if (mStatus == STATUS.CONNECTED && mServiceInstance.isDoingFullSync() && !mServiceInstance.isCanceled()) {
                    changeStatus(STATUS.SYNCING);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "[onServiceDisconnected], name = " + name);
            // Cleared so that later calls do not reach a service that has gone away.
            mServiceInstance = null;
        }
    }
}
