/*
 * Gates app start-up, then either sends a signed-in user on to MaterialActivity or shows the
 * credential login form. onCreate loads remote-config defaults and starts a fetch, and creates
 * notification channels. It finishes early on a rooted or altered install when those checks are
 * switched on and the build is not debuggable, and only then sets up helpers, push topics and ads.
 * routeLogin picks a current user from the database. The form passes password or verification code
 * to InstagramLogin, which answers through the LoginView callbacks implemented here. A cancelled
 * result from MaterialActivity finishes this screen as well.
 */
package tr.net.lorlabex.instagramanalysis.activity;

import partner.PartnerSdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;
import java.util.Locale;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.IntentRouter;
import tr.net.lorlabex.instagramanalysis.api.MessageCanceller;
import tr.net.lorlabex.instagramanalysis.api.SubscriptionHelper;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.login.FacebookLogin;
import tr.net.lorlabex.instagramanalysis.login.InstagramLogin;
import tr.net.lorlabex.instagramanalysis.security.RootChecker;

/**
 * Actual Login screen of Instagram
 * It consists of an Instagram, and a Facebook Login button.
 */
public class MainAuthenticatorActivity extends AppCompatActivity implements InstagramLogin.LoginView
{
    /**
     * These views are bound only on the not-signed-in path of routeLogin; when a user is already
     * current they are never assigned.
     */
    private TextView errorView;
    private ImageButton facebookButton;
    private Button loginButton;
    private ProgressDialog progressDialog;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText verificationInput;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout verificationLayout;
    private InstagramLogin instagramLogin;
    private FacebookLogin facebookLogin;
    private AppPreferences appState;
    private MessageCanceller messageCanceller;
    private FirebaseRemoteConfig remoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // The fetch started here is asynchronous, so the flags read below in onCreate come from
        // the XML defaults or from an earlier activated fetch, not from this one.
        setupRemoteConfig();
        createNotificationChannels();
        // Read once; a debuggable build skips both the root check and the package check.
        boolean debuggable = isDebuggable();
        if (!debuggable && remoteConfig.getBoolean("root_check") && isRooted())
        {
            showToast(getString(R.string.rootedApplication));
            finish();
            return;
        }
        if (!debuggable && remoteConfig.getBoolean("originality_check") && !isPackageInstalled())
        {
            showToast(getString(R.string.youHaveChangedApplication));
            finish();
            return;
        }
        // Runs only after both gates pass, so a rejected install performs none of this setup.
        AppUtils.initialize(this);
        appState = AppPreferences.getInstance(this);
        SubscriptionHelper.sendSubscriptionExpired(this);
        subscribeToTopics();

        setContentView(R.layout.new_home_authentication);
        MobileAds.initialize(this, remoteConfig.getString("ad_id"));
        // PartnerSdk is initialised only when the remote flag is on, using the remote value cid.
        if (remoteConfig.getBoolean("v144_new_ene"))
        {
            PartnerSdk.initialize(this, remoteConfig.getString("cid"));
        }

