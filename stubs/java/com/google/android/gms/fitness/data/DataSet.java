// Stand-in for the Play services client class DataSet (a batch of Google Fit data points from one
// source), written for this project.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataSource mDataSource;
    private final List<DataPoint> mDataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        if (dataSource == null) {
            throw new IllegalArgumentException("data source must not be null");
        }
        return new DataSet(dataSource);
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    /**
     * A new, empty point of this set's source. It is not part of the set until add is called.
     */
    public DataPoint createDataPoint() {
        return new DataPoint(mDataSource);
    }

    /**
     * Throws IllegalArgumentException for a point of another source.
     */
    public void add(DataPoint dataPoint) {
        if (!mDataSource.equals(dataPoint.getDataSource())) {
            throw new IllegalArgumentException("data point of " + dataPoint.getDataSource()
                    + " added to a set of " + mDataSource);
        }
        mDataPoints.add(dataPoint);
    }

    public boolean isEmpty() {
        return mDataPoints.isEmpty();
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(mDataPoints);
    }

    @Override
    public String toString() {
        return "DataSet{" + mDataSource + " " + mDataPoints + "}";
    }
}
