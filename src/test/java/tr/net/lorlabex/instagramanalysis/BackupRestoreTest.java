/*
 * Tests backup and restore of an account's white and black lists through the Drive picker, and
 * checks the information page. setUp clears any Google sign-in, logs in, waits for Home's refresh
 * and then seeds three users under UID, with two on the white list and one on the black list. Each
 * test presses a list page's button through click, which also answers the Google sign-in request
 * with success. It then uses pick to run the OpenFileActivity the screen asked for and hand its
 * result back to the main screen. The results are checked through toasts, the restored lists and
 * the file written under the files directory's drive folder.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.drive.OpenFileActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

/** Backup and restore of lists through Drive, and the information page. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * The account id under which the lists are seeded, and from which list() reads them back.
     */
    private static final String UID = "1001";

    @Rule
    public InstagramServerRule rule = new InstagramServerRule();

    private MaterialActivity activity;
    private UserListDatabase db;

    /** demo is stored; ayse and elif are on its white list, mehmet on its black list. */
    @Before
    public void setUp() throws Exception {
        // Reflection sets GoogleSignIn's private static lastAccount to null. Each test then starts
        // with no signed-in Google account, so a backup or restore asks for sign-in first.
        Field googleAccount = GoogleSignIn.class.getDeclaredField("lastAccount");
        googleAccount.setAccessible(true);
        googleAccount.set(null, null);
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config_defaults);
        rule.login("demo", "demo123");
        activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        // Home's refresh saves the profiles too: it has to end before the lists are seeded.
        LoginTest.waitFor(() -> ((TextView) activity.findViewById(R.id.tvTotalFollowers)).getText().length() > 0);
        db = UserListDatabase.getInstance(activity);
        List<User> users = new ArrayList<>();
        for (String username : new String[] {"ayse", "elif", "mehmet"}) {
            User user = new User();
            user.setPk(pk(username));
            user.setUsername(username);
            user.setFull_name(username.toUpperCase());
            // The full name and picture URL are seeded so that the backup line can be checked
            // field by field.
            user.setProfile_pic_url("http://pic/" + username);
            users.add(user);
        }
        // The per-account tables have to exist before users and list entries can be saved under
        // UID.
        db.createAllUserTables(UID);
        db.saveUsers(UID, users);
        // replaceHistory takes the ids to add and then the ids to remove. Here both seed lists are
        // only added to.
        db.replaceHistory(UID, Arrays.asList(pk("ayse"), pk("elif")), new ArrayList<>(), "white-list");
        db.replaceHistory(UID, Arrays.asList(pk("mehmet")), new ArrayList<>(), "black");
    }

    private String pk(String username) {
        return String.valueOf(rule.server.pk(username));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> list(String listName) {
        List<String> usernames = new ArrayList<>();
        // Reads the whole list, up to 100 rows, as usernames in the order the database returns
        // them.
        for (User user : db.getUsersAll(UID, listName, 1, 0, 100, "", false, false)) {
            usernames.add(user.getUsername());
        }
        return usernames;
    }

    private View open(int title) {
        shadowOf(activity).clickMenuItem(title);
        idle();
        // Returns the view of the fragment now in R.id.fragment, after idling lets the menu's
        // fragment change finish.
        return activity.getFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    /** Clicks a button of a list's page (0 white list, 1 black list); Google sign-in answers yes. */
    private void click(int page, int button) {
        ViewGroup pager = open(R.string.backupRestoreTitle).findViewById(R.id.vpBackupRestore);
        pager.getChildAt(page).findViewById(button).performClick();
        // When the button asks for Google sign-in, it is answered with RESULT_OK and its own
        // intent as the data. When nothing was started for a result, the click goes on without
        // sign-in.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        if (signIn != null) {
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        }
        idle();
    }

    /** Opens the Drive picker the screen asked for and picks a row, or closes it with none (-1). */
    private OpenFileActivity pick(int row) throws Exception {
        // Takes the next activity the screen started for a result, which must be the Drive picker.
        // Because of this, pick has to follow a click that opened it.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        OpenFileActivity picker = Robolectric.buildActivity(OpenFileActivity.class, intent).setup().get();
        if (row >= 0) {
            // The picker's content view is a ListView of files. Clicking a row chooses it, with
            // the row used as both position and id.
            ListView rows = (ListView) shadowOf(picker).getContentView();
            rows.performItemClick(null, row, row);
        }
        // Hands the picker's result code and intent back to the main screen under request code 56.
        // With no row clicked, this is the picker's result when it is closed empty.
        shadowOf(activity).callOnActivityResult(56, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        return picker;
    }

    @Test
    public void whiteListIsBackedUpEmptiedAndRestoredOffTheBlackList() throws Exception {
        // Backs up the white list (page 0) into the first row the picker shows.
        click(0, R.id.btnBackup);
        pick(0);
        assertEquals("White list backed up", ShadowToast.getTextOfLatestToast());

        // ayse moves to the black list, as its add action moves a user, and elif leaves.
        db.replaceHistory(UID, Arrays.asList(pk("ayse")), new ArrayList<>(), "black");
        // Empties the white list by removing both ids, with one of them already moved to the black
        // list on the line before.
        db.replaceHistory(UID, new ArrayList<>(), Arrays.asList(pk("ayse"), pk("elif")), "white-list");
        assertEquals(0, list("white-list").size());

        click(0, R.id.btnRestore);
        pick(0);
        // The toast counts the two users read back from the backup.
        assertEquals("2 users restored to the White list", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("ayse", "elif"), list("white-list"));
        // Restoring puts the moved user back on the white list and off the black list, which keeps
        // only its original entry.
        assertEquals(Arrays.asList("mehmet"), list("black"));
    }

    @Test
    public void restoreWithNoFilePickedChangesNothing() throws Exception {
        click(1, R.id.btnRestore);
        // -1 closes the picker without choosing a file.
        OpenFileActivity picker = pick(-1);

        // The picker is titled with the selectFile string, and neither list changes.
        assertEquals(activity.getString(R.string.selectFile), picker.getTitle());
        assertEquals(Arrays.asList("mehmet"), list("black"));
        assertEquals(Arrays.asList("ayse", "elif"), list("white-list"));
    }

    @Test
    public void theListChosenBeforeSignInIsTheOneBackedUp() throws Exception {
        // Page 1 is the black list. The backup must be of that list even though sign-in came
        // between the click and the pick.
        click(1, R.id.btnBackup);
        pick(0);

        File backup = new File(activity.getFilesDir(), "drive/Black list.txt");
        // Each backed-up user is one tab-separated line: id, username, full name, picture URL and
        // a trailing 0.
        assertEquals(Arrays.asList(pk("mehmet") + "\tmehmet\tMEHMET\thttp://pic/mehmet\t0"),
                Files.readAllLines(backup.toPath()));
    }

    @Test
    public void aFolderPickedForAScreenRecreatedMeanwhileIsDropped() throws Exception {
        click(1, R.id.btnBackup);
        // Recreating the main screen from a saved Bundle stands in for the screen being rebuilt
        // while the picker was open. The folder picked afterwards writes no file.
        activity = Robolectric.buildActivity(MaterialActivity.class).setup(new Bundle()).get();
        pick(0);

        assertFalse(new File(activity.getFilesDir(), "drive/Black list.txt").exists());
    }

    @Test
    public void informationPageLoadsItsAsset() throws Exception {
        // The information page's WebView is expected to load the English asset from android_asset.
        // The asset's text is then read directly to check that it covers backup and restore.
        WebView page = open(R.string.informationTitle).findViewById(R.id.wvInformation);

        assertEquals("file:///android_asset/information_en.htm", shadowOf(page).getLastLoadedUrl());
        try (InputStream asset = activity.getAssets().open("information_en.htm")) {
            assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("Backup and restore"));
        }
    }
}
