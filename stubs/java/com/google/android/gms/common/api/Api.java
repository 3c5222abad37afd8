// Stand-in for the Play services client class Api (names one Google Play services API a client
// can use), written for this project.
package com.google.android.gms.common.api;

/**
 * An API token. O is the options type passed with it to GoogleApiClient.Builder.addApi.
 */
public final class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "Api{" + mName + "}";
    }
}
