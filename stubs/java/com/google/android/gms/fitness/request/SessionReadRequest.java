// Stand-in for the Play services client class SessionReadRequest (a query for Google Fit
// sessions), written for this project.
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

/**
 * Reads sessions over a time range. Server queries change nothing in this stand-in.
 */
public final class SessionReadRequest {
    private final long mStartNanos;
    private final long mEndNanos;

    private SessionReadRequest(Builder builder) {
        mStartNanos = builder.mStartNanos;
        mEndNanos = builder.mEndNanos;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndNanos, TimeUnit.NANOSECONDS);
    }

    public static final class Builder {
        private long mStartNanos = 0;
        private long mEndNanos = 0;

        public Builder() {
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            mStartNanos = unit.toNanos(start);
            mEndNanos = unit.toNanos(end);
            return this;
        }

        public Builder enableServerQueries() {
            return this;
        }

        public SessionReadRequest build() {
            return new SessionReadRequest(this);
        }
    }
}
