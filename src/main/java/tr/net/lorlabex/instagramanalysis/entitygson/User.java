/*
 * Holds one account's data for the app: identity fields, the md, cs and si strings, relation
 * statuses, counters, list memberships and per-account flags. Most members are plain get and set
 * pairs. getTotalLikesAndComments adds the two counters, and getAccessString builds a cookie-style
 * string from md, cs and si. equals and hashCode identify a user by pk first and by username
 * second. SearchFollowFragment loads the current User from the store and keys its lookups and
 * inserts by that user's pk.
 */
package tr.net.lorlabex.instagramanalysis.entitygson;

import java.util.Date;

public class User {

    /**
     * Package-private int, separate from the String pk that equals and hashCode use.
     */
    int primaryKey;

    /**
     * Stored exactly as given; getAccessString is the only method here that combines these three.
     */
    private String md;
    private String cs;
    private String si;


    private String pk;
    private String profile_pic_url;
    private String username;
    private String full_name;

    /**
     * Primitive boolean flags like this one read false until they are set.
     */
    private boolean inWhiteList;
    private boolean autoUnfollowActive;
    /**
     * Date fields stay null until they are set; no method here fills them.
     */
    private Date autoUnfollowActivateDate;
    private boolean toBeUnfollowed;
    private boolean toBeFollowed;

    /**
     * follower_count and following_count are primitives and read 0 when unset. The total counters
     * are boxed and stay null until set (the five-argument constructor sets likes and comments).
     */
    private int follower_count;
    private int following_count;
    private Integer totalLikes;
    private Integer totalComments;
    private Integer totalLikesAndComments;
    private Integer previousNumber;
    private Date creationDate;
    private Date detailsCreationDate;
    private RelationStatus relationStatus;
    private RelationStatus outgoingRelation;
    private RelationStatus incomingRelation;
    private boolean calculate;
    private boolean settings;
    private boolean firstLoginMade;

    private Date lastUnfollowRunTime;
    private boolean alwaysUpdateFromInstagram;

    private boolean autoUnfollowed;
    private Integer buildVersion;
    private String firebaseToken;
    /**
     * A primitive int that reads 0 until it is set.
     */
    private int followType;
    private boolean welcomeMessageSent;

    private Date lastPostDate;
    private boolean inBlackList;
    private String lang;
    private String platformName;
    private String accessCode;
    private String source;

    private String accessString;

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public Integer getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(Integer buildVersion) {
        this.buildVersion = buildVersion;
    }

    public boolean isInBlackList() {
        return inBlackList;
    }

    public void setInBlackList(boolean inBlackList) {
        this.inBlackList = inBlackList;
    }

    public Date getLastPostDate() {
        return lastPostDate;
    }

