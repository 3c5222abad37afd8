// Stand-in for the Play services client class Tracker (reports hits to one Google Analytics
// property), written for this project.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * send keeps a copy of the hit with "&tid" (tracking id) and, when a screen name is set, "&cd"
 * added; see GoogleAnalytics.getSentHits.
 */
public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private volatile String mScreenName;
    private volatile double mSampleRate = 100.0d;
    private volatile boolean mAutoActivityTracking = false;
    private volatile boolean mAdvertisingIdCollection = false;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void setSampleRate(double sampleRate) {
        mSampleRate = sampleRate;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        HashMap<String, String> kept = new HashMap<>();
        kept.put("&tid", mTrackingId);
        String screenName = mScreenName;
        if (screenName != null) {
            kept.put("&cd", screenName);
        }
        if (hit != null) {
            kept.putAll(hit);
        }
        mAnalytics.keepHit(kept);
    }
}
