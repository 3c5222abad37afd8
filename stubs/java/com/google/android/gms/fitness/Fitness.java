// Stand-in for the Play services client class Fitness (entry point to the Google Fit store),
// written for this project.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

/**
 * The Fit store behind these APIs lives in this process: what is written through HistoryApi,
 * SessionsApi and ConfigApi is kept and read back from there. Each call needs a connected client
 * with the matching API added, else it answers status code 17 and changes nothing.
 */
public final class Fitness {
    public static final Api<Void> HISTORY_API = new Api<>("Fitness.HISTORY_API");
    public static final Api<Void> SESSIONS_API = new Api<>("Fitness.SESSIONS_API");
    public static final Api<Void> CONFIG_API = new Api<>("Fitness.CONFIG_API");

    public static final HistoryApi HistoryApi = new HistoryApi();
    public static final SessionsApi SessionsApi = new SessionsApi();
    public static final ConfigApi ConfigApi = new ConfigApi();

    private Fitness() {
    }

    /**
     * Test hook: empties the in-process Fit store (data points, sessions and custom data types).
     */
    public static void reset() {
        FitStore.reset();
    }
}
