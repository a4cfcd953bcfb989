/*
 * Base RecyclerView adapter for user lists, where an integer list type decides both where each
 * page comes from and how rows are counted. Most types read 50-row pages from the local user
 * database, paging either by keyset through paginationKey or by offset. In background mode, types
 * 24, 21 and 10 are instead fetched over the network on a worker thread; results are appended on
 * the UI thread, and nextCursor carries the server cursor between pages. Each row gets relation
 * texts and colors, a 1-based position, and a selection background from selectedItems, which is
 * keyed by adapter position. Changing the query or the order restarts paging from the first page,
 * and subclasses fill the remaining view fields through fillViewHolder.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.bulkfollow.BaseFragment;
import tr.net.lorlabex.instagramanalysis.bulkfollow.UserListFragment;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.viewholder.BaseViewHolder;

public abstract class UserListAdapter<MVH extends BaseViewHolder> extends RecyclerView.Adapter {
    protected UserListDatabase userRepository;
    private String query;
    private boolean background;
    protected Activity activity;

    protected int listType;
    protected User owner;
    /**
     * Keyset cursor for database pages: it starts at 0 or Integer.MAX_VALUE depending on type and
     * order, then moves to the primary key of the last user fetched.
     */
    private int paginationKey = 0;
    protected String ownerId;
    private boolean filterEnabled = false;
    private boolean ascending = true;
    /**
     * Cursor returned by the follow-request or blocked-list request; it starts as null, which asks
     * for the first page.
     */
    private String nextCursor = null;
    protected BaseFragment fragment;
    /**
     * Maps adapter position to true for selected rows; unselecting deletes the key, so only
     * selected positions are stored.
     */
    protected SparseBooleanArray selectedItems;
    private int sortType;


    protected List<User> users;

    /**
     * The order of steps matters. Subclass setup in initialize runs before any users exist, the
     * key is reset for the current order before the first fetch, and in background mode the
     * progress dialog is prepared before fetchUsers shows it. The owner is loaded from the local
     * database using the current user id from preferences.
     */
    public UserListAdapter(BaseFragment fragment, int listType, boolean background) {
        this.listType = listType;
        this.fragment = fragment;
        this.background = background;
        this.activity = fragment.getActivity();
        userRepository = UserListDatabase.getInstance(fragment.getActivity());
        ownerId = AppPreferences.getInstance(fragment.getActivity()).getCurrentUserId();
        owner = userRepository.getUser(ownerId);
        selectedItems =  new SparseBooleanArray();
        if (background) {
            ((UserListFragment) fragment).initProgressDialog();
        }
        initialize();
        resetPaginationKey();
        loadFirstPage();
    }

    protected void initialize() {
    }

    public boolean canSearch(){
        // List type 8 is the only type for which searching is refused.
        return listType != 8;
    }

    public void loadFirstPage() {
        // In background mode this assigns an empty list, and the worker thread started by
        // fetchUsers appends the real rows to it later.
        users = fetchUsers(0, 50);
    }

    public void resetPaginationKey() {
        // Types 6, 8, 14, 15 and 18 start at 0 when ascending and at Integer.MAX_VALUE when
        // descending; every other type does the reverse. For example, type 7 in ascending order
        // starts at Integer.MAX_VALUE, while type 6 starts at 0.
        paginationKey = (listType == 6
                || listType == 8
                || listType == 14
                || listType == 15
                || listType == 18) ?
                (ascending ? 0 : Integer.MAX_VALUE) :
                (ascending ? Integer.MAX_VALUE : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast: the subclass must create holders of its own MVH type for bindItem to
        // work.
        bindItem((MVH) holder, position);
    }

    public void bindItem(MVH holder, int position) {
        // Any exception during binding is printed and swallowed, so a faulty row is left partly
        // bound instead of crashing the list.
        try {
            bindClickListener(holder);
            final User user = getUser(position);
            bindOutgoingColor(holder, user);
            bindIncomingColor(holder, user);
            bindRelationText(holder, user);
            // Positions are shown 1-based, so adapter position 0 displays 1.
            final String positionStr = "" + (position + 1);
            if (holder.getPositionText() != null) {
                holder.getPositionText().setText(positionStr);
            }
            fillViewHolder(holder, position);
            // The background is set in both branches because holders are recycled, and a row
            // reused from a selected position would otherwise keep the highlight.
            if (selectedItems.get(position, false)) {
                holder.itemView.setBackgroundColor(AppUtils.getColor(fragment.getActivity(), R.color.selectionRowBackground));
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void bindRelationText(MVH holder, User user) {
        //Incoming
        String relationText = "";
        // A null or unmatched incoming relation leaves the incoming text empty.
        User.RelationStatus relationStatus = user.getIncomingRelation();
        if (relationStatus != null) {
            if (relationStatus == User.RelationStatus.FOlLOWED_BY) {
                relationText = fragment.getString(R.string.youFollowedBy);
            } else if (relationStatus == User.RelationStatus.NOT_FOlLOWED_BY) {
                relationText = fragment.getString(R.string.youNotFollowedBy);
            } else if (relationStatus == User.RelationStatus.BLOCKED) {
                relationText = fragment.getString(R.string.youAreBlocked);
            }
        }

        holder.getIncomingText().setText(relationText);

        //Outgoing
        relationText = "";
        final User.RelationStatus incomingStatus = relationStatus;
        relationStatus = user.getOutgoingRelation();
        // the outgoing text is only filled when the incoming relation is known
        if (incomingStatus != null) {
            if (relationStatus == User.RelationStatus.FOLLOWS) {
                relationText = fragment.getString(R.string.youFollow);
            } else if (relationStatus == User.RelationStatus.NOT_FOLLOWS) {
                relationText = fragment.getString(R.string.youNotFollow);
            } else if (relationStatus == User.RelationStatus.YOU_BLOCKED) {
                relationText = fragment.getString(R.string.youBlocked);
            }
        }

        holder.getOutgoingText().setText(relationText);
    }

    private void bindOutgoingColor(MVH holder, User user) {
        // Red text is the default, covering null and NOT_FOLLOWS; FOLLOWS turns green and
        // YOU_BLOCKED uses plain red.
        int color = AppUtils.getColor(fragment.getActivity(), R.color.red_text);
        if (user.getOutgoingRelation() == User.RelationStatus.FOLLOWS) {
            color = AppUtils.getColor(fragment.getActivity(), R.color.greenup);
        } else if (user.getOutgoingRelation() == User.RelationStatus.YOU_BLOCKED) {
            color = Color.RED;
        }

        holder.getOutgoingText().setTextColor(color);
    }

    private void bindIncomingColor(MVH holder, User user) {
        // Same color rule as the outgoing text, but for FOlLOWED_BY and BLOCKED.
        int color = AppUtils.getColor(fragment.getActivity(), R.color.red_text);
        if (user.getIncomingRelation() == User.RelationStatus.FOlLOWED_BY) {
            color = AppUtils.getColor(fragment.getActivity(), R.color.greenup);
        } else if (user.getIncomingRelation() == User.RelationStatus.BLOCKED) {
            color = Color.RED;
        }

        holder.getIncomingText().setTextColor(color);
    }


    public void appendPage(int page, int pageSize) {
        // && binds tighter than ||, so outside background mode a page is always requested. In
        // background mode, a page is requested only when the type is not 24 and a cursor from the
        // previous response is held. Background fetches return an empty list here, and their rows
        // arrive through the worker thread.
        if (!background || listType != 24 && nextCursor != null) {
            // The requested size is fixed at 50 rows per page.
            List<User> pageUsers = fetchUsers(page, 50);
            if (pageUsers.size() > 0) {
                int start = getItemCount();
                users.addAll(pageUsers);
                // The insertion starts at the old item count, so only the new rows are announced
                // to the view.
                notifyItemRangeInserted(start, pageUsers.size());
            }
        }
    }

    /**
     * Flipping the order changes where pagination starts, so the key is reset and the list is
     * reloaded from the first page, without the selection.
     */
    public void toggleOrder() {
        ascending = !ascending;
        resetPaginationKey();
        selectedItems.clear();
        users.clear();
        loadFirstPage();
        notifyDataSetChanged();
    }

    protected List<User> fetchUsers(final int page, final int pageSize) {
        List<User> retVal = new ArrayList<>();
        // In background mode the local list stays empty and is returned at once; the
        // updatePaginationKey call after this branch then leaves the key unchanged.
        if (background) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((UserListFragment) fragment).showProgressDialog();
                        }
                    });
                    try {
                        final List<User> fetched = new ArrayList<>();
                        // Only types 24, 21 and 10 have network sources; any other type in
                        // background mode appends nothing.
                        if (listType == 24) {
                            fetched.addAll(fetchSuggestedUsers());
                        } else if (listType == 21) {
                            fetched.addAll(fetchFollowRequestUsers());
                        } else if (listType == 10) {
                            fetched.addAll(fetchBlockedUsers());
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This runs on the UI thread, so users is only changed where the
                                // RecyclerView reads it.
                                int start = getItemCount();
                                users.addAll(fetched);
                                notifyItemRangeInserted(start, fetched.size());
                                updatePaginationKey(fetched);
                                ((UserListFragment) fragment).hideProgressDialog();
                            }
                        });
                    } catch (Exception ex) {
                        // On failure only the dialog is hidden, and no rows are added for this
                        // page.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((UserListFragment) fragment).hideProgressDialog();

                            }
                        });
                    }
                }
            }).start();
        } else {
            // Types 5, 4 and 18 page by offset, computed as page times page size; for example,
            // page 2 of 50 gives offset 100. The other database types page by paginationKey. Type
            // 10, and types 24 and 21 outside their network branch, return an empty list here.
            if (listType == 6) {
                retVal = userRepository.getCandidateUsers(ownerId, paginationKey, 50, ascending, query);
            } else if (listType == 5) {
                retVal = userRepository.getUsers(ownerId, "FANS", page * pageSize, 50, ascending, query );
            } else if (listType == 4) {
                retVal = userRepository.getUsers(ownerId, "NOT_FOLLOWED_BY", page * pageSize, 50, ascending, query  );
            }  else if (listType == 1) {
                retVal = queryUsers(ownerId, "followed-by", 1);
            } else if (listType == 0) {
                retVal = queryUsers(ownerId, "follows", 1);
            } else if (listType == 3) {
                retVal = queryUsers(ownerId, "followed-by", 0);
            } else if (listType == 2) {
                retVal = queryUsers(ownerId, "follows", 0);
            } else if (listType == 8) {
                retVal = userRepository.loadUsers(ownerId, paginationKey, 50, filterEnabled, true, sortType, 3, query );
            } else if (listType == 7) {
                retVal = userRepository.getUsersAll(ownerId, "block", 1, paginationKey, 50, query, true, ascending);
            } else if (listType == 9) {
                retVal = userRepository.getUsersAll(ownerId, "closed", 1, paginationKey, 50, query, true, ascending);
            } else if (listType == 11) {
                retVal = userRepository.getUsersAll(ownerId, "white-list", 1, paginationKey, 50, query, true, ascending);
            } else if (listType == 12) {
                retVal = userRepository.getUsersAll(ownerId, "auto-unfollowed", 1, paginationKey, 50, query, true, ascending);
            } else if (listType == 13) {
                retVal = userRepository.getUsersAll(ownerId, "waiting-to-be-unfollowed", 1, paginationKey, 50, query, true, ascending);
            } else if (listType == 19) {
                retVal = userRepository.getUsersAll(ownerId, "waiting-to-be-blocked", 1, paginationKey, 50, query, true, ascending);
            } else if (listType == 20) {
                retVal = userRepository.getUsersAll(ownerId, "waiting-to-be-unblocked", 1, paginationKey, 50, query, true, ascending);
            } else if (listType == 14) {
                retVal = userRepository.getFollowUsers(ownerId, "follows", paginationKey, 50, query, true);
            } else if (listType == 15) {
                retVal = userRepository.getFollowUsers(ownerId, "followed-by", paginationKey, 50, query, true);
            } else if (listType == 16) {
                retVal = userRepository.getUserList(ownerId, "waiting-to-be-followed", paginationKey, 50, false, query, true, ascending);
            } else if (listType == 17) {
                retVal = queryUsers(ownerId, "to-be-liked", 1);
            } else if (listType == 18) {
                retVal = userRepository.getActivityUsers(ownerId, page * 50, 50, ascending, filterEnabled, sortType, query);
            } else if (listType == 21) {
                retVal = userRepository.getUsersAll(ownerId, "unanswereds", 1, paginationKey, 50, query, true, ascending);
            } else if (listType == 22) {
                retVal = userRepository.getUsersAll(ownerId, "rejecteds", 1, paginationKey, 50, query, true, ascending);
            } else if (listType == 23) {
                retVal = userRepository.getUsersAll(ownerId, "black", 1, paginationKey, 50, query, true, ascending);
            }
        }
        // After a database fetch, the key moves past the last row returned, so the next call
        // continues from there.
        updatePaginationKey(retVal);
        return retVal;
    }

    private List<User> fetchSuggestedUsers() {
        List<User> retVal = new ArrayList<>();
        try {
            Gson gson = new GsonBuilder().create();
            // A null query is sent as an empty search string, with up to 100 suggestions
            // requested.
            JSONObject data = new InstagramApi().searchUserSuggestions(activity, owner, query != null ? query : "", 100, null);
            if (data != null && data.has("users")) {
                JSONArray sugUsers = data.getJSONArray("users");
                for (int i = 0; i < sugUsers.length(); i++) {
                    JSONObject sugUser = sugUsers.getJSONObject(i);
                    User jUser = gson.fromJson(sugUser.toString(), User.class);
                    // The outgoing relation comes from the server's following flag, and the
                    // incoming relation from the local database's followed-by record. Entries
                    // without friendship_status keep whatever relations Gson parsed.
                    if (sugUser.has("friendship_status")) {
                        boolean following = sugUser.getJSONObject("friendship_status").getBoolean("following");
                        jUser.setOutgoingRelation(following ? User.RelationStatus.FOLLOWS : User.RelationStatus.NOT_FOLLOWS);
                        jUser.setIncomingRelation(userRepository.hasRelation(ownerId, jUser.getPk(), "followed-by") ?
                                User.RelationStatus.FOlLOWED_BY :
                                User.RelationStatus.NOT_FOlLOWED_BY);
                    }
                    retVal.add(jUser);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;

    }

    /**
     * Each request's text is looked up with a separate user search, and only a user whose username
     * equals that text exactly is kept. Requests without such a match are dropped, so a page can
     * hold fewer users than requests.
     */
    private List<User> fetchFollowRequestUsers() {
        List<User> retVal = new ArrayList<>();
        try {
            Gson gson = new GsonBuilder().create();
            InstagramApi instagramApi = new InstagramApi();
            // A null nextCursor requests the first page of follow requests.
            JSONObject requestData = instagramApi.fetchFollowRequests(owner, nextCursor);
            if (requestData != null) {
                if (requestData.has("data")
                        && requestData.getJSONObject("data").has("data")) {
                        // With no cursor in the response, nextCursor becomes null, and appendPage
                        // then stops requesting further background pages.
                        if (requestData.getJSONObject("data").has("cursor")) {
                            nextCursor = requestData.getJSONObject("data").getString("cursor");
                        } else {
                            nextCursor = null;
                        }
                        JSONArray requests = requestData.getJSONObject("data").getJSONArray(
                                "data");
                        for (int i = 0; i < requests.length(); i++) {
                            JSONObject request = requests.getJSONObject(i);
                            JSONObject requestUser = null;
                            String text = request.getString("text");
                            JSONObject searchResult = instagramApi.searchUsers(activity, owner, text);
                            if (searchResult != null && searchResult.has("users")){
                                JSONArray users = searchResult.getJSONArray("users");
                                for (int j = 0; j < users.length(); j++) {
                                    JSONObject user = users.getJSONObject(j);
                                    if (text.equals(user.getString("username"))){
                                        requestUser = user;
                                        break;
                                    }
                                }
                            }
                            if (requestUser != null) {
                                User jUser = gson.fromJson(requestUser.toString(), User.class);
                                if (requestUser.has("friendship_status")) {
                                    boolean following = requestUser.getJSONObject("friendship_status").getBoolean("following");
                                    jUser.setOutgoingRelation(following ? User.RelationStatus.FOLLOWS : User.RelationStatus.NOT_FOLLOWS);
                                    jUser.setIncomingRelation(userRepository.hasRelation(ownerId, jUser.getPk(), "followed-by") ?
                                            User.RelationStatus.FOlLOWED_BY : User.RelationStatus.NOT_FOlLOWED_BY);
                                }
                                retVal.add(jUser);
                            }
                        }
                    }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Follows the same cursor rule as fetchFollowRequestUsers, using next_max_id. Each entry's
     * fields are read directly, so an entry missing any of the four required keys throws, ending
     * the loop. Users built before that point are still returned.
     */
    private List<User> fetchBlockedUsers() {
        List<User> retVal = new ArrayList<>();
        try {
            Gson gson = new GsonBuilder().create();
            InstagramApi instagramApi = new InstagramApi();
            JSONObject blockData = instagramApi.fetchBlockedUsers(activity, owner, nextCursor);
            if (blockData != null) {
                if (blockData.has("blocked_list")) {
                    if (blockData.has("next_max_id")) {
                        nextCursor = blockData.getString("next_max_id");
                    } else {
                        nextCursor = null;
                    }
                    JSONArray blockedList = blockData.getJSONArray("blocked_list");
                    for (int i = 0; i < blockedList.length(); i++) {
                        JSONObject blockedUser = blockedList.getJSONObject(i);
                        if (blockedUser != null) {
                            User jUser = new User();
                            jUser.setPk(blockedUser.getString("user_id"));
                            jUser.setUsername(blockedUser.getString("username"));
                            jUser.setFull_name(blockedUser.getString("full_name"));
                            jUser.setProfile_pic_url(blockedUser.getString("profile_pic_url"));
                            if (blockedUser.has("block_at")) {
                                Calendar userCreationDate = Calendar.getInstance();
                                // block_at is in seconds and is multiplied by 1000 to get
                                // milliseconds; for example, 1,500 becomes 1,500,000.
                                userCreationDate.setTimeInMillis(blockedUser.getLong("block_at") * 1000l);
                                jUser.setCreationDate(userCreationDate.getTime());
                            }
                            if (blockedUser.has("friendship_status")) {
                                boolean following = blockedUser.getJSONObject("friendship_status").getBoolean("following");
                                jUser.setOutgoingRelation(following ? User.RelationStatus.FOLLOWS : User.RelationStatus.NOT_FOLLOWS);
                                jUser.setIncomingRelation(userRepository.hasRelation(ownerId, jUser.getPk(), "followed-by") ?
                                        User.RelationStatus.FOlLOWED_BY : User.RelationStatus.NOT_FOlLOWED_BY);
                            }
                            retVal.add(jUser);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Counts across the full key or offset range, from 0 to Integer.MAX_VALUE, using the current
     * query and filters. Types 10 and 24, fetched from Instagram, have no branch and count as 0.
     */
    public int countItems() {
        int count = 0;
        if (listType == 6) {
            // The start bound is the same one resetPaginationKey gives type 6: 0 when ascending
            // and Integer.MAX_VALUE when descending.
            count = userRepository.countActivityUsers(ownerId, ascending ? 0 : Integer.MAX_VALUE, Integer.MAX_VALUE, ascending, query);
        } else if (listType == 5) {
            count = userRepository.countUsers(ownerId, "FANS", 0, Integer.MAX_VALUE, ascending, query);
        } else if (listType == 4) {
            count = userRepository.countUsers(ownerId, "NOT_FOLLOWED_BY", 0, Integer.MAX_VALUE, ascending, query);
        } else if (listType == 1) {
            count = userRepository.countFilteredList(ownerId, "followed-by", 1, query);
        } else if (listType == 0) {
            count = userRepository.countFilteredList(ownerId, "follows", 1, query);
        } else if (listType == 3) {
            count = userRepository.countFilteredList(ownerId, "followed-by", 0, query);
        } else if (listType == 2) {
            count = userRepository.countFilteredList(ownerId, "follows", 0, query);
        } else if (listType == 8) {
            count = userRepository.countUsers(ownerId, query, filterEnabled, true, true, sortType, 3);
        } else if (listType == 11) {
            count = userRepository.countFilteredList(ownerId, "white-list", 1, query);
        } else if (listType == 13) {
            count = userRepository.countFilteredList(ownerId, "waiting-to-be-unfollowed", 1, query);
        } else if (listType == 12) {
            count = userRepository.countFilteredList(ownerId, "auto-unfollowed", 1, query);
        } else if (listType == 9) {
            count = userRepository.countFilteredList(ownerId, "closed", 1, query);
        } else if (listType == 7) {
            count = userRepository.countFilteredList(ownerId, "block", 1, query);
        } else if (listType == 19) {
            count = userRepository.countFilteredList(ownerId, "waiting-to-be-blocked", 1, query);
        } else if (listType == 20) {
            count = userRepository.countFilteredList(ownerId, "waiting-to-be-unblocked", 1, query);
        } else if (listType == 16) {
            count = userRepository.countUsers(ownerId, ascending, query);
        } else if (listType == 14) {
            count = userRepository.countFollowUsers(ownerId, "follows", 0, Integer.MAX_VALUE, query);
        } else if (listType == 15) {
            count = userRepository.countFollowUsers(ownerId, "followed-by", 0, Integer.MAX_VALUE, query);
        } else if (listType == 18) {
            count = userRepository.countActivityRows(ownerId, 0, Integer.MAX_VALUE, ascending, filterEnabled, sortType, query);
        } else if (listType == 21) {
            count = userRepository.countFilteredList(ownerId, "unanswereds", 1, query);
        } else if (listType == 22) {
            count = userRepository.countFilteredList(ownerId, "rejecteds", 1, query);
        } else if (listType == 23) {
            count = userRepository.countFilteredList(ownerId, "black", 1, query);
        } else if (listType == 17) {
            count = userRepository.countFilteredList(ownerId, "to-be-liked", 1, query);
        }
        return count;
    }

    private List<User> queryUsers(String ownerId, String relationship, int outgoing) {
        // Shared keyset query for relationship lists. outgoing 1 or 0 selects which side of the
        // relationship is listed, and paginationKey continues from the previous page.
        return userRepository.getUsersAll(ownerId, relationship, outgoing, paginationKey, 50, query, true, ascending);
    }

    private void updatePaginationKey(List<User> pageUsers) {
        // An empty page leaves the key unchanged, so the next fetch starts from the same point. A
        // page whose last user has primary key 120 makes 120 the next key.
        int size = pageUsers.size();
        if (size > 0) {
            paginationKey = pageUsers.get(size - 1).getPrimaryKey();
        }
    }

    /**
     * The position is read from the holder at click time, not captured when the row is bound, so
     * it stays right after a row above is removed.
     */
    protected void bindClickListener(final MVH holder) {
        holder.setOnItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView) {
                fragment.onItemClick(itemView, holder.getAdapterPosition());
            }
        });
    }

    protected void showToast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG)
                        .show();
            }
        });

    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<Integer> getSelectedPositions() {
        List<Integer> items =
                new ArrayList<>(selectedItems.size());
        // SparseBooleanArray keeps its keys sorted, so positions come back in ascending order.
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    public void removeItem(int position){
        users.remove(position);
        notifyItemRemoved(position);
    }

    public User getUser(int position) {
        return users.get(position);
    }

    @Override
    public int getItemCount() {
        // Returns 0 while users is still null, before the first page has been assigned.
        return users != null ? users.size() : 0;
    }

    protected abstract void fillViewHolder(MVH holder, final int position);

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        // Only the toggled row is rebound, which updates its background in bindItem.
        notifyItemChanged(position);
    }

    public String getQuery() {
        return query;
    }

    /**
     * Changing the query restarts pagination and replaces the whole list, so the selection (by
     * position) is cleared.
     */
    public void setQuery(String query) {
        this.query = query;
        resetPaginationKey();
        selectedItems.clear();
        // In background mode this swaps in an empty list that the worker thread fills later.
        users = fetchUsers(0, 50);
        notifyDataSetChanged();
    }

    public int getListType(){
        return listType;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        // This only stores the flag; rows are not refetched until a later fetch such as setQuery,
        // toggleOrder or appendPage reads it.
        this.filterEnabled = filterEnabled;
    }

    public boolean isAscending() {
        return ascending;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        // Like the filter flag, this is read only by the next fetch or count, for types 8 and 18.
        this.sortType = sortType;
    }
}
