package tr.net.lorlabex.instagramanalysis.api;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;

/**
 * Answers what has been bought. A purchase is what the database holds for it: the parameter
 * "PURCHASE_" + product id with the value "1", or with the date its subscription ends
 * (UserListDatabase.setParameter). Nothing in the app records a purchase, so every check answers
 * unpaid unless such a row was stored.
 */
public class SubscriptionHelper {

    private static final String[] PRODUCTS = {"premium_all", "full_access", "follow_type_1", "follow_type_2",
            "follow_type_3", "follow_type_4"};

    /** Posts a notice for each stored subscription whose end date has passed. */
    public static void sendSubscriptionExpired(Context context)
    {
        UserListDatabase database = UserListDatabase.getInstance(context);
        for (String product : PRODUCTS) {
            Date end = AppUtils.parseDate(database.getParameter("PURCHASE_" + product));
            if (end != null && end.before(new Date())) {
                NotificationManagerCompat.from(context).notify(product.hashCode(),
                        new NotificationCompat.Builder(context, "remote_notification")
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(context.getString(R.string.subscriptionExpired))
                                .setContentText(product)
                                .build());
            }
        }
    }

    public static boolean canUseFollowType1(UserListDatabase database)
    {
        return isPurchased(database, "follow_type_1");
    }

    public static boolean canUseFollowType2(UserListDatabase database)
    {
        return isPurchased(database, "follow_type_2");
    }

    public static boolean canUseFollowType3(UserListDatabase database)
    {
        return isPurchased(database, "follow_type_3");
    }

    public static boolean canUseFollowType4(UserListDatabase database)
    {
        return isPurchased(database, "follow_type_4");
    }

    public static boolean hasFullAccess(UserListDatabase database)
    {
        return isPurchased(database, "full_access");
    }

    public static boolean isPremiumPurchased(UserListDatabase database)
    {
        return isPurchased(database, "premium_all");
    }

    private static boolean isPurchased(UserListDatabase database, String productId)
    {
        String value = database == null ? null : database.getParameter("PURCHASE_" + productId);
        Date end = AppUtils.parseDate(value);
        return "1".equals(value) || (end != null && end.after(new Date()));
    }
}
