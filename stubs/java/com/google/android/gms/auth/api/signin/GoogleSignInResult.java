// Stand-in for the Play services client class GoogleSignInResult (the answer of the Google
// account server to a sign-in), written for this project.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
    private final Status mStatus;

    GoogleSignInResult(Status status) {
        mStatus = status;
    }

    public boolean isSuccess() {
        return mStatus.isSuccess();
    }

    public Status getStatus() {
        return mStatus;
    }
}
