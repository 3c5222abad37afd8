// Stand-in for the Play services client class FitnessActivities (the activity names Google Fit
// knows), written for this project.
package com.google.android.gms.fitness;

/**
 * Each name equals the string the app writes for that activity, so the constants work as switch
 * labels against stored sessions and segments.
 */
public final class FitnessActivities {
    public static final String BIKING = "biking";
    public static final String CIRCUIT_TRAINING = "circuit_training";
    public static final String RUNNING = "running";
    public static final String SLEEP = "sleep";
    public static final String SLEEP_AWAKE = "sleep.awake";
    public static final String SLEEP_DEEP = "sleep.deep";
    public static final String SLEEP_LIGHT = "sleep.light";
    public static final String WALKING_FITNESS = "walking.fitness";

    private FitnessActivities() {
    }
}
