// Stand-in for the Play services client class GoogleApiClient (the connection to Google Play
// services on the device), written for this project.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Connecting always succeeds. Each change from disconnected to connected, by connect() or by
 * blockingConnect, posts onConnected to the registered ConnectionCallbacks on the main Looper
 * (under Robolectric it runs when the main looper idles); it is skipped if the client is
 * disconnected again before then. blockingConnect returns at once and may be called on any
 * thread. Failure listeners are kept but never called. API calls made through a client that is
 * not connected, or that lacks the API, answer with status code 17.
 */
public class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    private final Context mContext;
    private final Set<Api<?>> mApis;
    private final Set<Scope> mScopes;
    private final List<ConnectionCallbacks> mCallbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mConnected = false;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = new HashSet<>(builder.mApis);
        mScopes = new HashSet<>(builder.mScopes);
        mCallbacks.addAll(builder.mCallbacks);
        mFailedListeners.addAll(builder.mFailedListeners);
    }

    public Context getContext() {
        return mContext;
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        markConnected();
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void connect() {
        markConnected();
    }

    public void connect(int signInMode) {
        markConnected();
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * True while connected, for an API that was added to the builder.
     */
    public boolean hasConnectedApi(Api<?> api) {
        return mConnected && api != null && mApis.contains(api);
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        if (callbacks != null && !mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        if (listener != null && !mFailedListeners.contains(listener)) {
            mFailedListeners.add(listener);
        }
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.remove(listener);
    }

    private void markConnected() {
        boolean wasConnected;
        synchronized (this) {
            wasConnected = mConnected;
            mConnected = true;
        }
        if (!wasConnected) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!mConnected) {
                        return;
                    }
                    for (ConnectionCallbacks callbacks : mCallbacks) {
                        callbacks.onConnected(null);
                    }
                }
            });
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<Api<?>> mApis = new ArrayList<>();
        private final List<Scope> mScopes = new ArrayList<>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api<?> api) {
            mApis.add(api);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
