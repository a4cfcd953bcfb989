/*
 * Keeps app state in one private SharedPreferences file named "Instagram_Preferences", opened once
 * and shared through a single process-wide instance. It offers typed get/set pairs for colours,
 * the current user id, a token, the version code, and, for each kind of job, run times, running
 * flags, last block times and a cancel flag. Each setter writes through one shared Editor and
 * commits at once, so every later getter on the instance sees the value. Per-user keys are a fixed
 * prefix plus the user id, and the generic helpers build keys by joining parts with underscores,
 * all in one namespace. Missing keys read as null for strings, false for flags, 0 for colours and
 * -1 for block times.
 */
package tr.net.lorlabex.instagramanalysis.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The constructor is private, so every caller goes through getInstance and shares one
 * SharedPreferences handle and one Editor.
 */
public class AppPreferences {

    /**
     * Read by every getter; opened in MODE_PRIVATE, so the file belongs to this app only.
     */
    private SharedPreferences preferences;
    /**
     * One Editor reused by every setter; each put is followed by commit(), so no change is left
     * pending between calls.
     */
    private SharedPreferences.Editor editor;
    /**
     * Set on the first getInstance call and kept for the life of the process.
     */
    private static AppPreferences instance;

    private AppPreferences(Context context)
    {
        preferences = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Only the context from the first call is used to open the file; later calls return the
     * existing instance and ignore their argument.
     */
    public static AppPreferences getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new AppPreferences(context);
        }

