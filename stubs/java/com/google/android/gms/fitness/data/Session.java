// Stand-in for the Play services client class Session (a named span of activity in Google Fit),
// written for this project.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/**
 * Immutable once built. Times are kept in nanoseconds.
 */
public final class Session {
    private final String mActivity;
    private final String mDescription;
    private final long mStartNanos;
    private final long mEndNanos;

    private Session(Builder builder) {
        mActivity = builder.mActivity;
        mDescription = builder.mDescription;
        mStartNanos = builder.mStartNanos;
        mEndNanos = builder.mEndNanos;
    }

    public String getActivity() {
        return mActivity;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public String toString() {
        return "Session{" + mActivity + " " + mStartNanos + "-" + mEndNanos + "ns, " + mDescription + "}";
    }

    public static final class Builder {
        private String mActivity;
        private String mDescription;
        private long mStartNanos = 0;
        private long mEndNanos = 0;

        public Builder() {
        }

        public Builder setActivity(String activity) {
            mActivity = activity;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            mStartNanos = unit.toNanos(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            mEndNanos = unit.toNanos(time);
            return this;
        }

        /**
         * Throws IllegalStateException unless the start is positive and the end is after it.
         */
        public Session build() {
            if (mStartNanos <= 0) {
                throw new IllegalStateException("session start time must be set");
            }
            // This stub throws when no end time was set, while the Play services builder accepts a
            // session with no end time as one still in progress.
            if (mEndNanos <= mStartNanos) {
                throw new IllegalStateException("session end time must be after its start time");
            }
            return new Session(this);
        }
    }
}
