/*
 * Drives MainAuthenticatorActivity's form by typing into its fields and clicking its button, then
 * waits for the background login with waitFor. Outcomes are read from the next started activity,
 * from AppPreferences' current user id and from UserListDatabase. InstagramServerRule supplies a
 * fresh server and fresh singletons for each test. waitFor is also used by QueueUsersTest.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import tr.net.lorlabex.instagramanalysis.activity.MainAuthenticatorActivity;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public InstagramServerRule rule = new InstagramServerRule();

    /** Runs the main looper until the condition holds, for work done on the app's threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 800 rounds of 25 ms, about 20 seconds. The sleep lets background threads
        // progress, and idle runs the tasks they posted to the main looper, which Robolectric only
        // runs when the looper is idled.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks again after the loop, so a timeout fails here with "timed out" instead of letting
        // the test go on.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void type(MainAuthenticatorActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Intent startedActivity(MainAuthenticatorActivity activity) {
        // peek leaves the intent queued, so the wait condition and the assertion after it both see
        // the same intent.
        return shadowOf(activity).peekNextStartedActivity();
    }

    @Test
    public void passwordLoginStoresTheAccountAndOpensTheMainScreen() throws Exception {
        MainAuthenticatorActivity activity = Robolectric.setupActivity(MainAuthenticatorActivity.class);
        type(activity, R.id.etAuthUsername, "demo");
        type(activity, R.id.etAuthPassword, "demo123");
        activity.findViewById(R.id.btnLogin).performClick();

        waitFor(() -> startedActivity(activity) != null);
        assertEquals(MaterialActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
        // 1001 is demo's pk in the seed; QueueUsersTest relies on the same id.
        assertEquals("1001", AppPreferences.getInstance(activity).getCurrentUserId());
        assertEquals("demo", UserListDatabase.getInstance(activity).getLoggedInUsers().get(0).getUsername());
    }

    @Test
    public void twoFactorAccountAsksForTheCodeThenLogsIn() throws Exception {
        MainAuthenticatorActivity activity = Robolectric.setupActivity(MainAuthenticatorActivity.class);
        type(activity, R.id.etAuthUsername, "ahmet");
        type(activity, R.id.etAuthPassword, "ahmet123");
        activity.findViewById(R.id.btnLogin).performClick();

        // After the first click the form shows the code field instead of leaving the screen, and
        // the same login button then submits the code.
        waitFor(() -> activity.findViewById(R.id.tilVerificationCode).getVisibility() == View.VISIBLE);
        assertNull(startedActivity(activity));
        type(activity, R.id.etVerificationCode, "123456");
        activity.findViewById(R.id.btnLogin).performClick();

        waitFor(() -> startedActivity(activity) != null);
        // 1007 is ahmet's pk in the seed.
        assertEquals("1007", AppPreferences.getInstance(activity).getCurrentUserId());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStartsNothing() throws Exception {
        MainAuthenticatorActivity activity = Robolectric.setupActivity(MainAuthenticatorActivity.class);
        type(activity, R.id.etAuthUsername, "demo");
        type(activity, R.id.etAuthPassword, "wrong");
        activity.findViewById(R.id.btnLogin).performClick();

        TextView error = activity.findViewById(R.id.tvAuthErrorMessage);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // The error text doubles as the assertion message, so a failure shows what the screen
        // said.
        assertTrue(error.getText().toString(), error.getText().toString().contains("password"));
        assertNull(startedActivity(activity));
        assertTrue(UserListDatabase.getInstance(activity).getLoggedInUsers().isEmpty());
    }

    @Test
    public void storedAccountGoesStraightToTheMainScreen() throws Exception {
        // The account is stored before the activity exists, so its setup finds it.
        rule.login("demo", "demo123");
        MainAuthenticatorActivity activity = Robolectric.setupActivity(MainAuthenticatorActivity.class);

        // No wait is needed, because the main screen is started during setup itself.
        assertEquals(MaterialActivity.class.getName(), startedActivity(activity).getComponent().getClassName());
    }

    @Test
    public void linkExtraOpensTheLink() {
        // The link extra makes the activity start an ACTION_VIEW for that URL during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainAuthenticatorActivity.class)
                .putExtra("link", "https://example.com/news");
        MainAuthenticatorActivity activity = Robolectric.buildActivity(MainAuthenticatorActivity.class, intent).setup().get();

        Intent opened = startedActivity(activity);
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/news", opened.getDataString());
    }
}
