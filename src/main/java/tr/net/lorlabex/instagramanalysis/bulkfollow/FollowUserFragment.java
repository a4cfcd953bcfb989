/*
 * Lets the user pick an account and queues the people in its follower or following list as bulk
 * operations waiting to be followed, with "followed-by" in the TARGET_LIST_TYPE argument meaning
 * followers. Selecting a result loads the list size in the background, caps it at 50000, and sets
 * the amount input and seek bar to half of it. fetchPage then pages through the list with
 * fetchUsersPage, which carries the cursor in the AccountState's username field. Each new user is
 * written to the database queue, and progress is counted until the budget, the last page or a
 * cancel request ends the run. An ApiRequestException asks the hosting activity to refresh
 * authentication and stops the run.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.api.RangeInputFilter;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.exception.ApiRequestException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;
import tr.net.lorlabex.instagramanalysis.model.ListItemState;

public class FollowUserFragment extends BulkFollowFragment {

    private String targetListType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The fragment must be created with arguments, because getArguments() is dereferenced
        // here.
        targetListType = getArguments().getString("TARGET_LIST_TYPE");
        return contentView;
    }

    @Override
    protected boolean isEligibleToFollow() {
        // The only check is that the account is not private-and-unfollowed, which is why
        // getDialogStringResId can return a single message.
        return !(selectedResult.getPrivateAccount() && !selectedResult.getFollowing());
    }

    @Override
    List<ListItemState> searchResults() {
        List<ListItemState> results = new ArrayList<>();

        try {
            InstagramApi api = new InstagramApi();

            // Any exception while reading the users ends the loop, keeps the users already added,
            // and drops the rest.
            JSONObject response = api.searchUserSuggestions(activity, currentUser, keywordInput.getText().toString(), 50, null);
            if (response != null && response.has("users")) {
                JSONArray jsonArray = response.getJSONArray("users");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject user = jsonArray.getJSONObject(i);

                    ListItemState item = new ListItemState();
                    item.setLabel(user.getString("username"));
                    item.setCaption(user.getString("full_name"));
                    item.setUserPk(user.getString("pk"));
                    // The pk is stored as both userPk and detail.
                    item.setDetail(user.getString("pk"));
                    item.setPictureUrl(user.getString("profile_pic_url"));
                    item.setPrivateAccount(user.getBoolean("is_private"));
                    if (user.has("friendship_status")) {
                        item.setFollowing(user.getJSONObject("friendship_status").getBoolean("following"));
                    }

                    results.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    @Override
    protected void onSearchResultSelected() {
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                InstagramApi api = new InstagramApi();
                JSONObject response = api.fetchUserInfo(activity, currentUser, selectedResult.getUserPk());

                if (response != null && response.has("user")) {
                    try {
                        // Any list type other than "followed-by", null included, uses
                        // following_count.
                        int count = "followed-by".equals(targetListType)
                                ? response.getJSONObject("user").getInt("follower_count")
                                : response.getJSONObject("user").getInt("following_count");
                        // With 120000 followers the limit is 50000, so the input and progress show
                        // 25000 and the filter allows 1..50000. With 7 the limit is 7 and integer
                        // halving shows 3.
                        final int limit = count > 50000 ? 50000 : count;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                amountInput.setText(String.valueOf(limit / 2));
                                // setMax must come before setProgress, since a SeekBar clamps
                                // progress to its current max.
                                amountSeekBar.setMax(limit);
                                amountSeekBar.setProgress(limit / 2);
                                amountInput.setFilters(new InputFilter[]{new RangeInputFilter(1, limit)});
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void fetchPage(Gson gson, InstagramApi api, AccountState state) {
        // A do-while, so one page is always fetched even if the budget is already reached. The
        // loop ends on verified, which also clears the cancel flag, on any exception, or when the
        // budget is spent.
        do {
            try {
                fetchUsersPage(api, selectedResult.getUserPk(), targetListType, state);
                if (state.getVerified()) {
                    preferences.setCancelBulkFollowOperations(false);
                    break;
                }
            } catch (ApiRequestException e) {
                // The activity is dereferenced only when non-null, and the cast requires it to be
                // a MaterialActivity.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MaterialActivity) activity).showAuthRefresh();
                        }
                    });
                }

                state.setActive(false);
                break;
            } catch (Exception e) {
                e.printStackTrace();
                state.setPosition(state.getPosition() + 1);
                break;
            }
        } while (state.getPosition() < maxFollowCount);
    }

    /**
     * Fetches one page of the target list. state.getUsername() holds the next_max_id cursor, which
     * becomes null when the response has none; that last page ends the run.
     */
    private AccountState fetchUsersPage(InstagramApi api, String userPk, String listType,
                                             AccountState state) throws JSONException, ApiRequestException, ParseException, RateLimitException {
        // The session check runs before every page request.
        AppUtils.ensureSession(activity, database, currentUser);

        JSONObject response = api.fetchFollowList(currentUser.getAccessString(), userPk, listType, state.getUsername());
        // If the response lacks "users", getJSONArray throws, and fetchPage's generic catch ends
        // the run.
        JSONArray jsonArray = response.getJSONArray("users");
        if (jsonArray != null) {
            // A page without next_max_id is the last one. It clears the cursor and marks the run
            // verified.
            if (response.has("next_max_id")) {
                state.setUsername(response.getString("next_max_id"));
            } else {
                state.setUsername(null);
                state.setVerified(true);
            }

            Gson gson = new GsonBuilder().create();
            InstagramUserV3[] users = gson.fromJson(jsonArray.toString(),
                    InstagramUserV3[].class);
            for (InstagramUserV3 user : users) {
                // A cancel request marks the run verified and leaves the rest of this page unread.
                if (preferences.isCancelBulkFollowOperations()) {
                    state.setVerified(true);
                    break;
                }

                // The current user's own account is skipped without taking a position, though
                // progress is still reported for it.
                if (!user.getPk().equals(currentUser.getPk())) {
                    boolean waitingForFollow = database.hasBulkOperation(currentUser.getPk(), user.getPk(), "waiting-to-be-followed");
                    boolean following = database.hasRelation(currentUser.getPk(), user.getPk(), "follows");

                    // Position counts every user considered, including users already queued or
                    // followed, so the budget is spent even on skipped users. addedCount counts only
                    // users newly added to the queue.
                    if (state.getPosition() < maxFollowCount) {
                        state.setPosition(state.getPosition() + 1);

                        if (!waitingForFollow && !following) {
                            // Users are inserted one at a time, each wrapped in a single-element
                            // list.
                            database.insertBulkOperations(
                                    currentUser.getPk(),
                                    Arrays.asList(new InstagramUserV3[]{user}),
                                    "waiting-to-be-followed",
                                    1
                            );

                            state.setAddedCount(state.getAddedCount() + 1);
                        }
                    }
                }

                notifyProgressWithTask(12, state);
            }

            // An empty page ends the run even when it came with a cursor.
            if (users.length == 0) {
                state.setVerified(true);
            }
        }

        return state;
    }

    /**
     * fetchPage is overridden with its own requests, and these four getters supply no values for
     * this class.
     */
    @Override
    Long getQueryId() {
        return null;
    }

    @Override
    String getQueryVariableName() {
        return null;
    }

    @Override
    String getTimelineKey() {
        return null;
    }

    @Override
    String getEdgeKey() {
        return null;
    }

    @Override
    int getHeaderStringResId() {
        // Reads the argument directly, so it doesn't depend on onCreateView having already set
        // targetListType.
        return "followed-by".equals(getArguments().getString("TARGET_LIST_TYPE"))
                ? R.string.followUserFollowers
                : R.string.followUserFollowings;
    }

    @Override
    int getKeywordLabelResId() {
        return R.string.user;
    }

    @Override
    protected int getDialogStringResId() {
        // Returned whatever the state, since a private-and-unfollowed account is the only reason
        // isEligibleToFollow can fail here.
        return R.string.notFollowingPrivateProfile;
    }
}
