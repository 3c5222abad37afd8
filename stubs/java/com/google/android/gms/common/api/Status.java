// Stand-in for the Play services client class Status (the outcome of one call to a Google Play
// services API), written for this project.
package com.google.android.gms.common.api;

/**
 * Code 0 or below is success. Codes this stand-in answers with: 17 for a client that is not
 * connected or lacks the API, 5003 for an unknown Fit data type, 5010 for a Fit data type name
 * already taken with other fields, and 4000 for a message to a watch node that is not connected.
 */
public final class Status {
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode
                + (mStatusMessage != null ? ", message=" + mStatusMessage : "") + "}";
    }
}
