/*
 * A data holder with no logic: UserDataUpdater.refresh fills and saves one through
 * UserListDatabase.saveTotals, and UserListDatabase.loadTotals returns one for Home's stats.
 */
package tr.net.lorlabex.instagramanalysis.model;

/**
 * One TOTALS row of an account: its totals and their differences since the last save (see
 * UserListDatabase.saveTotals for the column of each field). Unset fields are null.
 */
public class ActivityCounts {

    /**
     * Integer rather than int, so a column left unset stays null and is told apart from a real
     * zero.
     */
    private Integer likeCount;
    private Integer commentCount;
    private Integer followingCount;
    private Integer followerCount;
    private Integer mediaCount;
    /**
     * UserDataUpdater.refresh sets only the five totals above before saveTotals, so in that path
     * these difference fields stay null.
     */
    private Integer commentCountDif;
    private Integer likeCountDif;
    private Integer followingCountDif;
    private Integer followerCountDif;
    private Integer mediaCountDif;

    /**
     * Leaves all ten fields null; callers fill them through the setters.
     */
    public ActivityCounts() {
    }

    /**
     * Returns null when never set, so unboxing the result straight into an int throws
     * NullPointerException.
     */
    public Integer getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public Integer getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(Integer followingCount) {
        this.followingCount = followingCount;
    }

    public Integer getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(Integer followerCount) {
        this.followerCount = followerCount;
    }

    public Integer getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(Integer mediaCount) {
        this.mediaCount = mediaCount;
    }

    public Integer getCommentCountDif() {
        return commentCountDif;
    }

    public void setCommentCountDif(Integer commentCountDif) {
        this.commentCountDif = commentCountDif;
    }

    public Integer getLikeCountDif() {
        return likeCountDif;
    }

    public void setLikeCountDif(Integer likeCountDif) {
        this.likeCountDif = likeCountDif;
    }

    public Integer getFollowingCountDif() {
        return followingCountDif;
    }

    public void setFollowingCountDif(Integer followingCountDif) {
        this.followingCountDif = followingCountDif;
    }

    public Integer getFollowerCountDif() {
        return followerCountDif;
    }

    public void setFollowerCountDif(Integer followerCountDif) {
        this.followerCountDif = followerCountDif;
    }

    public Integer getMediaCountDif() {
        return mediaCountDif;
    }

    public void setMediaCountDif(Integer mediaCountDif) {
        this.mediaCountDif = mediaCountDif;
    }
}
