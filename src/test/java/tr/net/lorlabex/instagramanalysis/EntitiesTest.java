/*
 * Checks the data classes on their own: User built from JSON through Gson, equality and hashing of
 * User and InstagramMedia, User's like total, and AppPreferences values kept separately for each
 * account.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.entity.InstagramMedia;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

@RunWith(RobolectricTestRunner.class)
public class EntitiesTest {

    @Test
    public void userIsReadFromInstagramJsonAndMatchedByPk() {
        // Gson fills the fields from Instagram's snake_case keys, such as full_name and
        // follower_count.
        User user = new Gson().fromJson("{\"pk\":\"42\",\"username\":\"demo\",\"full_name\":\"Demo User\","
                + "\"profile_pic_url\":\"http://pic\",\"follower_count\":7,\"following_count\":3}", User.class);
        assertEquals("demo", user.getUsername());
        assertEquals("Demo User", user.getFull_name());
        assertEquals(7, user.getFollower_count());

        User renamed = new User();
        renamed.setPk("42");
        renamed.setUsername("renamed");
        // Users with the same pk are equal even when their usernames differ.
        assertTrue(user.equals(renamed));
    }

    @Test
    public void equalUsersAndMediaAreOneInAHashSet() {
        User user = new User("42", null, "demo", "Demo User", 3);
        User renamed = new User("42", null, "renamed", "Renamed", 5);
        // A HashSet keeps one of two users that share a pk, so hashCode also follows the pk.
        assertEquals(1, new HashSet<>(Arrays.asList(user, renamed)).size());

        InstagramMedia liked = InstagramMedia.create("1", "77", "code", "http://pic", 1, 0, "to-be-liked");
        InstagramMedia commented = InstagramMedia.create("2", "77", "code", "http://pic", 1, 0, "to-be-commented");
        // The two media differ only in their first argument and list name, yet a set keeps one of
        // them, so equality ignores both.
        assertEquals(1, new HashSet<>(Arrays.asList(liked, commented)).size());
    }

    @Test
    public void userMadeWithItsLikesTotalsThemWithoutComments() {
        // The five-argument constructor's last value, 3, is the whole total, as no comment count
        // is added.
        assertEquals(Integer.valueOf(3), new User("42", null, "demo", "Demo User", 3).getTotalLikesAndComments());
    }

    @Test
    public void preferencesKeepRunTimesPerAccount() {
        AppPreferences preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // The run time and the triple-scoped flag are stored under account "1" only.
        preferences.setBulkUnfollowOperationsServiceRunTime("1", "2026-01-01 10:00:00");
        preferences.setTripleScopedBoolean("1", "follow", "in_progress", true);

        assertEquals("2026-01-01 10:00:00", preferences.getBulkUnfollowOperationsServiceRunTime("1"));
        // Account "2" gets null for the run time and the given default false for the flag.
        assertNull(preferences.getBulkUnfollowOperationsServiceRunTime("2"));
        assertTrue(preferences.getTripleScopedBoolean("1", "follow", "in_progress", false));
        assertEquals(false, preferences.getTripleScopedBoolean("2", "follow", "in_progress", false));
    }
}
