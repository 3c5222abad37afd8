// Stand-in for the Play services client class SessionReadResult (Google Fit sessions answered to a
// SessionReadRequest), written for this project.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SessionReadResult {
    private final Status mStatus;
    private final List<Session> mSessions;

    public SessionReadResult(Status status, List<Session> sessions) {
        mStatus = status;
        mSessions = Collections.unmodifiableList(new ArrayList<>(sessions));
    }

    public Status getStatus() {
        return mStatus;
    }

    public List<Session> getSessions() {
        return mSessions;
    }
}
