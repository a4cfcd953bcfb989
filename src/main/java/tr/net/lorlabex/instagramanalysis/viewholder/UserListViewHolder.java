/*
 * Caches a user-list row's profile picture, names, white-list icon, date and time after
 * BaseViewHolder's shared texts, so each bind reaches them through getters instead of lookups. The
 * icon's state and both time texts must be set on every bind, because a recycled holder keeps what
 * its last user left.
 */
package tr.net.lorlabex.instagramanalysis.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tr.net.lorlabex.instagramanalysis.R;

/**
 * A row of a user list: profile picture, full name, username, the white-list icon and the date
 * and time of the row, besides the position and relation texts of BaseViewHolder.
 */
public class UserListViewHolder extends BaseViewHolder {

    private final ImageView profileImage;
    private final TextView fullName;
    private final TextView username;
    private final ImageView whiteListIcon;
    private final TextView date;
    private final TextView time;

    public UserListViewHolder(View itemView) {
        super(itemView);
        profileImage = itemView.findViewById(R.id.ivUserListProfile);
        fullName = itemView.findViewById(R.id.tvUserListFullName);
        username = itemView.findViewById(R.id.tvUserListUsername);
        // An ImageView, so binding shows white-list status through the icon's image or visibility,
        // not through text.
        whiteListIcon = itemView.findViewById(R.id.ivUserListWhiteList);
        date = itemView.findViewById(R.id.tvUserListDate);
        time = itemView.findViewById(R.id.tvUserListTime);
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

    public ImageView getWhiteListIcon() {
        return whiteListIcon;
    }

    public TextView getDate() {
        return date;
    }

    public TextView getTime() {
        return time;
    }
}
