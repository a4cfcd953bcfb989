/*
 * Backs a list view with the given users, building each row from the userlist layout and rebinding
 * name, username and picture on every call.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.entitygson.User;

/**
 * ArrayAdapter that shows a user's full name, username and profile picture in each row.
 */
public class UserArrayAdapter extends ArrayAdapter<User> {

    /**
     * ArrayAdapter keeps the passed list, so later changes to it show after notifyDataSetChanged.
     */
    public UserArrayAdapter(Context context, List<User> users) {
        // The resource id is 0 because getView inflates its own layout.
        super(context, 0, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row. Every field is rebound below, so no stale data
        // remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.userlist, parent, false);
        }
        User user = getItem(position);

        TextView name = convertView.findViewById(R.id.profile_name);
        TextView username = convertView.findViewById(R.id.profile_username);
        ImageView profilePicture = convertView.findViewById(R.id.profile_picture);

        name.setText(user.getFull_name());
        username.setText(user.getUsername());
        // Picasso replaces any load still pending into this recycled ImageView.
        Picasso.with(getContext()).load(user.getProfile_pic_url()).into(profilePicture);

        return convertView;
    }
}
