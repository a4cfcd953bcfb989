/*
 * A plain holder of one list's lost and gained counts, named by listType; it computes nothing
 * itself.
 */
package tr.net.lorlabex.instagramanalysis.model;

/**
 * One TOTALS_DIF row: how many users a list of an account lost and gained. Unset counts are null.
 */
public class FollowChange {

    private Integer lostDif;
    private Integer gainedDif;
    private String listType;

    public FollowChange() {
    }

    /**
     * The int parameters are boxed, so an instance built here never has null counts; only the
     * empty constructor leaves them null.
     */
    public FollowChange(int lostDif, int gainedDif, String listType) {
        this.lostDif = lostDif;
        this.gainedDif = gainedDif;
        this.listType = listType;
    }

    public Integer getLostDif() {
        return lostDif;
    }

    public void setLostDif(Integer lostDif) {
        this.lostDif = lostDif;
    }

    public Integer getGainedDif() {
        return gainedDif;
    }

    public void setGainedDif(Integer gainedDif) {
        this.gainedDif = gainedDif;
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }
}
