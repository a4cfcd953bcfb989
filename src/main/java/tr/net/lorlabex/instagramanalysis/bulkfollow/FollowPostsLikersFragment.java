/*
 * Lets the user pick one account, then walks that account's posts in feed order and follows likers
 * of the posts whose 1-based position lies between a minimum and a maximum. The min/max pair is
 * kept in step between two number inputs and two seek bars. Typed values are clamped to
 * 1..mediaCount, which onSearchResultSelected loads on a background thread and pushes to the UI
 * thread as seek bar maxima and input filters. fetchPage pages through the posts, from a web
 * GraphQL query or the feed endpoint as remote config decides on each page, and hands each
 * in-range post to processMediaItem. It stops at the max position, when no cursor is left, or when
 * the follow budget is spent. On the shortcode path, likers are paged with the shared
 * AccountState's username field as the cursor.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.adapter.SearchResultAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.api.RangeInputFilter;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;
import tr.net.lorlabex.instagramanalysis.model.ListItemState;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;

public class FollowPostsLikersFragment extends BulkFollowFragment {
    /**
     * Inclusive 1-based post positions that bound which posts fetchPage uses. isEligibleToFollow
     * refuses to start when min exceeds max.
     */
    protected int minPostsCount;
    protected int maxPostsCount;

    /**
     * Stays 0 until onSearchResultSelected loads the selected user. Until then, any typed amount falls
     * outside the range and is reset.
     */
    protected int mediaCount; // media count of the selected user

    /**
     * Each input mirrors its seek bar. Every update writes to the other side only when the values
     * differ, which keeps the two listeners from calling each other without end.
     */
    protected CustomEditText minPostsInput;
    protected CustomEditText maxPostsInput;
    protected SeekBar minPostsSeekBar;
    protected SeekBar maxPostsSeekBar;

    /**
     * Built in bindViews over the base class's results list and returned by getResultsList and
     * getResultsAdapter.
     */
    private ListView userListView;
    private SearchResultAdapter userListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the shared layout, so every findViewById below depends on this
        // call coming first.
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        final TextView subTitle = contentView.findViewById(R.id.tvFollowDescription);
        subTitle.setVisibility(View.VISIBLE);
        subTitle.setText(getString(getSubtitleRes()));

        // Reveals the posts range controls that the shared layout holds.
        contentView.findViewById(R.id.llPostsLayout).setVisibility(View.VISIBLE);

        minPostsInput = contentView.findViewById(R.id.etPostsMin);
        maxPostsInput = contentView.findViewById(R.id.etPostsMax);
        minPostsSeekBar = contentView.findViewById(R.id.sbPostsAmountMin);
        maxPostsSeekBar = contentView.findViewById(R.id.sbPostsAmountMax);

        minPostsInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        maxPostsInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Routes CustomEditText events back to onCustomEditTextEvent below, which commits the
        // posts values.
        minPostsInput.setCustomDelegate(this);
        maxPostsInput.setCustomDelegate(this);


        // Must run after the four views above are bound, because the listeners dereference them.
        setupPostsRangeListeners();
        return contentView;
    }

    private void setupPostsRangeListeners() {
        // Typed text is committed both on an editor action and when the field loses focus.
        // Returning false leaves the action unconsumed, so the default editor handling still runs.
        minPostsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                applyMinPosts(parseAmount(minPostsInput));
                return false;
            }
        });

        minPostsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    applyMinPosts(parseAmount(minPostsInput));
                }
            }
        });

        maxPostsInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                applyMaxPosts(parseAmount(maxPostsInput));
                return false;
            }
        });

        maxPostsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    applyMaxPosts(parseAmount(maxPostsInput));
                }
            }
        });

        // onProgressChanged ignores fromUser, so setProgress calls made from applyMaxPosts also
        // land here. applyMaxPostsFromSeekBar then rewrites the text only if it differs.
        maxPostsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyMaxPostsFromSeekBar(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        minPostsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                applyMinPostsFromSeekBar(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Any amount outside 1..mediaCount resets the minimum to 1 and rewrites the input. With
     * mediaCount 30, typing 45 gives minPostsCount 1, text "1" and seek bar progress 1, while
     * typing 12 is kept as is. With mediaCount 0 every amount resets, so the minimum becomes 1
     * while the maximum is 0, and isEligibleToFollow fails.
     */
    private void applyMinPosts(int amount) {
        if (amount == 0 || amount < 1 || amount > mediaCount) {
            minPostsCount = 1;
            minPostsInput.setText(String.valueOf(minPostsCount));
        } else {
            minPostsCount = amount;
        }

        // Skipping an unchanged progress avoids a needless round trip through the seek bar
        // listener.
        if (minPostsCount != minPostsSeekBar.getProgress()) {
            minPostsSeekBar.setProgress(minPostsCount);
        }
    }

    /**
     * Takes the progress without a range check. Its bounds come only from the seek bar's own
     * range, whose max onSearchResultSelected sets to mediaCount.
     */
    private void applyMinPostsFromSeekBar(int amount) {
        minPostsCount = amount;
        if (parseAmount(minPostsInput) != amount) minPostsInput.setText(String.valueOf(minPostsCount));
    }

    /**
     * An out-of-range amount resets the maximum to mediaCount, the whole post list. With
     * mediaCount 30, typing 0 or 31 gives 30.
     */
    private void applyMaxPosts(int amount) {
        if (amount == 0 || amount < 1 || amount > mediaCount) {
            maxPostsCount = mediaCount;
            maxPostsInput.setText(String.valueOf(maxPostsCount));
        } else {
            maxPostsCount = amount;
        }

        if (maxPostsCount != maxPostsSeekBar.getProgress()) {
            maxPostsSeekBar.setProgress(maxPostsCount);
        }
    }

    private void applyMaxPostsFromSeekBar(int amount) {
        maxPostsCount = amount;
        if (parseAmount(maxPostsInput) != amount) maxPostsInput.setText(String.valueOf(maxPostsCount));
    }

    /**
     * The base class handles the event first. Only the two posts inputs are committed here, and
     * any other edit text goes to the base handling alone.
     */
    @Override
    public void onCustomEditTextEvent(CustomEditText editText) {
        super.onCustomEditTextEvent(editText);
        if (editText == minPostsInput) {
            applyMinPosts(parseAmount(editText));
        } else if (editText == maxPostsInput) {
            applyMaxPosts(parseAmount(editText));
        }
    }

    @Override
    protected void bindViews(View contentView) {
        super.bindViews(contentView);

        userListView = contentView.findViewById(R.id.lvUserSearchResults);
        userListAdapter = new SearchResultAdapter(getActivity(), results);
        userListView.setAdapter(userListAdapter);
        AppUtils.setupListView(userListView);
    }

    @Override
    protected ListView getResultsList() {
        return userListView;
    }

    @Override
    protected BaseAdapter getResultsAdapter() {
        return userListAdapter;
    }

    /**
     * Three conditions: the account is not private-and-unfollowed, min is not above max, and the
     * selected user has no "black" history entry for the current account. getDialogStringResId
     * tests the same conditions in the same order, so the two must be changed together.
     */
    @Override
    protected boolean isEligibleToFollow() {
        return !(selectedResult.getPrivateAccount() && !selectedResult.getFollowing())
                && minPostsCount <= maxPostsCount
                && !database.hasHistoryEntry(currentUser.getPk(), selectedResult.getUserPk(), "black");
    }

    @Override
    public int getKeywordLabelResId() {
        return R.string.user;
    }

    @Override
    protected int getDialogStringResId() {
        // The first failing condition picks the message. -1 means none failed, matching a true
        // isEligibleToFollow.
        return selectedResult.getPrivateAccount() && !selectedResult.getFollowing()
                ? R.string.notFollowingPrivateProfile
                : minPostsCount > maxPostsCount
                ? R.string.usersPostShouldBeGreaterThanMin
                : database.hasHistoryEntry(currentUser.getPk(), selectedResult.getUserPk(), "black")
                ? R.string.selectedUserInBlackList
                : -1;
    }

    @Override
    protected void onSearchResultSelected() {
        // The progress bar is shown here and hidden by the last runnable below, whether or not the
        // response held a user.
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                InstagramApi api = new InstagramApi();
                // The network call runs off the UI thread. mediaCount is written here, and every
                // view change is posted through runOnUiThread.
                JSONObject response = api.fetchUserInfo(activity, currentUser, selectedResult.getUserPk());

                if (response != null && response.has("user")) {
                    try {
                        mediaCount = response.getJSONObject("user").getInt("media_count");

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A user with no posts gets 0 in the minimum field and on its seek
                                // bar, and any other user gets 1. For mediaCount 12 the minimum
                                // shows 1, the maximum shows 12, and both seek bars get max 12.
                                minPostsInput.setText(String.valueOf(mediaCount > 0 ? 1 : 0));
                                // setMax comes before setProgress because a SeekBar clamps
                                // progress to its current max. When the progress actually changes,
                                // the seek bar listeners copy it into minPostsCount and
                                // maxPostsCount.
                                minPostsSeekBar.setMax(mediaCount);
                                minPostsSeekBar.setProgress(mediaCount > 0 ? 1 : 0);
                                minPostsInput.setFilters(new InputFilter[]{new RangeInputFilter(1, mediaCount)});
                                maxPostsInput.setText(String.valueOf(mediaCount));
                                maxPostsSeekBar.setMax(mediaCount);
                                maxPostsSeekBar.setProgress(mediaCount);
                                maxPostsInput.setFilters(new InputFilter[]{new RangeInputFilter(1, mediaCount)});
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
    List<ListItemState> searchResults() {
        // Any exception, including one user missing a field, stops the loop. Users already added
        // are still returned, and later users are dropped.
        List<ListItemState> results = new ArrayList<>();

        try {
            InstagramApi api = new InstagramApi();

            // Searches with the keyword field's current text.
            JSONObject response = api.searchUserSuggestions(activity, currentUser, keywordInput.getText().toString(), 50, null);
            if (response != null && response.has("users")) {
                JSONArray jsonArray = response.getJSONArray("users");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject user = jsonArray.getJSONObject(i);

                    ListItemState item = new ListItemState();
                    item.setLabel(user.getString("username"));
                    item.setCaption(user.getString("full_name"));
                    // The user pk is used by every later request.
                    item.setUserPk(user.getString("pk"));
                    item.setPictureUrl(user.getString("profile_pic_url"));
                    item.setPrivateAccount(user.getBoolean("is_private"));
                    // Without friendship_status the following flag is left unset on the item.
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
    protected void fetchPage(Gson gson, InstagramApi api, AccountState state) throws JSONException, ParseException, RateLimitException {
        // nextMaxId is the page cursor for whichever source the current pass uses. position
        // numbers posts from 1 across all pages.
        String nextMaxId = null;
        int position = 1;

        while (!state.getVerified()) {
            // The source flag is read on every pass of the loop, not once per run.
            boolean fromWebsite = FirebaseRemoteConfig.getInstance().getBoolean("other_user_media_query_from_website");
            JSONObject response = fromWebsite
                    ? api.fetchGraphqlPage(currentUser, selectedResult.getUserPk(), nextMaxId, Long.valueOf(17880160963012870L), (int) FirebaseRemoteConfig.getInstance().getLong("max_query_count"))
                    : api.fetchUserFeedPage(activity, currentUser, selectedResult.getUserPk(), nextMaxId);

            // The rate-limit check runs before the shape check, and the exception goes to the
            // caller.
            if (AppUtils.isRateLimited(response)) {
                throw new RateLimitException();
            }

            // Each source has its own expected shape. A null or unrecognised response takes the
            // else branch, which clears the cursor and so ends paging at the check below.
            if (response != null && (fromWebsite ? response.has("data") && response.getJSONObject("data").has("user") && response.getJSONObject("data").getJSONObject("user").has(
                    "edge_owner_to_timeline_media") : response.has("items"))) {
                JSONArray jsonArray = null;

                if (fromWebsite) {
                    JSONObject edgeObject = response.getJSONObject("data").getJSONObject("user").getJSONObject(
                            "edge_owner_to_timeline_media");
                    // A cursor is kept only when has_next_page is true and end_cursor is present.
                    // Otherwise the cursor becomes null and this page is the last.
                    if (edgeObject.has("page_info")
                            && edgeObject.getJSONObject("page_info").has("has_next_page")
                            && edgeObject.getJSONObject("page_info").getBoolean("has_next_page")
                            && edgeObject.getJSONObject("page_info").has("end_cursor")) {
                        nextMaxId = edgeObject.getJSONObject("page_info").getString("end_cursor");
                        state.setActive(true);
                    } else {
                        state.setActive(false);
                        nextMaxId = null;
                    }

                    jsonArray = edgeObject.getJSONArray("edges");
                } else {
                    if (response.has("more_available") && response.getBoolean("more_available") && response.has("next_max_id")) {
                        nextMaxId = response.getString("next_max_id");
                        state.setActive(true);
                    } else {
                        state.setActive(false);
                        nextMaxId = null;
                    }

                    jsonArray = response.getJSONArray("items");
                }

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // verified can be set by the max-position check below on the previous
                        // item, or by a cancel request seen while paging likers. Either way the
                        // cancel flag is cleared and the item loop ends.
                        if (state.getVerified()) {
                            preferences.setCancelBulkFollowOperations(false);
                            break;
                        }

                        JSONObject itemObject = jsonArray.getJSONObject(i);
                        // With min 3 and max 5, items at positions 1 and 2 are skipped and 3 to 5
                        // are processed. At position 5 verified is set, so the next item breaks
                        // the loop.
                        if (position >= minPostsCount && position <= maxPostsCount) {
                            String shortCode;
                            String mediaId;

                            if (fromWebsite) {
                                shortCode = itemObject.getJSONObject("node").getString("shortcode");
                                mediaId = itemObject.getJSONObject("node").getString("id");
                            } else {
                                shortCode = itemObject.getString("code");
                                mediaId = itemObject.has("pk") ? itemObject.getString("pk") : null;
                            }

                            // Feed items without a pk still take a position but are not processed.
                            if (mediaId != null) {
                                processMediaItem(gson, api, state, itemObject, shortCode, mediaId);
                            }
                        }

                        // Reaching the max position ends both this loop and the outer while.
                        if (position >= maxPostsCount) {
                            state.setVerified(true);
                        }

                        position++;
                    }
                }
            } else {
                nextMaxId = null;
                state.setActive(false);
            }

            // Stops when there is no next page or the follow budget is spent. Returning here skips
            // the cancel-flag reset below, which runs only when verified ends the loop.
            if (nextMaxId == null || state.getPosition() >= maxFollowCount) {
                return;
            }
        }
        preferences.setCancelBulkFollowOperations(false);
    }

    protected void processMediaItem(Gson gson, InstagramApi api, AccountState state, JSONObject itemObject, String shortCode, String mediaId) throws JSONException, ParseException, RateLimitException {
        // Chooses between the base class's processLikersPage, given the media id, and paging
        // this post's likers through shortcode queries. The second path is skipped once the follow
        // budget is used up.
        boolean useWebPagination = FirebaseRemoteConfig.getInstance().getBoolean("media_likers_from_website");
        if (!useWebPagination) {
            processLikersPage(gson, api, state, mediaId);
        } else if (state.getPosition() < maxFollowCount) {
            collectMediaLikers(gson, api, state, shortCode);
        }
    }

    /**
     * Starts from whatever cursor state.getUsername() holds. After a post's likers run out
     * normally it is null, so the next post starts from its first page.
     */
    protected void collectMediaLikers(Gson gson, InstagramApi api, AccountState state,
                                              String shortCode) throws JSONException, ParseException, RateLimitException {
        // Set true so the loop can run. fetchLikersPage resets it each page and sets it again only
        // when another page exists.
        state.setActive(true);
        while (!state.getVerified()) {
            fetchLikersPage(gson, api, shortCode, state);
            // Paging ends after a page with no next page, or once the follow budget is spent. A
            // cancel sets verified and ends the while, so the cancel flag is cleared below.
            if (!state.getActive() || state.getPosition() >= maxFollowCount) {
                return;
            }
        }
        preferences.setCancelBulkFollowOperations(false);
    }

    /**
     * Fetches one page of likers for a post. state.getUsername() serves as the likers cursor. It
     * is null on the last page, and a page without likers ends the paging like the last one.
     */
    private void fetchLikersPage(Gson gson, InstagramApi api, String shortCode,
                                 AccountState state) throws JSONException, ParseException, RateLimitException {
        // Cleared first, so a response without the expected shape leaves it false and ends paging
        // in collectMediaLikers.
        state.setActive(false);
        JSONObject response = api.fetchShortcodeMedia(
                currentUser,
                shortCode,
                Long.valueOf(17864450716183058L),
                state.getUsername(),
                (int) FirebaseRemoteConfig.getInstance().getLong("max_media_to_likers_count")
        );

        if (AppUtils.isRateLimited(response)) {
            throw new RateLimitException();
        }

        if (response != null && response.has("data")
                && response.getJSONObject("data").has("shortcode_media")
                && response.getJSONObject("data").getJSONObject("shortcode_media").has("edge_liked_by")) {
            JSONObject edgeObject = response.getJSONObject("data")
                    .getJSONObject("shortcode_media")
                    .getJSONObject("edge_liked_by");

            // The cursor is advanced only when has_next_page is true and end_cursor is present.
            // Otherwise it is cleared to null for the next post.
            if (edgeObject.has("page_info")
                    && edgeObject.getJSONObject("page_info").has("has_next_page")
                    && edgeObject.getJSONObject("page_info").getBoolean("has_next_page")
                    && edgeObject.getJSONObject("page_info").has("end_cursor")) {
                state.setUsername(edgeObject.getJSONObject("page_info").getString("end_cursor"));
                state.setActive(edgeObject.getJSONObject("page_info").getBoolean("has_next_page"));
            } else {
                state.setUsername(null);
                state.setActive(false);
            }

            JSONArray edges = edgeObject.getJSONArray("edges");
            if (edges != null) {
                for (int i = 0; i < edges.length(); i++) {
                    // Budget and cancel checks run before each liker. A cancel sets verified,
                    // which also ends collectMediaLikers and the post loop in fetchPage.
                    if (state.getPosition() >= maxFollowCount) {
                        break;
                    }

                    if (preferences.isCancelBulkFollowOperations()) {
                        state.setVerified(true);
                        break;
                    }

                    JSONObject itemObject = edges.getJSONObject(i);
                    // Edges without a node still take a position, and followUserIfEligible decides
                    // whether a follow happens.
                    if (itemObject.has("node")) {
                        JSONObject node = itemObject.getJSONObject("node");
                        followUserIfEligible(gson, state, node, node.getString("id"));
                    }

                    // Every liker seen counts against maxFollowCount, whether or not it was
                    // followed.
                    state.setPosition(state.getPosition() + 1);
                    notifyProgressWithTask(12, state);
                }
            }
        }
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
        return R.string.followPostsLikers;
    }

    /**
     * Read in onCreateView for the subtitle. Subclasses can override it to change the text.
     */
    protected int getSubtitleRes() {
        return R.string.followPostsLikersDesc;
    }
}
