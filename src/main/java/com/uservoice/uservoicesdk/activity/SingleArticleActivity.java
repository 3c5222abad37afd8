/*
 * Shows one article named by intent extras, inside the same layout as the other SDK screens.
 * onCreate works out the action bar color, theme, backend, article type and back-to-app flag, then
 * loadArticle either reuses an article saved in the instance state or fetches it from the chosen
 * backend through ArticleService. A successful fetch stores the article in mArticle and shows it
 * in an ArticleFragment only while the activity is started (mActive); otherwise onStart shows it
 * later. Showing the article also reports it as read, and backing out can relaunch the host app.
 */
package com.uservoice.uservoicesdk.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.Topic;
import com.uservoice.uservoicesdk.credentials.Credentials;
import com.uservoice.uservoicesdk.ekm.AppCatalog;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.fragment.ArticleFragment;
import com.uservoice.uservoicesdk.ga.GAManager;
import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.util.LogUtils;
import com.uservoice.uservoicesdk.util.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;

public class SingleArticleActivity extends FragmentActivity {

    private static final String TAG = SingleArticleActivity.class.getSimpleName();
    /**
     * Read as a string extra and parsed with Boolean.parseBoolean, so only a case-insensitive
     * "true" enables it.
     */
    public static final String KEY_BACK_TO_AP = "back_to_ap";
    private Article mArticle;
    private String mArticleId;
    /**
     * This starting value is overwritten in onCreate, where NEWS becomes the default when the
     * extra is missing.
     */
    private UserVoice.ArticleType mArticleType = UserVoice.ArticleType.FAQ;
    private UserVoice.BackendId mBackendId;
    /**
     * True between onStart and onStop; the async callbacks commit a fragment only while it is
     * true.
     */
    private boolean mActive;
    private boolean mBackToAP;

