package tr.net.lorlabex.instagramanalysis.activity;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.model.AccountState;

/**
 * The main screen after login. It hosts the app's screens in R.id.fragment and reaches each of
 * them through its menu; its handler takes the messages that the database, the screens and the
 * operations send from their threads (10 an operation starts, 12 its progress with an
 * AccountState, 11 it ends).
 */
public class MaterialActivity extends BaseAdDriveActivity
{
    /** The screens of the menu, in its order: title string id and the screen it opens. */
    private final Map<Integer, Supplier<Fragment>> screens = new LinkedHashMap<>();
    private ProgressDialog progressDialog;
    private AccountState lastProgress;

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
        registerScreens();
    }

    private void registerScreens()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        for (int title : screens.keySet())
        {
            menu.add(Menu.NONE, title, Menu.NONE, title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        Supplier<Fragment> screen = screens.get(item.getItemId());
        if (screen == null)
        {
            return super.onOptionsItemSelected(item);
        }
        showScreen(screen.get());
        return true;
    }

    /** Shows a screen in place of the current one; Back returns to the one before. */
    public void showScreen(Fragment fragment)
    {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed()
    {
        if (getFragmentManager().getBackStackEntryCount() > 1)
        {
            getFragmentManager().popBackStack();
        }
        else
        {
            finish();
        }
    }

    public Handler getMessageHandler()
    {
        return messageHandler;
    }

    private void onHandlerMessage(Message msg)
    {
        AppPreferences preferences = AppPreferences.getInstance(this);
        String pk = preferences.getCurrentUserId();
        switch (msg.what)
        {
            case 10:
                preferences.setCancelBulkFollowOperations(false);
                if (pk != null)
                {
                    preferences.setBulkFollowPrepareRunning(pk, true);
                }
                lastProgress = null;
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.pleaseWait));
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                        (dialog, which) -> preferences.setCancelBulkFollowOperations(true));
                progressDialog.show();
                break;
            case 12:
                lastProgress = (AccountState) msg.obj;
                if (progressDialog != null && lastProgress.getStartIndex() != 0)
                {
                    progressDialog.setMessage(getString(lastProgress.getStartIndex(), lastProgress.getPageSize()));
                }
                break;
            case 11:
                if (pk != null)
                {
                    preferences.setBulkFollowPrepareRunning(pk, false);
                }
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (lastProgress != null && lastProgress.getEndIndex() != 0)
                {
                    Toast.makeText(this, getString(lastProgress.getEndIndex(), lastProgress.getPageSize()), Toast.LENGTH_LONG).show();
                }
                break;
        }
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
