/*
 * Gathers stateless helpers in four groups. The first is the UTC date text that the database
 * stores and compares, plus date arithmetic in local time. The second parses and checks
 * Instagram's JSON answers and builds the cookie and request text that API calls send. The third
 * reads intervals and backoffs from AppPreferences, the database and Firebase Remote Config, and
 * the fourth is small view helpers. Besides the two button id arrays nothing here keeps state, so
 * each call reads preferences, the database or remote config afresh.
 */
package tr.net.lorlabex.instagramanalysis.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.widget.Switch;
import android.content.pm.PackageManager;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.google.gson.Gson;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.regex.Matcher;
import org.json.JSONObject;
import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiRequestException;
import tr.net.lorlabex.instagramanalysis.exception.StorageException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Static helpers shared by the screens, the services, the database and InstagramApi.
 */
public class AppUtils {

    /**
     * The one date format of the app, in UTC. It sorts as text and SQLite's strftime reads it as
     * the UTC time that its 'now' is, so stored dates can be compared in SQL.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * A new instance on each call, so callers never share one SimpleDateFormat, whose format and
     * parse keep internal state. Locale.US keeps ASCII digits whatever the device language.
     */
    private static SimpleDateFormat storedDateFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Every button of the layout choose_the_action: a user list shows those of its menu and hides the rest. */
    public static int[] actionButtonIds = {R.id.btnFollow, R.id.btnUnfollow, R.id.btnBlock, R.id.btnUnblock,
            R.id.btnAddToToBeLikedList, R.id.btnRemoveFromToBeLikedList, R.id.btnAddToWhiteList, R.id.btnAddToBlackList,
            R.id.btnRemoveFromBlackList, R.id.btnRemoveFromWhiteList, R.id.btnRemoveFromToBeFollowedList,
            R.id.btnCancelFollowRequest, R.id.btnRemoveFromRejectedRequest};

    /** Every button of the layout bulk_operation_menu_layout, as actionButtonIds for the bulk menu. */
    public static int[] bulkMenuButtonIds = {R.id.btnFollowAll, R.id.btnUnfollowAll, R.id.btnBlockAll, R.id.btnUnblockAll,
            R.id.btnFollowAllFollowings, R.id.btnFollowAllFollowers, R.id.btnRemoveAllFromToBeUnfollowedList,
            R.id.btnRemoveAllFromToBeFollowedList, R.id.btnRemoveAllFromToBeUnblockedList,
            R.id.btnRemoveAllFromToBeBlockedList, R.id.btnAddAllToWhiteList, R.id.btnRemoveAllFromWhiteList,
            R.id.btnAddAllToBlackList, R.id.btnRemoveAllFromBlackList, R.id.btnCancelAllFollowRequest,
            R.id.btnRemoveAllFromRejectedRequest, R.id.btnRemoveAllFromWaitingToBeLikes};

    public static String formatDate(Date date)
    {
        // The stored form, in UTC. The formatDate with a pattern below uses the device's zone
        // instead, so the two can show different hours for the same Date.
        return date == null ? null : storedDateFormat().format(date);
    }

