/*
 * Every check funnels into isPurchased, which reads the PURCHASE_ row of a product id from
 * UserListDatabase. The follow-type checks and getSuggestedPacks combine those answers with
 * premium_all, full_access or the account's calculate flag. sendSubscriptionExpired walks the same
 * rows to post notices. No answer is kept here, so each call asks the database again.
 */
package tr.net.lorlabex.instagramanalysis.api;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.entity.Parameter;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

/**
 * Answers what has been bought. A purchase is what the database holds for it: the parameter
 * "PURCHASE_" + product id with the value "1", or with the date its subscription ends
 * (UserListDatabase.setParameter). Nothing in the app records a purchase, so every check answers
 * unpaid unless such a row was stored.
 */
public class SubscriptionHelper {

    /**
     * The products checked for expiry; only these can send an expired notice, so awareness_1,
     * awareness_2, bulk_unfollow and user_engagement never do.
     */
    private static final String[] PRODUCTS = {"premium_all", "full_access", "crowding", "crowding_2",
            "crowding_3", "gender"};

    /** The packs of Parameter.ServiceType, by their name strings, and the product of each. */
    private static final int[] PACKS = {R.string.premiumAllPack, R.string.bulkUnfollowPack, R.string.crowdingPack,
            R.string.crowdingPack2, R.string.crowdingPack3, R.string.genderPack, R.string.awareness2Pack};
    /**
     * Parallel to PACKS: the product at index i unlocks the pack name at index i, so both arrays
     * must keep the same length and order; for example, R.string.genderPack at index 5 pairs with
     * "gender".
     */
    private static final String[] PACK_PRODUCTS = {"premium_all", "bulk_unfollow", "crowding", "crowding_2",
            "crowding_3", "gender", "awareness_2"};

    /** Posts a notice for each stored subscription whose end date has passed. */
    public static void sendSubscriptionExpired(Context context)
    {
        UserListDatabase database = UserListDatabase.getInstance(context);
        for (String product : PRODUCTS) {
            // A row for which parseDate gives null, such as the "1" of an unending purchase if it
            // does not parse as a date, is skipped.
            Date end = AppUtils.parseDate(database.getParameter("PURCHASE_" + product));
            if (end != null && end.before(new Date())) {
                // The notification id is the product's hashCode, so a repeated call replaces the
                // notice for that product rather than adding another. On Android 8 and later the
                // notice shows only if a channel with id remote_notification exists.
                NotificationManagerCompat.from(context).notify(product.hashCode(),
                        new NotificationCompat.Builder(context, "remote_notification")
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(context.getString(R.string.subscriptionExpired))
                                .setContentText(product)
                                .build());
            }
        }
    }

    /**
     * The follow types of the queue are open to premium_all and to the follow service's pack for
     * each: the crowding packs for types 1, 2 and 4, the gender pack for the gender screens' 3.
     */
    public static boolean canUseFollowType1(UserListDatabase database)
    {
        return isPremiumPurchased(database) || isPurchased(database, "crowding");
    }

    public static boolean canUseFollowType2(UserListDatabase database)
    {
        return isPremiumPurchased(database) || isPurchased(database, "crowding_2");
    }

    public static boolean canUseFollowType3(UserListDatabase database)
    {
        return isPremiumPurchased(database) || isPurchased(database, "gender");
    }

    public static boolean canUseFollowType4(UserListDatabase database)
    {
        return isPremiumPurchased(database) || isPurchased(database, "crowding_3");
    }

    /**
     * full_access is checked alone; premium_all does not imply it.
     */
    public static boolean hasFullAccess(UserListDatabase database)
    {
        return isPurchased(database, "full_access");
    }

    public static boolean isPremiumPurchased(UserListDatabase database)
    {
        return isPurchased(database, "premium_all");
    }

    /** The awareness pack 1 (auto unfollow, follow new followers, messages to followers). */
    public static boolean isAwareness1Purchased(UserListDatabase database)
    {
        // Unlike the follow types, premium_all alone does not open this pack or the two below.
        return isPurchased(database, "awareness_1");
    }

    /** The awareness pack 2 (auto like and comment). */
    public static boolean isAwareness2Purchased(UserListDatabase database)
    {
        return isPurchased(database, "awareness_2");
    }

    /** The user engagement pack (engagement and not-active users). */
    public static boolean isUserEngPurchased(UserListDatabase database)
    {
        return isPurchased(database, "user_engagement");
    }

    /**
     * The packs that unlock a bulk operation of a user list, named by its menu label, as the names
     * to show; null when it needs none: a bulk operation needs one of the packs of the service that
     * works through the queue it fills (follow all, also of a user's followers or followings: the
     * follow service; unfollow all and cancel all requests: unfollow; block all; unblock all),
     * unless the account is unlocked (calculate, full access) or one of those packs has been bought.
     */
    public static List<String> getSuggestedPacks(Activity activity, String actionLabel)
    {
        Parameter.ServiceType service = null;
        // Labels are compared with the activity's strings, so the caller must pass the label as
        // shown in the current locale; any other label leaves service null and the method returns
        // null.
        if (actionLabel.equals(activity.getString(R.string.followAllAction))
                || actionLabel.equals(activity.getString(R.string.followAllOfUsersFollowings))
                || actionLabel.equals(activity.getString(R.string.followAllOfUsersFollowers))) {
            service = Parameter.ServiceType.FOLLOW;
        } else if (actionLabel.equals(activity.getString(R.string.unfollowAllAction))
                || actionLabel.equals(activity.getString(R.string.cancelFollowRequestAll))) {
            service = Parameter.ServiceType.UNFOLLOW;
        } else if (actionLabel.equals(activity.getString(R.string.blockAllAction))) {
            service = Parameter.ServiceType.BLOCK;
        } else if (actionLabel.equals(activity.getString(R.string.unblockAllAction))) {
            service = Parameter.ServiceType.UNBLOCK;
        }
        UserListDatabase database = UserListDatabase.getInstance(activity);
        User user = database.getUser(AppPreferences.getInstance(activity).getCurrentUserId());
        // A missing current user counts as not calculate, so only full access can then waive the
        // packs.
        if (service == null || hasFullAccess(database) || (user != null && user.isCalculate())) {
            return null;
        }
        List<String> packs = new ArrayList<>();
        // One bought pack among the required ones ends the check with null, even after names were
        // gathered. Otherwise each pack's display name is added in required order. For example, a
        // service needing crowdingPack and premiumAllPack with only "crowding" stored returns
        // null; with neither, it returns both names. A required pack that is not in PACKS can
        // never count as bought.
        for (int pack : service.getRequiredPackagesStringIds()) {
            for (int i = 0; i < PACKS.length; i++) {
                if (PACKS[i] == pack && isPurchased(database, PACK_PRODUCTS[i])) {
                    return null;
                }
            }
            packs.add(activity.getString(pack));
        }
        return packs;
    }

    private static boolean isPurchased(UserListDatabase database, String productId)
    {
        // A null database answers unpaid. "1" is a purchase with no end; any other value counts
        // only while parseDate gives a date still ahead. For example, an end one day past counts
        // as unpaid and is what sendSubscriptionExpired reports.
        String value = database == null ? null : database.getParameter("PURCHASE_" + productId);
        Date end = AppUtils.parseDate(value);
        return "1".equals(value) || (end != null && end.after(new Date()));
    }
}
