/*
 * Runs the signed-in part of the app. onCreate fills the screen table, imports the gender list
 * once, starts the two background services and shows Home. Each menu choice then builds a fresh
 * fragment from the table and pushes it onto the back stack. Screens and workers report through a
 * main-looper handler: messages 10, 12 and 11 share progressDialog and lastProgress to run a
 * progress dialog with a cancel flag and a closing toast. Drive backup and restore arrive in
 * onDriveReady, which writes a list as tab-separated text or reads such a file back into the
 * database.
 */
package tr.net.lorlabex.instagramanalysis.activity;

import android.app.AlertDialog;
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

import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.bulkfollow.ActionStatisticsFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.BackupRestoreFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.FollowByGenderFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.FollowByGenderInHashtagFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.FollowHashtagCommentersFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.FollowHashtagLikersFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.FollowLocationCommentersFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.FollowLocationLikersFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.FollowPostsCommentersOperation;
import tr.net.lorlabex.instagramanalysis.bulkfollow.FollowPostsLikersFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.FollowUserFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.FollowUsersInHashtagFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.HashtagAutoLikeFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.HomeFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.InformationFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.LocationAutoLikeFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.LocationFollowFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.MediaStatisticsFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.NewUserListFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.SearchFollowFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.SettingsFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.ToBeLikedCommentFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.UserEngagementFragment;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.model.AccountState;
import tr.net.lorlabex.instagramanalysis.service.BulkOperationsService;
import tr.net.lorlabex.instagramanalysis.service.UnfollowersNotificationService;
import tr.net.lorlabex.instagramanalysis.update.UserDataUpdater;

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
    /**
     * Non-null only between messages 10 and 11; message 12 changes its text only while it exists.
     */
    private ProgressDialog progressDialog;
    /**
     * Latest progress of the running operation, cleared at message 10 so that message 11 toasts
     * only what the current run reported.
     */
    private AccountState lastProgress;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends;
     * that is what lets onHandlerMessage show and dismiss dialogs.
     */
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
        // The layout supplies the R.id.fragment container that showScreen replaces into.
        setContentView(R.layout.activity_material);
        // The table must be filled before the options menu is built from it.
        registerScreens();
        UserListDatabase database = UserListDatabase.getInstance(this);
        // A count of 0 means no names are stored yet, so the import runs only until the list holds
        // names; later starts keep them.
        if (database.countColumn("GENDER", "NAME") == 0)
        {
            // The gender screens match first names against this list; it reports with message 13.
            database.importGenderList(this, 0);
        }
        // The background runs start with the main screen; their alarms start them again.
        startService(new Intent(this, BulkOperationsService.class));
        startService(new Intent(this, UnfollowersNotificationService.class));
        // On re-creation, for example after rotation, the fragment manager restores the shown
        // screen and the back stack itself, so Home is added only on a fresh start.
        if (savedInstanceState == null)
        {
            // The app's start refreshes the account from Instagram.
            showScreen(homeScreen(1));
        }
    }

    /**
     * screens is a LinkedHashMap, so insertion order here is the menu order. Each key serves as
     * both the menu item's id and its title. The suppliers run on every selection, so each choice
     * gets a new fragment with fresh arguments.
     */
    private void registerScreens()
    {
        // From the menu, Home opens with 0 and shows stored data; only the start in onCreate
        // passes 1.
        screens.put(R.string.home, () -> homeScreen(0));
        screens.put(R.string.followUsersInLocation, LocationFollowFragment::new);
        screens.put(R.string.followByGender, FollowByGenderFragment::new);
        screens.put(R.string.followLocationLikers, FollowLocationLikersFragment::new);
        screens.put(R.string.followLocationCommenters, FollowLocationCommentersFragment::new);
        screens.put(R.string.followUsersInHashTag, FollowUsersInHashtagFragment::new);
        screens.put(R.string.followByGenderInHashtag, FollowByGenderInHashtagFragment::new);
        screens.put(R.string.followHashTagLikers, FollowHashtagLikersFragment::new);
        screens.put(R.string.followHashTagCommenters, FollowHashtagCommentersFragment::new);
        // The two entries differ only in the list type that FollowUserFragment reads.
        screens.put(R.string.followUserFollowers, () -> followUserScreen("followed-by"));
        screens.put(R.string.followUserFollowings, () -> followUserScreen("follows"));
        screens.put(R.string.followPostsLikers, FollowPostsLikersFragment::new);
        screens.put(R.string.followPostsCommenters, FollowPostsCommentersOperation::new);
        screens.put(R.string.searchFollowTitle, SearchFollowFragment::new);
        screens.put(R.string.autoLikeAndComments, HashtagAutoLikeFragment::new);
        screens.put(R.string.autoLikeAndCommentsByLocation, LocationAutoLikeFragment::new);
        screens.put(R.string.toBeLikedCommentedList, ToBeLikedCommentFragment::new);
        // The numbers are relation types passed on unchanged to NewUserListFragment; the title id
        // is resolved to text here, when the screen is built.
        screens.put(R.string.whiteListTitle, () -> userListScreen(11, R.string.whiteListTitle));
        screens.put(R.string.blackListTitle, () -> userListScreen(23, R.string.blackListTitle));
        screens.put(R.string.waitingToBeFollowedTitle, () -> userListScreen(16, R.string.waitingToBeFollowedTitle));
        screens.put(R.string.waitingToBeUnfollowedTitle, () -> userListScreen(13, R.string.waitingToBeUnfollowedTitle));
        screens.put(R.string.waitingToBeBlockedTitle, () -> userListScreen(19, R.string.waitingToBeBlockedTitle));
        screens.put(R.string.waitingToBeUnblockedTitle, () -> userListScreen(20, R.string.waitingToBeUnblockedTitle));
        screens.put(R.string.youFollowings, () -> userListScreen(14, R.string.youFollowings));
        screens.put(R.string.yourFollowers, () -> userListScreen(15, R.string.yourFollowers));
        screens.put(R.string.followRequestsTitle, () -> userListScreen(21, R.string.followRequestsTitle));
        screens.put(R.string.rejectedFollowRequestsTitle, () -> userListScreen(22, R.string.rejectedFollowRequestsTitle));
        screens.put(R.string.youBlockeds, () -> userListScreen(10, R.string.youBlockeds));
        screens.put(R.string.autoUnfollowedTitle, () -> userListScreen(12, R.string.autoUnfollowedTitle));
        screens.put(R.string.autoLikeCommentFollowings, () -> userListScreen(17, R.string.autoLikeCommentFollowings));
        screens.put(R.string.notActiveUsersChannelName, () -> userListScreen(18, R.string.notActiveUsersChannelName));
        screens.put(R.string.ghostFollowedBys, () -> userListScreen(8, R.string.ghostFollowedBys));
        screens.put(R.string.searchUsersTitle, () -> userListScreen(24, R.string.searchUsersTitle));
        screens.put(R.string.backupRestoreTitle, BackupRestoreFragment::new);
        screens.put(R.string.informationTitle, InformationFragment::new);
        screens.put(R.string.settingsTitle, SettingsFragment::new);
        screens.put(R.string.actionStatisticsTitle, ActionStatisticsFragment::new);
        screens.put(R.string.mediaStatisticsTitle, MediaStatisticsFragment::new);
        screens.put(R.string.userEngagementTitle, UserEngagementFragment::new);
    }

    /** Home; updateFromInstagram 1 refreshes the account from Instagram, 0 shows what is stored. */
    private static Fragment homeScreen(int updateFromInstagram)
    {
        Fragment fragment = new HomeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("UPDATE_DATA_FROM_INSTAGRAM", updateFromInstagram);
        fragment.setArguments(arguments);
        return fragment;
    }

    /** The screen that queues a chosen user's followers ("followed-by") or followings ("follows"). */
    private static Fragment followUserScreen(String targetListType)
    {
        Fragment fragment = new FollowUserFragment();
        Bundle arguments = new Bundle();
        arguments.putString("TARGET_LIST_TYPE", targetListType);
        fragment.setArguments(arguments);
        return fragment;
    }

    /** A user list of the menu, with the arguments Home's cards give the relation lists. */
    private Fragment userListScreen(int relationType, int titleId)
    {
        Fragment fragment = new NewUserListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("KEY_USER_RELATION_TYPE", relationType);
        arguments.putString("KEY_TITLE", getString(titleId));
        arguments.putBoolean("KEY_BULK_OPERATIONS_VISIBLE", true);
        // The lists that UserListAdapter fetches from Instagram: their size is not known at first.
        boolean asyncList = relationType == 10 || relationType == 21 || relationType == 24;
        arguments.putBoolean("KEY_ASYNC_LIST", asyncList);
        // Example: 14 (followings) gives async false, so the title shows the size; 21 (follow
        // requests) gives async true and no size on the title.
        arguments.putBoolean("KEY_SHOW_SIZE_ON_TITLE", !asyncList);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        for (int titleId : screens.keySet())
        {
            // Item id and title are both the string id, which is how onOptionsItemSelected finds
            // the screen again.
            menu.add(Menu.NONE, titleId, Menu.NONE, titleId);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's Up arrow behaves as Back, so it walks the same back stack.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        Supplier<Fragment> screen = screens.get(item.getItemId());
        // An id that is not in the table is passed on to the superclass.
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
        // Every screen, the first included, goes on the back stack, so with only Home shown the
        // count is 1.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed()
    {
        // Example: Home then Settings gives a count of 2, and Back pops to Home; Back again sees 1
        // and finishes rather than popping to an empty container.
        if (getFragmentManager().getBackStackEntryCount() > 1)
        {
            getFragmentManager().popBackStack();
        }
        else
        {
            finish();
        }
    }

    /**
     * Screens and operations send their what codes here; see onHandlerMessage for the codes that
     * are acted on.
     */
    public Handler getMessageHandler()
    {
        return messageHandler;
    }

    /**
     * The current account id is read anew for each message, so the flags set belong to whichever
     * account is current when the message arrives. Any other code, such as 13 from the gender
     * import, falls through the switch with no effect.
     */
    private void onHandlerMessage(Message msg)
    {
        AppPreferences preferences = AppPreferences.getInstance(this);
        String pk = preferences.getCurrentUserId();
        switch (msg.what)
        {
            case 0:
                // Home shown again (menu, Back; its arg1 30 and arg2 22 are not read): it refreshes
                // from Instagram when "Always update from Instagram" is on, else it shows what the
                // database holds.
                Fragment shown = getFragmentManager().findFragmentById(R.id.fragment);
                if (shown instanceof HomeFragment)
                {
                    UserListDatabase database = UserListDatabase.getInstance(this);
                    User user = database.getUser(pk);
                    if (Boolean.parseBoolean(database.getUserParameter(pk, "ALWAYS_UPDATE_FROM_INSTAGRAM")))
                    {
                        ((HomeFragment) shown).refreshData(true, user);
                    }
                    else
                    {
                        new UserDataUpdater(user, (HomeFragment) shown, false).startUpdates();
                    }
                }
                break;
            case 10:
                // Cleared first so that a cancel left over from an earlier run does not carry over
                // into this one.
                preferences.setCancelBulkFollowOperations(false);
                // With no account logged in, the per-account running flag is left as it is.
                if (pk != null)
                {
                    preferences.setBulkFollowPrepareRunning(pk, true);
                }
                lastProgress = null;
                progressDialog = new ProgressDialog(this);
                // Back and touches outside do not close it, so the cancel button is the only way
                // out before message 11, and that button only sets the cancel flag.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.pleaseWait));
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                        (dialog, which) -> preferences.setCancelBulkFollowOperations(true));
                progressDialog.show();
                break;
            case 12:
                // msg.obj must be an AccountState. It is kept even without a dialog, so that
                // message 11 can still toast its success text.
                lastProgress = (AccountState) msg.obj;
                // A text id of 0 means no text, and the message stays as it was; otherwise the id
                // is a format string that takes the added count.
                if (progressDialog != null && lastProgress.getProgressTextId() != 0)
                {
                    progressDialog.setMessage(getString(lastProgress.getProgressTextId(), lastProgress.getAddedCount()));
                }
                break;
            case 11:
                if (pk != null)
                {
                    preferences.setBulkFollowPrepareRunning(pk, false);
                }
                // The dialog may never have been shown, or may already be gone.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // No toast when no message 12 arrived since 10, or when its success text id is 0.
                if (lastProgress != null && lastProgress.getSuccessTextId() != 0)
                {
                    Toast.makeText(this, getString(lastProgress.getSuccessTextId(), lastProgress.getAddedCount()), Toast.LENGTH_LONG).show();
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
            // With si null, AppUtils.ensureSession throws ApiRequestException for this account on
            // its next check.
            user.setSi(null);
            database.saveUserSession(user);
        }
        // CLEAR_TOP brings an existing login activity forward and closes those above it; finish
        // then removes this screen as well.
        startActivity(new Intent(this, MainAuthenticatorActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * The billing prompt for a pack such as "awareness_1". Billing is a service that is not
     * available here, so it only says that the pack is needed.
     */
    public void showSubscriptionDialog(String packId)
    {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.packNeeded, packId))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    protected void onDriveReady(int operationType, int listType)
    {
        // Operation 0 backs the list up into a text file in a picked folder, 1 restores a picked
        // file into the list; a picker closed with nothing picked fails the task.
        if (operationType == 0)
        {
            // The chain is: pick a folder, create empty Drive contents, write the list into them,
            // then create the file in that folder. A failure at any step fails the whole task and
            // only the failure toast shows. Such a failure includes writeList's IOException, or
            // getResult on a failed task.
            openFolderPicker()
                    .continueWithTask(folder -> getDriveResourceClient().createContents().continueWithTask(created -> {
                        DriveContents contents = created.getResult();
                        // The contents must be filled before createFile, which commits them;
                        // writeList closes the stream when it is done.
                        writeList(listType, contents.getOutputStream());
                        // The file is named after the list's title with .txt appended.
                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                .setTitle(getString(getListTitleRes(listType)) + ".txt")
                                .setMimeType("text/plain")
                                .build();
                        return getDriveResourceClient().createFile(folder.getResult().asDriveFolder(), changeSet, contents);
                    }))
                    .addOnSuccessListener(this, file -> showToast(getString(R.string.listBackedUp, getString(getListTitleRes(listType)))))
                    .addOnFailureListener(this, e -> showToast(getString(R.string.backupRestoreFailed)));
        }
        else
        {
            // Restore: pick a file, open it read-only, then run readList in the continuation,
            // whose count feeds the success toast. An exception from readList fails the task the
            // same way. Listeners registered with this activity are dropped when it stops.
            openFilePicker()
                    .continueWithTask(file -> getDriveResourceClient().openFile(file.getResult().asDriveFile(), DriveFile.MODE_READ_ONLY))
                    .continueWith(opened -> readList(listType, opened.getResult().getInputStream()))
                    .addOnSuccessListener(this, count -> showToast(getString(R.string.listRestored, count, getString(getListTitleRes(listType)))))
                    .addOnFailureListener(this, e -> showToast(getString(R.string.backupRestoreFailed)));
        }
    }

    /**
     * Writes the current account's users of a list, one a line: pk, username, full name, picture
     * and follow type, separated by tabs. 16 is the waiting-to-be-followed queue, the others are
     * history lists.
     */
    private void writeList(int listType, OutputStream output) throws IOException
    {
        UserListDatabase database = UserListDatabase.getInstance(this);
        String pk = AppPreferences.getInstance(this).getCurrentUserId();
        // A null name selects the waiting-to-be-followed queue (type 16), which is read with
        // getUserList instead of the history lists.
        String listName = UserListDatabase.historyListName(listType);
        List<User> users = listName == null
                ? database.getUserList(pk, "waiting-to-be-followed", Integer.MAX_VALUE, Integer.MAX_VALUE, true, "", false, true)
                : database.getUsersAll(pk, listName, 1, 0, Integer.MAX_VALUE, "", false, false);
        // UTF-8 on both sides, as readList reads it; closing this writer also closes the Drive
        // output stream.
        Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
        for (User user : users)
        {
            StringBuilder line = new StringBuilder(user.getPk());
            for (Object value : new Object[] {user.getUsername(), user.getFull_name(), user.getProfile_pic_url(), user.getFollowType()})
            {
                // Null values become empty fields, so every line has exactly five fields; readList
                // gives them back as empty strings, not null.
                line.append('\t').append(value == null ? "" : value);
            }
            // Example: pk 42, username ann, no full name, picture p and follow type 1 give
            // "42\tann\t\tp\t1\n".
            writer.write(line.append('\n').toString());
        }
        writer.close();
    }

    /** Reads a file written by writeList into the current account's list and returns its users. */
    private int readList(int listType, InputStream input) throws IOException
    {
        List<User> users = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        // All lines are parsed before the database is touched, so a malformed file fails before
        // any list changes.
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            // The -1 limit keeps trailing empty fields; for example "42\tann\t\tp\t1" gives five
            // fields with an empty full name. A line with fewer than five fields, or with a
            // non-numeric follow type, throws and fails the restore task.
            String[] fields = line.split("\t", -1);
            User user = new User();
            user.setPk(fields[0]);
            user.setUsername(fields[1]);
            user.setFull_name(fields[2]);
            user.setProfile_pic_url(fields[3]);
            user.setFollowType(Integer.parseInt(fields[4]));
            users.add(user);
            ids.add(user.getPk());
        }
        reader.close();
        UserListDatabase database = UserListDatabase.getInstance(this);
        String pk = AppPreferences.getInstance(this).getCurrentUserId();
        String listName = UserListDatabase.historyListName(listType);
        // null again means the follow queue, type 16.
        if (listName == null)
        {
            // The file's users are taken out of the queue first and then inserted, so each one
            // ends up with the file's entry.
            database.removeUsers(pk, "waiting-to-be-followed", users);
            database.insertBulkOperations(pk, users, "waiting-to-be-followed", 0);
        }
        else
        {
            // The profiles the list is shown with, then the entries, each user's replaced by one.
            database.upsertAllUserLists(pk, users);
            database.replaceHistory(pk, ids, ids, listName);
            // The lists stay exclusive, as the add actions of BulkUserOperations keep them.
            if (listName.equals("white-list"))
            {
                // Called with an empty first list and the restored ids, so that white-listed users
                // leave the unfollow queue and the black list.
                database.replaceHistory(pk, new ArrayList<String>(), ids, "waiting-to-be-unfollowed");
                database.replaceHistory(pk, new ArrayList<String>(), ids, "black");
            }
            else if (listName.equals("black"))
            {
                // A black-listed user leaves both the follow queue and the white list.
                database.removeUsers(pk, "waiting-to-be-followed", users);
                database.replaceHistory(pk, new ArrayList<String>(), ids, "white-list");
            }
        }
        // The count is of lines read, duplicates included.
        return users.size();
    }
}
