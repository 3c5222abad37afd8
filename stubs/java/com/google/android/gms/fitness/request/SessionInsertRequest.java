// Stand-in for the Play services client class SessionInsertRequest (a Google Fit session with its
// data, to be stored), written for this project.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SessionInsertRequest {
    private final Session mSession;
    private final List<DataSet> mDataSets;

    private SessionInsertRequest(Builder builder) {
        mSession = builder.mSession;
        mDataSets = Collections.unmodifiableList(new ArrayList<>(builder.mDataSets));
    }

    public Session getSession() {
        return mSession;
    }

    public List<DataSet> getDataSets() {
        return mDataSets;
    }

    public static final class Builder {
        private Session mSession;
        private final List<DataSet> mDataSets = new ArrayList<>();

        public Builder() {
        }

        public Builder setSession(Session session) {
            mSession = session;
            return this;
        }

        public Builder addDataSet(DataSet dataSet) {
            // A null set is skipped silently here, whereas the Play services builder throws
            // IllegalArgumentException for null and rejects a second set from an already added
            // source.
            if (dataSet != null) {
                mDataSets.add(dataSet);
            }
            return this;
        }

        /**
         * Throws IllegalStateException without a session.
         */
        public SessionInsertRequest build() {
            if (mSession == null) {
                throw new IllegalStateException("session must be set");
            }
            return new SessionInsertRequest(this);
        }
    }
}
