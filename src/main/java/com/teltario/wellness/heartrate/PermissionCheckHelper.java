/*
 * Runs the Android M+ runtime-permission flow for one set of permissions and calls a listener once
 * all of them are granted. checkPermissions finds the permissions not yet granted, then either
 * shows an explanation dialog or asks the system directly. The host forwards the system result to
 * onRequestPermissionsResult, which may show a guidance dialog whose button opens the app's
 * settings page. An IStrategy wraps the Activity or Fragment host through a weak reference, so the
 * same flow serves both. The IPermDlgTextStrategy supplies the permissions and dialog texts, and
 * it is told each permission's granted state so the dialogs name only what is still missing.
 */
package com.teltario.wellness.heartrate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.ContextThemeWrapper;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * A convenience class to check permission on/after Android M
 */
public class PermissionCheckHelper {

    private static final String TAG = PermissionCheckHelper.class.getSimpleName();

    /**
     * Preferences file holding one flag per permission, stored under the prefix plus the
     * permission name, e.g. "POPUP_EXP_DLG_" + "android.permission.CAMERA".
     */
    private static final String PREF_FILE_NAME = "com.teltario.wellness.PERMISSION_PREF";
    private static final String PREF_PREFIX_KEY_SHOULD_POPUP_EXP_DLG = "POPUP_EXP_DLG_";

    /**
     * Request code handed to the system; onRequestPermissionsResult ignores every other code.
     */
    private static final int EXTERNAL_PERMISSION_REQUEST = 100;

    private OnCheckPermissionListener mOnCheckPermissionListener = null;
    private String[] mPermissions = null;
    /**
     * Whether any still-missing permission had a rationale before the request; it is recomputed on
     * each checkPermissions call and read again after the result.
     */
    private boolean mShouldShowPermissionRationale1 = true;
    /**
     * Whether any requested permission still had a rationale after a denial; it is compared with
     * the earlier value to detect the "Don't ask again" case.
     */
    private boolean mShouldShowPermissionRationale2 = false;

    /**
     * When false, missing permissions are requested at once and no explanation dialog is shown.
     */
    private boolean mShowExplanationDialogEnabled = true;

    /**
     * When false, a denial without any rationale ends silently instead of offering the settings
     * dialog.
     */
    private boolean mShowGuideDialogEnabled = true;

    /**
     * Manager that the dialog fragments are added to; a Fragment host uses its child manager, so
     * the dialog lives under that fragment.
     */
    private FragmentManager mFragmentManager = null;

    private String mPackageName = null;


    private SharedPreferences mSp = null;

    /**
     * Host adapter; every permission check, request and activity launch goes through it.
     */
    private IStrategy mStrategy = null;

    /**
     * Null after the one-argument constructors until checkPermission(IPermDlgTextStrategy,
     * listener) sets it; checkPermission() refuses to run without it.
     */
    private IPermDlgTextStrategy mPermDlgTextStrategy = null;

    /**
     * After this constructor the caller must use checkPermission(IPermDlgTextStrategy, listener),
     * because checkPermission() needs a text strategy and listener already set.
     */
    public PermissionCheckHelper(Activity activity) {
        mFragmentManager = activity.getFragmentManager();
        mStrategy = new ActivityStrategy(activity);
        init(activity);
    }

    /**
     * permDlgTextStrategy must be non-null, since its permissions are read at once; afterwards
     * checkPermission() can be called with no arguments.
     */
    public PermissionCheckHelper(Activity activity, IPermDlgTextStrategy permDlgTextStrategy, OnCheckPermissionListener listener) {
        mFragmentManager = activity.getFragmentManager();
        mStrategy = new ActivityStrategy(activity);
        init(activity);
        mPermDlgTextStrategy = permDlgTextStrategy;
        mPermissions = mPermDlgTextStrategy.getPermissions();
        mOnCheckPermissionListener = listener;
    }

    /**
     * init reads the package name from fragment.getActivity(), so the fragment must already be
     * attached to an activity.
     */
    public PermissionCheckHelper(Fragment fragment) {
        mFragmentManager = fragment.getChildFragmentManager();
        mStrategy = new FragmentStrategy(fragment);
        init(fragment.getActivity());
    }

