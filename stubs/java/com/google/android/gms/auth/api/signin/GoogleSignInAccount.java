/*
 * Holds only scopes, with no email, name or id.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * Plain stand-in for a Google account signed in on the device (a sign-in service, not available
 * here): a local account holding the scopes it was granted.
 */
public class GoogleSignInAccount {

    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(Set<Scope> grantedScopes) {
        this.grantedScopes = grantedScopes;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
