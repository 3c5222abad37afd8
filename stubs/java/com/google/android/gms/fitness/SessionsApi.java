// Stand-in for the Play services client class SessionsApi (reads and writes Google Fit sessions),
// written for this project.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResult;

import java.util.Collections;

/**
 * Sessions of the in-process Fit store.
 */
public class SessionsApi {
    SessionsApi() {
    }

    /**
     * Stores the session, and copies of the points of its data sets into the history data, where
     * HistoryApi.readData finds them.
     */
    public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
        if (!FitStore.usable(client, Fitness.SESSIONS_API)) {
            return new PendingResult<>(FitStore.notConnected());
        }
        FitStore.insertSession(request);
        return new PendingResult<>(FitStore.success());
    }

    /**
     * The stored sessions that overlap the range, ordered by start time.
     */
    public PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request) {
        if (!FitStore.usable(client, Fitness.SESSIONS_API)) {
            return new PendingResult<>(new SessionReadResult(FitStore.notConnected(),
                    Collections.<Session>emptyList()));
        }
        return new PendingResult<>(new SessionReadResult(FitStore.success(), FitStore.readSessions(request)));
    }
}
