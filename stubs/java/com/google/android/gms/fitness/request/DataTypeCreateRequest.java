// Stand-in for the Play services client class DataTypeCreateRequest (a request to define a custom
// Google Fit data type), written for this project.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataTypeCreateRequest {
    private final String mName;
    private final List<Field> mFields;

    private DataTypeCreateRequest(Builder builder) {
        mName = builder.mName;
        mFields = Collections.unmodifiableList(new ArrayList<>(builder.mFields));
    }

    public String getName() {
        return mName;
    }

    public List<Field> getFields() {
        return mFields;
    }

    public static final class Builder {
        private String mName;
        private final List<Field> mFields = new ArrayList<>();

        public Builder() {
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder addField(Field field) {
            if (!mFields.contains(field)) {
                mFields.add(field);
            }
            return this;
        }

        public Builder addField(String name, int format) {
            return addField(new Field(name, format));
        }

        /**
         * Throws IllegalStateException without a name or without fields.
         */
        public DataTypeCreateRequest build() {
            if (mName == null || mName.isEmpty()) {
                throw new IllegalStateException("data type name must be set");
            }
            if (mFields.isEmpty()) {
                throw new IllegalStateException("a data type needs at least one field");
            }
            return new DataTypeCreateRequest(this);
        }
    }
}
