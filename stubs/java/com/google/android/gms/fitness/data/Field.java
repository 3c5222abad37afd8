// Stand-in for the Play services client class Field (one named, typed value of a Google Fit data
// type), written for this project.
package com.google.android.gms.fitness.data;

/**
 * A field is its name plus its format; two fields are equal when both match. In this stand-in an
 * activity is kept as its name, so FIELD_ACTIVITY has the string format.
 */
public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;
    public static final int FORMAT_STRING = 3;

    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_STRING);
    public static final Field FIELD_CONFIDENCE = new Field("confidence", FORMAT_FLOAT);
    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_DURATION = new Field("duration", FORMAT_INT32);
    public static final Field FIELD_BPM = new Field("bpm", FORMAT_FLOAT);
    public static final Field FIELD_LATITUDE = new Field("latitude", FORMAT_FLOAT);
    public static final Field FIELD_LONGITUDE = new Field("longitude", FORMAT_FLOAT);
    public static final Field FIELD_ACCURACY = new Field("accuracy", FORMAT_FLOAT);
    public static final Field FIELD_ALTITUDE = new Field("altitude", FORMAT_FLOAT);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
    public static final Field FIELD_EXERCISE = new Field("exercise", FORMAT_STRING);
    public static final Field FIELD_REPETITIONS = new Field("repetitions", FORMAT_INT32);
    public static final Field FIELD_RESISTANCE = new Field("resistance", FORMAT_FLOAT);
    public static final Field FIELD_RESISTANCE_TYPE = new Field("resistance_type", FORMAT_INT32);

    private final String mName;
    private final int mFormat;

    public Field(String name, int format) {
        mName = name;
        mFormat = format;
    }

    public String getName() {
        return mName;
    }

    public int getFormat() {
        return mFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Field)) {
            return false;
        }
        Field other = (Field) o;
        return mFormat == other.mFormat && mName.equals(other.mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode() * 31 + mFormat;
    }

    @Override
    public String toString() {
        String format = mFormat == FORMAT_INT32 ? "i" : mFormat == FORMAT_FLOAT ? "f" : "s";
        return mName + "(" + format + ")";
    }
}