    /**
     * Created in onCreate before loadArticle, which uses it for all three backends.
     */
    private ArticleService mArticleService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!Credentials.isInitialized()) {
            Credentials.init(getApplicationContext());
        }

        UserVoice.onRestoreInstanceState(this, savedInstanceState);

        // default action bar color
        int color = Color.parseColor("#ff8400");

        // get color from the config, or from the activity's meta-data
        if (UserVoice.getConfig() != null) {
            color = UserVoice.getConfig().getActionBarColor();
        } else {
            // Without a config, the color comes from a color resource id in this activity's
            // "primary_color" meta-data.
            try {
                ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                int colorRes = ai.metaData.getInt("primary_color");
                color = getResources().getColor(colorRes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The dark theme is used only before Lollipop with a color not close to white; every other
        // case gets the light theme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP &&
                !Utils.isSimilarToWhite(color)) {
            setTheme(R.style.uf_UserVoiceSDKTheme);
        } else {
            setTheme(R.style.uf_UserVoiceSDKTheme_Light);
        }

        // Called before super.onCreate so the window flag applies before the content is set.
        Utils.setupWindowTranslucentStatus(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.uv_activity_uservoice);
        setupActionbarBackground(color);

        Intent intent = getIntent();

        // ZENUI is the default when the extra is missing or is an unknown string.
        mBackendId = UserVoice.BackendId.ZENUI;
        try {
            UserVoice.BackendId backendId = (UserVoice.BackendId) intent.getSerializableExtra("backend_id");
            if (backendId != null) {
                mBackendId = backendId;
            }
        } catch (ClassCastException e) {
            String backId = intent.getStringExtra("backend_id");
            LogUtils.d(TAG, "Backend id", backId);
            if ("0".equals(backId)) {
                mBackendId = UserVoice.BackendId.ZENUI;
            } else if ("1".equals(backId)) {
                mBackendId = UserVoice.BackendId.ZENCARE;
            } else if ("2".equals(backId)) {
                mBackendId = UserVoice.BackendId.EKM;
            }
        }

        mArticleId = intent.getStringExtra("article_id");
        // NEWS is the default when the extra is missing; a string extra is matched
        // case-insensitively against "faq" and "news", and any other string keeps NEWS.
        mArticleType = UserVoice.ArticleType.NEWS;
        try {
            UserVoice.ArticleType articleType = (UserVoice.ArticleType) intent.getSerializableExtra("article_type");
            if (articleType != null) {
                mArticleType = articleType;
            }
        } catch (ClassCastException e) {
            String type = getIntent().getStringExtra("article_type");
            if ("faq".equalsIgnoreCase(type)) {
                mArticleType = UserVoice.ArticleType.FAQ;
            } else if ("news".equalsIgnoreCase(type)) {
                mArticleType = UserVoice.ArticleType.NEWS;
            }
        }

        String backAP = getIntent().getStringExtra(KEY_BACK_TO_AP);
        mBackToAP = backAP == null ? false : Boolean.parseBoolean(backAP);

        // An article saved before recreation is restored here so loadArticle can show it without
        // fetching again.
        if (savedInstanceState != null) {
            mArticle = savedInstanceState.getParcelable(Article.class.getName());
        }
        mArticleService = new ArticleService(this);
        setupActionBar();

        loadArticle();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the class-name key that onCreate reads back; null is stored when nothing has
        // loaded yet.
        outState.putParcelable(Article.class.getName(), mArticle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Async callbacks check mActive, so no fragment transaction is committed while the
        // activity is stopped. A response arriving then is kept in mArticle and shown here.
        mActive = true;
        if (mArticle != null && !isFinishing()
                && getSupportFragmentManager().findFragmentByTag(ArticleFragment.class.getName()) == null) {
            startFragment();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActive = false;
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first; when the flag is set, the host app's launch intent is
        // then started in a new task, unless the package has none.
        super.onBackPressed();
        if (mBackToAP) {
            final PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button behaves exactly like back, including the relaunch of the host
                // app.
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void setupActionBar() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            if (mArticleType == UserVoice.ArticleType.NEWS) {
                getActionBar().setTitle(R.string.uf_sdk_news);
            } else {
                getActionBar().setTitle(R.string.uf_sdk_faq);
            }
        }
    }

    public void setupActionbarBackground(int color) {
        View statusView = findViewById(R.id.background);

        // update statusbar's color depends on color's value
        if (getResources().getIdentifier("windowTranslucentStatus", "attr", "android") != 0) {
            // use black for the status bar when the color is close to white
            if (Utils.isSimilarToWhite(color)) {
                statusView.setBackgroundColor(Color.BLACK);
            } else {
                statusView.setBackgroundColor(color);
            }
        }

        // Before Lollipop the action bar takes the color; later it is white and the color shows
        // only behind the status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(color));
        } else {
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    /**
     * Fetches by backend when no article is held; otherwise shows the held one at once.
     */
    private void loadArticle() {
        if (mArticle == null) {
            switch (mBackendId) {
                case ZENUI:
                    loadUVArticle(true);
                    break;
                case ZENCARE:
                    loadUVArticle(false);
                    break;
                case EKM:
                    loadEKMArticle();
                    break;
            }
        } else {
            startFragment();
        }
    }

    /**
     * ZENUI and ZENCARE share one callback and differ only in the service call and the topic
     * prefix.
     */
    private void loadUVArticle(final boolean isZenUI) {
        Callback<Article> callback = new Callback<Article>() {
            @Override
            public void success(Article article, retrofit.client.Response response) {
                mArticle = article;
                updateTopicName(article, isZenUI);
                // The article is stored even when the activity is stopped, so onStart can show it
                // later.
                if (mActive && !isFinishing()) {
                    startFragment();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        };
        if (isZenUI) {
            mArticleService.getUVZenUIArticle(mArticleId, callback);
        } else {
            mArticleService.getUVZenCareArticle(mArticleId, callback);
        }
    }

    private void loadEKMArticle() {
        EKMApiCallback<Article> articleCb = new EKMApiCallback<Article>() {
            @Override
            public void onSuccess(Article article) {
                if (article != null) {
                    Topic topic = article.getTopic();
                    // The title switches to news only when the topic name equals the catalog name
                    // for the news catalog; otherwise the title from setupActionBar stays.
                    if (topic != null && AppCatalog.getAppCatalogName(AppCatalog.ZenUI.News).equals(topic.getName())) {
                        getActionBar().setTitle(R.string.uf_sdk_news);
                    }
                }
                mArticle = article;
                // A null result is stored but never shown, since startFragment needs an article.
                if (mArticle != null && mActive && !isFinishing()) {
                    startFragment();
                }
            }

            @Override
            public void onFail(EKMApiCallback<Article>.Response retError) {

            }
        };
        // Passed unchanged to the service along with a null third argument; the article is fetched
        // and reported as read in one request.
        String customFields = "2,3,4,5,7,9,10,17";
        mArticleService.getArticleAndReportRead(mArticleId, customFields, null, articleCb);
    }

    /**
     * Requires mArticle to be non-null; the fragment's tag is the class name, which onStart looks
     * up to avoid showing it twice.
     */
    private void startFragment() {
        // The read is reported only when the article has a topic, and it uses the topic name as
        // updateTopicName left it.
        if (mArticle.getTopic() != null) {
            GAManager.FAQ.Read(this, mArticle.getTopic().getName(), mArticleId);
            UserVoice.markArticleRead(this, mArticle.getTopic().getName(), mArticleId, true);
        }

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit)
                .replace(R.id.container, ArticleFragment.getInstance(mArticle, mArticleType), ArticleFragment.class.getName())
                .commit();
    }

    /**
     * Prefixes the topic name by backend, creating a topic if needed, so "Camera" becomes
     * "ZenUI-Camera" or "CSC-Camera", and a null or empty name becomes "ZenUI-" or "CSC-".
     */
    private void updateTopicName(Article article, boolean isZenUI) {
        if (article != null) {
            Topic topic = article.getTopic();
            if (topic == null) {
                topic = new Topic();
                article.setTopic(topic);
            }
            String topicName = topic.getName();
            if (TextUtils.isEmpty(topicName)) {
                topicName = "";
            }
            if (isZenUI) {
                topicName = "ZenUI-" + topicName;
            } else {
                topicName = "CSC-" + topicName;
            }
            topic.setName(topicName);
        }
    }

}
