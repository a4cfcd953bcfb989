/*
 * Drives the auto like and comment screens of MaterialActivity under Robolectric, then checks both
 * the views and what UserListDatabase stores for account 1001. setUp logs in through the rule,
 * builds the activity and waits for the home totals. Each test then opens a screen from the menu,
 * idles the main looper so fragment work runs, acts as a user would, and reads the stored medias
 * or parameters back.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.net.lorlabex.instagramanalysis.LoginTest.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;
import tr.net.lorlabex.instagramanalysis.model.TextPair;

/** Auto like and comment: media queued from a hashtag, the to-be-liked list and the comment texts. */
@RunWith(RobolectricTestRunner.class)
public class AutoLikeTest {

    @Rule
    public InstagramServerRule rule = new InstagramServerRule();

    private MaterialActivity activity;
    private UserListDatabase db;

    @Before
    public void setUp() throws Exception {
        // Sets the config defaults before the activity is built, so values read at startup come
        // from the bundled XML.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config_defaults);
        rule.login("demo", "demo123");
        activity = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        // Home's refresh writes the lists too: it has to end before the test works on them.
        LoginTest.waitFor(() -> ((TextView) activity.findViewById(R.id.tvTotalFollowers)).getText().length() > 0);
        db = UserListDatabase.getInstance(activity);
    }

