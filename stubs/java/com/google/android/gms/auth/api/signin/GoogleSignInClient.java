/*
 * Lacks signOut and silentSignIn, which Google's client has.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

/**
 * Plain stand-in for Google's sign-in client: its sign-in intent names the scopes asked for, and
 * GoogleSignIn grants them to the local account when the intent comes back as the result.
 */
public class GoogleSignInClient {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SCOPES = "scopes";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.scopes) {
            scopes.add(scope.getScopeUri());
        }
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }
}
