/*
 * The work runs in a fixed order: startUpdates marks an update as in progress, then on a
 * background thread makes sure the account's tables exist, calls refresh when downloading, and
 * ends with showStoredData. refresh reads the profile, then the medias, then both follow lists,
 * and records counts and stats only when both lists were read whole; the blocked list, totals and
 * chart record come after that. checkAnswer turns Instagram's refusals into exceptions, and only
 * startUpdates handles them. Every table is keyed by the account's pk.
 */
package tr.net.lorlabex.instagramanalysis.update;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.bulkfollow.HomeFragment;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiRequestException;
import tr.net.lorlabex.instagramanalysis.exception.NetworkException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;
import tr.net.lorlabex.instagramanalysis.model.ActivityCounts;
import tr.net.lorlabex.instagramanalysis.model.BoxSize;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;
import tr.net.lorlabex.instagramanalysis.model.NumberRange;

/**
 * Refreshes an account's data from Instagram into UserListDatabase: its profile counts, its medias
 * with their likes and comments, its followings and followers lists and its blocked list. Each
 * refresh keeps the lists before it (IN_) beside the new ones (CUR_), so the database gives the
 * users new to and gone from each list, and it writes the totals and a record for Home's chart.
 * Given Home, it then shows there, on the UI thread, what the database holds.
 */
public class UserDataUpdater {

    /** The GRAPH_DATA type of the chart's records; the chart keeps the last CHART_RECORDS. */
    private static final String GRAPH_TYPE = "TOTALS";
    private static final int CHART_RECORDS = 7;

    private final User user;
    private final boolean downloadFromInstagram;
    private final UserListDatabase database;
    private final InstagramApi api = new InstagramApi();
    private final Context context;
    /**
     * Set only by the HomeFragment constructor; with the Context constructor these stay null and
     * showStoredData returns without showing anything.
     */
    private HomeFragment fragment;
    private MaterialActivity activity;

    public UserDataUpdater(User user, Context context, boolean downloadFromInstagram) {
        this.user = user;
        this.context = context;
        this.downloadFromInstagram = downloadFromInstagram;
        database = UserListDatabase.getInstance(context);
    }

    public UserDataUpdater(User user, HomeFragment fragment, boolean downloadFromInstagram) {
        // getActivity supplies both the Context and, cast, the MaterialActivity that runs the UI
        // work, so Home must be attached to a MaterialActivity when the updater is built.
        this(user, fragment.getActivity(), downloadFromInstagram);
        this.fragment = fragment;
        activity = (MaterialActivity) fragment.getActivity();
    }

    /**
     * On a thread of its own: refreshes the account from Instagram when asked to, then shows what
     * the database holds on Home. A refused session sends the user to the login form; a rate limit
     * shows a notice and the data stored before.
     */
    public void startUpdates() {
        final AppPreferences preferences = AppPreferences.getInstance(context);
        if (downloadFromInstagram) {
            // Set before the thread starts and cleared in its finally, so the flag stays up for
            // the whole download even when refresh throws.
            preferences.setUpdateInProgress(true);
            if (fragment != null) {
                // Home refreshes once with its arguments; shown again, it sends message 0.
                fragment.getArguments().putInt("UPDATE_DATA_FROM_INSTAGRAM", 0);
            }
        }
        new Thread(() -> {
            // Tables are created before anything reads or writes them, also when only the stored
            // data is shown.
            database.createAllUserTables(user.getPk());
            try {
                if (downloadFromInstagram) {
                    refresh();
                }
            } catch (ApiRequestException e) {
                // A refused session ends the thread here: the finally block still clears the
                // in-progress flag, but showStoredData is skipped.
                activity.runOnUiThread(activity::showAuthRefresh);
                return;
            } catch (RateLimitException e) {
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.rateLimitOccurred, Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                // Any other failure is only printed; the run goes on to show the stored data.
                e.printStackTrace();
            } finally {
                if (downloadFromInstagram) {
                    preferences.setUpdateInProgress(false);
                }
            }
            showStoredData();
        }).start();
    }

