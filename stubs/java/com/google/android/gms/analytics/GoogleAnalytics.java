// Stand-in for the Play services client class GoogleAnalytics (entry point to the Google
// Analytics reporting server), written for this project.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends nothing: every hit a tracker is sent is kept, with its tracker's id under "&tid", and can
 * be read back with getSentHits. Hits are kept also while opted out; getAppOptOut tells whether
 * the real library would have dropped them.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mSentHits = new CopyOnWriteArrayList<>();
    private volatile boolean mAppOptOut = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    void keepHit(Map<String, String> hit) {
        mSentHits.add(hit);
    }

    /**
     * Test hook: every hit sent through any tracker, oldest first.
     */
    public List<Map<String, String>> getSentHits() {
        return new ArrayList<>(mSentHits);
    }

    /**
     * Test hook: forgets the kept hits and the opt-out flag. Trackers made before keep working.
     */
    public static synchronized void reset() {
        if (sInstance != null) {
            sInstance.mSentHits.clear();
            sInstance.mAppOptOut = false;
        }
    }
}