    public void setLastPostDate(Date lastPostDate) {
        this.lastPostDate = lastPostDate;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Eight values, used by relationStatus, outgoingRelation and incomingRelation, each of which
     * stays null until set.
     */
    public enum RelationStatus {
        FOLLOWS, FOlLOWED_BY, MUTUAL, BLOCKED, CLOSED, NOT_FOLLOWS, NOT_FOlLOWED_BY, YOU_BLOCKED
    }

    /**
     * Leaves every object field null and every primitive at 0 or false, so
     * getTotalLikesAndComments throws until both counters are set.
     */
    public User() {
    }

    /**
     * Sets these five fields and totalComments to 0, so getTotalLikesAndComments gives the likes
     * until the comments are set.
     */
    public User(String pk, String profile_pic_url, String username, String full_name, Integer totalLikes) {
        this.pk = pk;
        this.profile_pic_url = profile_pic_url;
        this.username = username;
        this.full_name = full_name;
        this.totalLikes = totalLikes;
        this.totalComments = 0;
    }

    public int getFollowType() {
        return followType;
    }

    public void setFollowType(int followType) {
        this.followType = followType;
    }

    public Date getDetailsCreationDate() {
        return detailsCreationDate;
    }

    public void setDetailsCreationDate(Date detailsCreationDate) {
        this.detailsCreationDate = detailsCreationDate;
    }

    public boolean isWelcomeMessageSent() {
        return welcomeMessageSent;
    }

    public void setWelcomeMessageSent(boolean welcomeMessageSent) {
        this.welcomeMessageSent = welcomeMessageSent;
    }

    /**
     * Declared here rather than with the other counters; as a primitive it reads 0 until set.
     */
    private int media_count;

    public int getMedia_count() {
        return media_count;
    }

    public void setMedia_count(int media_count) {
        this.media_count = media_count;
    }



    public int getFollower_count() {
        return follower_count;
    }

    public void setFollower_count(int follower_count) {
        this.follower_count = follower_count;
    }

    public int getFollowing_count() {
        return following_count;
    }

    public void setFollowing_count(int following_count) {
        this.following_count = following_count;
    }

    public String getMd() {
        return md;
    }

    public void setMd(String md) {
        this.md = md;
    }

    public String getCs() {
        return cs;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }

    public String getSi() {
        return si;
    }

    public void setSi(String si) {
        this.si = si;
    }

    public boolean isAutoUnfollowed() {
        return autoUnfollowed;
    }

    public void setAutoUnfollowed(boolean autoUnfollowed) {
        this.autoUnfollowed = autoUnfollowed;
    }

    public boolean isAlwaysUpdateFromInstagram() {
        return alwaysUpdateFromInstagram;
    }

    public void setAlwaysUpdateFromInstagram(boolean alwaysUpdateFromInstagram) {
        this.alwaysUpdateFromInstagram = alwaysUpdateFromInstagram;
    }

    public Date getLastUnfollowRunTime() {
        return lastUnfollowRunTime;
    }

    public void setLastUnfollowRunTime(Date lastUnfollowRunTime) {
        this.lastUnfollowRunTime = lastUnfollowRunTime;
    }

    public boolean isFirstLoginMade() {
        return firstLoginMade;
    }

    public void setFirstLoginMade(boolean firstLoginMade) {
        this.firstLoginMade = firstLoginMade;
    }

    public boolean isSettings() {
        return settings;
    }

    public void setSettings(boolean settings) {
        this.settings = settings;
    }

    public boolean isCalculate() {
        return calculate;
    }

    public void setCalculate(boolean calculate) {
        this.calculate = calculate;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
    }

    public RelationStatus getIncomingRelation() {
        return incomingRelation;
    }

    public void setIncomingRelation(RelationStatus incomingRelation) {
        this.incomingRelation = incomingRelation;
    }

    public RelationStatus getOutgoingRelation() {
        return outgoingRelation;
    }

    public void setOutgoingRelation(RelationStatus outgoingRelation) {
        this.outgoingRelation = outgoingRelation;
    }

    public Integer getTotalLikesAndComments() {
        // Unboxes both counters, so both must be non-null: likes 12 and comments 3 give 15.
        return totalLikes.intValue() + totalComments.intValue();
    }

    public RelationStatus getRelationStatus() {
        return relationStatus;
    }

    public void setRelationStatus(RelationStatus relationStatus) {
        this.relationStatus = relationStatus;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Integer getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(Integer totalComments) {
        this.totalComments = totalComments;
    }

    public Integer getPreviousNumber() {
        return previousNumber;
    }

    public void setPreviousNumber(Integer previousNumber) {
        this.previousNumber = previousNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public Integer getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(Integer totalLikes) {
        this.totalLikes = totalLikes;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    public void setProfile_pic_url(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

    public boolean isInWhiteList() {
        return inWhiteList;
    }

    public void setInWhiteList(boolean inWhiteList) {
        this.inWhiteList = inWhiteList;
    }

    public boolean isAutoUnfollowActive() {
        return autoUnfollowActive;
    }

    public void setAutoUnfollowActive(boolean autoUnfollowActive) {
        this.autoUnfollowActive = autoUnfollowActive;
    }

    public Date getAutoUnfollowActivateDate() {
        return autoUnfollowActivateDate;
    }

    public void setAutoUnfollowActivateDate(Date autoUnfollowActivateDate) {
        this.autoUnfollowActivateDate = autoUnfollowActivateDate;
    }

    public boolean isToBeUnfollowed() {
        return toBeUnfollowed;
    }

    public void setToBeUnfollowed(boolean toBeUnfollowed) {
        this.toBeUnfollowed = toBeUnfollowed;
    }

    public boolean isToBeFollowed() {
        return toBeFollowed;
    }

    public void setToBeFollowed(boolean toBeFollowed) {
        this.toBeFollowed = toBeFollowed;
    }

    public String getAccessString() {
        // Built on every call from md, cs and si and joined as name=value pairs separated by "; ".
        // Any of the three that is unset appears as the text null.
        return "mid=" + md + "; csrftoken=" + cs + "; sessionid=" + si;
    }

    public void setAccessString(String accessString) {
        this.accessString = accessString;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by pk when both users have one, otherwise by username when both have one,
        // otherwise by identity through Object.equals. Two users with a null pk and the same
        // username are therefore equal.
        User u = (User) o;
        String upk = u.getPk();
        if (this.pk != null && upk != null) {
            return pk.equals(upk);
        } else if (username != null && u.getUsername() != null) {
            return username.equals(u.getUsername());
        }
        return super.equals(o);
    }

    /** Equal pks hash alike, as equals matches them; users without a pk all hash to 0. */
    @Override
    public int hashCode() {
        return pk != null ? pk.hashCode() : 0;
    }
}
