/*
 * Holds one named string setting, optionally tied to a user id and a category, and defines
 * ServiceType, the catalog of bulk services. Each ServiceType constant carries the parameter names
 * under which its service state is stored, plus a default interval, a default amount and string
 * resource ids. A static map built once, when the class loads, turns a stored service name back
 * into its constant.
 */
package tr.net.lorlabex.instagramanalysis.api.entity;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import tr.net.lorlabex.instagramanalysis.R;

public class Parameter extends BaseEntity {

    /**
     * Keyed by the exact constant name; it is filled in the static block below before any caller
     * can reach getServiceType.
     */
    private static Map<String, ServiceType> serviceTypeMap;

    static {
        serviceTypeMap = new HashMap<>();
        // Every constant from values() is added, so each of the six names resolves.
        ServiceType[] serviceTypes = ServiceType.values();
        for (int i = 0; i < serviceTypes.length; i++) {
            serviceTypeMap.put(serviceTypes[i].name(), serviceTypes[i]);
        }
    }

    /**
     * Matching is exact and case-sensitive: "LIKE" returns LIKE, while "like", an unknown name or
     * null returns null, so callers must handle a null result.
     */
    public static ServiceType getServiceType(String serviceType) {
        return serviceTypeMap.get(serviceType);
    }

    /**
     * Has no SerializedName, so Gson maps it under the key id.
     */
    private Long id;

    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("category")
    private String category;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns id
     *
     * @return id
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets id
     *
     * @param id
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns name
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets name
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns value
     *
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets value
     *
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Constructor arguments in each constant are, in order: active flag name, interval parameter
     * name, default interval, last-run-time name, last-block-time name, list type, amount
     * parameter name, default amount, last-run-status name, show-notification name, summary string
     * id, then any number of required package string ids.
     */
    public enum ServiceType {

        /**
         * UNFOLLOW and UNBLOCK use default interval 20 and default amount 30, while FOLLOW and
         * BLOCK use 20 and 26.
         */
        UNFOLLOW("BULK_UNFOLLOW_ACTIVE", "BULK_UNFOLLOW_INTERVAL", 20, "BULK_UNFOLLOW_SERVICE_LAST_RUN_TIME", "BULK_UNFOLLOW_SERVICE_LAST_BLOCK_TIME", "waiting-to-be-unfollowed", "BULK_UNFOLLOW_AMOUNT", 30, "BULK_UNFOLLOW_SERVICE_LAST_RUN_STATUS", "SHOW_UNFOLLOW_NOTIFICATION", R.string.bulkUnfollowSummary, R.string.premiumAllPack, R.string.bulkUnfollowPack),
        /**
         * FOLLOW is the only constant with five package ids; every other constant lists two, and
         * each list starts with premiumAllPack.
         */
        FOLLOW("BULK_FOLLOW_ACTIVE", "BULK_FOLLOW_INTERVAL", 20, "BULK_FOLLOW_SERVICE_LAST_RUN_TIME", "BULK_FOLLOW_SERVICE_LAST_BLOCK_TIME", "waiting-to-be-followed", "BULK_FOLLOW_AMOUNT", 26, "BULK_FOLLOW_SERVICE_LAST_RUN_STATUS", "SHOW_FOLLOW_NOTIFICATION", R.string.bulkFollowSummary, R.string.premiumAllPack, R.string.crowdingPack, R.string.crowdingPack2, R.string.crowdingPack3, R.string.genderPack),
        /**
         * BLOCK and UNBLOCK reuse the same bulkUnfollowPack id as UNFOLLOW.
         */
        BLOCK("BULK_BLOCK_ACTIVE", "BULK_BLOCK_INTERVAL", 20, "BULK_BLOCK_SERVICE_LAST_RUN_TIME", "BULK_BLOCK_SERVICE_LAST_BLOCK_TIME", "waiting-to-be-blocked", "BULK_BLOCK_AMOUNT", 26, "BULK_BLOCK_SERVICE_LAST_RUN_STATUS", "SHOW_BLOCK_NOTIFICATION", R.string.bulkBlockSummary, R.string.premiumAllPack, R.string.bulkUnfollowPack),
        UNBLOCK("BULK_UNBLOCK_ACTIVE", "BULK_UNBLOCK_INTERVAL", 20, "BULK_UNBLOCK_SERVICE_LAST_RUN_TIME", "BULK_UNBLOCK_SERVICE_LAST_BLOCK_TIME", "waiting-to-be-unblocked", "BULK_UNBLOCK_AMOUNT", 30, "BULK_UNBLOCK_SERVICE_LAST_RUN_STATUS", "SHOW_UNBLOCK_NOTIFICATION", R.string.bulkUnblockSummary, R.string.premiumAllPack, R.string.bulkUnfollowPack),
        /**
         * LIKE stores its active flag, interval and amount under BULK_LIKE_COMMENT_ names, but its
         * run time, block time and status under BULK_LIKE_SERVICE_ names. Its defaults are
         * interval 15 and amount 40.
         */
        LIKE("BULK_LIKE_COMMENT_ACTIVE", "BULK_LIKE_COMMENT_INTERVAL", 15, "BULK_LIKE_SERVICE_LAST_RUN_TIME", "BULK_LIKE_SERVICE_LAST_BLOCK_TIME", "waiting-to-be-liked", "BULK_LIKE_COMMENT_AMOUNT", 40, "BULK_LIKE_SERVICE_LAST_RUN_STATUS", "SHOW_LIKE_NOTIFICATION", R.string.bulkLikeCommentSummary, R.string.premiumAllPack, R.string.awareness2Pack),
        /**
         * COMMENT has the lowest defaults, 10 and 10, and shares awareness2Pack with LIKE.
         */
        COMMENT("BULK_COMMENT_ACTIVE", "BULK_COMMENT_INTERVAL", 10, "BULK_COMMENT_SERVICE_LAST_RUN_TIME", "BULK_COMMENT_SERVICE_LAST_BLOCK_TIME", "waiting-to-be-commented", "BULK_COMMENT_AMOUNT", 10, "BULK_COMMENT_SERVICE_LAST_RUN_STATUS", "SHOW_COMMENT_NOTIFICATION", R.string.bulkCommentSummary, R.string.premiumAllPack, R.string.awareness2Pack);

