/*
 * Gson fills following by field name from the JSON key; a missing key leaves it false.
 */
package tr.net.lorlabex.instagramanalysis.entitygson;

/**
 * Gson target for the "friendship_status" object of an Instagram user: whether the session's
 * account follows that user.
 */
public class FriendshipStatus {

    private boolean following;

    public boolean isFollowing() {
        return following;
    }
}
