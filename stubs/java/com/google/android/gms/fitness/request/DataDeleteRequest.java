// Stand-in for the Play services client class DataDeleteRequest (a request to delete Google Fit
// history data and sessions), written for this project.
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {
    private final long mStartNanos;
    private final long mEndNanos;
    private final boolean mDeleteAllData;
    private final boolean mDeleteAllSessions;

    private DataDeleteRequest(Builder builder) {
        mStartNanos = builder.mStartNanos;
        mEndNanos = builder.mEndNanos;
        mDeleteAllData = builder.mDeleteAllData;
        mDeleteAllSessions = builder.mDeleteAllSessions;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndNanos, TimeUnit.NANOSECONDS);
    }

    public boolean deleteAllData() {
        return mDeleteAllData;
    }

    public boolean deleteAllSessions() {
        return mDeleteAllSessions;
    }

    public static final class Builder {
        private long mStartNanos = 0;
        private long mEndNanos = 0;
        private boolean mDeleteAllData = false;
        private boolean mDeleteAllSessions = false;

        public Builder() {
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            mStartNanos = unit.toNanos(start);
            mEndNanos = unit.toNanos(end);
            return this;
        }

        public Builder deleteAllData() {
            mDeleteAllData = true;
            return this;
        }

        public Builder deleteAllSessions() {
            mDeleteAllSessions = true;
            return this;
        }

        /**
         * This stub builds without any check, unlike Play services, whose build throws
         * IllegalStateException when no valid time interval is set or nothing is marked for
         * deletion.
         */
        public DataDeleteRequest build() {
            return new DataDeleteRequest(this);
        }
    }
}
