/*
 * Shows full-screen interstitial ads on a repeating countdown and gives subclasses Google Drive
 * access through Google Sign-In. A CountDownTimer calls showAdIfReady when it runs out. That
 * method shows a loaded ad only once the remote-config interval has passed since the last show,
 * may request a new ad otherwise, and restarts the timer for 5 seconds. onPause stores how long
 * ago the last show and request were, and onResume rebuilds both timestamps from those offsets, so
 * time spent paused does not count toward the interval. Drive work begins with startDriveSignIn
 * and continues in the subclass's onDriveReady; pickers return a Task that onActivityResult
 * completes.
 */
package tr.net.lorlabex.instagramanalysis.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.OpenFileActivityOptions;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashSet;
import java.util.Set;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.SubscriptionHelper;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

public abstract class BaseAdDriveActivity extends AppCompatActivity
{
    /**
     * Both timestamps start at construction time, so the first ad cannot appear until a full
     * interval after the activity is created; with a 60000 ms interval, not within the first
     * minute.
     */
    private long lastAdShownTime = System.currentTimeMillis();
    private long lastAdRequestTime = System.currentTimeMillis();
    /**
     * Time left on the running countdown, refreshed on every 50 ms tick so that onResume can
     * restart the timer with only what was left.
     */
    private long remainingMillis;
    private CountDownTimer adTimer;
    /**
     * Elapsed time since the last show, captured in onPause; it is zero until the first pause.
     */
    private long pausedSinceShown;
    private long pausedSinceRequest;
    /**
     * Minimum gap both between two shows and between two load requests in showAdIfReady. It is
     * reread from remote config on each timer start, so it stays 0 until the first onResume.
     */
    private long adIntervalMillis;
    private InterstitialAd interstitialAd;
    /**
     * Completion source for the picker in flight. Each launchPicker call replaces it, so only the
     * latest picker's task receives a result.
     */
    private TaskCompletionSource<DriveId> pendingFileTask;
    private DriveResourceClient driveResourceClient;
    private DriveClient driveClient;
    /**
     * Arguments of startDriveSignIn, kept while the sign-in screen is open so that request code 55
     * can pass them on.
     */
    private int signInOperationType;
    private int signInListType;

    /**
     * Builds a fresh countdown of interval ms and cancels any previous one, but does not start it;
     * restartAdTimer does that.
     */
    private void startAdTimer(long interval)
    {
        adIntervalMillis = FirebaseRemoteConfig.getInstance().getLong("full_screen_ad_show_interval");
        remainingMillis = adIntervalMillis;
        if (adTimer != null)
        {
            adTimer.cancel();
        }
        adTimer = new CountDownTimer(interval, 50L)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                remainingMillis = millisUntilFinished;
            }

