/*
 * Each start does three things in order: it re-arms the repeating alarm, marks the service running
 * in AppPreferences, then hands the work to a new thread and returns at once, so onStartCommand
 * does not block the main thread. The thread walks the logged-in accounts and calls every
 * BulkOperations job on each account in a fixed order. Its finally block clears the running mark
 * and stops this start whether the jobs end or throw. UnfollowersNotificationService uses the same
 * scheduleRuns helper for its hourly alarm.
 */
package tr.net.lorlabex.instagramanalysis.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.BulkOperations;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

/**
 * The background runs of the bulk operations. Each start runs, on a thread of its own and for
 * every logged-in account, the BulkOperations jobs; each job keeps its own switch, interval,
 * backoff and purchase check, so a run only does the work that is due. The main screen starts
 * it, and an alarm starts it again every quarter of an hour, the step of the shortest intervals.
 */
public class BulkOperationsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Context context = getApplicationContext();
        final AppPreferences prefs = AppPreferences.getInstance(context);
        // An alarm set again with a matching PendingIntent replaces the earlier one rather than
        // adding a second, so repeated starts keep a single quarter-hour schedule.
        scheduleRuns(context, BulkOperationsService.class, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        // Set before the thread starts and cleared only in its finally, so the flag covers the
        // whole run.
        prefs.setBulkOperationsServiceRunning(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserListDatabase accountDb = UserListDatabase.getInstance(context);
                    BulkOperations operations = BulkOperations.getInstance(accountDb, context);
                    // Jobs run one after another for each account; an exception escaping a job
                    // skips the remaining jobs and accounts of this run, since nothing catches it
                    // before the finally block.
                    for (User account : accountDb.getLoggedInUsers()) {
                        operations.bulkUnfollow(account);
                        operations.bulkFollow(account);
                        operations.bulkBlock(account);
                        operations.bulkUnblock(account);
                        operations.autoLikeFeed(account);
                        operations.bulkLike(account);
                        operations.bulkComment(account);
                        operations.sendFollowerMessages(account);
                        operations.checkNotActiveUsers(account);
                    }
                } finally {
                    prefs.setBulkOperationsServiceRunning(false);
                    // stopSelf(startId) stops the service only when no later start has arrived, so
                    // an overlapping start keeps it alive until its own thread ends.
                    stopSelf(startId);
                }
            }
        }).start();
        // If the process is killed, the system does not restart the service on its own; the next
        // alarm starts it again.
        return START_NOT_STICKY;
    }

    /** Starts the service again every interval milliseconds through the AlarmManager. */
    static void scheduleRuns(Context context, Class<? extends Service> service, long interval) {
        // Request code 0 is shared, but each service's Intent names its own class, so each service
        // gets its own PendingIntent and its own alarm; FLAG_IMMUTABLE is required from Android 12
        // on.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, service),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is inexact, counted on elapsed time since boot, and wakes the device; the
        // first run comes one interval from now, and the system may batch later runs, so the
        // quarter hour is approximate.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
