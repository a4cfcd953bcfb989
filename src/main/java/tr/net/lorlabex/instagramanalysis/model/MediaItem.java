/*
 * A mutable record filled in two ways: UserDataUpdater.fetchMedias sets the media fields from a
 * feed page and leaves the queue fields (actionType, commentText, creationTime, liked, commented)
 * at their defaults, while the like and comment queue uses those. Ints start at 0, strings and
 * dates at null, flags at false.
 */
package tr.net.lorlabex.instagramanalysis.model;

import java.util.Date;

/**
 * One media row: of an account's media lists, or of the medias queued to be liked or commented
 * (actionType 1 = like and comment, 2 = like, 3 = comment).
 */
public class MediaItem {

    private int id;
    private String mediaId;
    private int likesCount;
    private int commentsCount;
    /**
     * Copied from the answer's media_type as given; nothing here maps it to a kind of media.
     */
    private int type;
    /**
     * fetchMedias sets this from the first image candidate and lowResolution from the last, so
     * with a single candidate both hold the same URL.
     */
    private String standardResolution;
    private String shortcode;
    private String lowResolution;
    /**
     * fetchMedias builds it from taken_at seconds times 1000; for example 1600000000 seconds
     * becomes 1600000000000 milliseconds.
     */
    private Date takenAt;
    private int actionType;
    private String commentText;
    private Date creationTime;
    private boolean liked;
    private boolean commented;

    public MediaItem() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getStandardResolution() {
        return standardResolution;
    }

    public void setStandardResolution(String standardResolution) {
        this.standardResolution = standardResolution;
    }

    public String getShortcode() {
        return shortcode;
    }

    public void setShortcode(String shortcode) {
        this.shortcode = shortcode;
    }

    public String getLowResolution() {
        return lowResolution;
    }

    public void setLowResolution(String lowResolution) {
        this.lowResolution = lowResolution;
    }

    public Date getTakenAt() {
        return takenAt;
    }

    public void setTakenAt(Date takenAt) {
        this.takenAt = takenAt;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean getCommented() {
        return commented;
    }

    public void setCommented(boolean commented) {
        this.commented = commented;
    }
}
