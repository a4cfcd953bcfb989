/*
 * A mutable row model: the three-text constructor builds plain rows, and the setters add the user
 * fields for user rows, which the plain list adapters show through toString.
 */
package tr.net.lorlabex.instagramanalysis.model;

/**
 * A row of a search result: label, caption and detail texts, and for a user the picture URL, the
 * pk, whether the account is private and whether it is already followed.
 */
public class ListItemState {

    private String label;
    private String caption;
    private String detail;
    private String pictureUrl;
    private String userPk;
    private boolean privateAccount;
    private boolean following;

    public ListItemState() {
    }

    /**
     * Builds a text-only row; pictureUrl and userPk stay null and both flags stay false.
     */
    public ListItemState(String label, String caption, String detail) {
        this.label = label;
        this.caption = caption;
        this.detail = detail;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getUserPk() {
        return userPk;
    }

    public void setUserPk(String userPk) {
        this.userPk = userPk;
    }

    /**
     * The boolean getters are named getPrivateAccount and getFollowing, not is..., so callers must
     * use these names.
     */
    public boolean getPrivateAccount() {
        return privateAccount;
    }

    public void setPrivateAccount(boolean privateAccount) {
        this.privateAccount = privateAccount;
    }

    public boolean getFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    /** The text the plain list adapters show. */
    @Override
    public String toString() {
        // Returns null when label was never set, since no fallback text is supplied here.
        return label;
    }
}
