package tr.net.lorlabex.instagramanalysis.model;

/**
 * One TOTALS row of an account: its totals and their differences since the last save (see
 * UserListDatabase.saveTotals for the column of each field). Unset fields are null.
 */
public class ActivityCounts {

    private Integer commentCount;
    private Integer unfollowCount;
    private Integer mediaCount;
    private Integer followerCount;
    private Integer dailyLimit;
    private Integer blockCount;
    private Integer followRequestCount;
    private Integer likeCount;
    private Integer followingCount;
    private Integer hourlyLimit;

    public ActivityCounts() {
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public Integer getUnfollowCount() {
        return unfollowCount;
    }

    public void setUnfollowCount(Integer unfollowCount) {
        this.unfollowCount = unfollowCount;
    }

    public Integer getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(Integer mediaCount) {
        this.mediaCount = mediaCount;
    }

    public Integer getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(Integer followerCount) {
        this.followerCount = followerCount;
    }

    public Integer getDailyLimit() {
        return dailyLimit;
    }

    public void setDailyLimit(Integer dailyLimit) {
        this.dailyLimit = dailyLimit;
    }

    public Integer getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(Integer blockCount) {
        this.blockCount = blockCount;
    }

    public Integer getFollowRequestCount() {
        return followRequestCount;
    }

    public void setFollowRequestCount(Integer followRequestCount) {
        this.followRequestCount = followRequestCount;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public Integer getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(Integer followingCount) {
        this.followingCount = followingCount;
    }

    public Integer getHourlyLimit() {
        return hourlyLimit;
    }

    public void setHourlyLimit(Integer hourlyLimit) {
        this.hourlyLimit = hourlyLimit;
    }
}
