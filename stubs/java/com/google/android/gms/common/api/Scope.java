// Stand-in for the Play services client class Scope (an OAuth scope requested from the Google
// account server), written for this project.
package com.google.android.gms.common.api;

public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        if (scopeUri == null || scopeUri.isEmpty()) {
            throw new IllegalArgumentException("scopeUri must not be empty");
        }
        mScopeUri = scopeUri;
    }

    public String getScopeUri() {
        return mScopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && mScopeUri.equals(((Scope) o).mScopeUri);
    }

    @Override
    public int hashCode() {
        return mScopeUri.hashCode();
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