    private void refresh() throws ApiRequestException, RateLimitException, ParseException, NetworkException, JSONException {
        String pk = user.getPk();
        JSONObject info = api.fetchUserInfo(context, user, pk);
        checkAnswer(info);
        // An answer without "user" ends refresh before any media, list or total is touched, so a
        // bad profile answer changes nothing stored.
        if (info == null || !info.has("user")) {
            return;
        }
        JSONObject profile = info.getJSONObject("user");
        // Medias are read before the lists; their sums feed both the totals and the chart record
        // at the end.
        NumberRange mediaTotals = fetchMedias();

        // Because of &&, followed-by is fetched only after follows succeeds; if either returns 0,
        // counts and stats are skipped so no half-read list is compared, but the blocked list,
        // totals and chart are still saved.
        if (fetchFollowPagesApi("follows") == 1 && fetchFollowPagesApi("followed-by") == 1) {
            // The first lists of an account are its starting point, not changes.
            if (!database.getUserFlag(pk, "FIRST_LOGIN_MADE")) {
                database.resetUserLists(pk);
            }
            // Runs only after both lists have been swapped into CUR_, so counts and stats see this
            // refresh's lists.
            saveCounts();
            saveStats("HomeFragment");
        }
        syncBlockList();

        // TOTALS columns: LIKES, COMMENTS, FOLLOWS, FOLLOWED_BYS, POSTS (see saveTotals).
        ActivityCounts counts = new ActivityCounts();
        counts.setLikeCount(mediaTotals.getTotalLikes());
        counts.setCommentCount(mediaTotals.getTotalComments());
        counts.setFollowingCount(profile.getInt("following_count"));
        counts.setFollowerCount(profile.getInt("follower_count"));
        counts.setMediaCount(profile.getInt("media_count"));
        database.saveTotals(pk, counts);
        // Written after the totals, using the same likes and comments sums.
        saveChartRecord(mediaTotals.getTotalLikes(), mediaTotals.getTotalComments());
    }

    /** Instagram refused the session (ApiRequestException) or limits the requests. */
    private void checkAnswer(JSONObject answer) throws ApiRequestException, RateLimitException {
        // Logout is checked before the rate limit, so an answer matching both throws
        // ApiRequestException.
        if (AppUtils.isLoggedOut(answer)) {
            throw new ApiRequestException();
        }
        if (AppUtils.isRateLimited(answer)) {
            throw new RateLimitException();
        }
    }

    /**
     * Reads the account's medias page by page into its media list and returns their total likes
     * (minimum) and comments (maximum). An unreadable page leaves the list read before.
     */
    private NumberRange fetchMedias() throws ApiRequestException, RateLimitException, ParseException, JSONException {
        String pk = user.getPk();
        // The temporary table is cleared on every fetch; applyTempMediaList runs only after the
        // last page, so a stop midway, by a missing page or a thrown exception, keeps the earlier
        // list.
        database.recreateTempMediaTable(pk);
        String nextId = null;
        do {
            JSONObject answer = api.fetchUserFeedPage(context, user, pk, nextId);
            checkAnswer(answer);
            if (answer == null || !answer.has("items")) {
                // Returns the sums of the stored list, so the totals and chart still get numbers
                // from the previous read.
                return database.getMediaStatistics(pk);
            }
            List<MediaItem> items = new ArrayList<>();
            JSONArray medias = answer.getJSONArray("items");
            for (int i = 0; i < medias.length(); i++) {
                JSONObject media = medias.getJSONObject(i);
                // An empty candidates array makes getJSONObject(0) throw JSONException, which is
                // not caught here and ends the whole refresh.
                JSONArray images = media.getJSONObject("image_versions2").getJSONArray("candidates");
                MediaItem item = new MediaItem();
                item.setMediaId(media.getString("pk"));
                item.setLikesCount(media.getInt("like_count"));
                item.setCommentsCount(media.getInt("comment_count"));
                item.setType(media.getInt("media_type"));
                item.setShortcode(media.getString("code"));
                // taken_at is in seconds
                item.setTakenAt(new Date(media.getLong("taken_at") * 1000L));
                item.setStandardResolution(images.getJSONObject(0).getString("url"));
                item.setLowResolution(images.getJSONObject(images.length() - 1).getString("url"));
                items.add(item);
            }
            database.insertTempMediaList(items, pk);
            // Another page is read only when more_available is true and next_max_id is present; if
            // either is missing, paging stops.
            nextId = answer.optBoolean("more_available") && answer.has("next_max_id") ? answer.getString("next_max_id") : null;
        } while (nextId != null);
        database.applyTempMediaList(pk);
        return database.getMediaStatistics(pk);
    }