        /**
         * Neither this field nor contentPropertyName is set by the constructor, so both getters
         * return null for every constant.
         */
        private String titleProperyName;
        private String contentPropertyName;
        private String parameterServiceActive;
        private String parameterInterval;
        private int defaultInterval;
        private String parameterAmount;
        private String parameterServiceLastRunTime;
        private String parameterServiceLastBlockTime;
        private String listType;
        private int defaultAmount;
        private String parameterServiceLastRunStatus;
        private String parameterShowNotification;
        private int[] requiredPackagesStringIds;
        private int serviceSummaryStringId;

        /**
         * The summary id comes before the varargs because Java requires the varargs parameter
         * last. A constant given no package ids would hold an empty array, not null.
         */
        ServiceType(String parameterServiceActive, String parameterInterval, int defaultInterval, String parameterServiceLastRunTime, String parameterServiceLastBlockTime, String listType, String parameterAmount, int defaultAmount, String parameterServiceLastRunStatus, String parameterShowNotification, int serviceSummaryStringId, int... requiredPackagesStringIds) {
            this.parameterServiceActive = parameterServiceActive;
            this.parameterInterval = parameterInterval;
            this.defaultInterval = defaultInterval;
            this.parameterAmount = parameterAmount;
            this.parameterServiceLastRunTime = parameterServiceLastRunTime;
            this.parameterServiceLastBlockTime = parameterServiceLastBlockTime;
            this.listType = listType;
            this.defaultAmount = defaultAmount;
            this.parameterServiceLastRunStatus = parameterServiceLastRunStatus;
            this.parameterShowNotification = parameterShowNotification;
            this.requiredPackagesStringIds = requiredPackagesStringIds;
            this.serviceSummaryStringId = serviceSummaryStringId;
        }

        public int getServiceSummaryStringId() {
            return serviceSummaryStringId;
        }

        /**
         * Returns the array held by the constant itself, not a copy.
         */
        public int[] getRequiredPackagesStringIds() {
            return requiredPackagesStringIds;
        }

        public String getParameterShowNotification() {
            return parameterShowNotification;
        }

        public String getParameterAmount() {
            return parameterAmount;
        }

        public String getTitleProperyName() {
            return titleProperyName;
        }

        public String getContentPropertyName() {
            return contentPropertyName;
        }

        public String getParameterServiceActive() {
            return parameterServiceActive;
        }

        public String getParameterInterval() {
            return parameterInterval;
        }

        public String getParameterServiceLastRunTime() {
            return parameterServiceLastRunTime;
        }

        public String getParameterServiceLastBlockTime() {
            return parameterServiceLastBlockTime;
        }

        public String getListType() {
            return listType;
        }

        public String getParameterServiceLastRunStatus() {
            return parameterServiceLastRunStatus;
        }

        public int getDefaultInterval() {
            return defaultInterval;
        }

        /**
         * Used when no stored amount parameter applies; for example LIKE yields 40.
         */
        public int getDefaultAmount() {
            return defaultAmount;
        }

    }
}
