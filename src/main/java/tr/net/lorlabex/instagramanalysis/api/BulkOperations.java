package tr.net.lorlabex.instagramanalysis.api;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiRequestException;
import tr.net.lorlabex.instagramanalysis.exception.BackupException;
import tr.net.lorlabex.instagramanalysis.exception.NetworkException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;
import tr.net.lorlabex.instagramanalysis.exception.ValidationException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;
import tr.net.lorlabex.instagramanalysis.model.ActivityCounts;
import tr.net.lorlabex.instagramanalysis.model.FollowChange;
import tr.net.lorlabex.instagramanalysis.model.KeyValue;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;
import tr.net.lorlabex.instagramanalysis.model.ProfileStats;
import tr.net.lorlabex.instagramanalysis.model.ScheduledTask;
import tr.net.lorlabex.instagramanalysis.model.TextPair;
import tr.net.lorlabex.instagramanalysis.update.UserDataUpdater;

public class BulkOperations {
    private static final Gson gson = new GsonBuilder().create();
    private static BulkOperations instance = null;
    private Context context;
    private UserListDatabase accountDb;
    private InstagramApi api;
    private AppPreferences prefs;

    private BulkOperations(UserListDatabase accountDb, Context context) {
        this.accountDb = accountDb;
        this.context = context;
        api = new InstagramApi();
        prefs = AppPreferences.getInstance(context);
    }

    /**
     * Created on the first call; later calls return that instance and ignore the arguments they
     * pass.
     */
    public static BulkOperations getInstance(UserListDatabase accountDb, Context context) {
        if (instance == null) {
            instance = new BulkOperations(accountDb, context);
        }
        return instance;
    }

