/*
 * A mutable row holder with no logic: every count is a plain int, so a count never set reads as 0
 * rather than as missing, unlike the boxed fields of ActivityCounts.
 */
package tr.net.lorlabex.instagramanalysis.model;

/**
 * One row of an account's statistics table: the likes and comments of one user (see
 * UserListDatabase.insertTmpStatistics for the column of each count).
 */
public class ProfileStats {

    private String username;
    private int likesCount;
    private int commentsCount;
    private int followersCount;
    private int followingCount;
    private int postsCount;
    private int videoCount;
    private int storyCount;
    private int igtvCount;
    private int reelCount;
    private int highlightCount;

    /**
     * All eleven counts start at 0 and the username at null; the setters fill them one by one, and
     * which counts a caller fills is decided where rows are built.
     */
    public ProfileStats() {
    }

    /**
     * The username has a setter but no getter, so through this class it can only be written.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getPostsCount() {
        return postsCount;
    }

    public void setPostsCount(int postsCount) {
        this.postsCount = postsCount;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getStoryCount() {
        return storyCount;
    }

    public void setStoryCount(int storyCount) {
        this.storyCount = storyCount;
    }

    public int getIgtvCount() {
        return igtvCount;
    }

    public void setIgtvCount(int igtvCount) {
        this.igtvCount = igtvCount;
    }

    public int getReelCount() {
        return reelCount;
    }

    public void setReelCount(int reelCount) {
        this.reelCount = reelCount;
    }

    public int getHighlightCount() {
        return highlightCount;
    }

    public void setHighlightCount(int highlightCount) {
        this.highlightCount = highlightCount;
    }
}
