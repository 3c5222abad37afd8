/*
 * Shows a debug screen built in code: three toggle buttons and six labels stacked in a vertical
 * layout inside a scroll view. The buttons start or stop raw sensor recording through
 * StepCountManager_APOLLO, start or stop app log recording through LogFileWriter, and acquire or
 * release a partial wake lock. The wake lock is kept in a static field so it outlives this
 * fragment. Each action first passes checkPermission, which requests any missing storage and
 * wake-lock permissions and blocks the action until they are granted. Version and profile values
 * are collected once when the view is built and written into the labels in onResume, which also
 * refreshes the button labels from the current recording and lock state.
 */
package com.teltario.wellness.debug;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltario.wellness.StepCountManager_APOLLO;
import com.teltario.wellness.dbhelper.Profile;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.ProfileHelper;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;

public class DebugFragment extends Fragment {

    private static final String TAG = DebugFragment.class.getSimpleName();
    /**
     * Static so the lock stays reachable after the fragment is destroyed. LogFileWriter.start logs
     * its state through getWakeLockDebugStr.
     */
    static private PowerManager.WakeLock mWakeLock = null;

    public static String getWakeLockDebugStr() {
        return mWakeLock != null ? mWakeLock.toString() : "null";
    }

    /**
     * Per instance, so each new fragment asks for permissions once, on its first resume.
     */
    boolean mPermissionAsked = false;
    Button btnRaw = null;
    Button btnLog = null;
    Button btnLock = null;
    TextView mVersionName = null;
    TextView mVersionCode = null;
    TextView mProfileAge = null;
    TextView mProfileGender = null;
    TextView mProfileHeight = null;
    TextView mProfileWeight = null;
    /**
     * mVersion holds the version name then the code. mUserInfo holds age, gender, height and
     * weight in that order. The update methods read both lists by these positions.
     */
    ArrayList mVersion = null;
    ArrayList mUserInfo = null;

    /**
     * Label prefixes; the update methods append the values to them.
     */
    final String VERSION_NAME = "VersionName : ";
    final String VERSION_CODE = "VersionCode : ";
    final String AGE = "Age : ";
    final String GENDER = "Gender : ";
    final String HEIGHT = "Height(cm) : ";
    final String WEIGHT = "Weight(kg) : ";

