// Stand-in for the Play services client class DataReadRequest (a query for Google Fit history
// data), written for this project.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reads the given sources over a time range. Server queries change nothing in this stand-in.
 */
public final class DataReadRequest {
    private final long mStartNanos;
    private final long mEndNanos;
    private final List<DataSource> mDataSources;

    private DataReadRequest(Builder builder) {
        mStartNanos = builder.mStartNanos;
        mEndNanos = builder.mEndNanos;
        mDataSources = Collections.unmodifiableList(new ArrayList<>(builder.mDataSources));
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndNanos, TimeUnit.NANOSECONDS);
    }

    public List<DataSource> getDataSources() {
        return mDataSources;
    }

    public static final class Builder {
        private long mStartNanos = 0;
        private long mEndNanos = 0;
        private final List<DataSource> mDataSources = new ArrayList<>();

        public Builder() {
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            mStartNanos = unit.toNanos(start);
            mEndNanos = unit.toNanos(end);
            return this;
        }

        /**
         * A source named twice is read once.
         */
        public Builder read(DataSource dataSource) {
            if (dataSource != null && !mDataSources.contains(dataSource)) {
                mDataSources.add(dataSource);
            }
            return this;
        }

        public Builder enableServerQueries() {
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
