// Stand-in for the Play services client class DataType (a kind of Google Fit data, with its
// fields), written for this project.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A data type is a name plus its fields; two types are equal when their names match. Each
 * built-in type carries the fields this app reads and writes for it. Custom types come from
 * Fitness.ConfigApi.
 */
public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA =
            new DataType("com.google.step_count.delta", Arrays.asList(Field.FIELD_STEPS));
    public static final DataType TYPE_DISTANCE_DELTA =
            new DataType("com.google.distance.delta", Arrays.asList(Field.FIELD_DISTANCE));
    public static final DataType TYPE_CALORIES_EXPENDED =
            new DataType("com.google.calories.expended", Arrays.asList(Field.FIELD_CALORIES));
    public static final DataType TYPE_HEART_RATE_BPM =
            new DataType("com.google.heart_rate.bpm", Arrays.asList(Field.FIELD_BPM));
    public static final DataType TYPE_WORKOUT_EXERCISE =
            new DataType("com.google.activity.exercise", Arrays.asList(Field.FIELD_EXERCISE,
                    Field.FIELD_REPETITIONS, Field.FIELD_DURATION, Field.FIELD_RESISTANCE_TYPE,
                    Field.FIELD_RESISTANCE));
    public static final DataType TYPE_LOCATION_TRACK =
            new DataType("com.google.location.track", Arrays.asList(Field.FIELD_LATITUDE,
                    Field.FIELD_LONGITUDE, Field.FIELD_ACCURACY, Field.FIELD_ALTITUDE));
    public static final DataType TYPE_ACTIVITY_SEGMENT =
            new DataType("com.google.activity.segment", Arrays.asList(Field.FIELD_ACTIVITY));
    public static final DataType TYPE_ACTIVITY_SAMPLE =
            new DataType("com.google.activity.sample", Arrays.asList(Field.FIELD_ACTIVITY,
                    Field.FIELD_CONFIDENCE));

    private final String mName;
    private final List<Field> mFields;

    public DataType(String name, List<Field> fields) {
        mName = name;
        mFields = Collections.unmodifiableList(new ArrayList<>(fields));
    }

    public String getName() {
        return mName;
    }

    public List<Field> getFields() {
        return mFields;
    }

    /**
     * Position of the field in getFields(), or -1.
     */
    int indexOf(Field field) {
        return mFields.indexOf(field);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && mName.equals(((DataType) o).mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        return "DataType{" + mName + mFields + "}";
    }
}