    /**
     * Sends MSG_TO_FOL_CONTENT to every id from getUnsentUserIds. It runs at most once per 60
     * minutes and not before the send-message backoff has passed. The run time is stored whenever
     * the feature is on, even if every send failed.
     */
    public void sendFollowerMessages(User account) {
        if (account.isCalculate() || SubscriptionHelper.isPremiumPurchased(accountDb) || SubscriptionHelper.isAwareness1Purchased(accountDb)) {
            String lastServiceStart = prefs.getSendMessageToUserServiceRunTime(account.getPk());
            // With no stored run time, Integer.MAX_VALUE minutes lets the first run pass every
            // time gate. The same default is used by the other bulk methods.
            long minutes = Integer.MAX_VALUE;
            if (lastServiceStart != null) {
                Date date = AppUtils.parseDate(lastServiceStart);
                minutes = AppUtils.minutesBetween(date, new Date());
            }
            boolean timeCheck = minutes >= 60;
            if (timeCheck && minutes >= AppUtils.getSendMessageDelay(prefs, account.getPk())) {
                String temp = accountDb.getUserParameter(account.getPk(), "MESSAGE_TO_FOLLOWERS");
                // MESSAGE_TO_FOLLOWERS defaults to off when unset, unlike the bulk switches below,
                // which default to on.
                boolean sendMessagesToFollowersActive = (temp != null) ? Boolean.valueOf(temp): false;
                if (sendMessagesToFollowersActive) {
                    try {
                        String message = accountDb.getUserParameter(account.getPk(), "MSG_TO_FOL_CONTENT");
                        List<String> users = accountDb.getUnsentUserIds(account.getPk());

                        InstagramApi api = new InstagramApi();

                        for (String to: users) {
                            try {
                                JSONObject response = api.sendDirectMessage(context, account, to, message);
                                // A spam-block reply doubles the send-message backoff and stops the
                                // loop. Only recipients whose send returned status "ok" are
                                // recorded with upsertSendMessage.
                                if(AppUtils.isSpamBlocked(response)) {
                                    doubleSendMessageDelay(account.getPk());
                                    break;
                                }

                                if (response != null && response.has("status")) {
                                    String status = response.getString("status");
                                    if (status.equals("ok")) {
                                        accountDb.upsertSendMessage(account.getPk(), to);
                                        resetSendMessageDelay(account.getPk());
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    prefs.setSendMessageToUserServiceRunTime(account.getPk(), AppUtils.currentTimestamp());
                }
            }
        }
        noOp(account.getPk(), "smf");
    }

    /**
     * Nothing is liked or commented here; matching media are only saved with accountDb.saveMedia.
     * Sources are the account's own timeline, when AUTO_LIKE_COMMENT_MY_FEED is set, and each user
     * in to-be-liked. It runs at most every 58 minutes and only if the like or comment switch is
     * on; both default to on. Any exception skips storing the run time.
     */
    public void autoLikeFeed(User account) {
        try {
            boolean isPremium = account.isCalculate() || SubscriptionHelper.isPremiumPurchased(accountDb) || SubscriptionHelper.isAwareness2Purchased(accountDb);

            String activeValue = accountDb.getUserParameter(account.getPk(), "BULK_LIKE_COMMENT_ACTIVE");
            boolean likeIsActive = (activeValue == null) ? true : Boolean.valueOf(activeValue);
            activeValue = accountDb.getUserParameter(account.getPk(), "BULK_COMMENT_ACTIVE");
            boolean commentIsActive = (activeValue == null) ? true : Boolean.valueOf(activeValue);

            if ((isPremium) && (likeIsActive || commentIsActive)) {
                String lastServiceStart = prefs.getAutoLikeFeedServiceRunTime(account.getPk());
                long minutes = Integer.MAX_VALUE;
                if (lastServiceStart != null) {
                    Date date = AppUtils.parseDate(lastServiceStart);
                    minutes = AppUtils.minutesBetween(date, new Date());
                }
                boolean timeCheck = minutes >= 58;
                if (timeCheck) {
                    String temp = accountDb.getUserParameter(account.getPk(), "AUTO_LIKE_COMMENT_MY_FEED");
                    boolean likeMyFeed = (temp != null) ? Boolean.valueOf(temp) : false;
                    // FEED_AMOUNT defaults to 10. A non-numeric value throws
                    // NumberFormatException, caught below, and the run time is then not stored.
                    int feedAmount = getFeedAmount(account);

                    if (likeMyFeed) {
                        likeTimeline(api, account, account, feedAmount, true);
                    }

                    List<User> users = accountDb.getUsersAll(account.getPk(), "to-be-liked",
                            1, Integer.MAX_VALUE, Integer.MAX_VALUE, null, true,
                            true);
                    for (User to: users) {
                        likeTimeline(api, account, to, feedAmount, false);
                    }
                    prefs.setAutoLikeFeedServiceRunTime(account.getPk(), AppUtils.currentTimestamp());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        noOp(account.getPk(), "inf");
    }

    /**
     * The flag find_timeline_from_website picks the fetch path. The app path pages with
     * next_max_id until limit items with an id were seen or no more pages exist. The web path
     * makes one request for limit items and hands all returned edges over with a null state. Only
     * parse, JSON and network errors are caught here; others reach autoLikeFeed.
     */
    private void likeTimeline(InstagramApi api, User myAccount, User to, int limit, boolean isMine) {
        try {
            boolean useWeb = FirebaseRemoteConfig.getInstance().getBoolean("find_timeline_from_website");
            if (!useWeb) {
                AccountState state = new AccountState();
                state.setPosition(0);
                state.setRetryCount(0);
                state.setActive(true);
                do {
                    JSONObject response;
                    if(isMine) {
                        response = api.fetchTimeline(context, myAccount, state.getUsername());
                    } else {
                        response = api.fetchUserFeed(context, myAccount, to.getPk(), state.getUsername());
                    }

                    // A null response ends paging for this user without queuing anything more.
                    if(response == null) {
                        break;
                    }
                    // The paging cursor is kept in the state's username field and the continue
                    // flag in active. A page without more_available or next_max_id ends the loop
                    // once its items are processed.
                    if (response.has("more_available") && response.getBoolean("more_available") && response.has("next_max_id")) {
                        state.setUsername(response.getString("next_max_id"));
                        state.setActive(true);
                    } else {
                        state.setUsername(null);
                        state.setActive(false);
                    }
                    if(response.has("items")) {
                        JSONArray medias = response.getJSONArray("items");
                        processMediaItems(myAccount, limit, medias, useWeb, state);
                    }
                } while (state.getActive() && state.getPosition() < limit);

            } else {
                JSONObject response;

                if(isMine) {
                    response = api.fetchGraphqlPage(myAccount, to.getPk(), null, 17863003771166879L, limit);
                } else {
                    response = api.fetchGraphqlPage(myAccount, to.getPk(), null, 17880160963012870L, limit);
                }

                String key = "edge_web_feed_timeline";
                if(!isMine) {
                    key = "edge_owner_to_timeline_media";
                }

                // If any level of data.user.<key> is missing, nothing is queued for this user.
                if (response != null && response.has("data") && response.getJSONObject("data").has("user") && response.getJSONObject("data").getJSONObject("user").has(key)) {
                    JSONArray medias = response.getJSONObject("data").getJSONObject("user").getJSONObject(key).getJSONArray("edges");
                    if(medias != null) {
                        processMediaItems(myAccount, limit, medias, useWeb, null);
                    }
                }
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (NetworkException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues feed media for the later like and comment passes instead of acting on them. Each
     * saved MediaItem holds the shortcode, the chosen comment text, the action type and two image
     * URLs (standard and low resolution). With a
     * non-null state, position counts every item that had an id, queued or not, and bounds the
     * loop by limit, while retryCount counts only the items saved. With a null state the limit is
     * not applied and the whole array is processed.
     */
    private void processMediaItems(User myAccount, int limit, JSONArray medias, boolean useWeb, AccountState state) throws JSONException {
        String autoCommentValue = accountDb.getUserParameter(myAccount.getPk(), "ACTIVATE_AUTO_COMMENT");
        boolean commentFlag = (autoCommentValue == null) ? false: Boolean.valueOf(autoCommentValue);
        List<TextPair> pairs = accountDb.getAutoCommentParameters(myAccount.getPk());

        for (int i = 0; i < medias.length() && (state == null || state.getPosition() < limit); i++) {
            JSONObject mediaResponse = medias.getJSONObject(i);

            String id = null;
            if(useWeb) {
                id = mediaResponse.getJSONObject("node").getString("id");
            } else if(mediaResponse.has("pk")){
                id = mediaResponse.getString("pk");
            }

            if (id != null) {
                if (state != null) {
                    state.setPosition(state.getPosition() + 1);
                }

                // Action type 2 is a like, 3 a comment
                boolean likeDone = accountDb.hasMediaAction(myAccount.getPk(), id, 2);
                boolean commentDone = accountDb.hasMediaAction(myAccount.getPk(), id, 3);

                // Action type 1 means both the like and the comment are still due. With auto
                // comment off, only likes are considered, and an item stays pending only while no
                // like is recorded for it.
                int actionType;
                boolean pending;
                if(commentFlag) {
                    if(!likeDone && !commentDone) {
                        pending = true;
                        actionType = 1;
                    } else if(likeDone) {
                        if(!commentDone) {
                            pending = true;
                            actionType = 3;
                        } else {
                            pending = false;
                            actionType = 2;
                        }
                    } else {
                        pending = true;
                        actionType = 2;
                    }
                } else {
                    pending = !likeDone;
                    actionType = 2;
                }

                boolean postLiked = false;
                // The viewer's liked flag is read only for pending items, and any media the viewer
                // has already liked is never queued.
                if (pending) {
                    if(useWeb) {
                        postLiked = mediaResponse.getJSONObject("node").has("viewer_has_liked") && mediaResponse.getJSONObject("node").getBoolean("viewer_has_liked");
                    } else {
                        postLiked = mediaResponse.has("has_liked") && mediaResponse.getBoolean("has_liked");
                    }
                }

                if (pending && !postLiked) {
                    MediaItem item = new MediaItem();
                    item.setMediaId(id);

                    if(useWeb) {
                        item.setStandardResolution(mediaResponse.getJSONObject("node").getString("display_url"));

                        if(mediaResponse.getJSONObject("node").has("thumbnail_src")) {
                            item.setLowResolution(mediaResponse.getJSONObject("node").getString("thumbnail_src"));
                        } else {
                            item.setLowResolution(item.getStandardResolution());
                        }
                    } else {
                        if (mediaResponse.has("image_versions2") && mediaResponse.getJSONObject("image_versions2").has("candidates")) {
                            JSONArray array = mediaResponse.getJSONObject("image_versions2").getJSONArray("candidates");

                            // With two or more candidates, the second URL goes to lowResolution and
                            // the first to standardResolution; with one, both get the same URL. An empty
                            // candidates array makes getJSONObject(0) throw JSONException, which
                            // ends this timeline pass in likeTimeline.
                            if (array.length() >= 2) {
                                item.setLowResolution(array.getJSONObject(1).getString("url"));
                                item.setStandardResolution(array.getJSONObject(0).getString("url"));
                            } else {
                                item.setLowResolution(array.getJSONObject(0).getString("url"));
                                item.setStandardResolution(array.getJSONObject(0).getString("url"));
                            }
                        }
                    }

                    // Web items carry the code under node.shortcode and app items under code. A
                    // missing key throws JSONException and stops the rest of this timeline.
                    item.setShortcode(useWeb? mediaResponse.getJSONObject("node").getString("shortcode") : mediaResponse.getString("code"));
                    if (commentFlag) {
                        item.setCommentText(pickRandomComment(pairs));
                    }
                    item.setActionType(actionType);

                    accountDb.saveMedia(myAccount.getPk(), item);

                    if(state != null) {
                        state.setRetryCount(state.getRetryCount() + 1);
                    }
                }
            }
        }
    }

    private String pickRandomComment(List<TextPair> pairs) {
        if(pairs.isEmpty()) {
            return "";
        }
        // Math.random() stays below 1, so index lies in 0..size-1. An empty list or a null second
        // value gives an empty comment.
        int index = (int)(Math.random() * pairs.size());
        return pairs.get(index).getSecond() == null ? "": pairs.get(index).getSecond();
    }

    private int getFeedAmount(User account) {
        String temp = accountDb.getUserParameter(account.getPk(), "FEED_AMOUNT");
        return temp != null ? Integer.parseInt(temp) : 10;
    }

    /**
     * Posts queued comments (type 3), up to BULK_COMMENT_AMOUNT (default 10) per run. It is gated
     * by the interval setting and the comment backoff. The per-account in_progress flag keeps runs
     * from overlapping. It is set before any work and cleared, with start_time, on both the normal
     * and the exception path.
     */
    public void bulkComment(User account) {
        try {
            boolean isPremium = account.isCalculate() || SubscriptionHelper.isPremiumPurchased(accountDb) || SubscriptionHelper.isAwareness2Purchased(accountDb);

            String temp = accountDb.getUserParameter(account.getPk(), "BULK_COMMENT_ACTIVE");
            boolean commentIsActive = (temp != null) ? Boolean.valueOf(temp): true;

            if (isPremium && commentIsActive && !prefs.getTripleScopedBoolean(account.getPk(), "comment", "in_progress", false)) {
                prefs.setTripleScopedBoolean(account.getPk(), "comment", "in_progress", true);
                prefs.setTripleScopedString(account.getPk(), "comment", "start_time", AppUtils.currentTimestamp());
                int serviceInterval = AppUtils.getIntervalMinutes(accountDb, account.getPk(), "BULK_COMMENT_INTERVAL", "bulk_comment_interval_min");

                String lastServiceStart = prefs.getBulkCommentOperationsServiceRunTime(account.getPk());
                long minutes = Integer.MAX_VALUE;
                if (lastServiceStart != null) {
                    Date date = AppUtils.parseDate(lastServiceStart);
                    minutes = AppUtils.minutesBetween(date, new Date());
                }
                boolean timeCheck = minutes >= serviceInterval;

                if (timeCheck && minutes >= AppUtils.getDefaultBulkCommentInterval(prefs, account.getPk())) {
                    List<String> notificationLines = new ArrayList<String>();
                    int limit = getCommentAmount(account.getPk());
                    List<MediaItem> medias = accountDb.getMedias(account.getPk(), 3, 0, limit);
                    Counters counters = new Counters();

                    // Parse and JSON errors skip one item; rate-limit and API errors end the
                    // batch.
                    for (MediaItem media: medias) {
                        try {
                            performAction(api, account, media, 3, counters);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        } catch (RateLimitException ex) {
                            break;
                        } catch (ApiRequestException ex) {
                            break;
                        }
                    }

                    notificationLines.add("@" + account.getUsername() + ":");
                    notificationLines.add(context.getString(R.string.toBeLikedListNotificationDesc, context.getString(R.string.toBeLikedCommentedList)));

                    if (counters.commentedCount > 0) {
                        notificationLines.add(context.getString(R.string.mediasCommented, counters.commentedCount));
                    }

                    if (counters.commentFailedCount > 0) {
                        notificationLines.add(context.getString(R.string.mediasCannotBeCommented, counters.commentFailedCount));
                    }
                    // The action log and cleanup run even when the loop ended early.
                    accountDb.logMediaAction(account.getPk(), 3);
                    accountDb.removeCompletedMedias(account.getPk());

                    String showNotifValue = accountDb.getUserParameter(account.getPk(), "SHOW_MEDIA_LIKE_NOTIFICATION");
                    boolean commentNotifActive = (showNotifValue != null) ? Boolean.valueOf(showNotifValue): true;

                    // SHOW_MEDIA_LIKE_NOTIFICATION is shared with bulkLike. A notice goes out only
                    // if at least one item got an "ok" or "fail" status.
                    if (commentNotifActive && !medias.isEmpty() && ((counters.commentedCount + counters.commentFailedCount) > 0)) {
                        sendNotification("comment", account.getPk(), Integer.valueOf(counters.commentedCount), R.string.totalCommented, notificationLines);
                    }
                    prefs.setBulkCommentOperationsServiceRunTime(account.getPk(), AppUtils.currentTimestamp());
                }
                prefs.setTripleScopedBoolean(account.getPk(), "comment", "in_progress", false);
                prefs.setTripleScopedString(account.getPk(), "comment", "start_time", null);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            prefs.setTripleScopedBoolean(account.getPk(), "comment", "in_progress", false);
            prefs.setTripleScopedString(account.getPk(), "comment", "start_time", null);
        }
    }

    /**
     * Same flow as bulkComment for likes: type 2, BULK_LIKE_COMMENT_AMOUNT with default 40, the
     * like backoff and the "like" in_progress flag.
     */
    public void bulkLike(User account) {
        try {
            boolean isPremium = account.isCalculate() || SubscriptionHelper.isPremiumPurchased(accountDb) || SubscriptionHelper.isAwareness2Purchased(accountDb);

            String temp = accountDb.getUserParameter(account.getPk(), "BULK_LIKE_COMMENT_ACTIVE");
            boolean likeIsActive = (temp != null) ? Boolean.valueOf(temp): true;

            if (isPremium && likeIsActive && !prefs.getTripleScopedBoolean(account.getPk(), "like", "in_progress", false)) {
                prefs.setTripleScopedBoolean(account.getPk(), "like", "in_progress", true);
                prefs.setTripleScopedString(account.getPk(), "like", "start_time", AppUtils.currentTimestamp());
                int serviceInterval = AppUtils.getIntervalMinutes(accountDb, account.getPk(), "BULK_LIKE_COMMENT_INTERVAL", "bulk_like_interval_min");

                String lastServiceStart = prefs.getBulkLikeCommentOperationsServiceRunTime(account.getPk());
                long minutes = Integer.MAX_VALUE;
                if (lastServiceStart != null) {
                    Date date = AppUtils.parseDate(lastServiceStart);
                    minutes = AppUtils.minutesBetween(date, new Date());
                }
                boolean timeCheck = minutes >= serviceInterval;

                if (timeCheck && minutes >= AppUtils.getDefaultBulkLikeCommentInterval(prefs, account.getPk())) {
                    List<String> notificationLines = new ArrayList<String>();
                    int limit = getLikeAmount(account.getPk());
                    List<MediaItem> medias = accountDb.getMedias(account.getPk(), 2, 0, limit);
                    Counters counters = new Counters();

                    for (MediaItem media: medias) {
                        try {
                            performAction(api, account, media, 2, counters);
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        } catch(RateLimitException ex) {
                            break;
                        } catch(ApiRequestException ex) {
                            break;
                        }
                    }

                    notificationLines.add("@" + account.getUsername() + ":");
                    notificationLines.add(context.getString(R.string.toBeLikedListNotificationDesc, context.getString(R.string.toBeLikedCommentedList)));

                    if (counters.likedCount > 0) {
                        notificationLines.add(context.getString(R.string.mediasLiked, counters.likedCount));
                    }

                    if (counters.likeFailedCount > 0) {
                        notificationLines.add(context.getString(R.string.mediasCannotBeLiked, counters.likeFailedCount));
                    }
                    accountDb.logMediaAction(account.getPk(), 2);
                    accountDb.removeCompletedMedias(account.getPk());

                    String showNotifValue = accountDb.getUserParameter(account.getPk(), "SHOW_MEDIA_LIKE_NOTIFICATION");
                    boolean likeNotifActive = (showNotifValue != null) ? Boolean.valueOf(showNotifValue): true;

                    if (likeNotifActive && !medias.isEmpty() && ((counters.likedCount + counters.likeFailedCount) > 0)) {
                        sendNotification("like", account.getPk(), Integer.valueOf(counters.likedCount), R.string.totalLikedCommented, notificationLines);
                    }
                    prefs.setBulkLikeCommentOperationsServiceRunTime(account.getPk(), AppUtils.currentTimestamp());
                }
                prefs.setTripleScopedBoolean(account.getPk(), "like", "in_progress", false);
                prefs.setTripleScopedString(account.getPk(), "like", "start_time", null);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            prefs.setTripleScopedBoolean(account.getPk(), "like", "in_progress", false);
            prefs.setTripleScopedString(account.getPk(), "like", "start_time", null);
        }
    }

    /**
     * Per-run tallies filled by performAction. "ok" raises the done count and "fail" the failed
     * count for the action type; other statuses raise neither.
     */
    class Counters {
        public int likedCount = 0;
        public int commentedCount = 0;
        public int likeFailedCount = 0;
        public int commentFailedCount = 0;
    }

    private void performAction(InstagramApi api, User account, MediaItem media, int type, Counters counters) throws ParseException, JSONException, RateLimitException, ApiRequestException {
        // Items that already have this action recorded are marked done without an API call.
        if (!accountDb.hasMediaAction(account.getPk(), media.getMediaId(), type)) {
            String status = "other";
            JSONObject response;

            if (type == 2) {
                response = likeMedia(api, account, media);
            } else {
                response = commentOnMedia(api, account, media);
            }

            // A rate-limit reply doubles the matching backoff and throws, which ends the whole
            // batch in the caller. Any other API error ends the batch without touching the delay.
            // Either way the items after it stay queued.
            if(AppUtils.isRateLimited(response)) {
                if(type == 2) {
                    doubleLikeDelay(account.getPk());
                } else {
                    doubleCommentDelay(account.getPk());
                }
                throw new RateLimitException();
            } else if(AppUtils.isLoggedOut(response)) {
                throw new ApiRequestException();
            }

            if (response != null && response.has("status")) {
                status = response.getString("status");

                if (status.equals("ok")) {
                    if (type == 2) counters.likedCount++;
                    else counters.commentedCount++;
                } else if (status.equals("fail")) {
                    if (type == 2) counters.likeFailedCount++;
                    else counters.commentFailedCount++;
                }
            }

            // Any status read from the response counts as handled, so a "fail" also marks the
            // media done and is not retried; the backoff is reset in both cases. Only a null
            // response or one without a status keeps the placeholder "other" and leaves the item
            // queued.
            if (status.equals("ok") || !status.equals("other")) {
                accountDb.markMediaDone(account.getPk(), media.getMediaId(), type);
                if(type == 2) {
                    resetLikeDelay(account.getPk());
                } else {
                    resetCommentDelay(account.getPk());
                }
            }
        } else accountDb.markMediaDone(account.getPk(), media.getMediaId(), type);
    }

    private JSONObject likeMedia(InstagramApi api, User account, MediaItem media) throws ParseException {
        return api.likeMedia(context, account, media.getMediaId());
    }

    private JSONObject commentOnMedia(InstagramApi api, User account, MediaItem media) throws ParseException {
        return api.commentOnMedia(context, account, media.getMediaId(), media.getCommentText());
    }

    /**
     * Unfollows up to BULK_UNFOLLOW_AMOUNT (default 30) users from waiting-to-be-unfollowed. It
     * follows the same in_progress, interval and backoff pattern as the other bulk methods, with
     * no purchase check.
     */
    public void bulkUnfollow(User account) {
        try {
            String temp = accountDb.getUserParameter(account.getPk(), "BULK_UNFOLLOW_ACTIVE");
            boolean unfollowIsActive = (temp != null) ? Boolean.valueOf(temp): true;

            if (unfollowIsActive && !prefs.getTripleScopedBoolean(account.getPk(), "unfollow", "in_progress", false)) {
                prefs.setTripleScopedBoolean(account.getPk(), "unfollow", "in_progress", true);
                prefs.setTripleScopedString(account.getPk(), "unfollow", "start_time", AppUtils.currentTimestamp());
                int serviceInterval = AppUtils.getIntervalMinutes(accountDb, account.getPk(), "BULK_UNFOLLOW_INTERVAL", "bulk_unfollow_interval_min");

                String lastServiceStart = prefs.getBulkUnfollowOperationsServiceRunTime(account.getPk());
                long minutes = Integer.MAX_VALUE;
                if (lastServiceStart != null) {
                    Date date = AppUtils.parseDate(lastServiceStart);
                    minutes = AppUtils.minutesBetween(date, new Date());
                }
                boolean timeCheck = minutes >= serviceInterval;

                if (timeCheck && minutes >= AppUtils.getUnfollowIntervalMinutes(prefs, account.getPk())) {
                    List<String> notificationLines = new ArrayList<String>();
                    UserDataUpdater updater = new UserDataUpdater(account, context, true);
                    int limit = getUnfollowAmount(account.getPk());
                    List<User> users = accountDb.getUsersAll(account.getPk(),
                            "waiting-to-be-unfollowed", 1, Integer.MAX_VALUE, limit, "", false, true);
                    List<String> unfollowIds = new ArrayList<String>();
                    List<String> manualUnfollows = new ArrayList<String>();
                    List<String> cancelUnfollows = new ArrayList<String>();
                    List<String> notExistedFollowings = new ArrayList<String>();
                    List<String> notExistedFollows = new ArrayList<String>();
                    List<String> noLongerFollowings = new ArrayList<String>();

                    for (User toUnfollow: users) {
                        boolean following = accountDb.hasRelation(account.getPk(), toUnfollow.getPk(), "follows");
                        boolean requestedFollowing = accountDb.hasHistoryEntry(account.getPk(), toUnfollow.getPk(), "unanswereds");

                        // Users neither followed nor with a pending request get no API call. They
                        // are reported and taken off the waiting list at the end.
                        if ((!following && !requestedFollowing)) {
                            noLongerFollowings.add(toUnfollow.getPk());
                            continue;
                        }
                        try {
                            JSONObject result = api.changeFriendship(context, account, toUnfollow.getPk(), "unfollow");
                            boolean apiLimitReached = AppUtils.isSpamBlocked(result);
                            boolean blocked = AppUtils.isActionBlocked(result);
                            // A spam or action block doubles the unfollow backoff and ends the
                            // run; later users stay queued.
                            if (apiLimitReached || blocked) {
                                doubleUnfollowDelay(account.getPk());
                                break;
                            }

                            boolean unfollowed = isNoLongerFollowing(result);
                            if (unfollowed) {
                                unfollowIds.add(toUnfollow.getPk());

                                // Without a pending request this was a real unfollow; with one,
                                // the call cancelled the request.
                                if (!requestedFollowing) {
                                    manualUnfollows.add(toUnfollow.getPk());
                                } else {
                                    cancelUnfollows.add(toUnfollow.getPk());
                                }
                                resetUnfollowDelay(account.getPk());
                            }
                        } catch (ValidationException ex) {
                            ex.printStackTrace();
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        } catch (BackupException ex) {   //seems like user does not exist anymore
                            notExistedFollows.add(toUnfollow.getPk());
                            if(!requestedFollowing) {
                                notExistedFollowings.add(toUnfollow.getPk());
                            } else {
                                cancelUnfollows.add(toUnfollow.getPk());
                            }
                        }
                    }

                    notificationLines.add("@" + account.getUsername() + ":");
                    notificationLines.add(context.getString(R.string.toBeUnfollowedListNotificationDesc));

                    // History and list updates run only when at least one unfollow succeeded. The
                    // local follows list and totals change only if the CUR_FOLLOWS table exists.
                    if (unfollowIds.size() > 0) {
                        if (manualUnfollows.size() > 0) {
                            notificationLines.add(context.getString(R.string.unfollowedInToBeUnfollowedList, manualUnfollows.size()));
                        }

                        accountDb.replaceHistory(account.getPk(), new ArrayList<String>(), unfollowIds, "waiting-to-be-unfollowed");
                        accountDb.replaceHistory(account.getPk(), unfollowIds, new ArrayList<String>(), "auto-unfollowed");
                        accountDb.replaceHistory(account.getPk(), new ArrayList<String>(), unfollowIds, "unanswereds");
                        boolean tableExists = accountDb.hasTable("CUR_FOLLOWS_USER_LISTS_" + account.getPk());

                        if (tableExists) {
                            accountDb.deleteListEntries(account.getPk(), manualUnfollows, "CUR_FOLLOWS_USER_LISTS");
                            accountDb.deleteListEntries(account.getPk(), notExistedFollowings, "CUR_FOLLOWS_USER_LISTS");
                            accountDb.insertSnapshot(account.getPk(), manualUnfollows, "follows", 0, "BulkOperationsService_Unfollow");
                            accountDb.insertSnapshot(account.getPk(), notExistedFollowings, "follows", 0, "BulkOperationsService_Unfollow");
                            // diff counts real unfollows plus vanished users that were followed; 4
                            // unfollowed and 1 vanished give 5.
                            int diff = manualUnfollows.size() + notExistedFollowings.size();
                            accountDb.saveTotalsDif(account.getPk(), new FollowChange(diff, 0, "follows"));
                            updater.saveCounts();
                            ActivityCounts counts = accountDb.loadTotals(account.getPk());
                            counts.setFollowingCount(counts.getFollowingCount() - diff);
                            accountDb.saveTotals(account.getPk(), counts);
                        }
                    }

                    if (noLongerFollowings.size() > 0) {
                        notificationLines.add(context.getString(R.string.alreadyNotFollowingNotUnfollowed, noLongerFollowings.size()));
                    }

                    if (notExistedFollows.size() > 0) {
                        notificationLines.add(context.getString(R.string.notExistingUsersNotUnfollowed, notExistedFollows.size()));
                    }

                    if(cancelUnfollows.size() > 0) {
                        notificationLines.add(context.getString(R.string.followRequestsCancelled, cancelUnfollows.size()));
                    }

                    List<String> noLongerExists = new ArrayList<String>();
                    noLongerExists.addAll(noLongerFollowings);
                    noLongerExists.addAll(notExistedFollows);

                    boolean showNotif = accountDb.isShowAutoUnfollowedsNotif(account.getPk());

                    if (showNotif && !users.isEmpty() && ((unfollowIds.size() > 0) || (noLongerFollowings.size() > 0) || (notExistedFollows.size() > 0))) {
                        sendNotification("unfollow", account.getPk(), Integer.valueOf(unfollowIds.size()), R.string.totalUnfollowed, notificationLines);
                    }
                    // Users already not followed and vanished users leave the waiting list so they
                    // are not tried again. Users whose call failed with a validation or parse
                    // error stay.
                    accountDb.replaceHistory(account.getPk(), new ArrayList<String>(), noLongerExists, "waiting-to-be-unfollowed");
                    prefs.setBulkUnfollowOperationsServiceRunTime(account.getPk(), AppUtils.currentTimestamp());
                }
                prefs.setTripleScopedBoolean(account.getPk(), "unfollow", "in_progress", false);
                prefs.setTripleScopedString(account.getPk(), "unfollow", "start_time", null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            prefs.setTripleScopedBoolean(account.getPk(), "unfollow", "in_progress", false);
            prefs.setTripleScopedString(account.getPk(), "unfollow", "start_time", null);
        }
        noOp(account.getPk(), "unfollow");
    }

    /**
     * Blocks up to BULK_BLOCK_AMOUNT (default 26) users from waiting-to-be-blocked, with the same
     * in_progress, interval and backoff pattern.
     */
    public void bulkBlock(User account) {
        try {
            String temp = accountDb.getUserParameter(account.getPk(), "BULK_BLOCK_ACTIVE");
            boolean blockIsActive = (temp != null) ? Boolean.valueOf(temp): true;

            if (blockIsActive && !prefs.getTripleScopedBoolean(account.getPk(), "block", "in_progress", false)) {
                prefs.setTripleScopedBoolean(account.getPk(), "block", "in_progress", true);
                prefs.setTripleScopedString(account.getPk(), "block", "start_time", AppUtils.currentTimestamp());
                int serviceInterval = AppUtils.getIntervalMinutes(accountDb, account.getPk(), "BULK_BLOCK_INTERVAL", "bulk_block_interval_min");

                String lastServiceStart = prefs.getBulkBlockOperationsServiceRunTime(account.getPk());
                long minutes = Integer.MAX_VALUE;
                if (lastServiceStart != null) {
                    Date date = AppUtils.parseDate(lastServiceStart);
                    minutes = AppUtils.minutesBetween(date, new Date());
                }
                boolean timeCheck = minutes >= serviceInterval;

                if (timeCheck && minutes >= AppUtils.getBlockIntervalMinutes(prefs, account.getPk())) {
                    List<String> notificationLines = new ArrayList<String>();
                    UserDataUpdater updater = new UserDataUpdater(account, context, true);
                    int limit = getBlockAmount(account.getPk());
                    List<User> users = accountDb.getUsersAll(account.getPk(),
                            "waiting-to-be-blocked", 1, Integer.MAX_VALUE, limit, "", false, true);
                    List<String> blockedIds = new ArrayList<String>();
                    List<String> notExistedIds = new ArrayList<String>();
                    List<String> followsRemoved = new ArrayList<String>();
                    List<String> followedBysRemoved = new ArrayList<String>();

                    for (User toBlock: users) {
                        try {
                            JSONObject result = api.changeFriendship(context, account, toBlock.getPk(), "block");
                            // An unavailable-account reply stops the run without raising the
                            // backoff.
                            if(AppUtils.isAccountUnavailable(result)) {
                                break;
                            }

                            boolean apiLimitReached = AppUtils.isSpamBlocked(result);
                            boolean blocked = AppUtils.isActionBlocked(result);
                            if (apiLimitReached || blocked) {
                                doubleBlockDelay(account.getPk());
                                break;
                            }

                            boolean isBlocked = isBlockingState(result, true);
                            if (isBlocked) {
                                blockedIds.add(toBlock.getPk());
                                resetBlockDelay(account.getPk());

                                // These checks read the local lists before they are updated below,
                                // so they capture the relation as it was before the block.
                                if(accountDb.hasRelation(account.getPk(), toBlock.getPk(), "follows")) {
                                    followsRemoved.add(toBlock.getPk());
                                }
                                if(accountDb.hasRelation(account.getPk(), toBlock.getPk(), "followed-by")) {
                                    followedBysRemoved.add(toBlock.getPk());
                                }
                            }
                        } catch (ValidationException ex) {
                            ex.printStackTrace();
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        } catch (BackupException ex) {   //seems like user does not exist anymore
                            notExistedIds.add(toBlock.getPk());
                        }
                    }

                    notificationLines.add("@" + account.getUsername() + ":");
                    notificationLines.add(context.getString(R.string.toBeBlockedListNotificationDesc));

                    if (blockedIds.size() > 0) {
                        notificationLines.add(context.getString(R.string.blockedInToBeBlockedList, blockedIds.size()));
                        accountDb.replaceHistory(account.getPk(), new ArrayList<String>(), blockedIds, "waiting-to-be-blocked");
                        accountDb.replaceHistory(account.getPk(), blockedIds, new ArrayList<String>(), "you-blocked");

                        boolean hasFollowsList = accountDb.hasTable("CUR_FOLLOWS_USER_LISTS_" + account.getPk());
                        boolean hasFollowedBysList = accountDb.hasTable("CUR_FOLLOWED_BYS_USER_LISTS_" + account.getPk());

                        // The lists and totals change only when both list tables exist. Vanished
                        // ids are removed from both lists.
                        if (hasFollowsList && hasFollowedBysList) {
                            accountDb.deleteListEntries(account.getPk(), followsRemoved, "CUR_FOLLOWS_USER_LISTS");
                            accountDb.deleteListEntries(account.getPk(), notExistedIds, "CUR_FOLLOWS_USER_LISTS");
                            accountDb.deleteListEntries(account.getPk(), followedBysRemoved, "CUR_FOLLOWED_BYS_USER_LISTS");
                            accountDb.deleteListEntries(account.getPk(), notExistedIds, "CUR_FOLLOWED_BYS_USER_LISTS");

                            accountDb.insertSnapshot(account.getPk(), followsRemoved, "follows", 0, "BulkOperationsService_Block");
                            accountDb.insertSnapshot(account.getPk(), notExistedIds, "follows", 0, "BulkOperationsService_Block");
                            accountDb.insertSnapshot(account.getPk(), followedBysRemoved, "followed-by", 0, "BulkOperationsService_Block");
                            accountDb.insertSnapshot(account.getPk(), notExistedIds, "followed-by", 0, "BulkOperationsService_Block");


                            // Two followed blocked users and one vanished id give diff 3; diff2
                            // counts blocked followers plus the same vanished ids.
                            int diff = followsRemoved.size() + notExistedIds.size();
                            accountDb.saveTotalsDif(account.getPk(), new FollowChange(diff, 0, "follows"));
                            int diff2 = followedBysRemoved.size() + notExistedIds.size();
                            accountDb.saveTotalsDif(account.getPk(), new FollowChange(diff2, 0, "followed-by"));
                            updater.saveCounts();
                            ActivityCounts counts = accountDb.loadTotals(account.getPk());
                            counts.setFollowingCount(counts.getFollowingCount() - diff);
                            counts.setFollowerCount(counts.getFollowerCount() - diff2);
                            accountDb.saveTotals(account.getPk(), counts);
                        }
                    }

                    if (notExistedIds.size() > 0) {
                        notificationLines.add(context.getString(R.string.notExistingUsersNotBlocked, notExistedIds.size()));
                    }

                    List<String> noLongerExists = new ArrayList<String>();
                    noLongerExists.addAll(notExistedIds);

                    String showNotifValue = accountDb.getUserParameter(account.getPk(), "SHOW_BULK_BLOCK_NOTIFICATION");
                    boolean showNotif = (showNotifValue != null) ? Boolean.valueOf(showNotifValue): true;

                    if (showNotif && !users.isEmpty() && ((blockedIds.size() > 0) || (notExistedIds.size() > 0))) {
                        sendNotification("block", account.getPk(), Integer.valueOf(blockedIds.size()), R.string.totalBlocked, notificationLines);
                    }
                    accountDb.replaceHistory(account.getPk(), new ArrayList<String>(), noLongerExists, "waiting-to-be-blocked");
                    prefs.setBulkBlockOperationsServiceRunTime(account.getPk(), AppUtils.currentTimestamp());
                }
                prefs.setTripleScopedBoolean(account.getPk(), "block", "in_progress", false);
                prefs.setTripleScopedString(account.getPk(), "block", "start_time", null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            prefs.setTripleScopedBoolean(account.getPk(), "block", "in_progress", false);
            prefs.setTripleScopedString(account.getPk(), "block", "start_time", null);
        }
        noOp(account.getPk(), "block");
    }

    /**
     * Unblocks up to BULK_UNBLOCK_AMOUNT (default 30) users from waiting-to-be-unblocked, with the
     * same in_progress, interval and backoff pattern.
     */
    public void bulkUnblock(User account) {
        try {
            String temp = accountDb.getUserParameter(account.getPk(), "BULK_UNBLOCK_ACTIVE");
            boolean unblockIsActive = (temp != null) ? Boolean.valueOf(temp): true;

            if (unblockIsActive && !prefs.getTripleScopedBoolean(account.getPk(), "unblock", "in_progress", false)) {
                prefs.setTripleScopedBoolean(account.getPk(), "unblock", "in_progress", true);
                prefs.setTripleScopedString(account.getPk(), "unblock", "start_time", AppUtils.currentTimestamp());
                int serviceInterval = AppUtils.getIntervalMinutes(accountDb, account.getPk(), "BULK_UNBLOCK_INTERVAL", "bulk_unblock_interval_min");

                String lastServiceStart = prefs.getBulkUnblockOperationsServiceRunTime(account.getPk());
                long minutes = Integer.MAX_VALUE;
                if (lastServiceStart != null) {
                    Date date = AppUtils.parseDate(lastServiceStart);
                    minutes = AppUtils.minutesBetween(date, new Date());
                }
                boolean timeCheck = minutes >= serviceInterval;

                if (timeCheck && minutes >= AppUtils.getUnblockIntervalMinutes(prefs, account.getPk())) {
                    List<String> notificationLines = new ArrayList<String>();
                    int limit = getUnblockAmount(account.getPk());
                    List<User> users = accountDb.getUsersAll(account.getPk(),
                            "waiting-to-be-unblocked", 1, Integer.MAX_VALUE, limit, "", false, true);
                    List<String> unblockedIds = new ArrayList<String>();
                    List<String> notExistedIds = new ArrayList<String>();

                    for (User toUnblock: users) {
                        try {
                            JSONObject result = api.changeFriendship(context, account, toUnblock.getPk(), "unblock");
                            boolean apiLimitReached = AppUtils.isSpamBlocked(result);
                            boolean blocked = AppUtils.isActionBlocked(result);
                            if (apiLimitReached || blocked) {
                                doubleUnblockDelay(account.getPk());
                                break;
                            }

                            boolean isUnblocked = isBlockingState(result, false);
                            if (isUnblocked) {
                                unblockedIds.add(toUnblock.getPk());
                                resetUnblockDelay(account.getPk());
                            }
                        } catch (ValidationException ex) {
                            ex.printStackTrace();
                        } catch (ParseException ex) {
                            ex.printStackTrace();
                        } catch (BackupException ex) {   //seems like user does not exist anymore
                            notExistedIds.add(toUnblock.getPk());
                        }
                    }

                    notificationLines.add("@" + account.getUsername() + ":");
                    notificationLines.add(context.getString(R.string.toBeUnblockedListNotificationDesc));

                    if (unblockedIds.size() > 0) {
                        notificationLines.add(context.getString(R.string.unfollowedInToBeUnblockedList, unblockedIds.size()));

                        accountDb.replaceHistory(account.getPk(), new ArrayList<String>(), unblockedIds, "waiting-to-be-unblocked");
                        accountDb.replaceHistory(account.getPk(), new ArrayList<String>(), unblockedIds, "you-blocked");
                    }

                    if (notExistedIds.size() > 0) {
                        notificationLines.add(context.getString(R.string.notExistingUsersNotUnblocked, notExistedIds.size()));
                    }

                    List<String> noLongerExists = new ArrayList<String>();
                    noLongerExists.addAll(notExistedIds);

                    String showNotifValue = accountDb.getUserParameter(account.getPk(), "SHOW_BULK_UNBLOCK_NOTIFICATION");
                    boolean showNotif = (showNotifValue != null) ? Boolean.valueOf(showNotifValue): true;

                    if (showNotif && !users.isEmpty() && ((unblockedIds.size() > 0) || (notExistedIds.size() > 0))) {
                        sendNotification("unblock", account.getPk(), Integer.valueOf(unblockedIds.size()), R.string.totalUnblocked, notificationLines);
                    }
                    accountDb.replaceHistory(account.getPk(), new ArrayList<String>(), noLongerExists, "waiting-to-be-unblocked");
                    // Vanished users are dropped from both the waiting list and you-blocked.
                    accountDb.replaceHistory(account.getPk(), new ArrayList<String>(), noLongerExists, "you-blocked");
                    prefs.setBulkUnblockOperationsServiceRunTime(account.getPk(), AppUtils.currentTimestamp());
                }
                prefs.setTripleScopedBoolean(account.getPk(), "unblock", "in_progress", false);
                prefs.setTripleScopedString(account.getPk(), "unblock", "start_time", null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            prefs.setTripleScopedBoolean(account.getPk(), "unblock", "in_progress", false);
            prefs.setTripleScopedString(account.getPk(), "unblock", "start_time", null);
        }
        noOp(account.getPk(), "unblock");
    }

    /**
     * Follows up to BULK_FOLLOW_AMOUNT (default 26) users from waiting-to-be-followed, with the
     * same in_progress, interval and backoff pattern. Users already in the local follows list get
     * no API call.
     */
    public void bulkFollow(User account) {
        try {
            String temp = accountDb.getUserParameter(account.getPk(), "BULK_FOLLOW_ACTIVE");
            boolean followIsActive = (temp != null) ? Boolean.valueOf(temp): true;

            if (followIsActive && !prefs.getTripleScopedBoolean(account.getPk(), "follow", "in_progress", false)) {
                prefs.setTripleScopedBoolean(account.getPk(), "follow", "in_progress", true);
                prefs.setTripleScopedString(account.getPk(), "follow", "start_time", AppUtils.currentTimestamp());
                int serviceInterval = AppUtils.getIntervalMinutes(accountDb, account.getPk(), "BULK_FOLLOW_INTERVAL", "bulk_follow_interval_min");

                String lastServiceStart = prefs.getBulkOperationsServiceRunTime(account.getPk());
                long minutes = Integer.MAX_VALUE;
                if (lastServiceStart != null) {
                    Date date = AppUtils.parseDate(lastServiceStart);
                    minutes = AppUtils.minutesBetween(date, new Date());
                }
                boolean timeCheck = minutes >= serviceInterval;

                if (timeCheck && minutes >= AppUtils.getFollowIntervalMinutes(prefs, account.getPk())) {
                    List<String> notificationLines = new ArrayList<String>();
                    int limit = getFollowAmount(account.getPk());
                    UserDataUpdater updater = new UserDataUpdater(account, context, true);
                    List<User> users = accountDb.getUserList(account.getPk(), "waiting-to-be-followed", Integer.MAX_VALUE, limit, true, "", false, true);
                    List<User> followeds = new ArrayList<User>();
                    List<String> followedIds = new ArrayList<String>();
                    List<User> notExisteds = new ArrayList<User>();
                    List<User> requesteds = new ArrayList<User>();
                    List<String> requestedIds = new ArrayList<String>();
                    List<User> alreadyFolloweds = new ArrayList<User>();

                    for (User toAdd: users) {
                        if (!accountDb.hasRelation(account.getPk(), toAdd.getPk(), "follows")) {
                            try {
                                JSONObject response = api.changeFriendship(context, account, toAdd.getPk(), "follow");
                                // An unavailable-account reply stops the run without raising the
                                // backoff.
                                if(AppUtils.isAccountUnavailable(response)) {
                                    break;
                                }

                                boolean apiLimitReached = AppUtils.isSpamBlocked(response);
                                boolean blocked = AppUtils.isActionBlocked(response);
                                if (apiLimitReached || blocked) {
                                    doubleFollowDelay(account.getPk());
                                    break;
                                }

                                // Both flags are read separately, so one user can end up in both
                                // the followed and the requested lists.
                                boolean isFollowing = isFollowing(response);
                                boolean isRequested = isOutgoingRequest(response);

                                if(isFollowing) {
                                    followeds.add(toAdd);
                                    followedIds.add(toAdd.getPk());
                                    resetFollowDelay(account.getPk());
                                }

                                if(isRequested) {
                                    requesteds.add(toAdd);
                                    requestedIds.add(toAdd.getPk());
                                }
                            } catch (ValidationException ex) {
                                ex.printStackTrace();
                            } catch (ParseException ex) {
                                ex.printStackTrace();
                            } catch (BackupException ex) {   //seems like user does not exist anymore
                                notExisteds.add(toAdd);
                            }
                        } else {
                            alreadyFolloweds.add(toAdd);
                        }
                    }

                    notificationLines.add("@" + account.getUsername() + ":");
                    notificationLines.add(context.getString(R.string.toBeFollowedListNotificationDesc));

                    if (followeds.size() > 0) {
                        notificationLines.add(context.getString(R.string.followedInToBeFollowedList, followeds.size()));

                        // Followed users leave the waiting list at once. The follows list,
                        // snapshot and totals are updated only when both tables exist.
                        accountDb.removeUsers(account.getPk(), "waiting-to-be-followed", followeds);
                        boolean hasFollows = accountDb.hasTable("CUR_FOLLOWS_USER_LISTS_" + account.getPk());
                        boolean hasAllUsers = accountDb.hasTable("ALL_USER_LISTS_" + account.getPk());

                        if (hasFollows && hasAllUsers) {
                            accountDb.insertUsers(account.getPk(), "follows", followeds);
                            accountDb.saveUsers(account.getPk(), followeds);
                            accountDb.insertSnapshot(account.getPk(), followedIds, "follows", 1, "BulkOperationsService_Follow");
                            accountDb.saveTotalsDif(account.getPk(), new FollowChange(0, followeds.size(), "follows"));
                            updater.saveCounts();
                            ActivityCounts counts = accountDb.loadTotals(account.getPk());
                            counts.setFollowingCount(counts.getFollowingCount() + followedIds.size());
                            accountDb.saveTotals(account.getPk(), counts);
                        }
                    }

                    if(requesteds.size() > 0) {
                        notificationLines.add(context.getString(R.string.followedRequestSentToUsers, requesteds.size()));
                        accountDb.insertSnapshot(account.getPk(), requestedIds, "unanswereds", 1, "BulkOperationsService_Follow");
                        accountDb.saveUsers(account.getPk(), requesteds);
                    }

                    if (alreadyFolloweds.size() > 0) {
                        notificationLines.add(context.getString(R.string.alreadyFollowingNotFollowed, alreadyFolloweds.size()));
                    }

                    if (notExisteds.size() > 0) {
                        notificationLines.add(context.getString(R.string.notExistingUsersNotFollowed, notExisteds.size()));
                    }

                    boolean showNotif = accountDb.isShowAutoFollowedsNotif(account.getPk());

                    if (showNotif && !users.isEmpty() && ((followeds.size() > 0) || (notExisteds.size() > 0) || (alreadyFolloweds.size() > 0) || (requesteds.size() > 0))) {
                        sendNotification("follow", account.getPk(), Integer.valueOf(followeds.size()), R.string.totalFollowed, notificationLines);
                    }
                    // Requested, vanished and already-followed users are removed as well. Users
                    // whose call failed or reported neither flag stay queued.
                    List<User> newList = new ArrayList<User>();
                    newList.addAll(notExisteds);
                    newList.addAll(alreadyFolloweds);
                    newList.addAll(requesteds);

                    accountDb.removeUsers(account.getPk(), "waiting-to-be-followed", newList);
                    prefs.setBulkOperationsServiceRunTime(account.getPk(), AppUtils.currentTimestamp());
                }
                prefs.setTripleScopedBoolean(account.getPk(), "follow", "in_progress", false);
                prefs.setTripleScopedString(account.getPk(), "follow", "start_time", null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            prefs.setTripleScopedBoolean(account.getPk(), "follow", "in_progress", false);
            prefs.setTripleScopedString(account.getPk(), "follow", "start_time", null);
        }
        noOp(account.getPk(), "follow");
    }

    private int getUnblockAmount(String accountId) {
        return getIntSetting(accountId, 30, "BULK_UNBLOCK_AMOUNT");
    }

    private int getBlockAmount(String accountId) {
        return getIntSetting(accountId, 26, "BULK_BLOCK_AMOUNT");
    }

    /**
     * Builds per-user like and comment statistics over the account's stored media. It requires the
     * premium or user engagement purchase; isCalculate() is not checked here, unlike the other
     * gates.
     */
    public void updateEngagement(User account) {
        try {
            if (SubscriptionHelper.isPremiumPurchased(accountDb) || SubscriptionHelper.isUserEngPurchased(accountDb)) {
                ScheduledTask task = accountDb.getEngagement(account.getPk());

                if(account.getPk() != null) {
                    // A task whose end time falls on today's day number is skipped, so a full pass
                    // happens at most once per day of month. Before that, resetStaleStats clears
                    // the in-progress flag and the pause of a run that started more than 30
                    // minutes ago.
                    if (task.getLastSuccessTime() == null || getDayOfMonth(task.getLastSuccessTime()) != getDayOfMonth(new Date())) {
                        resetStaleStats(task, accountDb, account.getPk());
                        int mediaCount = accountDb.countRows("CUR_MEDIA_LISTS_" + account.getPk());

                        if (mediaCount > 0 && !task.getInProgress()) {
                            accountDb.setUserEngagementInProgress(account.getPk(), true);
                            HashMap<String, ProfileStats> statsMap = accountDb.loadTmpStatistics(account.getPk());
                            int mediaCheckCount = task.getProcessedMediaCount();
                            int index = 0;

                            // The pass can be resumed. The stored offset task.getRetryCount() plus
                            // index gives the next media row to load, 50 rows per page. For
                            // example, offset 120 and two full pages make the next read start at
                            // 220. Statistics and offset are saved after every non-empty page, so
                            // an interrupted run resumes where it stopped.
                            do {
                                try {
                                    List<MediaItem> page = accountDb.loadMediaPage(account.getPk(), mediaCheckCount + index, 50);

                                    for (int i = 0; i < page.size(); i++) {
                                        MediaItem media = page.get(i);

                                        collectLikers(account, media, statsMap);
                                        collectCommenters(account, media, statsMap);

                                        index++;
                                    }

                                    if(page.size() > 0) {
                                        saveStatistics(mediaCheckCount + index, statsMap, accountDb, account.getPk());
                                        accountDb.setUserEngagementInProgress(account.getPk(), true);
                                    }

                                    // An empty page ends the pass. The pass counts as complete
                                    // only when the offset equals the row count taken at the
                                    // start. In that case progress resets to 0, the temporary
                                    // statistics are promoted and the temporary table is
                                    // recreated. Otherwise the offset is kept. In both cases the
                                    // in-progress flag is cleared.
                                    if (page.size() <= 0) {
                                        saveStatistics(mediaCheckCount + index, statsMap, accountDb, account.getPk());

                                        if ((mediaCheckCount + index) == mediaCount) {
                                            accountDb.updateMediaProgress(account.getPk(), 0, true);
                                            accountDb.promoteTmpStatistics(account.getPk());
                                            accountDb.recreateStatisticsTable(account.getPk(), "TMP_USER_STATISTICS");

                                            boolean showNotif = accountDb.isShowUserEngagementsNotif(account.getPk());

                                            if (showNotif) {
                                                notifyEngagementDone(account);
                                            }
                                        }
                                        accountDb.setUserEngagementInProgress(account.getPk(), false);
                                        break;
                                    }


                                } catch (Exception ex) {
                                    accountDb.setUserEngagementInProgress(account.getPk(), false);
                                    ex.printStackTrace();
                                    saveStatistics(mediaCheckCount + index, statsMap, accountDb, account.getPk());
                                    break;
                                }
                            } while (true);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        noOp(account.getPk(), "ue");
    }

    /**
     * Returns only the day of month in the default time zone. Callers compare these numbers alone,
     * so the 5th of one month equals the 5th of another.
     */
    private int getDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Adds one like per liker to statsMap and skips the account itself. Time buckets follow the
     * media's taken time: followersCount for today, followingCount within 1 day, postsCount within
     * 3, videoCount within 6. A null taken time counts only the like. Does nothing when engagement
     * is disabled.
     */
    private void collectLikers(User account, MediaItem media, HashMap<String, ProfileStats> statsMap) throws JSONException, ParseException, NetworkException {
        InstagramApi api = new InstagramApi();

        if(AppUtils.isEngagementEnabled(context)) {
            // A response without a users array throws, which ends the run through
            // updateEngagement's handler.
            JSONArray users = api.fetchMediaLikers(context, account, media.getMediaId()).getJSONArray("users");

            for (int i = 0; i < users.length(); i++) {
                JSONObject entry = users.getJSONObject(i);
                String pk = entry.getString("pk");

                if (!pk.equals(account.getPk())) {
                    ProfileStats profile = statsMap.get(pk);

                    if (profile == null) {
                        profile = new ProfileStats();

                        if (media.getTakenAt() != null) {
                            if (AppUtils.isToday(media.getTakenAt())) {
                                profile.setFollowersCount(1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 1)) {
                                profile.setFollowingCount(1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 3)) {
                                profile.setPostsCount(1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 6)) {
                                profile.setVideoCount(1);
                            }
                        }

                        profile.setLikesCount(1);
                        statsMap.put(pk, profile);
                    } else {
                        if (media.getTakenAt() != null) {
                            if (AppUtils.isToday(media.getTakenAt())) {
                                profile.setFollowersCount(profile.getFollowersCount() + 1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 1)) {
                                profile.setFollowingCount(profile.getFollowingCount() + 1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 3)) {
                                profile.setPostsCount(profile.getPostsCount() + 1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 6)) {
                                profile.setVideoCount(profile.getVideoCount() + 1);
                            }
                        }

                        profile.setLikesCount(profile.getLikesCount() + 1);
                        statsMap.put(pk, profile);
                    }
                }
            }
        }
    }

    private void collectCommenters(User account, MediaItem media, HashMap<String, ProfileStats> statsMap) throws JSONException, ParseException, NetworkException {
        InstagramApi api = new InstagramApi();
        String nextMaxId = null;

        if(AppUtils.isEngagementEnabled(context)) {
            do {
                nextMaxId = fetchCommentPage(account, media, statsMap, api, nextMaxId);
            } while (nextMaxId != null);
        }
    }

    /**
     * Uses the same bucket scheme for commenters: storyCount today, highlightCount within 1 day,
     * reelCount within 3, igtvCount within 6, plus commentsCount. Returns the next cursor. It
     * returns null when the page has no comments array or no further cursor, which ends the loop
     * in collectCommenters.
     */
    private String fetchCommentPage(User account, MediaItem media, HashMap<String, ProfileStats> statsMap, InstagramApi api, String nextMaxId) throws JSONException, ParseException, NetworkException {
        JSONObject commentResult = api.fetchMediaComments(context, account, media.getMediaId(), nextMaxId);

        if(commentResult.has("comments")) {

            JSONArray comments = commentResult.getJSONArray("comments");

            for (int j = 0; j < comments.length(); j++) {
                String pk = comments.getJSONObject(j).getJSONObject("user").getString("pk");

                if (!pk.equals(account.getPk())) {
                    ProfileStats profile = statsMap.get(pk);

                    if (profile == null) {
                        profile = new ProfileStats();

                        if (media.getTakenAt() != null) {
                            if (AppUtils.isToday(media.getTakenAt())) {
                                profile.setStoryCount(1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 1)) {
                                profile.setHighlightCount(1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 3)) {
                                profile.setReelCount(1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 6)) {
                                profile.setIgtvCount(1);
                            }
                        }

                        profile.setCommentsCount(1);
                        statsMap.put(pk, profile);
                    } else {
                        if (media.getTakenAt() != null) {
                            if (AppUtils.isToday(media.getTakenAt())) {
                                profile.setStoryCount(profile.getStoryCount() + 1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 1)) {
                                profile.setHighlightCount(profile.getHighlightCount() + 1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 3)) {
                                profile.setReelCount(profile.getReelCount() + 1);
                            }

                            if (AppUtils.isWithinDays(media.getTakenAt(), 6)) {
                                profile.setIgtvCount(profile.getIgtvCount() + 1);
                            }
                        }

                        profile.setCommentsCount(profile.getCommentsCount() + 1);
                        statsMap.put(pk, profile);
                    }
                }

            }

            nextMaxId = AppUtils.getNextMaxId(commentResult);
        } else {
            nextMaxId = null;
        }
        return nextMaxId;
    }

    /**
     * The temporary table is rebuilt from the whole map each time, so it always matches statsMap,
     * and the offset is stored with it.
     */
    private void saveStatistics(int next, HashMap<String, ProfileStats> statsMap, UserListDatabase db, String accountId) {
        db.updateMediaProgress(accountId, next, false);
        db.recreateStatisticsTable(accountId, "TMP_USER_STATISTICS");
        db.insertTmpStatistics(accountId, statsMap);
    }

    /**
     * A run whose start is more than 30 minutes old is treated as abandoned: the in-progress flag
     * is cleared and the task is unpaused so the caller can start over. A run started 45 minutes
     * ago is reset; one started 20 minutes ago is left alone.
     */
    private void resetStaleStats(ScheduledTask task, UserListDatabase db, String accountId) {
        if(task.getLastUpdateTime() != null && AppUtils.minutesBetween(task.getLastUpdateTime(), new Date()) > 30) {
            db.setUserEngagementInProgress(accountId, false);
            task.setInProgress(false);
        }
    }

    /**
     * Refreshes activity data for each pending follower at most once a day, after the not-active
     * backoff. It requires isCalculate() or a matching purchase.
     */
    public void checkNotActiveUsers(User account) {
        try {
            if (account.isCalculate() || SubscriptionHelper.isPremiumPurchased(accountDb) || SubscriptionHelper.isUserEngPurchased(accountDb)) {
                String lastServiceStart = prefs.getUserActivityOperationsServiceRunTime(account.getPk());

                String lastServiceStartFirst = prefs.getUserActivityOperationsInitialServiceRunTime(account.getPk());

                // The first-run timestamp is written once, on the first call that finds none, and
                // never updated here.
                if(lastServiceStartFirst == null) {
                    lastServiceStartFirst = AppUtils.currentTimestamp();
                    prefs.setUserActivityOperationsInitialServiceRunTime(account.getPk(), lastServiceStartFirst);
                }

                long minutes = 24 * 60;

                if (lastServiceStart != null) {
                    Date date = AppUtils.parseDate(lastServiceStart);
                    minutes = AppUtils.minutesBetween(date, new Date());
                } else {
                    String lastServiceStartBlock = prefs.getUserActivityBlockResetTime(account.getPk());
                    if(lastServiceStartBlock != null) {
                        Date date = AppUtils.parseDate(lastServiceStartBlock);
                        minutes = AppUtils.minutesBetween(date, new Date());
                    } else {
                        Date date = AppUtils.parseDate(lastServiceStartFirst);
                        minutes = AppUtils.minutesBetween(date, new Date()) + 25;
                    }
                }
                // When no completed run is recorded, the 24-hour gate is bypassed and only the
                // not-active delay decides. The elapsed time then comes from the block reset time
                // if one is set; otherwise it is the time since the first-run timestamp plus 25. A
                // first-run timestamp written just now therefore gives 25.
                boolean timeCheck = (lastServiceStart == null) || minutes >= 24 * 60;

                if (timeCheck && minutes >= AppUtils.getNotActiveDelay(prefs, account.getPk())) {
                    accountDb.removeUnlistedActivity(account.getPk());
                    accountDb.copyFollowersToActivity(account.getPk());
                    List<String> inactives = accountDb.getPendingActivityIds(account.getPk());

                    for (String userId: inactives) {
                        refreshUserInfo(account, userId);
                    }

                    // The success mark and run time are stored even when single user lookups
                    // failed; those users are only logged.
                    accountDb.markActivitySuccessful(account.getPk());
                    prefs.setUserActivityOperationsServiceRunTime(account.getPk(), AppUtils.currentTimestamp());

                    String temp = accountDb.getUserParameter(account.getPk(), "SHOW_NOT_ACTIVE_USERS_NOTIFICATION");
                    boolean showNotification = ((temp != null) ? Boolean.valueOf(temp): true);
                    if(showNotification) notifyInactiveDone(account);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        noOp(account.getPk(), "nau");
    }

    /**
     * Stores the latest post time, counts and privacy flag of one user through upsertUserActivity.
     * A non-empty media reply resets the not-active backoff.
     */
    private void refreshUserInfo(User account, String userId) throws ParseException {
        // The RateLimitException thrown for a logged-out reply is caught by this method's own
        // handler. No activity row is written for this user and the caller goes on with the next
        // id. The block reset time is stored only if none is set, so it keeps the start of the
        // blocked period.
        try {
            JSONObject userResult = api.fetchUserFeed(context, account, userId, null);
            if (AppUtils.isLoggedOut(userResult)) {
                doubleNotActiveDelay(account.getPk());
                if (prefs.getUserActivityBlockResetTime(account.getPk()) == null) {
                    prefs.setUserActivityBlockResetTime(account.getPk(), AppUtils.currentTimestamp());
                }
                throw new RateLimitException();
            }

            Date lastActivityDate = null;
            Integer postsCount = null;
            Integer followers = null;
            Integer following = null;
            boolean isAccountPrivate = false;

            if (userResult != null) {
                if (userResult.has("items")) {
                    JSONArray medias = userResult.getJSONArray("items");

                    if (medias.length() > 0) {
                        resetNotActiveDelay(account.getPk());
                        // taken_at is in seconds; multiplying by 1000 gives the milliseconds Date
                        // expects, so 1500000000 becomes 1500000000000. Only the first item's time
                        // is read. An empty items array leaves the date null and the backoff
                        // untouched.
                        lastActivityDate = new Date(Long.parseLong(medias.getJSONObject(0).getString("taken_at")) * 1000l);
                    }
                }

                // The profile lookup runs only when the media request returned a response. A
                // missing count or privacy field throws, and no row is written for this user.
                userResult = api.fetchUserInfo(context, account, userId);

                if (userResult != null) {
                    if (userResult.has("user")) {
                        JSONObject userObject = userResult.getJSONObject("user");
                        postsCount = userObject.getInt("media_count");
                        followers = userObject.getInt("follower_count");
                        following = userObject.getInt("following_count");
                        isAccountPrivate = userObject.getBoolean("is_private");
                    }
                }
            }
            accountDb.upsertUserActivity(account.getPk(),
                    userId,
                    lastActivityDate,
                    postsCount,
                    followers,
                    following,
                    isAccountPrivate,
                    true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void checkLostFollowers(User account) {
        String lastServiceStart = prefs.getLastUnfollowServiceRunTime(account.getPk());

        // Runs at most every 57 minutes. The run time is stored only after the lists were
        // refreshed, so a failed or skipped pass is tried again on the next call.
        boolean runAgain = (lastServiceStart == null || AppUtils.minutesBetween(AppUtils.parseDate(prefs.getLastUnfollowServiceRunTime(account.getPk())), new Date()) >= 57);

        UserDataUpdater updater = new UserDataUpdater(account, context, true);

        if (runAgain) {
            boolean listsUpdated = false;
            List<String> notificationLines = new ArrayList<String>();
            int lostQty = 0;
            int unfollowedQty = 0;
            boolean loggedIn = accountDb.getUserFlag(account.getPk(), "FIRST_LOGIN_MADE");
            boolean inBackground = !isAppInForeground();

            // Needs a completed first login both in the database and on the account object, and
            // the app must not be in the foreground.
            if (loggedIn && inBackground && account.isFirstLoginMade()) {
                try {
                    int followsExecResult = updater.fetchFollowPagesApi("follows");
                    int followedByExecResult = updater.fetchFollowPagesApi("followed-by");
                    // Both list fetches must return 1. Any other result leaves the lists, the auto
                    // unfollow and the run time untouched for this pass.
                    boolean successful = followsExecResult == 1 && followedByExecResult == 1;

                    if (successful) {
                        boolean firstLoginDone = accountDb.getUserFlag(account.getPk(), "FIRST_LOGIN_MADE");

                        // While the database flag FIRST_LOGIN_MADE is still false, the stored
                        // lists are reset before the counts are saved.
                        if (!firstLoginDone) {
                            accountDb.resetUserLists(account.getPk());
                        }

                        updater.saveCounts();
                        updater.saveStats("UnfollowersNotificationService");
                        FollowChange change = accountDb.loadTotalsDif(account.getPk(), "followed-by");
                        boolean isPremium = account.isCalculate() || SubscriptionHelper.isPremiumPurchased(accountDb) || SubscriptionHelper.isAwareness1Purchased(accountDb);

                        // A positive follower loss is acted on only when isConfirmedLoss accepts
                        // it. With no recorded loss, auto unfollow still runs when it is active
                        // and there are recent additions.
                        if (change != null && change.getLostDif() != null && change.getLostDif() > 0) {
                            boolean confirmedLoss = isConfirmedLoss(account, change.getLostDif());

                            if (confirmedLoss) {
                                if (isPremium && account.isAutoUnfollowActive() && account.getAutoUnfollowActivateDate() != null) {
                                    List<KeyValue> latestAdditions = accountDb.getFollowedUsersSince(account.getPk(), account.getAutoUnfollowActivateDate());
                                    unfollowedQty += processAutoUnfollow(notificationLines, account, change, latestAdditions, updater);
                                } else {
                                    notificationLines.add("@" + account.getUsername() + ": " + change.getLostDif() + " " + context.getString(R.string.lostFollowedBy));
                                    notificationLines.add(context.getString(R.string.autoUnfollowNotActivated));
                                }
                                lostQty = change.getLostDif() + lostQty;
                            }
                        } else if (isPremium && account.isAutoUnfollowActive() && account.getAutoUnfollowActivateDate() != null) {
                            List<KeyValue> latestAdditions = accountDb.getFollowedUsersSince(account.getPk(), account.getAutoUnfollowActivateDate());

                            if(latestAdditions.size() > 0) {
                                unfollowedQty += processAutoUnfollow(notificationLines, account, change, latestAdditions, updater);
                            }
                        }

                        accountDb.removeFollowedFromHistory(account.getPk());
                        followNewFollowers(account);
                        checkUnansweredRequests(account);
                        listsUpdated = true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                boolean show = accountDb.isShowLostFollowedByNotif(account.getPk());

                if(show && (lostQty > 0 || unfollowedQty > 0)) {
                    notifyLostFollowers(account.getPk(), lostQty > 0, lostQty, unfollowedQty);
                }
            }

            if(listsUpdated) {
                prefs.setLastUnfollowServiceRunTime(account.getPk(), AppUtils.currentTimestamp());
            }
        }

        // The blockers list is synced once per day of month. This runs whatever runAgain and the
        // foreground check decided. The timestamp is written before the sync, so a failing sync is
        // not retried until the day number changes.
        String temp = prefs.getScopedString(account.getPk(), "blockers_last_update_time");
        boolean update = temp == null || (getDayOfMonth(AppUtils.parseDate(temp)) != getDayOfMonth(new Date()));
        if(update) {
            try {
                prefs.setScopedString(account.getPk(), "blockers_last_update_time", AppUtils.currentTimestamp());
                updater.syncBlockList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Picks the entries of latestAdditions that no longer appear in followed-by and pass
     * canAutoUnfollow, unfollows them on Instagram and records those unfollowed. It appends a
     * summary to notificationLines and returns how many were unfollowed. The values of those entries are
     * joined with commas for the summary.
     */
    private int processAutoUnfollow(List<String> notificationLines, User account, FollowChange change, List<KeyValue> latestAdditions, UserDataUpdater updater) {
        StringBuilder sb = new StringBuilder();
        List<String> unfollowUserIds = new ArrayList<String>();
        int unfollowedQty = 0;

        for (int i = 0; i < latestAdditions.size(); i++) {
            KeyValue user = latestAdditions.get(i);
            if (!accountDb.isUserInList(account.getPk(), user.getKey(), "followed-by")) {
                if (AppUtils.canAutoUnfollow(context, account, user.getKey()) && unfollow(account, user.getKey())) {
                    unfollowedQty++;
                    sb.append(user.getValue());
                    unfollowUserIds.add(user.getKey());

                    if (i < latestAdditions.size() - 1) {
                        sb.append(",");
                    }
                }
            }
        }

        if (unfollowUserIds.size() > 0) {
            accountDb.recordUnfollows(unfollowUserIds, account.getPk(), true, "UnfollowersNotificationService_AutoUnfollow");
        }

        if (change != null && change.getLostDif() != null && change.getLostDif() > 0) {
            notificationLines.add("@" + account.getUsername() + ": " + change.getLostDif() + " " + context.getString(R.string.lostFollowedBy));
            addUnfollowSummary(notificationLines, unfollowedQty, sb);
        } else {
            notificationLines.add("@" + account.getUsername() + ": " + context.getString(R.string.autoUnfollowResumed));
            addUnfollowSummary(notificationLines, unfollowedQty, sb);
        }
        return unfollowedQty;
    }

    /** Unfollows the user on Instagram as the bulk unfollow run does; true when that succeeded. */
    private boolean unfollow(User account, String userId) {
        try {
            return isNoLongerFollowing(api.changeFriendship(context, account, userId, "unfollow"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private void followNewFollowers(User account) {
        if (account.isCalculate() || SubscriptionHelper.isPremiumPurchased(accountDb) || SubscriptionHelper.isAwareness1Purchased(accountDb)) {
            String temp = accountDb.getUserParameter(account.getPk(), "FOLLOW_NEW_FOLLOWERS");
            boolean followNewActive = (temp == null) ? false : Boolean.valueOf(temp);
            if (followNewActive) {
                try {
                    String dateStr = accountDb.getUserParameter(account.getPk(), "FOLLOW_NEW_FLW_ACT_DATE");
                    Date actDate = AppUtils.parseDate(dateStr);
                    List<String> users = accountDb.getNotFollowingUserIds(account.getPk(), actDate);
                    InstagramApi api = new InstagramApi();

                    for (String to: users) {
                        try {
                            api.changeFriendship(context, account, to, "follow");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * A user counts as answered when the lookup reports outgoing_request false. Answered users
     * leave unanswereds, and those also not following are added to rejecteds. Still-pending
     * requests, replies without the field and failed lookups leave the user as is.
     */
    private void checkUnansweredRequests(User account) {
        List<User> users = accountDb.getUsersDeduped(account.getPk(), "unanswereds", 1, Integer.MAX_VALUE, Integer.MAX_VALUE,
                "", false, true);
        InstagramApi api = new InstagramApi();
        List<String> requestedIds = new ArrayList<String>();
        List<String> notFollowingIds = new ArrayList<String>();

        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            try {
                JSONObject friendshipResponse = api.fetchFriendshipStatus(context.getApplicationContext(), account, user.getPk());
                if (friendshipResponse != null && friendshipResponse.has("outgoing_request") &&
                        !friendshipResponse.getBoolean("outgoing_request")) {
                    requestedIds.add(user.getPk());
                    // A missing following field throws after the id was added to requestedIds. The
                    // user then still leaves unanswereds but is not added to rejecteds.
                    if(!friendshipResponse.getBoolean("following")) {
                        notFollowingIds.add(user.getPk());
                    }
                }
            } catch (ParseException ex) {
                ex.printStackTrace();
            } catch (NetworkException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        accountDb.replaceHistory(account.getPk(), new ArrayList<String>(), requestedIds, "unanswereds");
        accountDb.replaceHistory(account.getPk(), notFollowingIds, new ArrayList<String>(), "rejecteds");

        if(notFollowingIds.size() > 0) {
            String temp = accountDb.getUserParameter(account.getPk(), "SHOW_REJECTED_FOLLOW_REQUESTS");
            boolean show = (temp == null) ? true : Boolean.valueOf(temp);

            if(show) {
                List<String> notificationLines = new ArrayList<String>();
                notificationLines.add("@" + account.getUsername() + ":");
                notificationLines.add(context.getString(R.string.rejectedYourFollowRequests, notFollowingIds.size()));
                sendNotification("unf_ser", account.getPk(), Integer.valueOf(notFollowingIds.size()), R.string.totalRejectedFollowRequests, notificationLines);
            }
        }
    }

    /**
     * The unfollowed text gets the count and the comma-joined list; zero uses the nobodyUnfollowed
     * text instead.
     */
    private void addUnfollowSummary(List<String> notificationLines, int unfollowedQty, StringBuilder sb) {
        if (unfollowedQty > 0) {
            notificationLines.add(context.getString(R.string.unfollowed, unfollowedQty, sb.toString()));
        } else {
            notificationLines.add(context.getString(R.string.nobodyUnfollowed));
        }
    }

    /**
     * Returns true only when all three hold. The follower list is non-empty. The listed followers
     * plus the loss equal the stored follower total exactly. The loss is small: at most 2 for
     * totals up to 10, otherwise 15 percent of the total rounded down. A total of 200 gives a
     * limit of 30, so a loss of 31 returns false. A total of 11 gives 1, lower than the 2 used at
     * 10. On true it calls updateFollowedBys with the listed count and the negated loss.
     */
    private boolean isConfirmedLoss(User account, int lostQty) {
        int followerCount = accountDb.countRows("CUR_FOLLOWED_BYS_USER_LISTS_" + account.getPk());
        boolean hasListed = followerCount != 0;
        ActivityCounts totals = accountDb.loadTotals(account.getPk());
        boolean countsMatch = (followerCount + lostQty) == totals.getFollowerCount();
        int limit = 2;

        if(totals.getFollowerCount() > 10) {
            limit = (int)(totals.getFollowerCount() * 0.15d);
        }

        boolean smallLoss = lostQty <= limit;

        boolean confirmedLoss = hasListed && countsMatch && smallLoss;
        if(confirmedLoss) {
            accountDb.updateFollowedBys(account.getPk(), followerCount, lostQty * -1);
        }
        return confirmedLoss;
    }

    private int getUnfollowAmount(String accountId) {
        return getIntSetting(accountId, 30, "BULK_UNFOLLOW_AMOUNT");
    }

    /**
     * An unset parameter falls back to defaultVal. A non-numeric value throws
     * NumberFormatException to the caller, whose catch clears the in_progress flag.
     */
    private int getIntSetting(String accountId, int defaultVal, String name) {
        String value = accountDb.getUserParameter(accountId, name);
        return value != null ? Integer.parseInt(value): defaultVal;
    }

    /**
     * With count null the title is used without arguments. Body lines are joined with newlines
     * and no trailing newline.
     */
    private void sendNotification(String channel, String accountId, Integer count, int titleResId, List<String> notificationLines) {
        String description = count == null ? context.getString(titleResId): context.getString(titleResId, count);
        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(context, channel);

        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(description);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < notificationLines.size(); i++) {
            sb.append(notificationLines.get(i));

            if (i < notificationLines.size() - 1) {
                sb.append("\n");
            }
        }

        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sb.toString()));
        notificationBuilder.setPriority(0);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        double idBase = Long.parseLong(accountId);
        int notifId = (int) (idBase % Math.random() * Integer.MAX_VALUE / 2.0) + 4582;

        notificationManager.notify(notifId, notificationBuilder.build());
    }

    private void notifyEngagementDone(User account) {
        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(context, "ue");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.userEngagementFinished));
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("@".concat(account.getUsername())));
        notificationBuilder.setPriority(0);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        double idBase = Long.parseLong(account.getPk());
        int notifId = (int) (idBase % Math.random() * Integer.MAX_VALUE / 2.0) + 4582;
        notificationManager.notify(notifId, notificationBuilder.build());
    }

    private void notifyInactiveDone(User account) {
        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(context, "nau");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notActivitiesUpdated));
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText("@".concat(account.getUsername())));
        notificationBuilder.setPriority(0);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        double idBase = Long.parseLong(account.getPk());
        int notifId = (int) (idBase % Math.random() * Integer.MAX_VALUE / 2.0) + 4582;
        notificationManager.notify(notifId, notificationBuilder.build());
    }

    private void notifyLostFollowers(String accountId, boolean lost, int lostQty, int unfollowedQty) {
        NotificationCompat.Builder notificationBuilder;

        notificationBuilder = new NotificationCompat.Builder(context, "unf_ser");

        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle());

        // lost selects the loss title; otherwise only auto unfollows happened and the resumed
        // title is used.
        if(lost) {
            notificationBuilder.setContentTitle(context.getString(R.string.youHaveLostFollowedBysTitle, lostQty));
            if(unfollowedQty > 0) {
                notificationBuilder.setContentText(context.getString(R.string.autoUnfollowed, unfollowedQty));
            } else {
                notificationBuilder.setContentText(context.getString(R.string.youHaveLostFollowedBys));
            }
        } else {
            notificationBuilder.setContentTitle(context.getString(R.string.autoUnfollowResumed));
            notificationBuilder.setContentText(context.getString(R.string.autoUnfollowed, unfollowedQty));
        }

        notificationBuilder.setPriority(0);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        double idBase = Long.parseLong(accountId);
        int notifId = (int) (idBase % Math.random() * Integer.MAX_VALUE / 2.0) + 4582;
        notificationManager.notify(notifId, notificationBuilder.build());
    }

    /**
     * -1 is the "no backoff" marker that the double…Delay methods test for. Every reset…Delay
     * method writes it after a successful action of its kind.
     */
    private void resetFollowDelay(String accountId) {
        prefs.setBulkOperationsFollowLastBlockTime(accountId, -1);
    }

    private void resetUnfollowDelay(String accountId) {
        prefs.setBulkOperationsUnfollowLastBlockTime(accountId, -1);
    }

    private void resetUnblockDelay(String accountId) {
        prefs.setBulkOperationsUnblockLastBlockTime(accountId, -1);
    }

    private void resetBlockDelay(String accountId) {
        prefs.setBulkOperationsBlockLastBlockTime(accountId, -1);
    }

    private void resetSendMessageDelay(String accountId) {
        prefs.setSendMessageToUserLastBlockTime(accountId, -1);
    }

    private void resetNotActiveDelay(String accountId) {
        prefs.setUserActivityLastBlockTime(accountId, -1);
        prefs.setUserActivityBlockResetTime(accountId, null);
    }

    private void resetLikeDelay(String accountId) {
        prefs.setBulkOperationsLikeCommentLastBlockTime(accountId, -1);
    }

    private void resetCommentDelay(String accountId) {
        prefs.setBulkOperationsCommentLastBlockTime(accountId, -1);
    }

    /**
     * Backoff for follows. -1 means no backoff is recorded; the first block sets 1 and each
     * further block doubles the value modulo 1440 (24 * 60). The value wraps rather than capping:
     * 1, 2, 4 … 1024, then 2048 % 1440 = 608, then 1216, then 2432 % 1440 = 992. The other
     * double…Delay methods apply the same rule to their own preference.
     */
    private void doubleFollowDelay(String accountId) {
        int lastDelay = prefs.getBulkOperationsFollowLastBlockTime(accountId);
        if(lastDelay != -1) {
            lastDelay = (lastDelay * 2) % (24 * 60);
        } else {
            lastDelay = 1;
        }
        prefs.setBulkOperationsFollowLastBlockTime(accountId, lastDelay);
    }

    private void doubleUnfollowDelay(String accountId) {
        int lastDelay = prefs.getBulkOperationsUnfollowLastBlockTime(accountId);

        if(lastDelay != -1) {
            lastDelay = (lastDelay * 2) % (24 * 60);
        } else {
            lastDelay = 1;
        }
        prefs.setBulkOperationsUnfollowLastBlockTime(accountId, lastDelay);
    }

    private void doubleUnblockDelay(String accountId) {
        int lastDelay = prefs.getBulkOperationsUnblockLastBlockTime(accountId);
        if(lastDelay != -1) {
            lastDelay = (lastDelay * 2) % (24 * 60);
        } else {
            lastDelay = 1;
        }
        prefs.setBulkOperationsUnblockLastBlockTime(accountId, lastDelay);
    }

    private void doubleBlockDelay(String accountId) {
        int lastDelay = prefs.getBulkOperationsBlockLastBlockTime(accountId);
        if(lastDelay != -1) {
            lastDelay = (lastDelay * 2) % (24 * 60);
        } else {
            lastDelay = 1;
        }
        prefs.setBulkOperationsBlockLastBlockTime(accountId, lastDelay);
    }

    private void doubleLikeDelay(String accountId) {
        int lastDelay = prefs.getBulkOperationsLikeCommentLastBlockTime(accountId);

        if(lastDelay != -1) {
            lastDelay = (lastDelay * 2) % (24 * 60);
        } else {
            lastDelay = 1;
        }
        prefs.setBulkOperationsLikeCommentLastBlockTime(accountId, lastDelay);
    }

    private void doubleCommentDelay(String accountId) {
        int lastDelay = prefs.getBulkOperationsCommentLastBlockTime(accountId);
        if(lastDelay != -1) {
            lastDelay = (lastDelay * 2) % (24 * 60);
        } else {
            lastDelay = 1;
        }
        prefs.setBulkOperationsCommentLastBlockTime(accountId, lastDelay);
    }

    private void doubleSendMessageDelay(String accountId) {
        int lastDelay = prefs.getSendMessageToUserLastBlockTime(accountId);

        if(lastDelay != -1) {
            lastDelay = (lastDelay * 2) % (24 * 60);
        } else {
            lastDelay = 1;
        }
        prefs.setSendMessageToUserLastBlockTime(accountId, lastDelay);
    }

    private void doubleNotActiveDelay(String accountId) {
        int lastDelay = prefs.getUserActivityLastBlockTime(accountId);
        if(lastDelay != -1) {
            lastDelay = (lastDelay * 2) % (24 * 60);
        } else {
            lastDelay = 1;
        }
        prefs.setUserActivityLastBlockTime(accountId, lastDelay);
    }

    private boolean isOutgoingRequest(JSONObject response) {
        return hasFriendshipFlag(response, "outgoing_request");
    }

    private boolean isFollowing(JSONObject response) {
        return hasFriendshipFlag(response, "following");
    }

    /**
     * True only for a response with status "ok", a friendship_status object and the named flag
     * set. A null response, missing keys, another status or a parse error all give false.
     */
    private boolean hasFriendshipFlag(JSONObject response, String name) {
        if(response != null && response.has("status")) {
            try {
                String status = response.getString("status");
                if(status != null && status.equals("ok")) {
                    if(response.has("friendship_status")) {
                        if (response.getJSONObject("friendship_status").getBoolean(name)) {
                            return true;
                        }
                    }
                }
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * An "ok" response without friendship_status throws inside and yields false, so the user is
     * not counted as unfollowed.
     */
    private boolean isNoLongerFollowing(JSONObject response) {
        if(response != null && response.has("status")) {
            try {
                String status = response.getString("status");
                if(status != null && status.equals("ok")) {
                    if (!response.getJSONObject("friendship_status").getBoolean("following")) {
                        return true;
                    }
                }
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Compares the blocking flag with the wanted state: true after a block call, false after an
     * unblock call.
     */
    private boolean isBlockingState(JSONObject response, boolean blocking) {
        if(response != null && response.has("status")) {
            try {
                String status = response.getString("status");
                if(status != null && status.equals("ok")) {
                    if (response.getJSONObject("friendship_status").getBoolean("blocking") == blocking) {
                        return true;
                    }
                }
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    private int getFollowAmount(String accountId) {
        return getIntSetting(accountId, 26, "BULK_FOLLOW_AMOUNT");
    }

    private int getLikeAmount(String accountId) {
        return getIntSetting(accountId, 40, "BULK_LIKE_COMMENT_AMOUNT");
    }

    private int getCommentAmount(String accountId) {
        return getIntSetting(accountId, 10, "BULK_COMMENT_AMOUNT");
    }

    /**
     * Only the process named exactly like the package is checked, so separately named processes do
     * not count. A null process list returns false.
     */
    private boolean isAppInForeground() {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = mActivityManager.getRunningAppProcesses();
        String packageName = context.getApplicationContext().getPackageName();

        if(runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.processName.equals(packageName)) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void noOp(String accountId, String flag) {
    }
}
