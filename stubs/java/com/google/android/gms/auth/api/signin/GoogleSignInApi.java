// Stand-in for the Play services client class GoogleSignInApi (Google sign-in against the Google
// account server), written for this project.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * A plain sign-in: the sign-in intent is an explicit intent for a Play services screen (under
 * Robolectric it is only recorded), any result intent handed back (the app hands it back only
 * for RESULT_OK) reads as a successful sign-in, and sign-out succeeds.
 */
public class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    private static final String SIGN_IN_PACKAGE = "com.google.android.gms";
    private static final String SIGN_IN_CLASS = "com.google.android.gms.auth.api.signin.SignInActivity";

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.setClassName(SIGN_IN_PACKAGE, SIGN_IN_CLASS);
        return intent;
    }

    /**
     * Null for a null intent, otherwise a successful result.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        return new GoogleSignInResult(new Status(0));
    }

    /**
     * Succeeds through a connected client that has Auth.GOOGLE_SIGN_IN_API, else code 17.
     */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        if (client == null || !client.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
            return new PendingResult<>(new Status(17, "client not connected to the sign-in API"));
        }
        return new PendingResult<>(new Status(0));
    }
}
