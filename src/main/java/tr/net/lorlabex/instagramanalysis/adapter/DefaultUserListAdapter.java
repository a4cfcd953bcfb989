/*
 * Turns the superclass's users list into rows. onCreateViewHolder always builds a
 * UserListViewHolder from new_user_list_row, and fillViewHolder casts back to it to bind the user
 * at that position. The superclass supplies users, activity and listType; this class adds only the
 * context and inflater that setUp stores.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.bulkfollow.BaseFragment;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.listener.ProfileClickListener;
import tr.net.lorlabex.instagramanalysis.viewholder.BaseViewHolder;
import tr.net.lorlabex.instagramanalysis.viewholder.UserListViewHolder;

/**
 * User rows with profile picture, names, white-list icon and date.
 */
public class DefaultUserListAdapter extends UserListAdapter<BaseViewHolder>{
    private Context activityContext;
    private LayoutInflater inflater;
    private boolean isSelectable;

    @Override
    protected void fillViewHolder(BaseViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder makes only UserListViewHolder, whatever the
        // viewType.
        bindUserRow((UserListViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUserListViewHolder(parent,viewType);
    }

    public DefaultUserListAdapter(BaseFragment fragment, boolean isSelectable, int type, boolean background){
        super(fragment,type,background);
        // Runs after the super constructor, so the fields it sets are still unset during that
        // constructor.
        setUp(fragment.getActivity(),isSelectable);
    }

    private void setUp(Context context, boolean isSelectable) {
        this.activityContext = context;
        this.inflater = LayoutInflater.from(context);
        this.isSelectable = isSelectable;
    }

    public UserListViewHolder createUserListViewHolder(ViewGroup parent, int viewType) {
        return new UserListViewHolder(inflateRow(parent));
    }

    protected View inflateRow(ViewGroup parent) {
        return inflater.inflate(R.layout.new_user_list_row,parent, false);
    }

    protected void bindUserRow(UserListViewHolder userHolder, int position) {
        User user = users.get(position);
        // A new listener on every bind, so a recycled row opens the profile of the user it now
        // shows.
        userHolder.getProfileImage().setOnClickListener(new ProfileClickListener(activity,user.getUsername()));
        // Picasso cancels an earlier load into the same ImageView, so a recycled row does not end
        // up with the previous user's picture.
        Picasso.with(activityContext).load(user.getProfile_pic_url()).into(userHolder.getProfileImage());
        userHolder.getFullName().setText(user.getFull_name());
        userHolder.getUsername().setText(user.getUsername());

        // The icon is cleared explicitly because holders are recycled.
        if(user.isInWhiteList()) userHolder.getWhiteListIcon().setImageResource(R.drawable.white_list);
        else userHolder.getWhiteListIcon().setImageBitmap(null);

        // Date and time both come from the creation date. Type 18 then replaces the date with the
        // last post date, while the time keeps the creation time.
        userHolder.getDate().setText(AppUtils.formatDate(user.getCreationDate(),"yyyy-MM-dd"));

        // The two-argument formatDate uses the device's time zone. A null creation date gives
        // null, which leaves the TextView empty.
        userHolder.getTime().setText(AppUtils.formatDate(user.getCreationDate(),"HH:mm:ss"));

        if(listType == 18){
            // The one-argument formatDate is used here, so this date is in UTC and in the full
            // stored form, time included.
            userHolder.getDate().setText(AppUtils.formatDate(user.getLastPostDate()));
        }
    }
}
