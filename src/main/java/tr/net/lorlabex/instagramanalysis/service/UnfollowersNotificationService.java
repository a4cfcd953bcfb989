/*
 * Re-arms its hourly alarm through BulkOperationsService.scheduleRuns, then checks each logged-in
 * account on a new thread and stops once the loop is done. Unlike BulkOperationsService, it keeps
 * no running flag in AppPreferences.
 */
package tr.net.lorlabex.instagramanalysis.service;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import tr.net.lorlabex.instagramanalysis.api.BulkOperations;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

/**
 * The lost-followers check (BulkOperations.checkLostFollowers, with auto unfollow, following new
 * followers and the answers to follow requests) of every logged-in account, on a thread of its
 * own. The main screen starts it, and an alarm starts it again every hour, the step of the
 * check's own 57 minutes.
 */
public class UnfollowersNotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Context context = getApplicationContext();
        BulkOperationsService.scheduleRuns(context, UnfollowersNotificationService.class, AlarmManager.INTERVAL_HOUR);
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserListDatabase accountDb = UserListDatabase.getInstance(context);
                // Accounts are checked one after another on this single thread, and
                // BulkOperations.getInstance is called again for each account.
                for (User account : accountDb.getLoggedInUsers()) {
                    BulkOperations.getInstance(accountDb, context).checkLostFollowers(account);
                }
                // Reached only after every account has been checked; with startId, the service
                // stops only if this is still the latest start.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