    /**
     * Views are added in display order: the raw, log and lock buttons, then the version and
     * profile labels. Buttons get no text here because onResume sets it from the current state.
     * Profile values are read only here, so later profile edits appear only once the view is
     * recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ScrollView mainRelative = new ScrollView(getContext());
        mainRelative.setLayoutParams(lp);
        LinearLayout linear = new LinearLayout(getContext());
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linear.setLayoutParams(rlp);

        mainRelative.addView(linear);
        mVersion = getVersion();
        mUserInfo = getUserInfo();

        btnRaw = new Button(getContext());
        btnRaw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnRawClick();
            }
        });
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(10, 30, 10, 10);
        btnRaw.setLayoutParams(llp);
        linear.addView(btnRaw);

        btnLog = new Button(getContext());
        btnLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnLogClick();
            }
        });
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp1.setMargins(10, 10, 10, 10);
        btnLog.setLayoutParams(llp1);
        linear.addView(btnLog);

        btnLock = new Button(getContext());
        btnLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnLockClick();
            }
        });
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp2.setMargins(10, 10, 10, 10);
        btnLock.setLayoutParams(llp2);
        linear.addView(btnLock);

        mVersionName = new TextView(getContext());
        mVersionName.setText(VERSION_NAME);
        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp3.setMargins(10, 10, 10, 10);
        mVersionName.setLayoutParams(llp3);
        linear.addView(mVersionName);

        mVersionCode = new TextView(getContext());
        mVersionCode.setText(VERSION_CODE);
        LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp4.setMargins(10, 10, 10, 10);
        mVersionCode.setLayoutParams(llp4);
        linear.addView(mVersionCode);

        mProfileAge = new TextView(getContext());
        mProfileAge.setText(AGE);
        LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp5.setMargins(10, 10, 10, 10);
        mProfileAge.setLayoutParams(llp5);
        linear.addView(mProfileAge);

        mProfileGender = new TextView(getContext());
        mProfileGender.setText(GENDER);
        LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp6.setMargins(10, 10, 10, 10);
        mProfileGender.setLayoutParams(llp6);
        linear.addView(mProfileGender);

        mProfileHeight = new TextView(getContext());
        mProfileHeight.setText(HEIGHT);
        LinearLayout.LayoutParams llp7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp7.setMargins(10, 10, 10, 10);
        mProfileHeight.setLayoutParams(llp7);
        linear.addView(mProfileHeight);

        mProfileWeight = new TextView(getContext());
        mProfileWeight.setText(WEIGHT);
        LinearLayout.LayoutParams llp8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Gives the last label more space below it than the other views get.
        llp8.setMargins(10, 10, 10, 50);
        mProfileWeight.setLayoutParams(llp8);
        linear.addView(mProfileWeight);

        return mainRelative;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mPermissionAsked) {
            mPermissionAsked = true;
            checkPermission();
        }
        updateRawBtn();
        updateLogBtn();
        updatelockBtn();
        updateVersion();
        updateUserInfo();
    }

    /**
     * Each label names the action a click will take, so "stop raw" shows while raw sensors are
     * registered.
     */
    private void updateRawBtn() {
        if (btnRaw != null) {
            boolean rawRegisted = StepCountManager_APOLLO.isRawSensorRegistered();
            if (rawRegisted) {
                btnRaw.setText("stop raw");
            } else {
                btnRaw.setText("start raw");
            }
        }
    }

    private void updateLogBtn() {
        if (btnLog != null) {
            boolean isRecording = LogFileWriter.isRecordingLog();
            if (isRecording) {
                btnLog.setText("stop ap_sensor");
            } else {
                btnLog.setText("start ap_sensor");
            }
        }
    }

    private void updatelockBtn() {
        if (btnLock != null) {
            // Null counts as not held, which covers a lock that was never acquired or was already
            // released.
            boolean isHolding = mWakeLock != null && mWakeLock.isHeld();
            if (isHolding) {
                btnLock.setText("release_lock");
            } else {
                btnLock.setText("hold lock");
            }
        }
    }

