/*
 * Turns a package name or a link into an ACTION_VIEW intent started from the given activity.
 * openPackage tries the store app's market scheme first and falls back to the web store page
 * through the same openLink.
 */
package tr.net.lorlabex.instagramanalysis.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens what a notification points at: a package's store page or a link.
 */
public class IntentRouter {

    public static void openPackage(Activity activity, String packageName) {
        try {
            // startActivity throws ActivityNotFoundException when no app handles market links, and
            // the catch then retries with the https page.
            openLink(activity, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            openLink(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openLink(Activity activity, String link) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