    /**
     * Reads the whole "follows" or "followed-by" list of the account through its cursors into its
     * TMP_ list, and the users' names into ALL_USER_LISTS. Then the current list becomes the
     * previous one (IN_) and the list read the current one (CUR_). Returns 1 on success and 0 when
     * an answer could not be read, leaving the lists as they were.
     */
    public int fetchFollowPagesApi(String listType) throws ApiRequestException, RateLimitException {
        String pk = user.getPk();
        // Clearing TMP_ first keeps pages of an earlier, stopped read from mixing into this one.
        database.recreateTempUserListTable(listType, pk);
        Gson gson = new GsonBuilder().create();
        String nextId = null;
        try {
            do {
                JSONObject answer = api.fetchFollowList(user.getAccessString(), pk, listType, nextId);
                checkAnswer(answer);
                // A page without users returns 0 before any swap, leaving IN_ and CUR_ untouched;
                // TMP_ keeps the pages read so far until the next fetch recreates it.
                if (!answer.has("users")) {
                    return 0;
                }
                // Gson maps the users array straight into InstagramUserV3 objects, ignoring JSON
                // fields that have no matching member.
                InstagramUserV3[] users = gson.fromJson(answer.getJSONArray("users").toString(), InstagramUserV3[].class);
                database.insertV3Users(users, listType, pk);
                // Unlike the media pages, only the presence of next_max_id decides whether another
                // page follows.
                nextId = answer.has("next_max_id") ? answer.getString("next_max_id") : null;
            } while (nextId != null);
        } catch (ParseException | JSONException e) {
            e.printStackTrace();
            return 0;
        }
        // For example, pk 123 with "follows" gives FOLLOWS_USER_LISTS_123; any listType other than
        // "followed-by" maps to the FOLLOWS tables.
        String list = (listType.equals("followed-by") ? "FOLLOWED_BYS_USER_LISTS_" : "FOLLOWS_USER_LISTS_") + pk;
        // Names are merged into ALL_USER_LISTS before the swap, so users of the new list have
        // names to show.
        database.mergeAllUsers(pk, "TMP_" + list);
        // Order matters: the old CUR_ is copied into IN_ before CUR_ is recreated and filled from
        // TMP_; done the other way round, the previous list would be overwritten before it is
        // saved.
        database.recreateFollowListTable(pk, listType, 1);
        database.copyUserList("IN_" + list, "CUR_" + list);
        database.recreateFollowListTable(pk, listType, 0);
        database.copyUserList("CUR_" + list, "TMP_" + list);
        return 1;
    }

    /** Stores the mutual, fan and not-following-back counts of the current lists. */
    public void saveCounts() {
        String pk = user.getPk();
        // Fans and not-following-back both come from countUnmatched, told apart only by the "FANS"
        // and "NOT_FOLLOWED_BY" arguments.
        database.saveListCounts(pk, database.countMutualFollows(pk), database.countUnmatched(pk, "FANS"),
                database.countUnmatched(pk, "NOT_FOLLOWED_BY"));
    }

    /**
     * Records, with source as their source, the users new to and gone from both current lists
     * since the previous ones, and the numbers of each.
     */
    public void saveStats(String source) {
        database.saveStats(user.getPk(), source);
    }

    /**
     * Reads the whole blocked list of the account and makes the "block" history hold just its
     * users, with their names in ALL_USER_LISTS.
     */
    public void syncBlockList() throws ApiRequestException, RateLimitException, ParseException, NetworkException, JSONException {
        String pk = user.getPk();
        // blocked keeps the whole users so their names can be saved; blockedIds keeps just their
        // pks to compare against the history.
        List<User> blocked = new ArrayList<>();
        List<String> blockedIds = new ArrayList<>();
        String nextId = null;
        do {
            JSONObject answer = api.fetchBlockedUsers(context, user, nextId);
            checkAnswer(answer);
            if (answer == null || !answer.has("blocked_list")) {
                // A page without blocked_list returns before saveUsers and replaceHistory, so a
                // partial read changes nothing stored.
                return;
            }
            JSONArray entries = answer.getJSONArray("blocked_list");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                User blockedUser = new User();
                blockedUser.setPk(entry.getString("user_id"));
                blockedUser.setUsername(entry.getString("username"));
                blockedUser.setFull_name(entry.getString("full_name"));
                blockedUser.setProfile_pic_url(entry.getString("profile_pic_url"));
                blocked.add(blockedUser);
                blockedIds.add(blockedUser.getPk());
            }
            nextId = answer.has("next_max_id") ? answer.getString("next_max_id") : null;
        } while (nextId != null);
        database.saveUsers(pk, blocked);

