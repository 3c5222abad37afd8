// Stand-in for the Play services client class Value (the value of one field of a Google Fit data
// point), written for this project.
package com.google.android.gms.fitness.data;

/**
 * Holds one value in the format of its field. Setting or reading it in another format throws
 * IllegalStateException. Reading a value that was never set gives 0, 0.0f or null.
 */
public final class Value {
    private final int mFormat;
    private boolean mSet = false;
    private int mInt;
    private float mFloat;
    private String mString;

    Value(int format) {
        mFormat = format;
    }

    public boolean isSet() {
        return mSet;
    }

    public void setInt(int value) {
        check(Field.FORMAT_INT32);
        mInt = value;
        mSet = true;
    }

    public void setFloat(float value) {
        check(Field.FORMAT_FLOAT);
        mFloat = value;
        mSet = true;
    }

    public void setString(String value) {
        check(Field.FORMAT_STRING);
        mString = value;
        mSet = true;
    }

    /**
     * Stores the activity name as given, e.g. "sleep.deep".
     */
    public void setActivity(String activity) {
        setString(activity);
    }

    public int asInt() {
        check(Field.FORMAT_INT32);
        return mInt;
    }

    public float asFloat() {
        check(Field.FORMAT_FLOAT);
        return mFloat;
    }

    public String asString() {
        check(Field.FORMAT_STRING);
        return mString;
    }

    public String asActivity() {
        return asString();
    }

    private void check(int format) {
        if (mFormat != format) {
            throw new IllegalStateException("value has format " + mFormat + ", not " + format);
        }
    }

    @Override
    public String toString() {
        if (!mSet) {
            return "unset";
        }
        switch (mFormat) {
            case Field.FORMAT_INT32:
                return String.valueOf(mInt);
            case Field.FORMAT_FLOAT:
                return String.valueOf(mFloat);
            default:
                return mString;
        }
    }
}
