/*
 * On click, builds the profile address from the stored username, which goes into the path as it
 * is. It then starts an ACTION_VIEW intent for it from the stored context, leaving the choice of
 * app to the system.
 */
package tr.net.lorlabex.instagramanalysis.listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens a user's Instagram profile when the view it is set on is clicked.
 */
public class ProfileClickListener implements View.OnClickListener {

    private final Context context;
    private final String username;

    public ProfileClickListener(Context context, String username) {
        this.context = context;
        this.username = username;
    }

    @Override
    public void onClick(View view) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/" + username + "/")));
    }
}
