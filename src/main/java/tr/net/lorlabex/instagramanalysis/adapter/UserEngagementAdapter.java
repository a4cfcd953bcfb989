/*
 * Lists users with their like and comment totals for one engagement tab, paging 50 rows at a time
 * from userRepository.loadUsersWithTotals. The listType value decides what is shown. Type 0 shows
 * the total, likes and comments, type 1 shows likes only, and type 2 shows comments only; views
 * are hidden when holders are created and filled to match when they are bound. initialize records
 * whether the last engagement run finished and resets the sort type. The reversed flag, the
 * completeness flag, the filter flag and the sort type are all passed to every fetch, and reload
 * rebuilds the list from the first page.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.bulkfollow.BaseFragment;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.listener.ProfileClickListener;
import tr.net.lorlabex.instagramanalysis.viewholder.BaseViewHolder;
import tr.net.lorlabex.instagramanalysis.viewholder.UserEngagementViewHolder;

public class UserEngagementAdapter extends UserListAdapter<BaseViewHolder> {

    /**
     * True only when the owner's engagement record has a last success time. It is sent to the
     * repository on every fetch.
     */
    private boolean isComplete;
    /**
     * Sort direction passed to the repository. It only takes effect after reload.
     */
    private boolean reversed = false;

    @Override
    protected void fillViewHolder(BaseViewHolder holder, int position) {
        // This cast holds because onCreateViewHolder always builds a UserEngagementViewHolder.
        bindUserEngagement((UserEngagementViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEngagementViewHolder(parent,viewType);
    }

    public UserEngagementAdapter(BaseFragment fragment, int type){
        super(fragment,type,false);
    }

    @Override
    protected void initialize() {
        // Sets the completeness flag before the sort type is reset, and shows a toast when the
        // data is only partial.
        checkEngagementAvailability(fragment);
        setSortType(0);
    }

    private void checkEngagementAvailability(BaseFragment fragment) {
        if(userRepository.getEngagement(ownerId).getLastSuccessTime()==null){
            showToast(fragment.getString(R.string.userEngagementPartiallyCalculated));
            isComplete=false;
        }else{
            isComplete=true;
        }
    }

    public UserEngagementViewHolder createEngagementViewHolder(ViewGroup parent, int viewType) {
        // Passes the parent so its layout params apply, with attachToRoot false because
        // RecyclerView attaches the row itself.
        View createdView = LayoutInflater.from(activity).inflate(R.layout.user_engagement_row,parent,false);
        UserEngagementViewHolder viewHolder = new UserEngagementViewHolder(createdView);

        LinearLayout llLikes = createdView.findViewById(R.id.llUserEngLikes);
        LinearLayout llComments = createdView.findViewById(R.id.llUserEngComments);
        TextView tvTotalEngagement  = createdView.findViewById(R.id.tvUserEngTotal);

        // 1 shows likes only, 2 shows comments only
        if(listType==1){
            llComments.setVisibility(View.GONE);
            tvTotalEngagement.setVisibility(View.GONE);
        }else if(listType==2){
            llLikes.setVisibility(View.GONE);
            tvTotalEngagement.setVisibility(View.GONE);
        }

        return viewHolder;
    }




    protected void bindUserEngagement(UserEngagementViewHolder engagementViewHolder, int position) {
        User user = users.get(position);

        // Holders are recycled, so when there is no URL the image and the click listener are
        // cleared. Without this, the previous user's picture and profile link would stay on the
        // row.
        if(user.getProfile_pic_url()!=null && !user.getProfile_pic_url().isEmpty()) {
            Picasso.with(activity).load(user.getProfile_pic_url()).into(engagementViewHolder.getProfileImage());
            engagementViewHolder.getProfileImage().setOnClickListener(new ProfileClickListener(activity,user.getUsername()));
        }else{
            engagementViewHolder.getProfileImage().setImageResource(android.R.color.transparent);

            engagementViewHolder.getProfileImage().setOnClickListener(null);

        }

        engagementViewHolder.getFullName().setText(user.getFull_name());
        engagementViewHolder.getUsername().setText(user.getUsername());

        // Type 0 fills all three texts, type 1 fills likes only, and any other type fills comments
        // only. These match the views left visible in createEngagementViewHolder.
        if(listType==0){
            engagementViewHolder.getTotal().setText(activity.getString(R.string.totalLikesComment,user.getTotalLikesAndComments()));
            engagementViewHolder.getLikes().setText(activity.getString(R.string.likesFormatted,user.getTotalLikes()));
            engagementViewHolder.getComments().setText(activity.getString(R.string.commentsFormatted,user.getTotalComments()));
        }else if(listType==1){
            engagementViewHolder.getLikes().setText(activity.getString(R.string.likesFormatted,user.getTotalLikes()));
        }else{
            engagementViewHolder.getComments().setText(activity.getString(R.string.commentsFormatted,user.getTotalComments()));
        }
    }

    public void reload() {
        // Replaces the list with page 0, dropping any pages appended by scrolling.
        users = fetchUsers(0,50);
    }

    @Override
    protected List<User> fetchUsers(int page, int limit) {
        // The offset and row count are fixed at 50 and do not use the limit argument. For example,
        // page 2 starts at row 100.
        return userRepository.loadUsersWithTotals(ownerId,page*50,50,listType,reversed,isComplete,isFilterEnabled(),getSortType());
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reverse){
        this.reversed = reverse;
    }

    @Override
    public boolean canSearch() {
        return false;
    }
}