        return instance;
    }

    public void setLastMediaUrl(String lastMediaUrl)
    {
        editor.putString("last_media_url", lastMediaUrl);
        // commit() writes to storage before returning, so a getter called right after sees the new
        // value.
        editor.commit();
    }

    public void setColor1(int color)
    {
        editor.putInt("color1", color);
        editor.commit();
    }

    public int getColor1()
    {
        // Returns 0 when no colour has been stored yet.
        return preferences.getInt("color1", 0);
    }

    public void setColor2(int color)
    {
        editor.putInt("color2", color);
        editor.commit();
    }

    public int getColor2()
    {
        return preferences.getInt("color2", 0);
    }

    public void setUpdateInProgress(boolean updateInProgress)
    {
        // One global key, not scoped per user; isUpdateInProgress reads false until it is first
        // set.
        editor.putBoolean("INSTAGRAM_UPDATE_IN_PROGRESS", updateInProgress);
        editor.commit();
    }

    public boolean isUpdateInProgress()
    {
        return preferences.getBoolean("INSTAGRAM_UPDATE_IN_PROGRESS", false);
    }

    public void setColor3(int color)
    {
        editor.putInt("color3", color);
        editor.commit();
    }

    public void setCurrentUserId(String currentUserId)
    {
        editor.putString("current_user_id", currentUserId);
        editor.commit();
    }

    public String getCurrentUserId()
    {
        // Null until an id is stored; the per-user methods below take such an id as the suffix of
        // their keys.
        return preferences.getString("current_user_id", null);
    }

    public void setApiRateLimitServiceRunTime(String serviceRunTime)
    {
        // Run times are kept as plain Strings in whatever form the caller writes; the getter
        // returns null if none was stored.
        editor.putString("api_rate_limit_service_run_time", serviceRunTime);
        editor.commit();
    }

    public String getApiRateLimitServiceRunTime()
    {
        return preferences.getString("api_rate_limit_service_run_time", null);
    }

    public void setApiRateLimitServiceRunning(boolean apiRateLimitServiceRunning)
    {
        editor.putBoolean("api_rate_limit_service_running", apiRateLimitServiceRunning);
        editor.commit();
    }

    public boolean isApiRateLimitServiceRunning()
    {
        return preferences.getBoolean("api_rate_limit_service_running", false);
    }

    public void setVersionCode(String versionCode)
    {
        editor.putString("version_code", versionCode);
        editor.commit();
    }

    public String getVersionCode()
    {
        return preferences.getString("version_code", null);
    }

    public void setBulkOperationsServiceRunTime(String userId, String serviceRunTime)
    {
        // Per-user key built as prefix plus user id, e.g. userId "42" gives
        // "bulk_operations_service_run_time_42"; a null userId does not throw but becomes the
        // suffix "null" by string concatenation.
        editor.putString("bulk_operations_service_run_time_" + userId, serviceRunTime);
        editor.commit();
    }

    public String getBulkOperationsServiceRunTime(String userId)
    {
        return preferences.getString("bulk_operations_service_run_time_" + userId, null);
    }

    public void setBulkUnfollowOperationsServiceRunTime(String userId, String serviceRunTime)
    {
        editor.putString("bulk_unfollow_operations_service_run_time_" + userId, serviceRunTime);
        editor.commit();
    }

    public String getBulkUnfollowOperationsServiceRunTime(String userId)
    {
        return preferences.getString("bulk_unfollow_operations_service_run_time_" + userId, null);
    }

    public void setBulkUnblockOperationsServiceRunTime(String userId, String serviceRunTime)
    {
        editor.putString("bulk_unblock_operations_service_run_time_" + userId, serviceRunTime);
        editor.commit();
    }

    public String getBulkUnblockOperationsServiceRunTime(String userId)
    {
        return preferences.getString("bulk_unblock_operations_service_run_time_" + userId, null);
    }

    public void setBulkBlockOperationsServiceRunTime(String userId, String serviceRunTime)
    {
        editor.putString("bulk_block_operations_service_run_time_" + userId, serviceRunTime);
        editor.commit();
    }

    public String getBulkBlockOperationsServiceRunTime(String userId)
    {
        return preferences.getString("bulk_block_operations_service_run_time_" + userId, null);
    }

    public void setBulkLikeCommentOperationsServiceRunTime(String userId, String serviceRunTime)
    {
        editor.putString("bulk_like_comment_operations_service_run_time_" + userId, serviceRunTime);
        editor.commit();
    }

    public String getBulkLikeCommentOperationsServiceRunTime(String userId)
    {
        return preferences.getString("bulk_like_comment_operations_service_run_time_" + userId, null);
    }

    public void setBulkCommentOperationsServiceRunTime(String userId, String serviceRunTime)
    {
        editor.putString("bulk_comment_operations_service_run_time_" + userId, serviceRunTime);
        editor.commit();
    }

    public String getBulkCommentOperationsServiceRunTime(String userId)
    {
        return preferences.getString("bulk_comment_operations_service_run_time_" + userId, null);
    }

    public void setUserActivityOperationsServiceRunTime(String userId, String serviceRunTime)
    {
        editor.putString("user_activity_operations_service_run_time_" + userId, serviceRunTime);
        editor.commit();
    }

    public String getUserActivityOperationsServiceRunTime(String userId)
    {
        return preferences.getString("user_activity_operations_service_run_time_" + userId, null);
    }

    public void setUserActivityBlockResetTime(String userId, String blockResetTime)
    {
        // Stored per user under its own prefix, apart from the last block time ints kept further
        // down.
        editor.putString("user_activity_block_reset_time_" + userId, blockResetTime);
        editor.commit();
    }

    public String getUserActivityBlockResetTime(String userId)
    {
        return preferences.getString("user_activity_block_reset_time_" + userId, null);
    }

    public void setUserActivityOperationsInitialServiceRunTime(String userId, String initialServiceRunTime)
    {
        // A separate key from the one setUserActivityOperationsServiceRunTime writes, so the two
        // times are tracked independently.
        editor.putString("user_activity_operations_initial_service_run_time_" + userId, initialServiceRunTime);
        editor.commit();
    }

    public String getUserActivityOperationsInitialServiceRunTime(String userId)
    {
        return preferences.getString("user_activity_operations_initial_service_run_time_" + userId, null);
    }

    public void setBulkOperationsServiceRunning(boolean bulkOperationsServiceRunning)
    {
        // Unlike the per-user run times, this running flag is one global key shared by all users.
        editor.putBoolean("bulk_operations_service_running", bulkOperationsServiceRunning);
        editor.commit();
    }

    public boolean isBulkOperationsServiceRunning()
    {
        return preferences.getBoolean("bulk_operations_service_running", false);
    }

    public void setBulkOperationsFollowLastBlockTime(String userId, int lastBlockTime)
    {
        editor.putInt("bulk_operations_follow_last_block_time_" + userId, lastBlockTime);
        editor.commit();
    }

    public int getBulkOperationsFollowLastBlockTime(String userId)
    {
        // -1 comes back when nothing was stored for this user, so it marks that no block time is
        // recorded.
        return preferences.getInt("bulk_operations_follow_last_block_time_" + userId, -1);

    }

    public void setBulkOperationsLikeCommentLastBlockTime(String userId, int lastBlockTime)
    {
        // Each operation kind has its own key prefix, so storing a block time here leaves the
        // follow, unfollow, block, unblock and comment values as they were.
        editor.putInt("bulk_operations_like_comment_last_block_time_" + userId, lastBlockTime);
        editor.commit();
    }

    public void setBulkOperationsCommentLastBlockTime(String userId, int lastBlockTime)
    {
        editor.putInt("bulk_operations_comment_last_block_time_" + userId, lastBlockTime);
        editor.commit();
    }

    public int getUserActivityLastBlockTime(String userId)
    {
        // Same -1 default as the other block times for a user who has none stored.
        return preferences.getInt("user_activity_last_block_time_" + userId, -1);
    }

    public void setUserActivityLastBlockTime(String userId, int lastBlockTime)
    {
        editor.putInt("user_activity_last_block_time_" + userId, lastBlockTime);
        editor.commit();
    }

    public int getBulkOperationsCommentLastBlockTime(String userId)
    {
        return preferences.getInt("bulk_operations_comment_last_block_time_" + userId, -1);
    }

    public int getBulkOperationsLikeCommentLastBlockTime(String userId)
    {
        return preferences.getInt("bulk_operations_like_comment_last_block_time_" + userId, -1);
    }

    public void setBulkOperationsUnfollowLastBlockTime(String userId, int lastBlockTime)
    {
        editor.putInt("bulk_operations_unfollow_last_block_time_" + userId, lastBlockTime);
        editor.commit();
    }

    public int getBulkOperationsUnfollowLastBlockTime(String userId)
    {
        return preferences.getInt("bulk_operations_unfollow_last_block_time_" + userId, -1);
    }

    public void setBulkOperationsUnblockLastBlockTime(String userId, int lastBlockTime)
    {
        editor.putInt("bulk_operations_unblock_last_block_time_" + userId, lastBlockTime);
        editor.commit();
    }

    public int getBulkOperationsUnblockLastBlockTime(String userId)
    {
        return preferences.getInt("bulk_operations_unblock_last_block_time_" + userId, -1);
    }

    public void setBulkOperationsBlockLastBlockTime(String userId, int lastBlockTime)
    {
        // Kept apart from getUserActivityLastBlockTime; the two do not share a key even for the
        // same user.
        editor.putInt("bulk_operations_block_last_block_time_" + userId, lastBlockTime);
        editor.commit();
    }

    public int getBulkOperationsBlockLastBlockTime(String userId)
    {
        return preferences.getInt("bulk_operations_block_last_block_time_" + userId, -1);
    }

    public void setSendMessageToUserLastBlockTime(String userId, int lastBlockTime)
    {
        // Per-user int, read back by getSendMessageToUserLastBlockTime with -1 as its default.
        editor.putInt("send_message_to_user_last_block_time_" + userId, lastBlockTime);
        editor.commit();
    }

    public int getSendMessageToUserLastBlockTime(String userId)
    {
        return preferences.getInt("send_message_to_user_last_block_time_" + userId, -1);
    }

    public void setApplicationFirstRunTime(String applicationFirstRunTime)
    {
        // One global String, not tied to any user id; null until first stored.
        editor.putString("application_first_run_time", applicationFirstRunTime);
        editor.commit();
    }

    public String getApplicationFirstRunTime()
    {
        return preferences.getString("application_first_run_time", null);
    }

    public void setBulkFollowPrepareRunning(String userId, boolean bulkFollowPrepareRunning)
    {
        // Per-user flag; isBulkFollowPrepareRunning reads false for any user who never set it.
        editor.putBoolean("bulk_follow_prepare_running_" + userId, bulkFollowPrepareRunning);
        editor.commit();
    }

    public boolean isBulkFollowPrepareRunning(String userId)
    {
        return preferences.getBoolean("bulk_follow_prepare_running_" + userId, false);
    }

    public void setBulkFollowPrepareRunTime(String userId, String serviceRunTime)
    {
        // The run time is keyed by user, separate from the running flag above, so one can be set
        // without the other.
        editor.putString("bulk_follow_prepare_run_time_" + userId, serviceRunTime);
        editor.commit();
    }

    public String getBulkFollowPrepareRunTime(String userId)
    {
        return preferences.getString("bulk_follow_prepare_run_time_" + userId, null);
    }

    public void setCancelBulkFollowOperations(boolean cancel)
    {
        // One global flag, not per user; the stored value persists across restarts until it is set
        // again.
        editor.putBoolean("cancel_bulk_follow_operations", cancel);
        editor.commit();
    }

    public boolean isCancelBulkFollowOperations()
    {
        // Nothing is cancelled until the progress dialog's Cancel stores true.
        return preferences.getBoolean("cancel_bulk_follow_operations", false);
    }

    public void setAutoLikeFeedServiceRunTime(String userId, String serviceRunTime)
    {
        // Per-user run time; getAutoLikeFeedServiceRunTime returns null until one is written for
        // that user.
        editor.putString("auto_like_feed_service_run_time_" + userId, serviceRunTime);
        editor.commit();
    }

    public String getAutoLikeFeedServiceRunTime(String userId)
    {
        return preferences.getString("auto_like_feed_service_run_time_" + userId, null);
    }

    public void setSendMessageToUserServiceRunTime(String userId, String runTime)
    {
        editor.putString("send_message_to_user_service_run_time_" + userId, runTime);
        editor.commit();
    }

    public String getSendMessageToUserServiceRunTime(String userId)
    {
        return preferences.getString("send_message_to_user_service_run_time_" + userId, null);
    }

    public void setLastUnfollowServiceRunTime(String userId, String serviceRunTime)
    {
        // Keyed separately from bulk_unfollow_operations_service_run_time_, so the two unfollow
        // times never overwrite each other.
        editor.putString("last_unfollow_service_run_time_" + userId, serviceRunTime);
        editor.commit();
    }

    public String getLastUnfollowServiceRunTime(String userId)
    {
        return preferences.getString("last_unfollow_service_run_time_" + userId, null);
    }

    public String getOauthToken()
    {
        // Null when absent; setOauthToken(null) also leads here, since putString with a null value
        // removes the key.
        return preferences.getString("oauth_token", null);
    }

    public void setOauthToken(String oauthToken) {

        editor.putString("oauth_token", oauthToken);
        editor.commit();
    }

    public String getStringByKey(String key)
    {
        // Reads any key directly, including those the named methods use, e.g.
        // getStringByKey("current_user_id") returns the same value as getCurrentUserId().
        return preferences.getString(key, null);
    }

    public void setStringByKey(String key, String value)
    {
        // A null value removes the key rather than storing null; a named key written here replaces
        // what its named setter stored.
        editor.putString(key, value);
        editor.commit();
    }

    public String getScopedString(String key1, String key2)
    {
        // Key is key1 + "_" + key2, e.g. ("theme", "42") gives "theme_42"; concat throws
        // NullPointerException if either part is null.
        return preferences.getString(key1.concat("_").concat(key2), null);
    }

    public void setScopedString(String key1, String key2, String value)
    {
        // Builds the key exactly as getScopedString does, so a value written here is found there
        // with the same two parts.
        editor.putString(key1.concat("_").concat(key2), value);
        editor.commit();
    }

    public String getTripleScopedString(String key1, String key2, String key3, String defaultValue)
    {
        // Any null part returns defaultValue without reading storage, where concat would otherwise
        // throw.
        if(preferences == null || key1 == null || key2 == null || key3 == null) {
            return defaultValue;
        }

        // Parts are joined as they are, e.g. ("a", "b", "c") gives "a_b_c"; setScopedString("a_b",
        // "c", v) writes that same key, since the scoped and triple helpers share one namespace.
        return preferences.getString(key1.concat("_").concat(key2).concat("_").concat(key3), defaultValue);
    }

    public void setTripleScopedString(String key1, String key2, String key3, String value)
    {
        // No null guard on this path, so a null part throws NullPointerException from concat
        // before anything is written.
        editor.putString(key1.concat("_").concat(key2).concat("_").concat(key3), value);
        editor.commit();
    }

    public boolean getTripleScopedBoolean(String key1, String key2, String key3, boolean defaultValue)
    {
        // No null guard here, so a null part throws NullPointerException; and if the composed key
        // holds a String written by setTripleScopedString, getBoolean throws ClassCastException.
        return preferences.getBoolean(key1.concat("_").concat(key2).concat("_").concat(key3), defaultValue);
    }

    public void setTripleScopedBoolean(String key1, String key2, String key3, boolean value)
    {
        // Writes a boolean under the same key form as setTripleScopedString, so reading it back
        // with getTripleScopedString would throw ClassCastException.
        editor.putBoolean(key1.concat("_").concat(key2).concat("_").concat(key3), value);
        editor.commit();
    }

}
