/*
 * Holds one user entry from a search response. SearchFollowFragment builds arrays of this type
 * with Gson from the "users" JSON array, so each field name must match its JSON key exactly. The
 * counts and is_private are boxed, so they stay null when a key is absent. The fragment reads pk,
 * friendship_status, mutual_followers_count and follower_count to decide which results to queue.
 */
package tr.net.lorlabex.instagramanalysis.entitygson;

public class InstagramUserV3 {

    private Boolean is_private;
    private String id;
    /**
     * Boxed: comparing this value with a number unboxes it, which throws NullPointerException when
     * the key was missing.
     */
    private Integer follower_count;
    private Integer mutual_followers_count;
    /**
     * The fragment treats a null value as a reason not to queue the user.
     */
    private FriendshipStatus friendship_status;
    private String profile_pic_url;
    /**
     * This String pk is what the fragment stores and logs for each examined user.
     */
    private String pk;
    private String username;
    private String full_name;
    private String md;
    private String cs;
    private String si;

    public Boolean getIs_private() {
        return is_private;
    }

    public void setIs_private(Boolean is_private) {
        this.is_private = is_private;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getFollower_count() {
        return follower_count;
    }

    public void setFollower_count(Integer follower_count) {
        this.follower_count = follower_count;
    }

    public Integer getMutual_followers_count() {
        return mutual_followers_count;
    }

    public void setMutual_followers_count(Integer mutual_followers_count) {
        this.mutual_followers_count = mutual_followers_count;
    }

    public FriendshipStatus getFriendship_status() {
        return friendship_status;
    }

    public void setFriendship_status(FriendshipStatus friendship_status) {
        this.friendship_status = friendship_status;
    }

    public String getMd() {
        return md;
    }

    public void setMd(String md) {
        this.md = md;
    }

    public String getCs() {
        return cs;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }

    public String getSi() {
        return si;
    }

    public void setSi(String si) {
        this.si = si;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    public void setProfile_pic_url(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }
}
