// Stand-in for the Play services client class Device (the hardware a Google Fit data source
// belongs to), written for this project.
package com.google.android.gms.fitness.data;

import java.util.Objects;

public final class Device {
    private final String mManufacturer;
    private final String mModel;
    private final String mUid;
    private final int mType;

    public Device(String manufacturer, String model, String uid, int type) {
        mManufacturer = manufacturer;
        mModel = model;
        mUid = uid;
        mType = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Device)) {
            return false;
        }
        Device other = (Device) o;
        return mType == other.mType && Objects.equals(mManufacturer, other.mManufacturer)
                && Objects.equals(mModel, other.mModel) && Objects.equals(mUid, other.mUid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mManufacturer, mModel, mUid, mType);
    }

    @Override
    public String toString() {
        return mManufacturer + ":" + mModel + ":" + mUid + ":" + mType;
    }
}