    /**
     * Releasing drops the reference, so the next click creates a fresh lock. The log lines reach a
     * file only while LogFileWriter is recording, since it drops writes otherwise.
     */
    private void onBtnLockClick() {
        if (checkPermission()) {
            boolean isHolding = mWakeLock != null && mWakeLock.isHeld();
            if (isHolding) {
                mWakeLock.release();
                mWakeLock = null;
                LogFileWriter.writeLogToFile("release wake lock");
            } else {
                // Acquired without a timeout, so it stays held until this button releases it.
                mWakeLock = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "zenfit");
                mWakeLock.acquire();
                LogFileWriter.writeLogToFile("acquire wake lock[zenfit]");
            }
            updatelockBtn();
        }
    }

    /**
     * The button stays disabled until the background toggle ends, so a second click cannot start
     * an overlapping toggle. The state is read before the task runs, and the task sets the
     * opposite state.
     */
    private void onBtnRawClick() {
        if (checkPermission()) {
            btnRaw.setEnabled(false);
            final boolean rawRegisted = StepCountManager_APOLLO.isRawSensorRegistered();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    StepCountManager_APOLLO.enableRaw(!rawRegisted);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    btnRaw.setEnabled(true);
                    updateRawBtn();
                }
            }.execute();

            // The toggle runs on a background thread, so this refresh may still show the old
            // label. onPostExecute refreshes it again once enableRaw returns.
            updateRawBtn();
            Log.d(TAG, String.format("%s raw data recording...", !rawRegisted ? "Start" : "Stop"));
        }
    }

    /**
     * When stopping, the queue is dumped before LogFileWriter.stop, which writes a last line and
     * then closes its writer. The log message reports the action taken: "Start" when recording was
     * off.
     */
    private void onBtnLogClick() {
        if (checkPermission()) {
            boolean isRecoding = LogFileWriter.isRecordingLog();
            if (isRecoding) {
                StepCountManager_APOLLO.dumpQueueToFile();
                LogFileWriter.stop(getContext());
            } else {
                LogFileWriter.start(getContext());
            }
            updateLogBtn();
            Log.d(TAG, String.format("%s app data recording...", !isRecoding ? "Start" : "Stop"));
        }
    }

    /**
     * Returns true only when all three permissions are granted, and always below Android M, where
     * runtime checks do not apply. Otherwise it requests every missing permission in one call and
     * returns false, and the click that called it does nothing. The user has to tap again after
     * granting.
     */
    private boolean checkPermission() {
        // check permission
        ArrayList<String> needRequest = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int check;
            check = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (check != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            check = getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (check != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            check = getActivity().checkSelfPermission(Manifest.permission.WAKE_LOCK);
            if (check != PackageManager.PERMISSION_GRANTED) {
                needRequest.add(Manifest.permission.WAKE_LOCK);
            }

            if (needRequest.size() > 0) {
                // The request result is not handled in this class, so 0x7B only tags the request.
                requestPermissions(needRequest.toArray(new String[needRequest.size()]), 0x7B);
                return false;
            }
        }
        return true;
    }

    /**
     * Hard-coded values: index 0 is a String and index 1 an Integer, both shown through toString.
     */
    public ArrayList getVersion() {
        ArrayList arrayList = new ArrayList();
        arrayList.add("3.2.2.170904");
        arrayList.add(170900401);
        return arrayList;
    }

    /**
     * Gender 0 maps to "M" and any other value to "F". A unit of 0 keeps the stored value.
     * Otherwise the value is converted with WellnessUtils and rounded to the nearest whole number,
     * so a converted 177.6 becomes 178.
     */
    public ArrayList getUserInfo() {
        ArrayList arrayList = new ArrayList();
        Profile profile = ProfileHelper.getStandardProfile();
        int age = profile.getAge();
        String gender;
        if (profile.getGender() == 0) {
            gender = "M";
        } else {
            gender = "F";
        }

        int height, weight;
        if (profile.getHeight_unit() == 0) {
            height = profile.getHeight();
        } else {
            height = Math.round(WellnessUtils.inchesToCm(profile.getHeight()));
        }

        if (profile.getWeight_unit() == 0) {
            weight = profile.getWeight();
        } else {
            weight = Math.round(WellnessUtils.lbsToKg(profile.getWeight()));
        }

        arrayList.add(age);
        arrayList.add(gender);
        arrayList.add(height);
        arrayList.add(weight);
        return arrayList;
    }

    /**
     * The null check skips the update if this is called before onCreateView has filled the list.
     * Once the list is set, the labels already exist.
     */
    public void updateVersion() {
        if (mVersion != null) {
            String versionName = VERSION_NAME + mVersion.get(0).toString();
            String versionCode = VERSION_CODE + mVersion.get(1).toString();
            mVersionName.setText(versionName);
            mVersionCode.setText(versionCode);
        }
    }

    /**
     * Relies on the order age, gender, height, weight set by getUserInfo.
     */
    public void updateUserInfo() {
        if (mUserInfo != null) {
            String age = AGE + mUserInfo.get(0).toString();
            String gender = GENDER + mUserInfo.get(1).toString();
            String height = HEIGHT + mUserInfo.get(2).toString();
            String weight = WEIGHT + mUserInfo.get(3).toString();
            mProfileAge.setText(age);
            mProfileGender.setText(gender);
            mProfileHeight.setText(height);
            mProfileWeight.setText(weight);
        }
    }
}
