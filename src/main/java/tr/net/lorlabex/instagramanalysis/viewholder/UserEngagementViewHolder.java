/*
 * Finds the six engagement views once, after BaseViewHolder has found the position and relation
 * texts, so one holder covers the whole row. Holders are recycled, so every view that binding sets
 * for one user must be set again, or cleared, for the next user.
 */
package tr.net.lorlabex.instagramanalysis.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tr.net.lorlabex.instagramanalysis.R;

/**
 * A row of the user engagement lists: profile picture, full name, username and the user's total,
 * likes and comments texts, besides the position and relation texts of BaseViewHolder.
 */
public class UserEngagementViewHolder extends BaseViewHolder {

    private final ImageView profileImage;
    private final TextView fullName;
    private final TextView username;
    private final TextView total;
    private final TextView likes;
    private final TextView comments;

    public UserEngagementViewHolder(View itemView) {
        super(itemView);
        profileImage = itemView.findViewById(R.id.ivUserEngProfile);
        fullName = itemView.findViewById(R.id.tvUserEngFullName);
        username = itemView.findViewById(R.id.tvUserEngUsername);
        // The total, likes and comments are TextViews, so counts reach them as text, formatted by
        // whatever code binds the row.
        total = itemView.findViewById(R.id.tvUserEngTotal);
        likes = itemView.findViewById(R.id.tvUserEngLikes);
        comments = itemView.findViewById(R.id.tvUserEngComments);
    }

    public ImageView getProfileImage() {
        return profileImage;
    }

    public TextView getFullName() {
        return fullName;
    }

    public TextView getUsername() {
        return username;
    }

    public TextView getTotal() {
        return total;
    }

    public TextView getLikes() {
        return likes;
    }

    public TextView getComments() {
        return comments;
    }
}
