// Stand-in for the Play services client class DataSource (one stream of Google Fit data from an
// app or device), written for this project.
package com.google.android.gms.fitness.data;

import java.util.Objects;

/**
 * Two sources are the same stream when data type, source type, app package, device and stream
 * name all match; the Fit store in this stand-in files and finds data points by that.
 */
public final class DataSource {
    public static final int TYPE_RAW = 0;

    private final DataType mDataType;
    private final int mType;
    private final String mAppPackageName;
    private final Device mDevice;
    private final String mStreamName;

    private DataSource(Builder builder) {
        mDataType = builder.mDataType;
        mType = builder.mType;
        mAppPackageName = builder.mAppPackageName;
        mDevice = builder.mDevice;
        mStreamName = builder.mStreamName;
    }

    public DataType getDataType() {
        return mDataType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataSource)) {
            return false;
        }
        DataSource other = (DataSource) o;
        return mType == other.mType && mDataType.equals(other.mDataType)
                && Objects.equals(mAppPackageName, other.mAppPackageName)
                && Objects.equals(mDevice, other.mDevice)
                && Objects.equals(mStreamName, other.mStreamName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mDataType, mType, mAppPackageName, mDevice, mStreamName);
    }

    @Override
    public String toString() {
        return "DataSource{" + (mType == TYPE_RAW ? "raw" : "type" + mType) + ":"
                + mDataType.getName() + ":" + mAppPackageName + ":" + mDevice + ":" + mStreamName + "}";
    }

    public static final class Builder {
        private DataType mDataType;
        private int mType = -1;
        private String mAppPackageName;
        private Device mDevice;
        private String mStreamName = "";

        public Builder() {
        }

        public Builder setDataType(DataType dataType) {
            mDataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            mType = type;
            return this;
        }

        public Builder setAppPackageName(String packageName) {
            mAppPackageName = packageName;
            return this;
        }

        public Builder setDevice(Device device) {
            mDevice = device;
            return this;
        }

        public Builder setStreamName(String streamName) {
            mStreamName = streamName;
            return this;
        }

        /**
         * Throws IllegalStateException without a data type or a source type.
         */
        public DataSource build() {
            if (mDataType == null) {
                throw new IllegalStateException("data type must be set");
            }
            if (mType < 0) {
                throw new IllegalStateException("source type must be set");
            }
            return new DataSource(this);
        }
    }
}
