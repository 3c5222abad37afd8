package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the UserVoice feedback SDK's entry point (no registry serves the SDK; its own
 * screens stay outside the build). It keeps the config it is given; launching starts an intent
 * that says what it opens: the help portal (PORTAL_URI with the config's catalog, forum and topic)
 * or, for a bug report, a send intent carrying the config's attachment.
 */
public class UserVoice {
    public static final String PORTAL_URI = "uservoice://portal";

    private static NewConfigInterface sConfig;
    private static Context sContext;

    public static void init(NewConfigInterface config, Context context) {
        sConfig = config;
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void updateConfig(NewConfigInterface config) {
        sConfig = config;
    }

    public static void launchUserVoice(Context context) {
        Uri portal = Uri.parse(PORTAL_URI).buildUpon()
                .appendQueryParameter("catalog", sConfig.getAppCatalogName())
                .appendQueryParameter("forum", String.valueOf(sConfig.getForumID()))
                .appendQueryParameter("topic", String.valueOf(sConfig.getTopicID()))
                .build();
        start(context, new Intent(Intent.ACTION_VIEW, portal));
    }

    public static void launchBugReport(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sConfig.getAttachmentPath())));
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
