/*
 * Holds one media item of a user in the format Gson reads and writes through the SerializedName
 * keys. Two factory methods build an item and stamp it with the current time. Equality and hashing
 * use mediaId alone, so sets and maps treat two records with the same mediaId as one item even if
 * their counts or comments differ.
 */
package tr.net.lorlabex.instagramanalysis.api.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class InstagramMedia extends BaseEntity {

    /**
     * Has no SerializedName, so Gson uses the field name id; it stays null when an item comes from
     * a factory.
     */
    private Long id;

    @SerializedName("media_id")
    private String mediaId;

    @SerializedName("user_id")
    private String userId;

    /**
     * Also has no SerializedName, so its JSON key is createTime; the factories fill it and Gson
     * fills it only if that key is present.
     */
    private Date createTime;

    @SerializedName("short_code")
    private String shortCode;

    @SerializedName("standard_resolution_url")
    private String standardResolutionURL;

    @SerializedName("list_type")
    private String listType;

    @SerializedName("like_count")
    private Integer likeCount;

    @SerializedName("comment_count")
    private Integer commentCount;

    @SerializedName("comment")
    private String comment;

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getStandardResolutionURL() {
        return standardResolutionURL;
    }

    public void setStandardResolutionURL(String standardResolutionURL) {
        this.standardResolutionURL = standardResolutionURL;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public Integer getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(Integer commentCount) {
        this.commentCount = commentCount;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    /**
     * Builds an item whose createTime is the moment of the call, taken from a default Calendar. id
     * and comment are left null. Arguments are stored as given, with no checks, so a null mediaId
     * here later makes equals and hashCode throw.
     */
    public static InstagramMedia create(String userId, String mediaId, String shortCode, String standardResolutionURL, Integer likeCount, Integer commentCount, String listType) {
        InstagramMedia result = new InstagramMedia();
        result.setUserId(userId);
        result.setMediaId(mediaId);
        result.setListType(listType);
        result.setCreateTime(Calendar.getInstance().getTime());
        result.setShortCode(shortCode);
        result.setStandardResolutionURL(standardResolutionURL);
        result.setLikeCount(likeCount);
        result.setCommentCount(commentCount);
        return result;
    }

    /**
     * Delegates to the seven-argument factory, so createTime is stamped the same way, and then
     * sets comment, which the shorter factory leaves null.
     */
    public static InstagramMedia create(String userId, String mediaId, String shortCode, String standardResolutionURL, Integer likeCount, Integer commentCount, String listType, String comment) {
        InstagramMedia result = create(userId, mediaId, shortCode, standardResolutionURL, likeCount, commentCount, listType);
        result.setComment(comment);

        return result;
    }

    /**
     * Precondition: obj must be an InstagramMedia and this mediaId non-null, or the cast or the
     * call below throws. Any other item with an equal mediaId is equal, whatever its other fields
     * hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        return mediaId.equals(((InstagramMedia) obj).getMediaId());
    }

    /**
     * Hashes mediaId alone, as equals compares it alone, so mediaId must be non-null. For
     * example, with its hash code b, the result is 17*31 + b.
     */
    @Override
    public int hashCode() {
        int hash = 17;
        hash = 31 * hash + mediaId.hashCode();

        return hash;
    }
}