        List<String> removed = new ArrayList<>();
        // remove returns true when Instagram still lists a stored user; for example, a stored {a,
        // b} against a fetched {b, c} puts a in removed and leaves {c} in blockedIds to add.
        for (User stored : database.getUsersAll(pk, "block", 1, Integer.MAX_VALUE, Integer.MAX_VALUE, null, false, true)) {
            if (!blockedIds.remove(stored.getPk())) {
                removed.add(stored.getPk());
            }
        }
        // blockedIds now holds the users not in the history yet
        database.replaceHistory(pk, blockedIds, removed, "block");
    }

    /**
     * Adds this refresh's chart record to the stored ones, in place of the record of the same day:
     * day, likes, comments, their average and the date, split by "&-&" (records are split by
     * "=-=", see HomeFragment.drawChart).
     */
    private void saveChartRecord(int likes, int comments) {
        String pk = user.getPk();
        String stored = database.loadGraphValue(pk, GRAPH_TYPE);
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and records is
        // changed below.
        List<String> records = new ArrayList<>(stored == null ? new ArrayList<String>() : Arrays.asList(stored.split("=-=")));
        String date = AppUtils.formatDate(new Date(), "yyyy-MM-dd");
        // Only the last record is compared with today's date, so a second refresh on the same day
        // replaces that day's record instead of adding another.
        if (!records.isEmpty() && records.get(records.size() - 1).endsWith("&-&" + date)) {
            records.remove(records.size() - 1);
        }
        // For example, 120 likes and 45 comments give an average of (120 + 45) / 2 = 82 by integer
        // division, and a record of the short day name, 120, 45, 82 and today's date joined by
        // "&-&".
        records.add(AppUtils.formatDate(new Date(), "EEE") + "&-&" + likes + "&-&" + comments + "&-&" + (likes + comments) / 2 + "&-&" + date);
        // subList keeps the last seven records: with eight it starts at index 1 and drops the
        // oldest, and with fewer than seven Math.max keeps them all.
        database.saveGraphData(pk, TextUtils.join("=-=", records.subList(Math.max(0, records.size() - CHART_RECORDS), records.size())), GRAPH_TYPE);
    }

    /**
     * Shows on Home what the database holds: the totals with their changes, the chart and the
     * counts of the eight relation cards (a card without a label of its own shows its title after
     * the count). Of the refreshes from Instagram, only Home's current one shows its data.
     */
    private void showStoredData() {
        // With the Context constructor there is no Home to show data on, so nothing is read
        // either.
        if (fragment == null) {
            return;
        }
        final String pk = user.getPk();
        // All database reads happen on this background thread; only the finished values are passed
        // to the UI thread.
        final ActivityCounts totals = database.loadTotals(pk);
        final String records = database.loadGraphValue(pk, GRAPH_TYPE);
        final BoxSize listCounts = database.getListCounts(pk);
        final int newFollows = database.countList(pk, "follows", 1);
        final int lostFollows = database.countList(pk, "follows", 0);
        final int newFollowedBys = database.countList(pk, "followed-by", 1);
        final int lostFollowedBys = database.countList(pk, "followed-by", 0);
        final int blockers = database.countList(pk, "block", 1);
        activity.runOnUiThread(() -> {
            UserDataUpdater current = fragment.getUpdateTask();
            // Skips a fragment no longer attached, and a download whose updater Home has since
            // replaced, so a late older refresh cannot overwrite newer numbers; a run without a
            // download always shows its data.
            if (!fragment.isAdded() || (downloadFromInstagram && current != this)) {
                return;
            }
            fragment.showStats(totals);
            String[] recordList = records == null ? null : records.split("=-=");
            // The last record goes in as the latest one, and the whole string as the chart data;
            // with no records both are null.
            fragment.drawChart(recordList == null ? null : recordList[recordList.length - 1], records);
            fragment.getNewFollowsTotal().setText(String.valueOf(newFollows));
            fragment.getLostFollowsTotal().setText(String.valueOf(lostFollows));
            fragment.getNewFollowedBysTotal().setText(String.valueOf(newFollowedBys));
            fragment.getLostFollowedBysTotal().setText(String.valueOf(lostFollowedBys));
            fragment.getFollowsNotFollowedByTotal().setText(listCounts.getNotFollowingBackCount() + " " + activity.getString(R.string.notFollowedBys));
            fragment.getFansTotal().setText(listCounts.getFanCount() + " " + activity.getString(R.string.notFollows));
            fragment.getMutualTotal().setText(listCounts.getMutualCount() + " " + activity.getString(R.string.mutuallFriendships));
            fragment.getBlockersTotal().setText(blockers + " " + activity.getString(R.string.blockers));
        });
    }
}
