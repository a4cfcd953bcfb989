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

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setProcessedMediaCount(int processedMediaCount) {
        this.processedMediaCount = processedMediaCount;
    }

    public void setLastSuccessTime(Date lastSuccessTime) {
        this.lastSuccessTime = lastSuccessTime;
    }
}