        // routeLogin runs before handleIntent, so the package_name or link extras are still
        // handled when MaterialActivity has just been opened.
        routeLogin();
        handleIntent(getIntent());
    }

    /**
     * Runs on every launch. For an existing channel ID the system keeps the channel's importance
     * and updates only its name and description. The unf_ser channel reuses the unfollow name but
     * has its own description.
     */
    private void createNotificationChannels()
    {
        createChannel("follow", R.string.followChannelName, R.string.followChannelDescription);
        createChannel("unfollow", R.string.unfollowChannelName, R.string.unfollowChannelDescription);
        createChannel("block", R.string.blockChannelName, R.string.blockChannelDescription);
        createChannel("unblock", R.string.unblockhannelName, R.string.unblockChannelDescription);
        createChannel("like", R.string.likeChannelName, R.string.likeChannelDescription);
        createChannel("comment", R.string.commentChannelName, R.string.commentChannelDescription);
        createChannel("ue", R.string.userEngagementChannelName, R.string.userEngagementChannelDescription);
        createChannel("unf_ser", R.string.unfollowChannelName, R.string.unfolloweresChannelDescription);
        createChannel("nau", R.string.notActiveUsersChannelName, R.string.notActiveUsersChannelDescription);
        createChannel("remote_notification", R.string.remoteNotificationName,
                R.string.remoteNotificationDescription);
    }

    private void createChannel(String id, int nameId, int descriptionId)
    {
        // Notification channels exist only from API 26; on older versions nothing happens.
        if (Build.VERSION.SDK_INT >= 26)
        {
            String name = getString(nameId);
            String description = getString(descriptionId);
            NotificationChannel notificationChannel = new NotificationChannel(id, name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    private boolean isDebuggable()
    {
        return (0 != (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    private boolean isRooted()
    {
        return new RootChecker(this).isRooted();
    }

    /**
     * Returns true when the package manager finds the given package name; NameNotFoundException
     * makes it return false.
     */
    private boolean isPackageInstalled()
    {
        PackageManager packageManager = getPackageManager();
        try
        {
            packageManager.getPackageInfo("tr.net.lorlabex.instagramanalysis", PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    private void setupRemoteConfig()
    {
        // Defaults come from R.xml.config_defaults. The fetch uses a 1800-second cache expiry, and
        // fetched values are activated only on success, so they take effect only for reads made
        // afterwards.
        remoteConfig.setDefaults(R.xml.config_defaults);
        remoteConfig.fetch(1800L).addOnCompleteListener(this, new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    remoteConfig.activateFetched();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Called for the launch intent and again from onNewIntent. package_name takes priority over
     * link when both are present; with neither extra, nothing happens.
     */
    public void handleIntent(Intent intent)
    {
        if (intent.hasExtra("package_name"))
        {
            IntentRouter.openPackage(this, intent.getStringExtra("package_name"));
        }
        else if (intent.hasExtra("link"))
        {
            IntentRouter.openLink(this, intent.getStringExtra("link"));
        }
    }

    /**
     * The device language "tr" subscribes to announcement_tr and any other language to
     * announcement_en. Five fixed action topics are added on every launch.
     */
    private void subscribeToTopics()
    {
        if (Locale.getDefault().getLanguage().equals("tr"))
        {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("announcement_tr");
        }
        else
        {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("announcement_en");
        }

        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("unfollow_topic");
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("unblock_topic");
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("block_topic");
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("topic_unfollowers");
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("follow_topic");
    }

    private void routeLogin()
    {
        syncCurrentUser();

        // A non-null ID left by syncCurrentUser counts as signed in, even if the database has no
        // record for it.
        if (appState.getCurrentUserId() != null)
        {
            openMaterialActivity();
        }
        else
        {
            bindViews();
            bindListeners();
            instagramLogin = new InstagramLogin(this);
            instagramLogin.setCallback(this);
            AppUtils.onLoginScreenShown(this);
        }
    }

    /**
     * Resets the stored current user when no ID is stored or when the stored user's record has a
     * null getSi(). It picks the first logged-in user, or null if there is none. Example: stored
     * user A with a null si and logged-in users [B, C] makes B current. If the database instance
     * is null, nothing changes.
     */
    private void syncCurrentUser()
    {
        UserListDatabase userListDatabase = UserListDatabase.getInstance(this);
        if (userListDatabase != null)
        {
            List<User> loggedInUsers = userListDatabase.getLoggedInUsers();
            String currentUserId = appState.getCurrentUserId();
            User currentUser = userListDatabase.getUser(currentUserId);
            if (currentUserId == null || (currentUser != null && currentUser.getSi() == null))
            {
                if (loggedInUsers.size() > 0)
                {
                    appState.setCurrentUserId(loggedInUsers.get(0).getPk());
                }
                else
                {
                    appState.setCurrentUserId(null);
                }
            }
        }
    }

    private void bindViews()
    {
        facebookButton = findViewById(R.id.ibConnectUsingFacebook);

        // The dialog cannot be cancelled by the user; showError and showTwoFactorPrompt are what
        // dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);

        usernameLayout = findViewById(R.id.tilAuthUsername);
        usernameInput = findViewById(R.id.etAuthUsername);

        passwordLayout = findViewById(R.id.tilAuthPassword);
        passwordInput = findViewById(R.id.etAuthPassword);

        verificationLayout = findViewById(R.id.tilVerificationCode);
        verificationInput = findViewById(R.id.etVerificationCode);

        loginButton = findViewById(R.id.btnLogin);
        errorView = findViewById(R.id.tvAuthErrorMessage);

        usernameLayout.setHint(getString(R.string.usernameDescription));
        passwordLayout.setHint(getString(R.string.password));
        verificationLayout.setHint(getString(R.string.verificationCode));
        errorView.setVisibility(View.GONE);
    }

    private void bindListeners()
    {
        facebookButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startFacebookLogin();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The verification field's visibility acts as the login state. After
                // showTwoFactorPrompt, the same button submits the code instead of the password.
                if (verificationLayout.getVisibility() == View.VISIBLE)
                {
                    submitVerificationCode();
                }
                else
                {
                    loginWithPassword();
                }
            }
        });

        passwordInput.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                // The keyboard Go action on the password field always takes the password path,
                // whatever the verification state.
                if (actionId == EditorInfo.IME_ACTION_GO)
                {
                    loginWithPassword();
                    return true;
                }
                return false;
            }
        });
    }

    private void loginWithPassword()
    {
        clearError();
        progressDialog.show();
        instagramLogin.login(usernameInput.getText().toString(), passwordInput.getText().toString());
    }

    private void submitVerificationCode()
    {
        clearError();
        progressDialog.show();
        instagramLogin.verifyTwoFactor(verificationInput.getText().toString());
    }

    private void clearError()
    {
        errorView.setText("");
        errorView.setVisibility(View.GONE);
    }

    /**
     * A new FacebookLogin is built on each tap. Success opens MaterialActivity, and failure closes
     * the dialog and shows the message in errorView.
     */
    private void startFacebookLogin()
    {
        facebookLogin = new FacebookLogin(this);
        facebookLogin.setListener(new FacebookLogin.LoginListener()
        {
            @Override
            public void onLoggedIn()
            {
                openMaterialActivity();
            }

            @Override
            public void onLoginFailed(String message)
            {
                facebookLogin.dismiss();
                showMessage(message);
            }
        });
        clearError();
        facebookLogin.show();
    }

    private void openMaterialActivity()
    {
        Intent intent = new Intent(MainAuthenticatorActivity.this, MaterialActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MaterialActivity instance and clears
        // activities above it. Request code 58 lets its result be checked below.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivityForResult(intent, 58);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // An activity that ends without setting a result returns RESULT_CANCELED. Leaving
        // MaterialActivity that way closes this screen too, while other results keep it open.
        if (requestCode == 58)
        {
            if (resultCode == RESULT_CANCELED)
            {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (messageCanceller != null)
        {
            messageCanceller.cancelPending();
        }
    }

    @Override
    public void onLoggedIn()
    {
        openMaterialActivity();
    }

    @Override
    public void hideProgress()
    {
    }

    /**
     * The progress dialog is dismissed first so the message is not hidden behind it.
     */
    @Override
    public void showError(String message)
    {
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        showMessage(message);
    }

    /**
     * Hides the username and password inputs, though not their layouts, and shows the verification
     * layout, which switches the login button to submitVerificationCode.
     */
    @Override
    public void showTwoFactorPrompt()
    {
        if (progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        verificationLayout.setVisibility(View.VISIBLE);
        usernameInput.setVisibility(View.GONE);
        passwordInput.setVisibility(View.GONE);
        showMessage(getString(R.string.verificationCodeDescription));
    }

    protected void showMessage(String message)
    {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
    }

    /**
     * Posted through runOnUiThread, so it can be called from any thread; onCreate calls it just
     * before finish.
     */
    private void showToast(String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(MainAuthenticatorActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
