/*
 * A mutable snapshot of one account's engagement task: a running flag, the time of the last
 * update, how many medias were processed, and the end of the last whole run. The dates start null
 * and the count at 0, and nothing here keeps these values consistent with each other.
 */
package tr.net.lorlabex.instagramanalysis.model;

import java.util.Date;

/**
 * The user-engagement task state of an account.
 */
public class ScheduledTask {

    private boolean inProgress;
    private Date lastUpdateTime;
    private int processedMediaCount;
    private Date lastSuccessTime;

    public ScheduledTask() {
    }

    public boolean getInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getProcessedMediaCount() {
        return processedMediaCount;
    }

    public void setProcessedMediaCount(int processedMediaCount) {
        this.processedMediaCount = processedMediaCount;
    }

    /** When the last whole engagement calculation ended; null until one has. */
    public Date getLastSuccessTime() {
        return lastSuccessTime;
    }

    public void setLastSuccessTime(Date lastSuccessTime) {
        this.lastSuccessTime = lastSuccessTime;
    }
}
