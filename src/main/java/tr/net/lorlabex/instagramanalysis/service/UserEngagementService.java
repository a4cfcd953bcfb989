/*
 * Loads the current account on the calling thread from the id stored in AppPreferences, then runs
 * its engagement update on a new thread and stops; no alarm is set, so it runs only when started.
 */
package tr.net.lorlabex.instagramanalysis.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.BulkOperations;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

/**
 * Runs the user engagement calculation (BulkOperations.updateEngagement) of the current account
 * on a thread of its own; the engagement screen starts it.
 */
public class UserEngagementService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final UserListDatabase accountDb = UserListDatabase.getInstance(getApplicationContext());
        // Read on the main thread when the service starts, so switching accounts afterwards does
        // not change which account this run updates.
        final User account = accountDb.getUser(AppPreferences.getInstance(getApplicationContext()).getCurrentUserId());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no stored account for the current id, the thread only stops the service.
                if (account != null) {
                    BulkOperations.getInstance(accountDb, getApplicationContext()).updateEngagement(account);
                }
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