            @Override
            public void onFinish()
            {
                // showAdIfReady restarts the timer itself, so the countdown keeps looping while
                // the activity is resumed.
                showAdIfReady();
            }
        };
    }

    /**
     * A premium user, or one whose record flags calculate or settings, gets no ad. In that case
     * the method also returns without restarting the timer, so checks stop until the next
     * onResume. Trace with a 60000 ms interval: if an ad is loaded and the last show was 70000 ms
     * ago, it shows. If the ad is not loaded and the last request was 90000 ms ago, a new load is
     * requested.
     */
    public void showAdIfReady()
    {
        UserListDatabase userListDatabase = UserListDatabase.getInstance(this);
        if (userListDatabase != null)
        {
            User currentUser = userListDatabase.getUser(AppPreferences.getInstance(this).getCurrentUserId());
            if (currentUser != null && (currentUser.isCalculate() || currentUser.isSettings() || SubscriptionHelper.isPremiumPurchased(userListDatabase)))
            {
                return;
            }
            if (interstitialAd != null)
            {
                long millis = System.currentTimeMillis();
                if (interstitialAd.isLoaded() && millis - lastAdShownTime > adIntervalMillis)
                {
                    interstitialAd.show();
                    lastAdShownTime = millis;
                    pausedSinceShown = 0;
                }
                else if (millis - lastAdRequestTime > adIntervalMillis)
                {
                    requestAd();
                }
            }
            // The next check runs 5 seconds later, whether or not anything was shown or requested.
            restartAdTimer(5000L);
        }
    }

    /**
     * The ad unit comes from the remote-config key full_ad_id. The first load is requested here,
     * and the listener then reloads after a close and retries failed loads.
     */
    private void setupInterstitialAd()
    {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(FirebaseRemoteConfig.getInstance().getString("full_ad_id"));
        requestAd();
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                long millis = System.currentTimeMillis();
                // Retries only if more than 120000 ms (two minutes) have passed since the last
                // request. Otherwise the failure waits for the interval-based request in
                // showAdIfReady.
                if (millis > lastAdRequestTime + (2 * 60 * 1000))
                {
                    requestAd();
                }
            }

            @Override
            public void onAdClosed()
            {
                // A closed ad cannot be shown again, so the next one is loaded at once.
                requestAd();
            }
        });
    }

    /**
     * Does nothing while a load is in flight or an ad is ready. This makes overlapping calls from
     * the timer, the failure path and the close path collapse into one load. lastAdRequestTime
     * moves only when a load actually starts.
     */
    private void requestAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded())
        {
            lastAdRequestTime = System.currentTimeMillis();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        long millis = System.currentTimeMillis();
        lastAdShownTime = millis - pausedSinceShown;
        lastAdRequestTime = millis - pausedSinceRequest;
        // On the first resume remainingMillis is still 0, so the first check fires almost
        // immediately.
        restartAdTimer(remainingMillis);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        long millis = System.currentTimeMillis();
        pausedSinceShown = millis - lastAdShownTime;
        pausedSinceRequest = millis - lastAdRequestTime;
        // With the timer stopped, no ad can be shown while the activity is hidden.
        adTimer.cancel();
    }

    private void restartAdTimer(long interval)
    {
        remainingMillis = interval;
        startAdTimer(interval);
        adTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupInterstitialAd();
    }

    protected FragmentManager fragmentManager()
    {
        return getFragmentManager();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode)
        {
            // Request code 55 comes from startDriveSignIn; code 56 comes from startPickerIntent.
            case 55:
                // Result of the Google sign-in activity.
                if (resultCode != RESULT_OK)
                {
                    Log.e("MyActivity", "Sign-in failed.");
                    showToast(getString(R.string.signInFailed));
                    return;
                }

                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(resultData);
                if (getAccountTask.isSuccessful())
                {
                    // The sign-in result carries no extras: the operation and list are those kept
                    // by startDriveSignIn.
                    initDriveClients(getAccountTask.getResult(), signInOperationType, signInListType);
                }
                else
                {
                    Log.e("MyActivity", "Sign-in failed.");
                    showToast(getString(R.string.signInFailed));
                }
                break;
            case 56:
                // A recreated activity holds no task: the operation that waited for the pick
                // ended with the old one, so the result is dropped.
                if (pendingFileTask == null)
                {
                    break;
                }
                if (resultCode == RESULT_OK)
                {
                    // The picker returns the chosen item's DriveId under the extra
                    // response_drive_id.
                    DriveId driveId = (DriveId) resultData.getParcelableExtra("response_drive_id");
                    pendingFileTask.setResult(driveId);
                }
                else
                {
                    // Any result other than OK fails the task, including the user backing out of
                    // the picker.
                    pendingFileTask.setException(new RuntimeException("Unable to open file"));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Reuses the last signed-in account when it already holds both the file and app-folder scopes,
     * and then calls onDriveReady synchronously. Otherwise it launches the sign-in screen with
     * both scopes, and the flow resumes in onActivityResult.
     */
    public void startDriveSignIn(int operationType, int listType)
    {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes))
        {
            initDriveClients(signInAccount, operationType, listType);
        }
        else
        {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Drive.SCOPE_FILE)
                    .requestScopes(Drive.SCOPE_APPFOLDER)
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

            Intent intent = client.getSignInIntent();
            // Stored only on this path, since the direct path passes the values straight to
            // initDriveClients.
            signInOperationType = operationType;
            signInListType = listType;
            startActivityForResult(intent, 55);
        }
    }

    /**
     * Must run before getDriveClient and getDriveResourceClient return anything other than null;
     * the pickers depend on driveClient.
     */
    private void initDriveClients(GoogleSignInAccount signInAccount, int operationType, int listType)
    {
        driveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        driveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        onDriveReady(operationType, listType);
    }

    /**
     * Called once both Drive clients are set. It receives the operation and list values that were
     * given to startDriveSignIn.
     */
    protected abstract void onDriveReady(int operationType, int listType);

    protected Task<DriveId> openFilePicker()
    {
        return launchPicker(new OpenFileActivityOptions.Builder()
                .setSelectionFilter(Filters.eq(SearchableField.MIME_TYPE, "text/plain"))
                .setActivityTitle(getString(R.string.selectFile))
                .build());
    }

    protected Task<DriveId> openFolderPicker()
    {
        return launchPicker(new OpenFileActivityOptions.Builder()
                .setSelectionFilter(
                        Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"))
                .setActivityTitle(getString(R.string.selectFolder))
                .build());
    }

    /**
     * Asks Drive for a picker IntentSender asynchronously. startPickerIntent fires it with code
     * 56, and onActivityResult completes the task returned here.
     */
    private Task<DriveId> launchPicker(OpenFileActivityOptions openFileActivityOptions)
    {
        pendingFileTask = new TaskCompletionSource<>();
        //noinspection Convert2MethodRef
        getDriveClient()
                .newOpenFileActivityIntentSender(openFileActivityOptions)
                .continueWith(task -> startPickerIntent(task));
        return pendingFileTask.getTask();
    }

    private Void startPickerIntent(Task task) throws IntentSender.SendIntentException
    {
        startIntentSenderForResult((IntentSender) task.getResult(), 56, null, 0, 0, 0);
        return null;
    }

    protected void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps list codes to titles: 11 white, 23 black, 13 unfollow, 19 block and 20 unblock. Every
     * other value, for example 5, gets the waiting-to-be-followed title.
     */
    public int getListTitleRes(int listType)
    {
        return listType == 11 ? R.string.whiteListTitle :
                listType == 23 ? R.string.blackListTitle :
                        listType == 13 ? R.string.waitingToBeUnfollowedTitle :
                                listType == 19 ? R.string.waitingToBeBlockedTitle :
                                        listType == 20 ? R.string.waitingToBeUnblockedTitle : R.string.waitingToBeFollowedTitle;
    }

    protected DriveClient getDriveClient()
    {
        return driveClient;
    }

    protected DriveResourceClient getDriveResourceClient()
    {
        return driveResourceClient;
    }

}