    public PermissionCheckHelper(Fragment fragment, IPermDlgTextStrategy permDlgTextStrategy, OnCheckPermissionListener listener) {
        mFragmentManager = fragment.getChildFragmentManager();
        mStrategy = new FragmentStrategy(fragment);
        init(fragment.getActivity());
        mPermDlgTextStrategy = permDlgTextStrategy;
        mPermissions = mPermDlgTextStrategy.getPermissions();
        mOnCheckPermissionListener = listener;
    }

    /**
     * Caches the package name for the settings intent and opens the private preferences file that
     * holds the explanation flags.
     */
    private void init(Activity activity) {
        mPackageName = activity.getPackageName();
        mSp = activity.getSharedPreferences(PREF_FILE_NAME, Activity.MODE_PRIVATE);
    }

    /**
     * Lets the helper call permission and activity APIs without knowing whether an Activity or a
     * Fragment hosts it.
     */
    private interface IStrategy {
        int checkSelfPermission(@NonNull String permission);
        boolean shouldShowRequestPermissionRationale(@NonNull String permission);
        void requestPermissions(@NonNull String[] permissions, int requestCode);
        void startActivity(Intent intent);
    }

    /**
     * Once the weak reference is cleared, checks report PERMISSION_DENIED, rationale reports
     * false, and requests or launches are only logged.
     */
    private static class ActivityStrategy implements IStrategy {
        private final WeakReference<Activity> mActivity;

        public ActivityStrategy(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public int checkSelfPermission(String permission) {
            Activity activity = mActivity.get();
            return activity != null ? activity.checkSelfPermission(permission) : PackageManager.PERMISSION_DENIED;
        }

        @Override
        public boolean shouldShowRequestPermissionRationale(String permission) {
            Activity activity = mActivity.get();
            return activity != null ? activity.shouldShowRequestPermissionRationale(permission) : false;
        }

        @Override
        public void requestPermissions(String[] permissions, int requestCode) {
            Activity activity = mActivity.get();
            if (activity != null) {
                activity.requestPermissions(permissions, requestCode);
            } else {
                Log.w(TAG, "requestPermissions() activity is null");
            }
        }

        @Override
        public void startActivity(Intent intent) {
            Activity activity = mActivity.get();
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                Log.w(TAG, "requestPermissions() activity is null");
            }
        }
    }

    /**
     * Rationale and request calls go through the fragment, so the system delivers the result to
     * the fragment's onRequestPermissionsResult; the granted check uses the fragment's activity.
     */
    private static class FragmentStrategy implements IStrategy {
        private final WeakReference<Fragment> mFragment;

        public FragmentStrategy(Fragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public int checkSelfPermission(String permission) {
            Fragment fragment = mFragment.get();
            Activity parent = fragment != null ? fragment.getActivity() : null;
            return parent != null ? parent.checkSelfPermission(permission) : PackageManager.PERMISSION_DENIED;
        }

        @Override
        public boolean shouldShowRequestPermissionRationale(String permission) {
            Fragment fragment = mFragment.get();
            return fragment != null ? fragment.shouldShowRequestPermissionRationale(permission) : false;
        }

        @Override
        public void requestPermissions(String[] permissions, int requestCode) {
            Fragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.requestPermissions(permissions, requestCode);
            } else {
                Log.w(TAG, "requestPermissions() fragment is null");
            }
        }

