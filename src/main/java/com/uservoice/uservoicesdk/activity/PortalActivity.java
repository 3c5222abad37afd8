/*
 * Hosts the SDK's help screens in one container and picks the first fragment from the launching
 * intent: a search action goes straight to search, otherwise the intent's MIME type selects the
 * contact, portal, FAQ list or cross-search screen. onCreate fixes the order of work: restore SDK
 * state and credentials, pick a theme before the framework's onCreate, check the search setup,
 * inflate the layout, then style the status bar and action bar from the SDK config. Later search
 * intents are handed to listeners through the default EventBus. Back presses go to the current
 * fragment first.
 */
package com.uservoice.uservoicesdk.activity;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.credentials.Credentials;
import com.uservoice.uservoicesdk.encourageus.RecommandDialogFragment;
import com.uservoice.uservoicesdk.fragment.BaseFragment;
import com.uservoice.uservoicesdk.fragment.ContactFragment;
import com.uservoice.uservoicesdk.fragment.FAQFragment;
import com.uservoice.uservoicesdk.fragment.SearchFragment;
import com.uservoice.uservoicesdk.fragment.TabPortalCardFragment;
import com.uservoice.uservoicesdk.ga.GAManager;
import com.uservoice.uservoicesdk.util.LogUtils;
import com.uservoice.uservoicesdk.util.Utils;

import de.greenrobot.event.EventBus;

public class PortalActivity extends FragmentActivity implements RecommandDialogFragment.OnRatedListener {
    /**
     * These four values are compared with the intent's MIME type in startUserVoice; an absent or
     * unmatched type adds no fragment at all.
     */
    public final static String PORTAL = "portal";
    public final static String ARTICLE_LIST = "article_list";
    public final static String CONTACTS_US = "contacts_us";
    public final static String CROSS_SEARCH = "cross_search";

