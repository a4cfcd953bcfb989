/*
 * A mutable holder with no logic: each field has a plain getter and setter, nothing is checked or
 * derived, so what each value means is set only by the code that fills and reads it.
 */
package tr.net.lorlabex.instagramanalysis.model;

/**
 * The state of a running list operation, sent to MaterialActivity's handler as its progress:
 * position counts the work done and addedCount what it added, retryCount is the cap,
 * progressTextId and successTextId are the string ids of the progress and success texts, username
 * and fullName carry paging cursors, active tells whether it runs and verified that it has seen a
 * cancel or its end.
 */
public class AccountState {

    /**
     * With no constructor, a new state starts with both counts and the cap at 0, both flags false
     * and both cursors null.
     */
    private int position;
    private int addedCount;
    private int retryCount;
    private int progressTextId;
    private int successTextId;
    private boolean active;
    private boolean verified;
    private String username;
    private String fullName;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getAddedCount() {
        return addedCount;
    }

    public void setAddedCount(int addedCount) {
        this.addedCount = addedCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getProgressTextId() {
        return progressTextId;
    }

    public void setProgressTextId(int progressTextId) {
        this.progressTextId = progressTextId;
    }

    public int getSuccessTextId() {
        return successTextId;
    }

    public void setSuccessTextId(int successTextId) {
        this.successTextId = successTextId;
    }

    /**
     * The boolean getters are named getActive and getVerified rather than isActive and isVerified,
     * so callers must use these names.
     */
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
