/*
 * login keeps the credentials, fetches a CSRF token and sends the password login on a new thread.
 * handleResponse then stores the account, or remembers the two-factor identifier and asks the view
 * for a code, or shows an error. verifyTwoFactor reuses the username, password, token and
 * identifier from that earlier call, so it works only after login has received a
 * two_factor_required answer.
 */
package tr.net.lorlabex.instagramanalysis.login;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

/**
 * Logs an account in to Instagram with its password, and with the two-factor code when the
 * account asks for one. The requests run off the UI thread; the view is told the outcome on the
 * UI thread. A logged-in account is stored with its session cookies and made current.
 */
public class InstagramLogin {

    public interface LoginView {
        void onLoggedIn();

        void hideProgress();

        void showError(String message);

        void showTwoFactorPrompt();
    }

    private final Activity activity;
    private final InstagramApi api = new InstagramApi();
    /**
     * These ids are made once per instance, so retries and the two-factor step from the same
     * object send the same values. Both requests get deviceId; only the password login gets guid
     * and phoneId.
     */
    private final String guid = AppUtils.generateUuid(true);
    private final String phoneId = AppUtils.generateUuid(true);
    private final String deviceId = "android-" + AppUtils.generateUuid(false).substring(0, 16);
    private LoginView callback;
    private String username;
    private String password;
    private String csrfToken;
    private String twoFactorIdentifier;

    public InstagramLogin(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(LoginView callback) {
        this.callback = callback;
    }

    public void login(final String username, final String password) {
        this.username = username;
        this.password = password;
        new Thread(() -> {
            // Fetched anew on each login call and kept for verifyTwoFactor.
            csrfToken = api.fetchCsrfToken();
            handleResponse(api.login(activity, csrfToken, username, password, phoneId, guid, deviceId));
        }).start();
    }

    public void verifyTwoFactor(final String code) {
        new Thread(() -> handleResponse(api.twoFactorLogin(activity, csrfToken, username, password, deviceId,
                twoFactorIdentifier, code))).start();
    }

    private void handleResponse(JSONObject response) {
        try {
            // Success is checked first, so a stored account wins over any two-factor flag in the
            // same answer.
            if (storeAccount(activity, response)) {
                activity.runOnUiThread(callback::onLoggedIn);
            } else if (response != null && response.optBoolean("two_factor_required")) {
                // A two-factor answer without two_factor_info or its identifier throws
                // JSONException and ends in the generic error.
                twoFactorIdentifier = response.getJSONObject("two_factor_info").getString("two_factor_identifier");
                activity.runOnUiThread(callback::showTwoFactorPrompt);
            } else {
                showError(response);
            }
        } catch (JSONException e) {
            // Null makes showError fall back to the loginFailed text.
            showError(null);
        }
    }

    private void showError(JSONObject response) {
        // The server's "message" is shown when present. For example, an answer with status "fail"
        // and message "x" shows x.
        final String message = response != null && response.has("message")
                ? response.optString("message") : activity.getString(R.string.loginFailed);
        activity.runOnUiThread(() -> callback.showError(message));
    }

    /**
     * Stores the account of a successful login answer (its "logged_in_user" and the mid,
     * csrftoken and sessionid cookies merged into the answer) as a logged-in user and makes it
     * current. Returns false, storing nothing, for any other answer.
     */
    public static boolean storeAccount(Context context, JSONObject response) throws JSONException {
        // All three must hold. For example, status "ok" without logged_in_user is a plain false,
        // which lets handleResponse go on to test two_factor_required.
        if (response == null || !"ok".equals(response.optString("status")) || !response.has("logged_in_user")) {
            return false;
        }
        // Gson maps logged_in_user onto User; the three cookie values are then copied from the top
        // level of the answer.
        User user = new Gson().fromJson(response.getJSONObject("logged_in_user").toString(), User.class);
        user.setMd(response.optString("mid"));
        user.setCs(response.optString("csrftoken"));
        user.setSi(response.optString("sessionid"));
        UserListDatabase database = UserListDatabase.getInstance(context);
        // The user is saved, then its session, and the id is made current last, after both saves.
        database.saveUser(user);
        database.saveUserSession(user);
        AppPreferences.getInstance(context).setCurrentUserId(user.getPk());
        return true;
    }
}
