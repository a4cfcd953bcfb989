/*
 * Both sums start at 0; UserListDatabase.getMediaStatistics returns one, and
 * UserDataUpdater.refresh saves its two sums as the likes and comments totals and in the chart
 * record.
 */
package tr.net.lorlabex.instagramanalysis.model;

/**
 * A pair of sums: the total likes and the total comments of an account's medias.
 */
public class NumberRange {

    private int totalLikes;
    private int totalComments;

    public NumberRange() {
    }

    public int getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(int totalLikes) {
        this.totalLikes = totalLikes;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }
}
