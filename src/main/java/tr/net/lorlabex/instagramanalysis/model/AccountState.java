package tr.net.lorlabex.instagramanalysis.model;

/**
 * The state of a running list operation, sent to MaterialActivity's handler as its progress:
 * position and pageSize count the work done, retryCount is the cap, startIndex and endIndex are
 * the string ids of the progress and success texts, username and fullName carry paging cursors,
 * active tells whether it runs and verified that it has seen a cancel or its end.
 */
public class AccountState {

    private int position;
    private int pageSize;
    private int retryCount;
    private int startIndex;
    private int endIndex;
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

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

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