    private static final String TAG = PortalActivity.class.getSimpleName();
    /**
     * Keys in the default shared preferences that clearToken removes.
     */
    protected static final String TOKEN = "token", SECRET = "secret";
    /**
     * Intent type, or "" when the intent has none, so later equals calls never see null.
     */
    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restore UV state
        UserVoice.onRestoreInstanceState(this, savedInstanceState);
        // restore Credentials if Credentials is not initialized.
        if (!Credentials.isInitialized()) {
            Credentials.init(getApplicationContext());
        }
        // pick the light theme when the action bar color is close to white
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (UserVoice.getConfig() != null
                    && Utils.isSimilarToWhite(UserVoice.getConfig().getActionBarColor())) {
                setTheme(R.style.uf_UserVoiceSDKTheme_Light);
            } else {
                setTheme(R.style.uf_UserVoiceSDKTheme);
            }
        } else {
            // On Lollipop and later the theme is always light, which matches the white action bar
            // background that setupActionbarBackground sets there.
            setTheme(R.style.uf_UserVoiceSDKTheme_Light);
        }

        // Normal flow continues
        super.onCreate(savedInstanceState);

        // Throws when this activity has no searchable configuration, so creation stops before any
        // layout is set.
        checkSearchSetting();

        setContentView(R.layout.uv_activity_uservoice);

        // Must be assigned before setupActionbarBackground runs, because that method calls
        // mType.equals and would throw on null.
        mType = getIntent().getType() == null ? "" : getIntent().getType();

        // setup ActionBar
        setupActionBar();

        // setup status bar background
        setupActionbarBackground((UserVoice.getConfig() != null) ?
                UserVoice.getConfig().getActionBarColor() :
                Color.parseColor("#ff8400"));

        Intent intent = getIntent();
        // A search action skips the type dispatch and opens search with the submitted query.
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            LogUtils.d(TAG, "Start search fragment with query as ", query);
            SearchFragment.startSearchFragment(PortalActivity.this, R.id.container, true, query);
        } else {
            // Fragments are added only on first creation; after recreation the fragment manager
            // restores the previous fragment, and adding another would stack a second copy.
            startUserVoice(mType, savedInstanceState == null);
        }
    }

    /**
     * Replaces the container's fragment according to type when toFragment is true, and does
     * nothing when it is false.
     */
    protected void startUserVoice(String type, boolean toFragment) {
        LogUtils.d(TAG, "startUserVoice", type, toFragment);
        if (toFragment) {
            if (type.equals(CONTACTS_US)) {
                toContactFragment();
            } else if (type.equals(PORTAL)) {
                toPortalFragment();
            } else if (type.equals(ARTICLE_LIST)) {
                FAQFragment.startFAQFragment(this, FAQFragment.class, R.id.container);
            } else if (type.equals(CROSS_SEARCH)) {
                Intent intent = getIntent();
                if (intent != null) {
                    String query = intent.getStringExtra(SearchManager.QUERY);
                    // For cross search a non-empty query opens results right away; a missing or
                    // empty query falls through to a search screen with no query.
                    if (!TextUtils.isEmpty(query)) {
                        LogUtils.v(TAG, "Launch search with query", query);
                        SearchFragment.startSearchFragment(this, R.id.container, true, query);
                        return;
                    }
                }
                SearchFragment.startSearchFragment(this, R.id.container, true);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.v(TAG, "onNewIntent", intent);
        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            LogUtils.d(TAG, "Try to search", query);
        }
        // Every new intent, search or not, is posted to the default bus for its subscribers; this
        // activity swaps no fragment here itself.
        EventBus.getDefault().post(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The SDK state goes into the same bundle the framework filled, and
        // UserVoice.onRestoreInstanceState reads it back at the start of onCreate.
        UserVoice.onSaveInstanceState(outState);
    }

    private void setupActionBar() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Colors the status bar and action bar and sets the title; it needs the layout inflated and
     * mType set first.
     */
    public void setupActionbarBackground(int color) {
        // use black for the status bar when the color is close to white
        int statusBarColor;
        if (Utils.isSimilarToWhite(color)) {
            statusBarColor = Color.BLACK;
        } else {
            statusBarColor = color;
        }

        // start config status bar with settings api
        if (!Utils.setStatusBarColor(this, statusBarColor)) {
            if (Utils.setupWindowTranslucentStatus(this)) {
                View statusView = findViewById(R.id.background);
                if (Utils.isSimilarToWhite(color)) {
                    statusView.setBackgroundColor(Color.BLACK);
                } else {
                    statusView.setBackgroundColor(color);
                }
            }
        }

        // Before Lollipop the action bar takes the given color; from Lollipop on it stays white
        // without a shadow, so only the status bar shows the color.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(color));
        } else {
            Utils.removeActionBarShadow(getActionBar());
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }

        String title = null;
        if (UserVoice.getConfig() != null) {
            title = UserVoice.getConfig().getAppTitle();
        }
        if (title != null) {
            getActionBar().setTitle(title);
        } else {
            getActionBar().setTitle(R.string.uf_sdk_feedback_and_help);
        }
        // Cross search always uses the default title, replacing any configured app title.
        if (mType.equals(CROSS_SEARCH)) {
            getActionBar().setTitle(R.string.uf_sdk_feedback_and_help);
        }
    }


    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Removes the stored token and secret; apply writes them out asynchronously.
     */
    protected void clearToken() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(TOKEN);
        editor.remove(SECRET);
        editor.apply();
    }

    /**
     * Reads the searchable metadata declared for this component; a null result means none was
     * declared.
     */
    private void checkSearchSetting() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        if (searchableInfo == null) {
            LogUtils.d(TAG, "throw exception");
            throw new IllegalArgumentException("Please check more info at Confluence and add meta-data into your AndroidManifest.xml");
        }
    }

    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    private void toPortalFragment() {
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.container, TabPortalCardFragment.getInstance(), TabPortalCardFragment.class.getName())
            .commit();
    }

    private void toContactFragment() {
        // get the pre-selected catagory index from the intent
        int catagoryIndex = getIntent().getIntExtra("default_select_catagory_index", -1);
        // -1 means no pre-selected catagory
        Integer catagoryIndexValue = catagoryIndex == -1 ? null : catagoryIndex;

        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.container, ContactFragment.getInstance(catagoryIndexValue), ContactFragment.class.getName())
            .commit();
    }

    @Override
    public void onRated() {
        // The analytics event is sent only when the host package name equals this fixed value;
        // other hosts do nothing on rating.
        if (getPackageName().equals("com.teltario.userfeedback")) {
            GAManager.sendSupportFAQGA(this);
        }
    }

    @Override
    public void onBackPressed() {
        // A BaseFragment in the container may consume the press by returning true; otherwise the
        // default handling runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null
                && fragment instanceof BaseFragment) {
            boolean intercetpBack = ((BaseFragment) fragment).onBackPressed();
            if (intercetpBack) {
                return;
            }
        }
        super.onBackPressed();
    }
}
