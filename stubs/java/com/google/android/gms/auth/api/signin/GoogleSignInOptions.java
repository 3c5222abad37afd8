// Stand-in for the Play services client class GoogleSignInOptions (what to ask the Google account
// server for at sign-in), written for this project.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleSignInOptions {
    private final List<Scope> mScopes;

    private GoogleSignInOptions(List<Scope> scopes) {
        mScopes = Collections.unmodifiableList(new ArrayList<>(scopes));
    }

    public static final class Builder {
        private final List<Scope> mScopes = new ArrayList<>();

        public Builder() {
        }

        public Builder requestScopes(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes);
        }
    }
}
