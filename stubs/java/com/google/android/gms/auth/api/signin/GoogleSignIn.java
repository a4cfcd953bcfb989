/*
 * The account is kept only in a static field, so it is lost when the process ends; Google's
 * sign-in keeps it across restarts.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plain stand-in for Google sign-in (a sign-in service, not available here): there is one local
 * account, signed out until a sign-in intent comes back, which grants it the scopes asked for.
 */
public class GoogleSignIn {

    private static GoogleSignInAccount lastAccount;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        List<String> scopes = data == null ? null : data.getStringArrayListExtra(GoogleSignInClient.EXTRA_SCOPES);
        if (scopes == null) {
            return Tasks.forException(new IllegalStateException("Not a sign-in result"));
        }
        Set<Scope> granted = new HashSet<>();
        for (String scope : scopes) {
            granted.add(new Scope(scope));
        }
        lastAccount = new GoogleSignInAccount(granted);
        return Tasks.forResult(lastAccount);
    }
}
