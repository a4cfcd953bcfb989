package tr.net.lorlabex.instagramanalysis.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

/**
 * The main screen after login. It hosts the app's screens in R.id.fragment; its handler takes the
 * messages that the database, the screens and the operations send from their threads.
 */
public class MaterialActivity extends BaseAdDriveActivity
{
    private final Handler messageHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            onHandlerMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
    }

    public Handler getMessageHandler()
    {
        return messageHandler;
    }

    private void onHandlerMessage(Message msg)
    {
    }

    /**
     * Instagram refused the current account's session: the session is dropped and the login form
     * opens again.
     */
    public void showAuthRefresh()
    {
        UserListDatabase database = UserListDatabase.getInstance(this);
        User user = database.getUser(AppPreferences.getInstance(this).getCurrentUserId());
        if (user != null)
        {
            user.setSi(null);
            database.saveUserSession(user);
        }
        startActivity(new Intent(this, MainAuthenticatorActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    protected void onDriveReady(int operationType, int listType)
    {
    }
}