    /**
     * Clicks the menu item with this title, idles so the fragment change is committed, and returns
     * the view of the fragment now in R.id.fragment.
     */
    private View open(int title) {
        shadowOf(activity).clickMenuItem(title);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment).getView();
    }

    /**
     * Pages as the tests use them: 0 is the to-be-liked list, and 3 holds the comment settings.
     * Idling after setCurrentItem lets the page attach before its views are read.
     */
    private ViewPager openToBeLikedPage(int page) {
        ViewPager pager = open(R.string.toBeLikedCommentedList).findViewById(R.id.vpToBeLikedCommented);
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    /**
     * New comment rows go in at index 0. In the settings test, Bye is added last, sits at child 0,
     * and is the row that gets removed.
     */
    private static EditText newestComment(ViewGroup comments) {
        return comments.getChildAt(0).findViewById(R.id.etMessageContent);
    }

    /**
     * Keeps only the second value of each stored pair, in the order the database returns the
     * pairs.
     */
    private List<String> commentTexts() {
        List<String> texts = new ArrayList<>();
        for (TextPair pair : db.getAutoCommentParameters("1001")) {
            texts.add(pair.getSecond());
        }
        return texts;
    }

    @Test
    public void hashtagMediaAreQueuedForLikeAndCommentWithOneOfTheTexts() throws Exception {
        // Puts user 1009 on the black list before the run, so that user's media must be left out.
        db.replaceHistory("1001", Collections.singletonList("1009"), Collections.emptyList(), "black");
        View screen = open(R.string.autoLikeAndComments);
        ((EditText) screen.findViewById(R.id.etLocationKeyword)).setText("istanbul");
        ListView results = screen.findViewById(R.id.lvResults);
        // The keyword search is asynchronous. The click waits for results so it never hits an
        // empty list.
        waitFor(() -> results.getCount() > 0);
        results.performItemClick(null, 0, 0);
        ((Switch) screen.findViewById(R.id.swLikeActive)).setChecked(true);
        ((Switch) screen.findViewById(R.id.swCommentingActive)).setChecked(true);
        ViewGroup comments = screen.findViewById(R.id.llMessageContent);
        // The screen starts with one comment row. A second row is added with the button, so both
        // texts become candidates.
        newestComment(comments).setText("Nice!");
        screen.findViewById(R.id.fabAddNewComment).performClick();
        newestComment(comments).setText("Great!");
        screen.findViewById(R.id.btnLocationFollow).performClick();
        // The toast is the only sign that the run has ended. The database is read only after it
        // appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // #istanbul: demo already liked ayse's 3004 and ali (1009) is on the black list.
        Set<String> ids = new TreeSet<>();
        // Every queued item must have action type 1, one of the two texts, and a URL built from
        // its shortcode. For example, shortcode X gives a URL ending in /img/X_320.jpg.
        for (MediaItem media : db.getMedias("1001", 2, 0, 50)) {
            ids.add(media.getMediaId());
            assertEquals(1, media.getActionType());
            assertTrue(media.getCommentText(), media.getCommentText().equals("Nice!") || media.getCommentText().equals("Great!"));
            assertTrue(media.getLowResolution().endsWith("/img/" + media.getShortcode() + "_320.jpg"));
        }
        // Comparing as TreeSets makes the order irrelevant and proves that the excluded media are
        // missing.
        assertEquals(new TreeSet<>(List.of("3001", "3005", "3006", "3010", "3012")), ids);
        assertEquals(5, db.countPendingMedias("1001", 3));
    }

    @Test
    public void toBeLikedTabListsTheMediaAndRemovesTheSelectedOne() {
        // Seeds two items of action type 2 directly, without a run, so the list starts with
        // exactly two rows.
        for (String id : new String[] {"3007", "3008"}) {
            MediaItem media = new MediaItem();
            media.setMediaId(id);
            media.setActionType(2);
            db.saveMedia("1001", media);
        }
        ViewPager pager = openToBeLikedPage(0);
        View page = pager.getChildAt(0);
        RecyclerView list = page.findViewById(R.id.rvMediaToBeLiked);
        assertEquals(2, list.getAdapter().getItemCount());

        // Selects the first row. The remove button then asks for confirmation in an AlertDialog.
        list.getChildAt(0).performClick();
        page.findViewById(R.id.btnRemoveFromListAction).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the removal and the list refresh run before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getItemCount());
        List<MediaItem> left = db.getMedias("1001", 2, 0, 50);
        assertEquals(1, left.size());
        // Only 3007 is left, so the first row was 3008, the item saved second.
        assertEquals("3007", left.get(0).getMediaId());
    }

    @Test
    public void eachTapOnTheExpandButtonClosesOrOpensTheSummary() {
        View page = openToBeLikedPage(0).getChildAt(0);
        View expand = page.findViewById(R.id.ibBulkOperationsStatisticsExpand);
        View summary = page.findViewById(R.id.collapsibleContent);
        // The summary starts visible: the first tap must hide it, and the second must show it
        // again.
        for (int visibility : new int[] {View.GONE, View.VISIBLE}) {
            long now = SystemClock.uptimeMillis();
            // A down and up pair at (1,1) goes through the view's touch handling, the same way a
            // real tap does.
            expand.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            expand.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(visibility, summary.getVisibility());
        }
    }

    @Test
    public void commentTextAddedInTheSettingsIsKeptAndARemovedOneIsGone() {
        ViewPager pager = openToBeLikedPage(3);
        ((Switch) pager.findViewById(R.id.swActivateMediaComment)).setChecked(true);
        ViewGroup comments = pager.findViewById(R.id.llMessageContent);
        for (String text : new String[] {"Hello", "Bye"}) {
            pager.findViewById(R.id.fabAddNewComment).performClick();
            newestComment(comments).setText(text);
            // The done action is an action code that CustomEditText reports to its delegate, which
            // marks the entry as finished.
            newestComment(comments).onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // The stored order follows entry order, while on screen the newest row is on top.
        assertEquals(List.of("Hello", "Bye"), commentTexts());

        comments.getChildAt(0).findViewById(R.id.fabRemoveComment).performClick();

        assertEquals(List.of("Hello"), commentTexts());
    }

    @Test
    public void removingTheLastCommentTextTurnsAutoCommentOff() {
        ViewPager pager = openToBeLikedPage(3);
        Switch active = pager.findViewById(R.id.swActivateMediaComment);
        active.setChecked(true);
        pager.findViewById(R.id.fabAddNewComment).performClick();
        ViewGroup comments = pager.findViewById(R.id.llMessageContent);

        // Removing the only row must show the warning, turn the switch off, store "false" for
        // ACTIVATE_AUTO_COMMENT, and leave no texts.
        comments.getChildAt(0).findViewById(R.id.fabRemoveComment).performClick();

        assertEquals(activity.getString(R.string.youShouldAddAtLeastOneComment),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertFalse(active.isChecked());
        assertEquals("false", db.getUserParameter("1001", "ACTIVATE_AUTO_COMMENT"));
        assertTrue(commentTexts().isEmpty());
    }
}
