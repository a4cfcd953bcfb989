package tr.net.lorlabex.instagramanalysis.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import android.os.Build;
import android.util.Patterns;
import com.google.gson.Gson;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.regex.Matcher;
import org.json.JSONObject;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiRequestException;

/**
 * Static helpers shared by the screens, the services, the database and InstagramApi.
 */
public class AppUtils {

    /**
     * The one date format of the app. It sorts as text and SQLite's strftime reads it, so stored
     * dates can be compared in SQL.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String formatDate(Date date)
    {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /** Now, as the stored date text of formatDate. */
    public static String currentTimestamp()
    {
        return formatDate(new Date());
    }

    /** Reads a date written by formatDate; null or unreadable text gives null. */
    public static Date parseDate(String text)
    {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date weeksAgo(int weeks)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.WEEK_OF_YEAR, -weeks);
        return calendar.getTime();
    }

    public static Date monthsAgo(int months)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    /** The users of a stored JSON array of users; null or empty text gives an empty list. */
    public static List<User> parseUserList(String json)
    {
        List<User> users = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            User[] parsed = new Gson().fromJson(json, User[].class);
            if (parsed != null) {
                users.addAll(Arrays.asList(parsed));
            }
        }
        return users;
    }

    /**
     * Loads AppConfig.facebookAppId, the database key. Here AppConfig already holds the plain
     * value the SQLCipher stand-in takes (and does not use), so there is nothing to load.
     */
    public static void loadCredentials(Context context)
    {
    }

    /** App-wide start: records the running version in the preferences. */
    public static void initialize(Context context)
    {
        try {
            AppPreferences.getInstance(context).setVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The login form shows when no account is logged in: the notices of earlier runs go. */
    public static void onLoginScreenShown(Activity activity)
    {
        NotificationManagerCompat.from(activity).cancelAll();
    }

    public static int getColor(Context context, int colorResId)
    {
        return ContextCompat.getColor(context, colorResId);
    }

    /** The Cookie header of the app's API calls: the session's mid, csrftoken and sessionid. */
    public static String buildCookie(User user)
    {
        return user.getAccessString();
    }

    /** The Cookie header of the web calls: the session cookies and the account's id. */
    public static String buildWebCookie(User user)
    {
        return user.getAccessString() + "; ds_user_id=" + user.getPk();
    }

    public static String getUserAgent(Context context)
    {
        return "Instagram 10.26.0 Android (" + Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE + "; "
                + context.getResources().getDisplayMetrics().densityDpi + "dpi; " + Build.MANUFACTURER + "; "
                + Build.MODEL + "; " + Locale.getDefault() + ")";
    }

    /** A random UUID, with its dashes or without them. */
    public static String generateUuid(boolean dashed)
    {
        String uuid = UUID.randomUUID().toString();
        return dashed ? uuid : uuid.replace("-", "");
    }

    /** The form body of a POST that carries a JSON object: signed_body=SIGNATURE.<encoded JSON>. */
    public static String buildRequestBody(String json)
    {
        return "signed_body=SIGNATURE." + encodeText(json);
    }

    /** The web links found in a text, in their order. */
    public static List<String> extractLinks(String text)
    {
        List<String> links = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /** The text URL-encoded as UTF-8. */
    public static String encodeText(String text)
    {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String buildRankToken(String pk)
    {
        return pk + "_" + generateUuid(true);
    }

    /**
     * Checks, before a request of a running operation, that the account still has its session:
     * stored in the database and accepted by Instagram. ApiRequestException asks the caller to
     * send the user back to the login form.
     */
    public static void ensureSession(Context context, UserListDatabase database, User user) throws ApiRequestException
    {
        User stored = database.getUser(user.getPk());
        if (stored == null || stored.getSi() == null
                || isLoggedOut(new InstagramApi().fetchUserInfo(context, stored, stored.getPk()))) {
            throw new ApiRequestException();
        }
    }

    /** The answer says the session is no longer logged in. */
    public static boolean isLoggedOut(JSONObject response)
    {
        return response != null && "login_required".equals(response.optString("message"));
    }

    /** The answer is Instagram's "too many requests". */
    public static boolean isRateLimited(JSONObject response)
    {
        return response != null && response.optString("message").contains("too many request");
    }

    /** The answer says the action was taken for spam. */
    public static boolean isSpamBlocked(JSONObject response)
    {
        return response != null && response.optBoolean("spam");
    }

    /** The answer says the action is blocked until Instagram's feedback is answered. */
    public static boolean isActionBlocked(JSONObject response)
    {
        return response != null && response.optBoolean("feedback_required");
    }
}