    /** The date in the given SimpleDateFormat pattern; null gives null. */
    public static String formatDate(Date date, String pattern)
    {
        // Device time zone, and a new format on each call for the same reason as storedDateFormat.
        return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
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
            // Reads the text as UTC, so formatDate followed by parseDate gives back the same
            // instant to the second; milliseconds are lost.
            return storedDateFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date weeksAgo(int weeks)
    {
        Calendar calendar = Calendar.getInstance();
        // A negative count moves forward in time; add keeps the time of day.
        calendar.add(Calendar.WEEK_OF_YEAR, -weeks);
        return calendar.getTime();
    }

    public static Date monthsAgo(int months)
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day: one month back from day 31 lands on day 30 when the earlier
        // month has 30 days.
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    /** The users of a stored JSON array of users; null or empty text gives an empty list. */
    public static List<User> parseUserList(String json)
    {
        List<User> users = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            // Malformed JSON throws Gson's exception rather than giving an empty list; the text
            // null gives a null array, which the check below handles.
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
            // The versionName text is stored, not the numeric code. If the package lookup fails,
            // the stack trace is printed and the stored value stays as it was.
            AppPreferences.getInstance(context).setVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The login form shows when no account is logged in: the notices of earlier runs go. */
    public static void onLoginScreenShown(Activity activity)
    {
        // Removes every notification the app has posted.
        NotificationManagerCompat.from(activity).cancelAll();
    }

    public static int getColor(Context context, int colorResId)
    {
        return ContextCompat.getColor(context, colorResId);
    }

    /** The colour of a switch that is on. */
    public static int getActiveColor(Context context)
    {
        return getColor(context, R.color.colorAccent);
    }

    /** The colour of a switch that is off. */
    public static int getInactiveColor(Context context)
    {
        return getColor(context, android.R.color.darker_gray);
    }

    /** Tints the switch's thumb: the active colour when it is on, else the given colour (-1: the theme's). */
    public static void updateSwitchColor(Switch sw, boolean checked, int color)
    {
        // Example: checked gives the accent colour; unchecked with -1 gives a null tint list, so
        // the thumb falls back to the theme.
        int tint = checked ? getActiveColor(sw.getContext()) : color;
        sw.setThumbTintList(tint == -1 ? null : ColorStateList.valueOf(tint));
    }

    /** Opens a web address in the browser, or in the app that takes it. */
    public static void openUrl(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The Cookie header of the app's API calls: the session's mid, csrftoken and sessionid. */
    public static String buildCookie(User user)
    {
        return user.getAccessString();
    }

    /** The Cookie header of the web calls: the session cookies and the account's id. */
    public static String buildWebCookie(User user)
    {
        // Example: pk 42 appends "; ds_user_id=42" to the session cookies.
        return user.getAccessString() + "; ds_user_id=" + user.getPk();
    }

    public static String getUserAgent(Context context)
    {
        // Built from the device: SDK level and release, screen density, manufacturer, model and
        // default locale.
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
        // Example: {"a":1} gives signed_body=SIGNATURE.%7B%22a%22%3A1%7D.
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
            // Spaces become +, so "a b" gives "a+b". UTF-8 is always present, so the catch only
            // turns the checked exception into an unchecked one.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String buildRankToken(String pk)
    {
        // A new UUID on each call, so every token differs: for example 42_ followed by a
        // 36-character dashed UUID.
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
        // The database checks run first, and only a stored session reaches the network. A null
        // answer from fetchUserInfo does not count as logged out, so only an explicit
        // login_required ends the session here.
        if (stored == null || stored.getSi() == null
                || isLoggedOut(new InstagramApi().fetchUserInfo(context, stored, stored.getPk()))) {
            throw new ApiRequestException();
        }
    }

    /** The answer says the session is no longer logged in. */
    public static boolean isLoggedOut(JSONObject response)
    {
        // Exact match. optString gives "" when message is missing, so a missing field counts as
        // still logged in.
        return response != null && "login_required".equals(response.optString("message"));
    }

    /** The answer is Instagram's "too many requests". */
    public static boolean isRateLimited(JSONObject response)
    {
        // Case-sensitive substring, so it also matches "too many requests" inside longer messages.
        return response != null && response.optString("message").contains("too many request");
    }

    /** The answer says the action was taken for spam. */
    public static boolean isSpamBlocked(JSONObject response)
    {
        // optBoolean gives false when the field is missing or not a boolean.
        return response != null && response.optBoolean("spam");
    }

    /** The answer says the action is blocked until Instagram's feedback is answered. */
    public static boolean isActionBlocked(JSONObject response)
    {
        return response != null && response.optBoolean("feedback_required");
    }

    /**
     * The backoff of the bulk follow service in minutes after Instagram blocked it (-1: none): its
     * next run comes no sooner after the last one. The three below are the same for their services.
     */
    public static int getFollowIntervalMinutes(AppPreferences preferences, String userId)
    {
        return preferences.getBulkOperationsFollowLastBlockTime(userId);
    }

    public static int getUnfollowIntervalMinutes(AppPreferences preferences, String userId)
    {
        return preferences.getBulkOperationsUnfollowLastBlockTime(userId);
    }

    public static int getBlockIntervalMinutes(AppPreferences preferences, String userId)
    {
        return preferences.getBulkOperationsBlockLastBlockTime(userId);
    }

    public static int getUnblockIntervalMinutes(AppPreferences preferences, String userId)
    {
        return preferences.getBulkOperationsUnblockLastBlockTime(userId);
    }

    /** The same backoff for the bulk like (and comment) service, and below for the bulk comment service. */
    public static int getDefaultBulkLikeCommentInterval(AppPreferences preferences, String userId)
    {
        return preferences.getBulkOperationsLikeCommentLastBlockTime(userId);
    }

    public static int getDefaultBulkCommentInterval(AppPreferences preferences, String userId)
    {
        return preferences.getBulkOperationsCommentLastBlockTime(userId);
    }

    /**
     * The interval of a bulk service in minutes: the account's setting dbKey, or the remote config
     * value remoteKey (the least interval) while the account has none.
     */
    public static int getIntervalMinutes(UserListDatabase database, String userId, String dbKey, String remoteKey)
    {
        // Example: a stored "30" gives 30. With no stored value the remote config long is cast to
        // int, which is 0 when remote config has no such key. A stored value that is not a number
        // throws NumberFormatException.
        String value = database.getUserParameter(userId, dbKey);
        return value != null ? Integer.parseInt(value) : (int) FirebaseRemoteConfig.getInstance().getLong(remoteKey);
    }

    /**
     * The user with the pk userPk as Instagram shows it to the account me. StorageException: the
     * account is not stored; ParseException: Instagram gave no readable user.
     */
    public static User fetchUser(Activity activity, User me, String userPk)
            throws StorageException, tr.net.lorlabex.instagramanalysis.exception.ParseException
    {
        // No network call is made without an account.
        if (me == null) {
            throw new StorageException();
        }
        JSONObject response = new InstagramApi().fetchUserInfo(activity, me, userPk);
        if (response == null || response.optJSONObject("user") == null) {
            // Fully qualified because java.text.ParseException is imported for parseDate.
            throw new tr.net.lorlabex.instagramanalysis.exception.ParseException();
        }
        // The nested user object is turned back into text so that Gson can map it onto User.
        return new Gson().fromJson(response.optJSONObject("user").toString(), User.class);
    }

    /** The cursor of the next page of a paged answer; null on its last page. */
    public static String getNextMaxId(JSONObject response)
    {
        // isNull is true both for a missing key and for JSON null, so either one ends paging; a
        // numeric cursor comes back as text.
        return response == null || response.isNull("next_max_id") ? null : response.optString("next_max_id");
    }


    /** The whole minutes from a to b. */
    public static long minutesBetween(Date a, Date b)
    {
        // Integer division truncates toward zero: 119999 ms gives 1, and b before a gives a
        // negative count.
        return (b.getTime() - a.getTime()) / 60000L;
    }

    /** The date falls on today's calendar day. */
    public static boolean isToday(Date date)
    {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        // Compared in the device's time zone; the year is compared too, so the same day of another
        // year does not match.
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /** The date is no more than the given number of days ago. */
    public static boolean isWithinDays(Date date, int days)
    {
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.DAY_OF_YEAR, -days);
        // The limit keeps the current time of day, so isWithinDays(d, 1) holds for any d at or
        // after this moment one day back; a date exactly on the limit counts.
        return !date.before(limit.getTime());
    }

    /** The answer is Instagram's "Not authorized to view user": the account cannot be reached. */
    public static boolean isAccountUnavailable(JSONObject response)
    {
        // Case-sensitive prefix; a missing message gives "" and so false.
        return response != null && response.optString("message").startsWith("Not authorized");
    }

    /** The user engagement calculation is switched on in remote config (user_engagement_enabled). */
    public static boolean isEngagementEnabled(Context context)
    {
        return FirebaseRemoteConfig.getInstance().getBoolean("user_engagement_enabled");
    }

    /**
     * A lost follower that auto unfollow may unfollow: the account still follows the user and has
     * auto unfollow switched on since a date (the days it has been active).
     */
    public static boolean canAutoUnfollow(Context context, User account, String userId)
    {
        // Both must hold: auto unfollow has an activation date, and the follows relation from the
        // account to userId is stored.
        return account.getAutoUnfollowActivateDate() != null
                && UserListDatabase.getInstance(context).hasRelation(account.getPk(), userId, "follows");
    }

    /** The backoff in minutes of the messages to new followers after a block (-1: none). */
    public static int getSendMessageDelay(AppPreferences preferences, String userId)
    {
        return preferences.getSendMessageToUserLastBlockTime(userId);
    }

    /** The backoff in minutes of the not-active users check after a block (-1: none). */
    public static int getNotActiveDelay(AppPreferences preferences, String userId)
    {
        return preferences.getUserActivityLastBlockTime(userId);
    }

    /**
     * The first word of the full name is a name of the gender ("F" or "M") in the imported gender
     * list, whose names are stored in upper case.
     */
    public static boolean isGenderMatch(String fullName, String gender, UserListDatabase database)
    {
        // Example: "  anna maria " is trimmed and split to anna, which is looked up as ANNA for
        // the gender. An empty name splits to one empty word and null to none, so both give false
        // without a lookup.
        String[] words = fullName == null ? new String[0] : fullName.trim().split("\\s+");
        return words.length > 0 && !words[0].isEmpty() && database.hasGender(words[0].toUpperCase(Locale.US), gender);
    }

    /** How many items of 120dp fit side by side across the screen. */
    public static int getMaxPerRow(Activity activity)
    {
        // Example: 1080 px wide at density 3 is 360 dp, giving 3; a screen narrower than 120 dp
        // still gives 1.
        float widthDp = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density;
        return Math.max(1, (int) (widthDp / 120));
    }

    /** Makes a list inside a scrolling screen as tall as its rows, so all of them show. */
    public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        // Each row is built anew with getView(i, null, ...) and measured at its natural height, so
        // the cost grows with the number of rows.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 100 px with 2 px dividers give 300 + 2 × 2 =
        // 304, and an empty adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        // setLayoutParams requests a new layout, so the new height takes effect.
        listView.setLayoutParams(params);
    }

    /** Sets up a list of search results inside a scrolling screen: as tall as its rows. */
    public static void setupListView(ListView listView)
    {
        setListViewHeightBasedOnChildren(listView);
    }
}
