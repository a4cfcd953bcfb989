/*
 * show builds the dialog and keeps it so dismiss can close it later. The positive button passes
 * the trimmed input to signUp, which makes the network calls on a new thread and reports back
 * through runOnUiThread. Storing the account is shared with InstagramLogin.storeAccount.
 */
package tr.net.lorlabex.instagramanalysis.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;

/**
 * Logs in to Instagram through Facebook. The Facebook sign-in is a sign-in service that is not
 * available here: its plain stand-in is this dialog, which asks for the Facebook account and
 * hands on the token "fb:<account>". With the token, the Instagram Facebook sign-up runs off the
 * UI thread; the listener hears onLoggedIn when the account is logged in and stored, and
 * onLoginFailed with the message when it is not.
 */
public class FacebookLogin {

    public interface LoginListener {
        void onLoggedIn();

        void onLoginFailed(String message);
    }

    private final Activity activity;
    /**
     * Must be set before the login button is pressed, since signUp calls it without a null check.
     */
    private LoginListener listener;
    private AlertDialog dialog;

    public FacebookLogin(Activity activity) {
        this.activity = activity;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public void show() {
        final EditText accountInput = new EditText(activity);
        accountInput.setHint(R.string.facebookAccount);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.loginWithFacebook)
                .setView(accountInput)
                .setPositiveButton(R.string.login, (d, which) -> signUp("fb:" + accountInput.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    public void dismiss() {
        // Does nothing before show or after the dialog has closed, so teardown code can call it
        // without checking first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void signUp(final String token) {
        new Thread(() -> {
            // Starts as the generic failure text. Only a "message" in an unsuccessful answer
            // replaces it; a JSONException keeps it.
            String message = activity.getString(R.string.loginFailed);
            try {
                // Fresh identifiers are made on every attempt: two generateUuid(true) values and a
                // device id of "android-" plus the first 16 characters of generateUuid(false). The
                // CSRF token is fetched first on this same thread.
                JSONObject response = new InstagramApi().facebookSignup(activity, token, new InstagramApi().fetchCsrfToken(),
                        AppUtils.generateUuid(true), AppUtils.generateUuid(true), "android-" + AppUtils.generateUuid(false).substring(0, 16));
                if (InstagramLogin.storeAccount(activity, response)) {
                    // Returns here so the failure report below runs only when no account was
                    // stored.
                    activity.runOnUiThread(listener::onLoggedIn);
                    return;
                }
                if (response != null && response.has("message")) {
                    message = response.optString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Copied into a final local because the lambda cannot capture message, which is
            // reassigned.
            final String error = message;
            activity.runOnUiThread(() -> listener.onLoginFailed(error));
        }).start();
    }
}
