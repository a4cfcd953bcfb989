/*
 * Describes one bulk action configured for a user against a target. It holds the action type and
 * amount, filters such as location, gender, private profiles only and a post range, plus progress
 * counters, timestamps and a list of comments. Gson maps each field through its SerializedName
 * key. The three *Str getters format the matching Date field through AppUtils.formatDate instead
 * of returning the string fields, which keep whatever Gson or the setters put there and show up
 * only through the inherited reflective toString.
 */
package tr.net.lorlabex.instagramanalysis.api.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.api.AppUtils;

/**
 * Inherits the reflective toString, so output lists every non-null field, including the *Str
 * strings and commentList rendered by its own toString.
 */
public class TargetAction extends BaseEntity {

    private Long id;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("target_id")
    private String targetId;

    @SerializedName("target_type")
    private String targetType;

    @SerializedName("action_type")
    private String actionType;

    /**
     * Primitive, so a missing JSON key leaves 0, and toString always prints it because the boxed
     * value is never null.
     */
    @SerializedName("amount")
    private int amount;

    @SerializedName("location_name")
    private String locationName;

    @SerializedName("gender")
    private String gender;

    @SerializedName("next_max_id")
    private String nextMaxId;

    /**
     * Written by Gson or setCreateTimeStr, but getCreateTimeStr reads createTime instead.
     */
    @SerializedName("create_time_str")
    private String createTimeStr;

    @SerializedName("finish_time_str")
    private String finishTimeStr;

    @SerializedName("last_processed_time_str")
    private String lastProcessedTimeStr;

    @SerializedName("inner_next_max_id")
    private String innerNextMaxId;

    @SerializedName("create_time")
    private Date createTime;

    /**
     * Boxed, like toPost, so either can be null when the key is absent; callers must check before
     * unboxing.
     */
    @SerializedName("from_post")
    private Integer fromPost;

    @SerializedName("to_post")
    private Integer toPost;

    /**
     * Unlike amount, this can be null, so arithmetic on it needs a null check.
     */
    @SerializedName("processed_amount")
    private Integer processedAmount;

    @SerializedName("last_processed_time")
    private Date lastProcessedTime;

    @SerializedName("finish_time")
    private Date finishTime;

    @SerializedName("last_successful_finish_time")
    private Date lastSuccessfulFinishTime;

    @SerializedName("target_list_type")
    private String targetListType;

    @SerializedName("only_private_profile")
    private Boolean onlyPrivateProfile;

    @SerializedName("current_post_index")
    private Integer currentPostIndex;

    /**
     * Element type TargetActionComment; the list is stored and returned as given, without copying.
     */
    @SerializedName("comment_list")
    private List<TargetActionComment> commentList;

    public Boolean getOnlyPrivateProfile() {
        return onlyPrivateProfile;
    }

    public void setOnlyPrivateProfile(Boolean onlyPrivateProfile) {
        this.onlyPrivateProfile = onlyPrivateProfile;
    }

    public List<TargetActionComment> getCommentList() {
        return commentList;
    }

    public void setCommentList(List<TargetActionComment> commentList) {
        this.commentList = commentList;
    }

    public Date getLastSuccessfulFinishTime() {
        return lastSuccessfulFinishTime;
    }

    public void setLastSuccessfulFinishTime(Date lastSuccessfulFinishTime) {
        this.lastSuccessfulFinishTime = lastSuccessfulFinishTime;
    }

    /**
     * Ignores lastProcessedTimeStr and returns AppUtils.formatDate applied to lastProcessedTime,
     * so the result tracks the Date field. What a null date yields depends on formatDate.
     */
    public String getLastProcessedTimeStr() {
        return AppUtils.formatDate(lastProcessedTime);
    }

    /**
     * The stored string is not read by the getter above; it only appears in toString.
     */
    public void setLastProcessedTimeStr(String lastProcessedTimeStr) {
        this.lastProcessedTimeStr = lastProcessedTimeStr;
    }

    /**
     * Formats finishTime; finishTimeStr is not consulted.
     */
    public String getFinishTimeStr() {
        return AppUtils.formatDate(finishTime);
    }

    public void setFinishTimeStr(String finishTimeStr) {
        this.finishTimeStr = finishTimeStr;
    }

    /**
     * Formats createTime; createTimeStr is not consulted.
     */
    public String getCreateTimeStr() {
        return AppUtils.formatDate(createTime);
    }

    public void setCreateTimeStr(String createTimeStr) {
        this.createTimeStr = createTimeStr;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Integer getCurrentPostIndex() {
        return currentPostIndex;
    }

    public void setCurrentPostIndex(Integer currentPostIndex) {
        this.currentPostIndex = currentPostIndex;
    }

    public String getInnerNextMaxId() {
        return innerNextMaxId;
    }

    public void setInnerNextMaxId(String innerNextMaxId) {
        this.innerNextMaxId = innerNextMaxId;
    }

    public Integer getFromPost() {
        return fromPost;
    }

    public void setFromPost(Integer fromPost) {
        this.fromPost = fromPost;
    }

    public Integer getToPost() {
        return toPost;
    }

    public void setToPost(Integer toPost) {
        this.toPost = toPost;
    }

    public String getTargetListType() {
        return targetListType;
    }

    public void setTargetListType(String targetListType) {
        this.targetListType = targetListType;
    }

    public String getNextMaxId() {
        return nextMaxId;
    }

    public void setNextMaxId(String nextMaxId) {
        this.nextMaxId = nextMaxId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public Integer getProcessedAmount() {
        return processedAmount;
    }

    public void setProcessedAmount(Integer processedAmount) {
        this.processedAmount = processedAmount;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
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

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    /**
     * Returns 0 when no amount was ever set or parsed.
     */
    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Date getLastProcessedTime() {
        return lastProcessedTime;
    }

    public void setLastProcessedTime(Date lastProcessedTime) {
        this.lastProcessedTime = lastProcessedTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

}
