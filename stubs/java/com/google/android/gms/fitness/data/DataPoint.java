// Stand-in for the Play services client class DataPoint (one reading in a Google Fit data
// stream), written for this project.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * One reading of its source's data type, with one Value per field of that type. Made by
 * DataSet.createDataPoint. An interval point (setTimeInterval) has a start and an end; an instant
 * point (setTimestamp) answers its timestamp for getStartTime, getEndTime and getTimestamp alike,
 * so a window test "start >= from && end <= to" keeps it when the instant lies in the window.
 * For an interval point getTimestamp is its end time. Times are kept in nanoseconds.
 */
public final class DataPoint {
    private final DataSource mDataSource;
    private final Value[] mValues;
    private long mStartNanos = 0;
    private long mEndNanos = 0;

    DataPoint(DataSource dataSource) {
        mDataSource = dataSource;
        mValues = new Value[dataSource.getDataType().getFields().size()];
        for (int i = 0; i < mValues.length; i++) {
            mValues[i] = new Value(dataSource.getDataType().getFields().get(i).getFormat());
        }
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public DataType getDataType() {
        return mDataSource.getDataType();
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit unit) {
        mStartNanos = unit.toNanos(startTime);
        mEndNanos = unit.toNanos(endTime);
        return this;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        mStartNanos = unit.toNanos(timestamp);
        mEndNanos = mStartNanos;
        return this;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(mStartNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(mEndNanos, TimeUnit.NANOSECONDS);
    }

    public long getTimestamp(TimeUnit unit) {
        return unit.convert(mEndNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Throws IllegalArgumentException for a field that is not part of the point's data type.
     */
    public Value getValue(Field field) {
        int index = getDataType().indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException(field + " is not a field of " + getDataType());
        }
        return mValues[index];
    }

    /**
     * The point's values, in the order of its data type's fields.
     */
    public Value[] zztD() {
        return mValues.clone();
    }

    @Override
    public String toString() {
        return "DataPoint{" + getDataType().getName() + " " + mStartNanos + "-" + mEndNanos + "ns "
                + Arrays.toString(mValues) + "}";
    }
}
