/*
 * Manages Google Fit access through two kinds of GoogleApiClient. The first is one cached, shared
 * client for the Fitness history, sessions and config APIs with activity, body and location write
 * scopes. The others are throwaway clients that add the Google Sign-In API and are used to start
 * sign-in and to sign out. The cached client is built and connected only while the stored sign-in
 * flag is true and no permission is missing; missing permissions, some connection errors and a
 * successful sign-out clear that flag. The expected order is the sign-in intent, then
 * handleGoogleSignInResult to set the flag, then getClientInstance or getClientAndResult. All
 * access to the static mClient goes through class-synchronized methods.
 */
package com.teltario.wellness.gfit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.wellness.utils.Log;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;

import java.util.concurrent.TimeUnit;

public class ClientManager {
    private static final String TAG = ClientManager.class.getSimpleName();

    // the API we used in our App
    private static Api[] mUsedFitnessAPI = {
            Fitness.HISTORY_API, //for history data
            Fitness.SESSIONS_API, // for session
            Fitness.CONFIG_API, // for config
    };

    // the scope we need to used
    private static String[] mUsedFitnessScope = {
            "https://www.googleapis.com/auth/fitness.activity.write",
            "https://www.googleapis.com/auth/fitness.body.write",
            "https://www.googleapis.com/auth/fitness.location.write",
    };

    /**
     * Cached client shared by all callers; null until first built, and reset to null by
     * releaseClient when permissions are missing, a connect attempt fails, sign-out succeeds or
     * isConnectAvailable forces a rebuild.
     */
    private static GoogleApiClient mClient = null;

    /**
     * Returns only the client part of getClientAndResult, so null covers both "not signed in or
     * missing permissions" and "connect failed"; callers that need the reason use
     * getClientAndResult.
     */
    public static synchronized GoogleApiClient getClientInstance(Context context) {
        ClientAndResult objResult = getClientAndResult(context);
        return (objResult != null) ? objResult.client : null;
    }

