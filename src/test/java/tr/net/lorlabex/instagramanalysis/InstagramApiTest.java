/*
 * Exercises InstagramApi directly against the replacement server, with no screens involved. Each
 * test gets a fresh server from InstagramServerRule, and most log in through rule.login, whose
 * returned User supplies the session strings every api call sends. Answers are read as org.json
 * objects. Effects that no api call reports back, such as comments and direct messages, are
 * checked through the server's own query methods. followList pages through cursors, so list
 * assertions see every page and not just the first.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stub.instagram.InstagramServer;

import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

@RunWith(RobolectricTestRunner.class)
public class InstagramApiTest {

    @Rule
    public InstagramServerRule rule = new InstagramServerRule();

    private final InstagramApi api = new InstagramApi();
    /**
     * The Robolectric application, which is new for every test, so nothing stored by one test
     * reaches the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gathers the "username" of every object in a users array into a set, so order is ignored and
     * a name seen twice counts once.
     */
    private static Set<String> usernames(JSONArray users) throws Exception {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < users.length(); i++) {
            names.add(users.getJSONObject(i).getString("username"));
        }
        return names;
    }

    /** Reads a whole follow list through its cursors, as the app pages it. */
    private Set<String> followList(User user, String pk, String type) throws Exception {
        Set<String> names = new HashSet<>();
        String cursor = null;
        // A do-while, so the first request goes out with a null cursor before any next_max_id is
        // known.
        do {
            JSONObject page = api.fetchFollowList(user.getAccessString(), pk, type, cursor);
            names.addAll(usernames(page.getJSONArray("users")));
            // A page without next_max_id is the last one; the null cursor ends the loop.
            cursor = page.has("next_max_id") ? page.getString("next_max_id") : null;
        } while (cursor != null);
        return names;
    }

    @Test
    public void passwordAndTwoFactorLoginsGiveAcceptedSessions() throws Exception {
        User demo = rule.login("demo", "demo123");
        // The seed gives demo seven followers; this read only works if the stored session is
        // accepted.
        assertEquals(7, api.fetchUserInfo(context, demo, demo.getPk()).getJSONObject("user").getInt("follower_count"));

        // One csrf token serves both steps of the two-factor login below.
        String csrf = api.fetchCsrfToken();
        JSONObject first = api.login(context, csrf, "ahmet", "ahmet123", "phone", "guid", "device");
        // ahmet's account needs a second factor, so the first answer carries an identifier instead
        // of a session.
        assertTrue(first.getBoolean("two_factor_required"));
        String identifier = first.getJSONObject("two_factor_info").getString("two_factor_identifier");
        JSONObject second = api.twoFactorLogin(context, csrf, "ahmet", "ahmet123", "device", identifier, "123456");
        assertEquals("ok", second.getString("status"));
        // Builds the User by hand from the second answer alone, so the fetch below succeeds only
        // if the returned mid, csrftoken and sessionid are accepted.
        User ahmet = new User();
        ahmet.setPk(second.getJSONObject("logged_in_user").getString("pk"));
        ahmet.setMd(second.getString("mid"));
        ahmet.setCs(second.getString("csrftoken"));
        ahmet.setSi(second.getString("sessionid"));
        assertEquals("ahmet", api.fetchUserInfo(context, ahmet, ahmet.getPk()).getJSONObject("user").getString("username"));
    }

    @Test
    public void wrongPasswordIsRefusedWithoutASession() throws Exception {
        JSONObject response = api.login(context, api.fetchCsrfToken(), "demo", "wrong", "phone", "guid", "device");
        assertEquals("fail", response.getString("status"));
        assertFalse(response.has("sessionid"));
    }

    @Test
    public void followAndUnfollowShowInListsAndStatus() throws Exception {
        User demo = rule.login("demo", "demo123");
        String emma = String.valueOf(rule.server.pk("emma"));
        String fatma = String.valueOf(rule.server.pk("fatma"));
        // Unfollowing fatma first makes the follow below start from a known not-following state.
        api.changeFriendship(context, demo, fatma, "unfollow");

        JSONObject followed = api.changeFriendship(context, demo, emma, "follow");
        assertTrue(followed.getJSONObject("friendship_status").getBoolean("following"));
        // Following fatma only gives an outgoing request, so she is absent from demo's follows and
        // shows up only in the friendship status.
        JSONObject requested = api.changeFriendship(context, demo, fatma, "follow");
        assertTrue(requested.getJSONObject("friendship_status").getBoolean("outgoing_request"));
        // Each followList call reads the list again over all its pages, so it reflects the latest
        // change.
        assertTrue(followList(demo, demo.getPk(), "follows").contains("emma"));
        assertFalse(followList(demo, demo.getPk(), "follows").contains("fatma"));
        assertTrue(api.fetchFriendshipStatus(context, demo, fatma).getBoolean("outgoing_request"));

        api.changeFriendship(context, demo, emma, "unfollow");
        assertFalse(followList(demo, demo.getPk(), "follows").contains("emma"));
        assertFalse(api.fetchFriendshipStatus(context, demo, emma).getBoolean("following"));
    }

    @Test
    public void pagedFollowersListIsReadWhole() throws Exception {
        User demo = rule.login("demo", "demo123");
        // The 14 names are gathered over every page followList reads; demo must be among them.
        Set<String> followers = followList(demo, String.valueOf(rule.server.pk("travelista")), "followed-by");
        assertEquals(14, followers.size());
        assertTrue(followers.contains("demo"));
    }

    @Test
    public void likeAndCommentChangeMediaAnswers() throws Exception {
        User demo = rule.login("demo", "demo123");
        // A new post by maria, so its likers start empty and must equal exactly {demo} after the
        // like.
        long media = rule.server.addPost("maria", "food", null);
        String mediaId = String.valueOf(media);

        assertEquals("ok", api.likeMedia(context, demo, mediaId).getString("status"));
        // The ampersand in the text must survive encoding, because the server is asked for this
        // exact string.
        assertEquals("ok", api.commentOnMedia(context, demo, mediaId, "Nice & tasty").getString("status"));

        assertEquals(Set.of("demo"), usernames(api.fetchMediaLikers(context, demo, mediaId).getJSONArray("users")));
        assertTrue(rule.server.commented(mediaId, "demo", "Nice & tasty"));
        assertTrue(api.fetchMediaInfo(context, demo, mediaId).getJSONArray("items").getJSONObject(0).getBoolean("has_liked"));
    }

    @Test
    public void directMessageKeepsItsLinkWithQueryParameters() throws Exception {
        User demo = rule.login("demo", "demo123");
        // The + and & in the query are characters that form encoding can change; the recorded
        // message must keep the full text and list the link whole.
        String link = "http://example.com/search?q=a+b&page=2";

        assertEquals("ok", api.sendDirectMessage(context, demo, String.valueOf(rule.server.pk("emma")), "See " + link).getString("status"));
        assertEquals(List.of(new InstagramServer.DirectMessage("demo", "emma", "See " + link, List.of(link))), rule.server.directMessages());
    }

    @Test
    public void errorBodiesAreRecognisedByTheirPredicates() throws Exception {
        User demo = rule.login("demo", "demo123");
        String media = String.valueOf(rule.server.addPost("maria", null, null));

        // failNext answers only the next request with that error, as the second timeline fetch
        // below shows by succeeding.
        rule.server.failNext("too_many_requests");
        assertTrue(AppUtils.isRateLimited(api.likeMedia(context, demo, media)));
        rule.server.failNext("feedback_required");
        JSONObject blocked = api.changeFriendship(context, demo, media, "follow");
        // A single feedback_required body has to satisfy both predicates.
        assertTrue(AppUtils.isSpamBlocked(blocked) && AppUtils.isActionBlocked(blocked));
        rule.server.failNext("login_required");
        assertTrue(AppUtils.isLoggedOut(api.fetchTimeline(context, demo, null)));
        assertFalse(AppUtils.isLoggedOut(api.fetchTimeline(context, demo, null)));
        // An unknown pk makes fetchUserInfo return null rather than throw.
        assertNull(api.fetchUserInfo(context, demo, "999999"));
    }
}
