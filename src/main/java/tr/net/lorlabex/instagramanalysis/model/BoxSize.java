/*
 * UserListDatabase.getListCounts returns one, and UserDataUpdater.showStoredData writes its counts
 * on Home's cards; the counts are plain ints, so an unset count reads as 0.
 */
package tr.net.lorlabex.instagramanalysis.model;

/**
 * The three list counts of an account: mutual, fans and not following back.
 */
public class BoxSize {

    private int mutualCount;
    private int fanCount;
    private int notFollowingBackCount;

    public BoxSize() {
    }

    public int getMutualCount() {
        return mutualCount;
    }

    public void setMutualCount(int mutualCount) {
        this.mutualCount = mutualCount;
    }

    public int getFanCount() {
        return fanCount;
    }

    public void setFanCount(int fanCount) {
        this.fanCount = fanCount;
    }

    public int getNotFollowingBackCount() {
        return notFollowingBackCount;
    }

    public void setNotFollowingBackCount(int notFollowingBackCount) {
        this.notFollowingBackCount = notFollowingBackCount;
    }
}