        @Override
        public void startActivity(Intent intent) {
            Fragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.startActivity(intent);
            } else {
                Log.w(TAG, "requestPermissions() fragment is null");
            }
        }
    }

    /**
     * Called once every requested permission is granted, or at once before Android M.
     */
    public interface OnCheckPermissionListener {
        void onPermissionGranted();
    }

    /**
     * Request the permissions given by the dialog text strategy
     * 
     * @param permDlgTextStrategy, supplies the permissions and the dialog texts
     * @param onCheckPermissionListener, when needed permission is granted this will be called
     */
    public void checkPermission(IPermDlgTextStrategy permDlgTextStrategy,
        OnCheckPermissionListener onCheckPermissionListener) {
        // Replaces any strategy and listener given earlier, so later checkPermission() calls reuse
        // these.
        mPermDlgTextStrategy = permDlgTextStrategy;
        mOnCheckPermissionListener = onCheckPermissionListener;
        checkPermissions(mPermDlgTextStrategy.getPermissions(), mOnCheckPermissionListener);
    }

    public void checkPermission() {
        if (mPermDlgTextStrategy == null || mOnCheckPermissionListener == null) {
            Log.e(TAG, "checkPermission(), mPermDlgTextStrategy == null || mOnCheckPermissionListener == null");
            return;
        }

        checkPermissions(mPermDlgTextStrategy.getPermissions(), mOnCheckPermissionListener);
    }

    /**
     * mPermissions keeps the full list, not only the missing ones, because the result handler
     * clears flags for all of them.
     */
    private void checkPermissions(String[] permissions, OnCheckPermissionListener onCheckPermissionListener) {
        mPermissions = permissions;
        mOnCheckPermissionListener = onCheckPermissionListener;
        if (WellnessUtils.isAndroidMorLater()) {
            // A null result means nothing is missing; the method never returns an empty array.
            String permissionsNotGranted[] = checkPermissionsNotGranted(mPermissions);
            if (null == permissionsNotGranted) {
                mOnCheckPermissionListener.onPermissionGranted();
            } else {
                // Starts false and ORs each missing permission in, so it becomes true if any of
                // them has a rationale.
                mShouldShowPermissionRationale1 = false;
                boolean spShouldPopup = false;
                for (String permission : permissionsNotGranted) {
                    mShouldShowPermissionRationale1 |= mStrategy.shouldShowRequestPermissionRationale(permission);
                    // The flag defaults to true, so a permission never denied without rationale
                    // still gets the explanation. Example: CAMERA asked for the first time has no
                    // rationale and no stored flag, so spShouldPopup is true and the dialog is
                    // shown.
                    spShouldPopup |= getSpBoolean(permission, true);
                }
                //Explanation dialog enabled, try show explanation dialog
                if (mShowExplanationDialogEnabled) {
                    if (mShouldShowPermissionRationale1 || spShouldPopup) {
                        // The request is deferred until the user presses the dialog's continue
                        // button, which is handled in MyOnDialogListener.
                        showDialog(MyDialogFragment.DLG_ID_PERMISSION_EXPLANATION);
                    } else {
                        //ok, never pop up explanation dialog, just request permissions
                         requestPermissions(permissionsNotGranted, EXTERNAL_PERMISSION_REQUEST);
                    }
                //Or, we just request permissions directly
                } else {
                    requestPermissions(permissionsNotGranted, EXTERNAL_PERMISSION_REQUEST);
                }
            }
        } else {
            // Before Android M, permissions are granted at install time, so the listener runs
            // without asking.
            mOnCheckPermissionListener.onPermissionGranted();
        }


    }

    /**
     * The host must forward its own onRequestPermissionsResult here, or no result handling, flag
     * update or guidance dialog happens.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_PERMISSION_REQUEST: {
                // An empty grantResults, as from an interrupted request, starts granted as false
                // and so counts as a denial.
                boolean granted = grantResults.length > 0;
                for (int i = 0; i < permissions.length; i++) {
                    // Tells the text strategy each permission's result, so a later guidance
                    // message names only the ones still denied.
                    mPermDlgTextStrategy.updateGrantedPermissionState(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    granted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
                if (granted) {
                    mOnCheckPermissionListener.onPermissionGranted();
                } else {
                    mShouldShowPermissionRationale2 = false;
                    for (String permission : permissions) {
                        mShouldShowPermissionRationale2 |= mStrategy.shouldShowRequestPermissionRationale(permission);
                    }
                    /**
                     * This code block is for the following scenario. Don't remove it.
                     * 1. The 'Don't ask again' was not checked in the previous failed permission request action(so the sp flag was set).
                     * 2. When we check if should show request permission again, we didn't pop up the explanation dialog(because the sp flag was set).
                     * 3. The 'Don't ask again' is checked on the permission request dialog, and the user manually denied the permission.
                     * 4. Here we need to change the sp flag to 'false', or next time when the 'Don't ask again' is reset into unchecked state by system,
                     * we will never pop up the permission request dialog, thus never call system permission request api.
                     */
                    if (mShouldShowPermissionRationale1 && !mShouldShowPermissionRationale2) {
                        // Clears the flag for every permission in the checked set, not only the
                        // ones just denied.
                        for (String permission : mPermissions) {
                            if (getSpBoolean(permission, true)) {
                                putSpBoolean(permission, false);
                            }
                        }
                    }
                    // Both false means the system gave no rationale either before or after this
                    // denial, so instead of asking again the user is offered the settings screen.
                    if (mShowGuideDialogEnabled &&
                        !mShouldShowPermissionRationale1 &&
                        !mShouldShowPermissionRationale2) {
                        showDialog(MyDialogFragment.DLG_ID_PERMISSION_GUIDANCE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Writes asynchronously through apply(); a missing preferences file or editor is skipped
     * silently.
     */
    private void putSpBoolean(String key, boolean value) {
        if (mSp != null) {
            SharedPreferences.Editor editor = mSp.edit();
            if (editor != null) {
                editor.putBoolean(PREF_PREFIX_KEY_SHOULD_POPUP_EXP_DLG + key, value);
                editor.apply();
            }
        }
    }

    /**
     * Returns defValue when the preferences file is unavailable or the key has never been written.
     */
    private boolean getSpBoolean(String key, boolean defValue) {
        return mSp != null ? mSp.getBoolean(PREF_PREFIX_KEY_SHOULD_POPUP_EXP_DLG + key, defValue) : defValue;
    }

    /**
     * The text strategy travels in the arguments Bundle as a Serializable, so the fragment builds
     * its texts from that copy; the click listener holds the helper only weakly.
     */
    private void showDialog(int dialogId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(MyDialogFragment.BUNDLE_DLG_STRATEGY, mPermDlgTextStrategy);
        MyDialogFragment.showDialog(mFragmentManager, dialogId, bundle, new MyOnDialogListener(this, dialogId));
    }

    private void requestPermissions(String[] permissions, int requestCode) {
        mStrategy.requestPermissions(permissions, requestCode);
    }

    /**
     * The first pass tests each permission, reports its state to the text strategy and counts the
     * missing ones. The second pass fills an array of exactly that size, in input order. Example:
     * [A, B] with only B granted gives count 1 and returns ["A"]; with both granted it returns
     * null.
     */
    private String[] checkPermissionsNotGranted(String[] permissions) {
        String[] ssRet = null;

        boolean[] isPermissionGranted = new boolean[permissions.length];
        int length = 0;

        for (int i = 0; i < permissions.length; i++) {
            isPermissionGranted[i] = mStrategy.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED;
            mPermDlgTextStrategy.updateGrantedPermissionState(permissions[i], isPermissionGranted[i]);
            length += isPermissionGranted[i] ? 0 : 1;
        }

        if (length > 0) {
            ssRet = new String[length];
            int idx = 0;
            for (int i = 0; i < permissions.length; i++) {
                if (!isPermissionGranted[i]) {
                    ssRet[idx++] = permissions[i];
                }
            }
        }
        return ssRet;
    }

    /**
     * Holds the helper weakly, so a click after the helper is collected does nothing; it also
     * holds the dialog id that decides which action the positive button takes.
     */
    private static class MyOnDialogListener implements MyDialogFragment.OnDialogListener {
        private final WeakReference<PermissionCheckHelper> mHelper;
        private final int mDialogId;

        public MyOnDialogListener(PermissionCheckHelper helper, int dialogId) {
            mHelper = new WeakReference<>(helper);
            mDialogId = dialogId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PermissionCheckHelper helper = mHelper.get();
            if (helper != null) {
                switch (mDialogId) {
                    case MyDialogFragment.DLG_ID_PERMISSION_EXPLANATION:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Re-checks at click time, so a permission granted while the
                                // dialog was open is not requested again.
                                String permissionsNotGranted[] = helper.checkPermissionsNotGranted(helper.mPermissions);
                                helper.requestPermissions(permissionsNotGranted, EXTERNAL_PERMISSION_REQUEST);
                                break;
                        }
                        break;
                    case MyDialogFragment.DLG_ID_PERMISSION_GUIDANCE:
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system app-details screen for this package; the extras
                                // ask it to scroll to and highlight the permission area.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
                                intent.putExtra("package", helper.mPackageName);
                                intent.putExtra(":settings:fragment_args_key", "permission_settings"); // high light the permission area
                                intent.putExtra(":settings:fragment_args_key_highlight_times", 3); // high light times
                                try {
                                    // Launching a named component throws if that screen is missing
                                    // on the device, so the failure is caught and logged rather
                                    // than crashing.
                                    helper.mStrategy.startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "launch installed app details activity failed. ", e);
                                }
                                break;
                        }
                        break;
                }
            }
        }

        /**
         * Cancelling either dialog takes no action, so the flow simply ends until the next
         * checkPermission call.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            PermissionCheckHelper helper = mHelper.get();
            if (helper != null) {
                switch (mDialogId) {
                    case MyDialogFragment.DLG_ID_PERMISSION_EXPLANATION:
                        break;
                    case MyDialogFragment.DLG_ID_PERMISSION_GUIDANCE:
                        break;
                }
            }
        }
    }

    /**
     * Shows at most one dialog at a time under a fixed tag; the arguments Bundle carries the
     * dialog id and the text strategy.
     */
    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    public static class MyDialogFragment extends DialogFragment {
        public static final String BUNDLE_DLG_ID = "dlg_id";
        public static final String BUNDLE_DLG_STRATEGY = "strategy";

        // Ids for the two dialogs, stored under BUNDLE_DLG_ID and switched on in onCreateDialog.
        public static final int DLG_ID_PERMISSION_EXPLANATION = 100;
        public static final int DLG_ID_PERMISSION_GUIDANCE = DLG_ID_PERMISSION_EXPLANATION + 1;

        // Fragment tag that dismissDialog looks up to close the dialog currently shown.
        public static final String BUNDLE_DLG_TAG = "tagMyDialogFragment";

        public interface OnDialogListener {
            void onClick(DialogInterface dialog, int which);
            void onCancel(DialogInterface dialog);
        }

        // Forwards button clicks to the OnDialogListener through a weak reference, dropping them
        // once the listener is gone.
        private static class MyOnClickListener implements DialogInterface.OnClickListener {
            private final WeakReference<OnDialogListener> mListener;

            public MyOnClickListener(OnDialogListener listener) {
                mListener = new WeakReference<>(listener);
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnDialogListener listener = mListener.get();
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        }

        // Same forwarding as MyOnClickListener, for cancel events.
        private static class MyOnCancelListener implements DialogInterface.OnCancelListener {
            private final WeakReference<OnDialogListener> mListener;

            public MyOnCancelListener(OnDialogListener listener) {
                mListener = new WeakReference<>(listener);
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                OnDialogListener listener = mListener.get();
                if (listener != null) {
                    listener.onCancel(dialog);
                }
            }
        }

        // Set by showDialog before the fragment is added; it is not stored in the arguments
        // Bundle.
        private OnDialogListener mOnDialogListener = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        // Without arguments or without a dialog id, it falls back to the plain dialog from the
        // superclass.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            if (null == bundle) {
                return super.onCreateDialog(savedInstanceState);
            }

            int dialogId = bundle.getInt(BUNDLE_DLG_ID, -1);
            if (-1 == dialogId) {
                return super.onCreateDialog(savedInstanceState);
            }

            Dialog dialog = null;
            // The same click wrapper serves both buttons; the OnDialogListener tells them apart by
            // the which value.
            MyOnClickListener onClickListener = new MyOnClickListener(mOnDialogListener);

            ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.MyPermissionDialogStyle);

            // Texts come from the deserialized strategy, and the messages are parsed as HTML
            // before display.
            IPermDlgTextStrategy permDlgTextStrategy =
                (IPermDlgTextStrategy) bundle.getSerializable(MyDialogFragment.BUNDLE_DLG_STRATEGY);
            switch (dialogId) {
                case DLG_ID_PERMISSION_EXPLANATION:
                    // The explanation dialog has only a continue button, which triggers the system
                    // request.
                    dialog = new AlertDialog.Builder(ctw)
                        .setTitle(permDlgTextStrategy.getExplanationTitle())
                        .setMessage(Html.fromHtml(permDlgTextStrategy.getExplanationMsg()))
                        .setPositiveButton(R.string.permission_check_dialog_continue_btn, onClickListener)
                        .create();
                    break;
                case DLG_ID_PERMISSION_GUIDANCE:
                    // In the guidance dialog the positive button opens settings; the negative
                    // button has no action in MyOnDialogListener.
                    dialog = new AlertDialog.Builder(ctw)
                        .setTitle(permDlgTextStrategy.getGuideTitle())
                        .setMessage(Html.fromHtml(permDlgTextStrategy.getGuideMsg()))
                        .setPositiveButton(R.string.permission_check_dialog_settings_btn, onClickListener)
                        .setNegativeButton(R.string.permission_check_dialog_cancel_btn, onClickListener)
                        .create();
                    break;
            }

            if (dialog != null) {
                ((AlertDialog) dialog).setCanceledOnTouchOutside(false);
            } else {
                dialog = super.onCreateDialog(savedInstanceState);
            }
            return dialog;
        }

        public void setOnDialogListener(OnDialogListener listener) {
            mOnDialogListener = listener;
        }

        // Uses a fresh Bundle, so the dialog carries no text strategy in its arguments.
        public static void showDialog(FragmentManager fm, int dialogId, OnDialogListener listener) {
            showDialog(fm, dialogId, new Bundle(), listener);
        }

        // The given Bundle is changed in place: the dialog id is added to it before it becomes the
        // arguments.
        public static void showDialog(FragmentManager fm, int dialogId, Bundle bundle, OnDialogListener listener) {
            if (null == bundle) {
                throw new IllegalArgumentException("bundle was null");
            }

            // Any dialog already shown under the tag is dismissed first, so dialogs never stack.
            dismissDialog(fm);

            bundle.putInt(BUNDLE_DLG_ID, dialogId);

            MyDialogFragment df = new MyDialogFragment();
            df.setOnDialogListener(listener);
            df.setArguments(bundle);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(df, BUNDLE_DLG_TAG);
            // Allowing state loss keeps the commit from throwing if the host has already saved its
            // state.
            ft.commitAllowingStateLoss();
        }

        // A null manager throws; an absent dialog is not an error.
        public static void dismissDialog(FragmentManager fm) {
            if (null == fm) {
                throw new IllegalArgumentException("fm was null");
            }

            DialogFragment prev = (DialogFragment) fm.findFragmentByTag(BUNDLE_DLG_TAG);
            if (prev != null) {
                prev.dismiss();
            }
        }
    }

    /**
     * Returns the label of the permission's group when it has one, otherwise the raw permission
     * name, and "" when the permission is unknown. Example: a grouped permission yields the
     * group's display label rather than its full permission string.
     */
    public static String getPermissionLabel(Context context, String permission) {
        String label = "";

        try {
            Resources res = context.getResources();
            PackageManager pm = context.getPackageManager();
            PermissionInfo pi = pm.getPermissionInfo(permission, 0);
            label = pi.name;
            if (pi.group != null) {
                PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, 0);
                label = res.getString(pgi.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkPermission() e:", e);
        }

        return label;
    }

    /**
     * The private constructor means only classes nested in PermissionCheckHelper can extend it; it
     * is Serializable so it can travel inside a dialog's arguments Bundle.
     */
    public abstract static class IPermDlgTextStrategy implements Serializable {
        private IPermDlgTextStrategy() {}

        public abstract String[] getPermissions();

        public abstract void updateGrantedPermissionState(String permission, boolean granted);

        public abstract String getExplanationTitle();
        public abstract String getExplanationMsg();

        public abstract String getGuideTitle();
        public abstract String getGuideMsg();
    }

    /**
     * Builds all texts once in the constructor from resources; the same title serves both dialogs.
     */
    public static class OnePermDlgTextStrategy extends IPermDlgTextStrategy {
        private final String mTitle;
        private final String mExpMsg;
        private final String mGuideMsg;

        private final String mPermission;

        public OnePermDlgTextStrategy(Context context, String permission, int msgResId) {
            mPermission = permission;

            Resources res = context.getResources();
            String permItemDesc = res.getString(msgResId);
            mTitle = res.getString(R.string.permission_check_dialog_title, permItemDesc);

            String appName = res.getString(R.string.app_name);
            String permLabel = getPermissionLabel(context, permission);
            mExpMsg = res.getString(R.string.permission_check_dialog_explanation_message, appName, permLabel, permItemDesc);
            mGuideMsg = res.getString(R.string.permission_check_dialog_guide_message, permLabel, appName);
        }

        @Override
        public String[] getPermissions() {
            return new String[]{mPermission};
        }

        /**
         * With one permission the texts never change, so granted states need not be tracked.
         */
        @Override
        public void updateGrantedPermissionState(String permission, boolean granted) {

        }

        @Override
        public String getExplanationTitle() {
            return mTitle;
        }

        @Override
        public String getExplanationMsg() {
            return mExpMsg;
        }

        @Override
        public String getGuideTitle() {
            return mTitle;
        }

        @Override
        public String getGuideMsg() {
            return mGuideMsg;
        }
    }

    /**
     * Holds three variants of each message: index 0 names the first permission, index 1 the
     * second, and index 2 both.
     */
    public static class TwoPermDlgTextStrategy extends IPermDlgTextStrategy {
        private final String mTitle;
        private final String[] mSsExpMsgs;
        private final String[] mSsGuideMsgs;

        private final String[] mPermissions;
        private boolean[] mIsPermGranted = null;

        /**
         * Throws unless exactly two permissions are given, since every text and state array is
         * indexed by 0 and 1.
         */
        public TwoPermDlgTextStrategy(Context context, String[] permissions, int msgResId) throws IllegalArgumentException {
            if (permissions.length != 2) {
                throw new IllegalArgumentException("permission length should be 2");
            }

            mPermissions = permissions;
            mIsPermGranted = new boolean[mPermissions.length];
            for (int i = 0; i < mPermissions.length; i++) {
                mIsPermGranted[i] = false;
            }

            Resources res = context.getResources();
            String permItemDesc = res.getString(msgResId);
            mTitle = res.getString(R.string.permission_check_dialog_title, permItemDesc);

            String appName = res.getString(R.string.app_name);
            String sPermLabel1 = getPermissionLabel(context, permissions[0]);
            String sPermLabel2 = getPermissionLabel(context, permissions[1]);

            mSsExpMsgs = new String[3];
            mSsExpMsgs[0] = res.getString(R.string.permission_check_dialog_explanation_message, appName, sPermLabel1, permItemDesc);
            mSsExpMsgs[1] = res.getString(R.string.permission_check_dialog_explanation_message, appName, sPermLabel2, permItemDesc);
            mSsExpMsgs[2] = res.getString(R.string.permission_check_dialog_explanation_message2, appName, sPermLabel1, sPermLabel2, permItemDesc);

            mSsGuideMsgs = new String[3];
            mSsGuideMsgs[0] = res.getString(R.string.permission_check_dialog_guide_message, sPermLabel1, appName);
            mSsGuideMsgs[1] = res.getString(R.string.permission_check_dialog_guide_message, sPermLabel2, appName);
            mSsGuideMsgs[2] = res.getString(R.string.permission_check_dialog_guide_message2, sPermLabel1, sPermLabel2, appName);
        }

        @Override
        public String[] getPermissions() {
            return mPermissions;
        }

        /**
         * Matches by name against the two permissions; any other name is ignored.
         */
        @Override
        public void updateGrantedPermissionState(String permission, boolean granted) {
            if (mPermissions[0].equals(permission)) {
                mIsPermGranted[0] = granted;
            } else if (mPermissions[1].equals(permission)) {
                mIsPermGranted[1] = granted;
            }
        }

        @Override
        public String getExplanationTitle() {
            return mTitle;
        }

        /**
         * Neither granted gives mSsExpMsgs[2]; the first granted gives [1], which names the second
         * permission, and this is also what both granted gives; otherwise [0]. Example: first
         * denied, second granted gives [0].
         */
        @Override
        public String getExplanationMsg() {
            return !mIsPermGranted[0] && !mIsPermGranted[1] ? mSsExpMsgs[2] :
                    mIsPermGranted[0] ? mSsExpMsgs[1] :
                            mSsExpMsgs[0];
        }

        @Override
        public String getGuideTitle() {
            return mTitle;
        }

        /**
         * Chooses among the guidance messages by the same rule as getExplanationMsg, so both
         * dialogs name the same missing permissions.
         */
        @Override
        public String getGuideMsg() {
            return !mIsPermGranted[0] && !mIsPermGranted[1] ? mSsGuideMsgs[2] :
                mIsPermGranted[0] ? mSsGuideMsgs[1] :
                    mSsGuideMsgs[0];
        }
    }
}
