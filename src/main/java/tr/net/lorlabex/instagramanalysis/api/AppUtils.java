package tr.net.lorlabex.instagramanalysis.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import android.content.Context;
import com.google.gson.Gson;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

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
}