    /**
     * Returns null when the sign-in flag is false or a permission is missing; otherwise returns a
     * ClientAndResult whose client is null on connect failure, with the ConnectionResult kept so
     * callers can read the error.
     */
    public static synchronized ClientAndResult getClientAndResult(Context context) {
        ClientAndResult objResult = null;
        if (Preference.hasUserSignIn(context)) {
            // A non-empty array of missing permissions drops the cached client and clears the
            // flag, so every later call returns null until the user signs in again.
            String[] permissions = GFitUtils.checkNotGrantedPermission(context);
            if (permissions != null && permissions.length > 0) {
                releaseClient();
                // not all permissions granted, treat the user as signed out
                Preference.setUserSignIn(context, false);
            } else {
                // Built once and reused across calls; the builder gets the application context, so
                // the static client is not tied to the caller's Context.
                if(mClient == null) {
                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context.getApplicationContext());

                    // APIs and scopes come from the same static arrays that buildSingInClient
                    // uses, so both clients ask for the same Fitness access.
                    for (Api temp : mUsedFitnessAPI) {
                        builder = builder.addApi(temp);
                    }

                    for (String temp : mUsedFitnessScope) {
                        builder = builder.addScope(new Scope(temp));
                    }

                    mClient = builder.build();
                }
                // Runs on every call, cached or not, and blocks the calling thread for up to 15
                // seconds, so this method must run off the main thread.
                ConnectionResult result = mClient.blockingConnect(15, TimeUnit.SECONDS);
                if (!result.isSuccess()) {
                    Log.w(TAG, "[getClientInstance], connect failed: " + result);
                    releaseClient();
                    // Only SIGN_IN_REQUIRED or error code 19 clears the sign-in flag; any other
                    // failure keeps it, so a later call tries to connect again.
                    if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED
                            || result.getErrorCode() == 19) {
                        Preference.setUserSignIn(context, false);
                    }
                    // The client is null here because releaseClient has just dropped the failed
                    // instance.
                    objResult = new ClientAndResult(null, result);
                } else {
                    objResult = new ClientAndResult(mClient, result);
                }
            }
        }
        return objResult;
    }

    // build google api client for sign in
    private static GoogleApiClient buildSingInClient(Context context) {
        // Builds a new client on each call that adds Auth.GOOGLE_SIGN_IN_API with the Fitness
        // scopes, plus the Fitness APIs; it is never stored in mClient.
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder();

        for (String temp : mUsedFitnessScope) {
            gsoBuilder = gsoBuilder.requestScopes(new Scope(temp));
        }

        GoogleSignInOptions gso = gsoBuilder.build();

        // Unlike the cached client, this builder uses the caller's context as given.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso);

        for (Api temp : mUsedFitnessAPI) {
            builder.addApi(temp);
        }

        return builder.build();
    }

    private static synchronized void releaseClient() {
        if (mClient != null) {
            if (mClient.isConnected()) {
                mClient.disconnect();
            }

            mClient = null;
        }
    }

    // sign in flow
    public static Intent getGoogleSignInIntent(Context context) {
        // A fresh sign-in client is built for every intent and not kept afterwards.
        GoogleApiClient client = buildSingInClient(context);
        return Auth.GoogleSignInApi.getSignInIntent(client);
    }

    /**
     * Returns true and sets the sign-in flag only when the intent carries a successful sign-in
     * result; a null intent or a failed status returns false and leaves the flag as it was.
     */
    public static boolean handleGoogleSignInResult(Context context, Intent data) {
        boolean bResult;
        if (data != null) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // status may be null when no result could be read from the intent; it is only used for
            // logging.
            Status status = (result != null) ? result.getStatus() : null;
            String message = "[handleGoogleSignInResult] :" + status;
            if (result != null && result.isSuccess()) {
                Log.d(TAG, message);
                Preference.setUserSignIn(context, true);

                bResult = true;
            } else {
                Log.w(TAG, message);
                bResult = false;
            }
        } else {
            Log.w(TAG, "[handleGoogleSignInResult] intent is null");
            bResult = false;
        }

        return bResult;
    }

    // sign out of the google account and clear the sign in info
    public static boolean signOut(Context context) {
        // Local monitor that turns the asynchronous connect callbacks into a blocking wait on this
        // thread.
        final Object wait = new Object();

        GoogleApiClient googleApiClient = buildSingInClient(context);
        // Each outcome (connected, suspended or failed) just wakes the waiting thread; which one
        // happened is decided afterwards through isConnected.
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                synchronized (wait) {
                    wait.notifyAll();
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                synchronized (wait) {
                    wait.notifyAll();
                }
            }
        };

        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                synchronized (wait) {
                    wait.notifyAll();
                }
            }
        };

        googleApiClient.registerConnectionCallbacks(connectionCallbacks);
        googleApiClient.registerConnectionFailedListener(connectionFailedListener);

        // connect is started while this thread holds the monitor. A callback that fires early
        // blocks on synchronized(wait) until wait() releases it, so its notify cannot be lost. An
        // interrupt ends the wait silently and falls through to the isConnected check.
        synchronized (wait) {
            googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            try {
                wait.wait();
            } catch (InterruptedException e) {}
        }
        // The listeners are removed right after the wait, so later connection events no longer
        // reach the monitor.
        googleApiClient.unregisterConnectionCallbacks(connectionCallbacks);
        googleApiClient.unregisterConnectionFailedListener(connectionFailedListener);

        Status status;
        boolean bResult;
        if (googleApiClient.isConnected()) {
            PendingResult<Status> pendingResult = Auth.GoogleSignInApi.signOut(googleApiClient);
            // Waits at most one minute for the sign-out result.
            status = pendingResult.await(1, TimeUnit.MINUTES);
            Log.d(TAG, "[signOut] status: " + status);
            bResult = status.isSuccess();

            // release resource
            if (bResult) {
                // On success, the cached Fitness client is dropped, the sign-in flag is cleared,
                // and restore progress, sign-in time and last sync time are reset to -1.
                releaseClient();

                // clear all preferences info
                Preference.setUserSignIn(context, false);
                Preference.writeLong(context, "restore_progress", -1);
                Preference.writeLong(context, "sign_in_time", -1);
                Preference.writeLong(context, "lastSyncTime", -1);
            }
        } else {
            Log.w(TAG, "[signOut] connected failed: ");
            bResult = false;
        }
        // The throwaway client is disconnected on both the success and the failure path.
        googleApiClient.disconnect();

        return bResult;
    }

    /**
     * Drops the cached client first, which forces a fresh build and connect; returns true only if
     * the flag is set, permissions are granted and connecting succeeds.
     */
    public static boolean isConnectAvailable(Context context) {
        releaseClient();
        GoogleApiClient client = getClientInstance(context);
        return client != null;
    }

    /**
     * Pairs the client (null on failure) with the ConnectionResult of the connect attempt; its
     * fields are package-private.
     */
    public static class ClientAndResult {
        GoogleApiClient client;
        ConnectionResult result;

        ClientAndResult(GoogleApiClient client, ConnectionResult result) {
            this.client = client;
            this.result = result;
        }
    }
}
