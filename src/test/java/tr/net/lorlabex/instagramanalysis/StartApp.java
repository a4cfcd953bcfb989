/*
 * Manages the server by hand instead of through InstagramServerRule, so the singletons are not
 * reset and the instagram.base property is left set afterwards; only the server is stopped, in the
 * finally block. Robolectric records started activities without creating them, so the next intent
 * is peeked and that activity is built explicitly. The window's decor view is drawn into a bitmap,
 * which needs native graphics mode at the fixed screen qualifiers. printTexts then walks the view
 * tree depth first.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.nio.file.Paths;

import stub.instagram.InstagramServer;
import tr.net.lorlabex.instagramanalysis.activity.MainAuthenticatorActivity;

/**
 * The start command (README), not a test: starts the replacement Instagram server with its seed,
 * points the app at it and launches MainAuthenticatorActivity under Robolectric, then writes a
 * picture of the screen to target/start-screen.png and prints its visible texts. With
 * -Dstart.login=user:password it first logs that account in through the login form, so the main
 * screen is what shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port; the seed path is relative to the working
        // directory.
        InstagramServer server = InstagramServer.start(0, Paths.get("stubs/instagram/seed.txt"));
        System.setProperty("instagram.base", server.getBaseUrl());
        try {
            Activity activity = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();
            String login = System.getProperty("start.login", "");
            // Only a value containing a colon triggers the login; it is split at the colon, so
            // "demo:demo123" types demo and demo123, and a password with a colon of its own is cut
            // short there.
            if (login.contains(":")) {
                ((EditText) activity.findViewById(R.id.etAuthUsername)).setText(login.split(":")[0]);
                ((EditText) activity.findViewById(R.id.etAuthPassword)).setText(login.split(":")[1]);
                activity.findViewById(R.id.btnLogin).performClick();
            }
            // Waits up to 200 rounds of 25 ms, about 5 seconds, for the login to start the next
            // screen; without a login, the loop does not run.
            for (int i = 0; i < 200 && login.contains(":") && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Also catches an activity that setup itself started, for example when an account was
            // already stored.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            // An implicit intent such as ACTION_VIEW has no component and is not built.
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                // About 2 seconds of 25 ms steps on the looper clock, so delayed posts and
                // background loads can settle before the picture is taken.
                for (int i = 0; i < 80; i++) {
                    Thread.sleep(25);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                }
            }
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which follows the @Config screen.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws before anything
            // is written.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + activity.getClass().getSimpleName() + " written to target/start-screen.png; its texts:");
            printTexts(screen);
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so blank inputs still show their labels.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        // TextInputLayout holds its own floating hint, which is printed separately.
        if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
            System.out.println("  " + ((TextInputLayout) view).getHint());
        }
        if (view.getContentDescription() != null) {
            // Content descriptions are bracketed to set them apart from shown text.
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
