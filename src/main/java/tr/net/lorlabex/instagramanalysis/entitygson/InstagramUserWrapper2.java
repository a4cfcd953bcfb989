/*
 * Holds one InstagramUserV3 in a field named user.
 */
package tr.net.lorlabex.instagramanalysis.entitygson;

public class InstagramUserWrapper2 {

    private InstagramUserV3 user;

    public InstagramUserV3 getUser() {
        return user;
    }

    public void setUser(InstagramUserV3 user) {
        this.user = user;
    }
}
