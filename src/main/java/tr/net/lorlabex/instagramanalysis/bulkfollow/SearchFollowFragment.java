/*
 * Shows a search form and, on request, runs a background search that queues matching accounts for
 * later following. onCreateView loads the current user from UserListDatabase and AppPreferences,
 * binds the views and wires the listeners. startSearch checks the input. startBackgroundSearch
 * then loops on a worker thread, calling fetchUsers once per page and sharing one AccountState and
 * one pk log across the pages. fetchUsers filters each result and writes the accepted ones to the
 * store, and start, progress and finish are posted to the hosting MaterialActivity's Handler as
 * message codes 10, 12 and 11.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiRequestException;
import tr.net.lorlabex.instagramanalysis.exception.NetworkException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;

public class SearchFollowFragment extends Fragment implements CustomEditText.CustomEditTextDelegate {

    private TextInputLayout keywordLayout;
    private EditText keywordField;
    private Button searchButton;
    private TextView errorView;
    /**
     * Set in onCreateView; the worker thread and both send methods check it for null before
     * touching the UI or the Handler.
     */
    private Activity activity;
    private CustomEditText followersCountField;
    private Switch followersCountSwitch;
    private Switch mutualAccountsSwitch;
    private LinearLayout followersCountLayout;
    /**
     * Account whose pk keys every store lookup and insert in this fragment; loaded once per
     * onCreateView from the stored current user id.
     */
    private User currentUser;
    private UserListDatabase userStore;
    private AppPreferences sessionManager;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.search_follow_dialog, container, false);
        activity = getActivity();
        userStore = UserListDatabase.getInstance(activity);
        sessionManager = AppPreferences.getInstance(activity);
        // startSearch and fetchUsers call currentUser.getPk() without a null check, so this lookup
        // must find the user.
        currentUser = userStore.getUser(sessionManager.getCurrentUserId());
        bindViews(inflatedView);

        // Runs after bindViews because every listener and each updateSwitchThumb call reads the
        // fields that bindViews fills.
        setupListeners();

        return inflatedView;
    }

    private void setupListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch();
            }
        });
        keywordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Go action starts a search and consumes the event; any other action
                // returns false so its default handling still applies.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    startSearch();
                    handled = true;
                }
                return handled;
            }
        });
        // Matches each thumb to its switch's starting state, since the listeners set below only
        // fire on later changes.
        updateSwitchThumb(followersCountSwitch, followersCountSwitch.isChecked());
        updateSwitchThumb(mutualAccountsSwitch, mutualAccountsSwitch.isChecked());
        followersCountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateSwitchThumb(followersCountSwitch, isChecked);
                // The follower-count field is shown only while its switch is on; fetchUsers reads
                // the switch, not this visibility.
                followersCountLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        mutualAccountsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateSwitchThumb(mutualAccountsSwitch, isChecked);
            }
        });
    }

    /**
     * Serves both switches. A NullPointerException is printed and
     * swallowed so setup continues.
     */
    private void updateSwitchThumb(Switch sw, boolean checked) {
        int resource = checked ? R.drawable.switchthumb : R.drawable.switchthumb_unchecked;
        try {
            sw.setThumbResource(resource);
        } catch (NullPointerException n) {
            n.printStackTrace();
        }
    }

    private void startSearch() {
        // A running prepare for this account blocks a new search: the message goes to errorView
        // and no thread is started.
        if (sessionManager.isBulkFollowPrepareRunning(currentUser.getPk())) {
            if (activity != null) {
                errorView.setTextColor(AppUtils.getColor(activity, R.color.holoRedLight));
                errorView.setText(activity.getString(R.string.bulkFollowAlreadyInProgress));
            }
        } else {
            // Only an exactly empty keyword is rejected; a keyword made of spaces goes on to the
            // search.
            if (!keywordField.getText().toString().equals("")) {
                if (followersCountSwitch.isChecked()) {
                    String followersCountText = followersCountField.getText().toString();
                    // The count must be non-empty and above zero: "0" shows the toast, "500"
                    // starts the search. fetchUsers parses the same text again for each result.
                    if (!"".equals(followersCountText) && Long.parseLong(followersCountText) > 0) {
                        startBackgroundSearch();
                    } else {
                        Toast.makeText(activity, R.string.enterGreaterThanZeroFollowers, Toast.LENGTH_LONG).show();
                    }

                } else {
                    startBackgroundSearch();
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.enterAWordForSearchKeyword), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startBackgroundSearch() {
        // 10: background operation started
        sendMessage(10);
        // Read on the calling thread before the worker starts, so later edits to the field do not
        // change this run's keyword.
        final String keyword = keywordField.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AccountState accountState = new AccountState();
                // position counts every result examined, accepted or not. addedCount counts only the
                // accounts queued, and it is the number shown in the final toast.
                accountState.setPosition(0);
                accountState.setAddedCount(0);
                accountState.setActive(true);
                // The progress and success texts are given as string resource ids.
                int progressTextId = R.string.peopleAreBeingAddedToWaitingToBeFollowedsParametric;
                int successTextId = R.string.successfullyAddedPeopleParametric;
                // Caps how many results one run examines; it also sizes each page in fetchUsers
                // and is stored through setRetryCount.
                int limit = 250;
                accountState.setRetryCount(limit);
                accountState.setSuccessTextId(successTextId);
                accountState.setProgressTextId(progressTextId);
                // One list per run, created here so that every page request of the run receives
                // the same list.
                List<String> responseLog = new ArrayList<>();
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                InstagramApi api = new InstagramApi();

                try {
                    // Each pass fetches one page. The loop stops when position reaches 250, when
                    // has_more is false or absent, or when one of the breaks below fires.
                    do {
                        try {
                            fetchUsers(gson, api, keyword, limit, responseLog, accountState);
                            // Verified is set only when fetchUsers sees the cancel flag; the flag
                            // is cleared here so the next run is not cancelled at once.
                            if (accountState.getVerified()) {
                                sessionManager.setCancelBulkFollowOperations(false);
                                break;
                            }
                        } catch (final ApiRequestException e) {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MaterialActivity) activity).showAuthRefresh();
                                    }
                                });
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    } while (accountState.getActive() && accountState.getPosition() < limit);
                    // Reports the number of accounts queued, which is a partial count when the run
                    // ended on a cancel or an error.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.bulkAddedToBeFollowedList, accountState.getAddedCount()),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } finally {
                    // 11: background operation done
                    sendMessage(11);
                }
            }
        }).start();
    }

    private void fetchUsers(com.google.gson.Gson gson, InstagramApi api, String keyword,
                            int limit, List<String> responseLog, AccountState accountState)
            throws JSONException, ApiRequestException, ParseException, NetworkException {

        // Called before every page, so the session is checked for each request and not just once
        // per run.
        AppUtils.ensureSession(activity, userStore, currentUser);

        // A page asks for 50 results, or for what remains under the limit: at position 230 with
        // limit 250 it asks for 20.
        int requestCount = (limit - accountState.getPosition()) >= 50 ? 50 : limit - accountState.getPosition();
        JSONObject fetchedUsers = api.searchUserSuggestions(activity, currentUser, keyword, requestCount, responseLog);

        // A null response, or one without has_more, ends the run.
        accountState.setActive(false);
        if (fetchedUsers != null) {
            if (fetchedUsers.has("users")) {
                // Gson maps each JSON user onto InstagramUserV3 by matching field names to keys.
                InstagramUserV3[] rankedUsers = gson.fromJson(fetchedUsers.getJSONArray("users").toString(), InstagramUserV3[].class);

                List<InstagramUserV3> waitingToBeFollowedUsers = new ArrayList<>();
                for (InstagramUserV3 user : rankedUsers) {
                    // Checked before each user. On a cancel the rest of this page is skipped and
                    // not counted, and verified makes startBackgroundSearch stop.
                    if (sessionManager.isCancelBulkFollowOperations()) {
                        accountState.setVerified(true);
                        break;
                    }
                    // Accounts already queued, or already in this account's "black" history, are
                    // skipped but still counted in position.
                    boolean isWaitingToBeFollowed = userStore.hasBulkOperation(currentUser.getPk(), user.getPk(), "waiting-to-be-followed");
                    boolean isInBlackList = userStore.hasHistoryEntry(currentUser.getPk(), user.getPk(), "black");
                    if (!isInBlackList && !isWaitingToBeFollowed) {
                        // A result without friendship_status, or one that is already followed, is
                        // not queued.
                        if (user.getFriendship_status() != null
                                && !user.getFriendship_status().isFollowing()) {
                            boolean passesMutualAccountControl = false;
                            if (mutualAccountsSwitch.isChecked()) {
                                // With the mutual switch on, at least one mutual follower is
                                // required.
                                if (user.getMutual_followers_count() > 0) {
                                    passesMutualAccountControl = true;
                                }
                            } else {
                                passesMutualAccountControl = true;
                            }
                            boolean passesFollowerCountControl = false;
                            if (followersCountSwitch.isChecked()) {
                                // The comparison is strict: with the default 500, an account with
                                // 500 followers is rejected and one with 501 is accepted. The
                                // field text is read here for every result.
                                if (user.getFollower_count() > Long.parseLong(followersCountField.getText().toString())) {
                                    passesFollowerCountControl = true;
                                }
                            } else {
                                passesFollowerCountControl = true;
                            }
                            if (passesMutualAccountControl && passesFollowerCountControl) {
                                waitingToBeFollowedUsers.add(user);
                                // Each accepted user is written at once as a one-element list, so
                                // users queued before a cancel or an error stay stored.
                                userStore.insertBulkOperations(currentUser.getPk(), Arrays.asList(user), "waiting-to-be-followed", 2);
                                accountState.setAddedCount(accountState.getAddedCount()+1);
                            }
                        }
                    }
                    accountState.setPosition(accountState.getPosition()+1);
                    // Every examined pk is appended, accepted or not, and the same list goes to
                    // each later searchUserSuggestions call.
                    responseLog.add(user.getPk());
                    // 12: progress changed
                    sendMessageWithProgress(12, accountState);
                }
            }
            // Only has_more decides whether another page is requested; the loop's position check
            // still caps the run.
            if (fetchedUsers.has("has_more")) {
                accountState.setActive(fetchedUsers.getBoolean("has_more"));
            }
        }
    }

    private void bindViews(View inflatedView) {
        keywordLayout = inflatedView.findViewById(R.id.tilSearchKeyword);
        keywordField = inflatedView.findViewById(R.id.etSearchKeyword);
        searchButton = inflatedView.findViewById(R.id.btnSearchFollow);
        errorView = inflatedView.findViewById(R.id.tvSearchError);

        followersCountField = inflatedView.findViewById(R.id.etSearchFollowersCount);
        followersCountSwitch = inflatedView.findViewById(R.id.swSearchFollowersCountActive);
        mutualAccountsSwitch = inflatedView.findViewById(R.id.swSearchFollowMutualAccounts);
        followersCountLayout = inflatedView.findViewById(R.id.llSearchFollowersCount);

        // Numeric input and a default of 500 give the follower filter a starting value that
        // startSearch accepts.
        followersCountField.setInputType(InputType.TYPE_CLASS_NUMBER);
        followersCountField.setText(String.valueOf(500));
        followersCountField.setCustomDelegate(this);
        keywordLayout.setHint(getActivity().getString(R.string.searchKeyword));
    }

    @Override
    public void onCustomEditTextEvent(CustomEditText customEditText) {
    }

    /**
     * Posts a message that carries only a what code; nothing is sent if the activity is absent or
     * is not a MaterialActivity.
     */
    protected void sendMessage(int what) {
        if (activity != null && activity instanceof MaterialActivity) {
            Handler handler = ((MaterialActivity) activity).getMessageHandler();
            handler.sendMessage(handler.obtainMessage(what));
        }
    }

    /**
     * Posts the AccountState itself as the message object, so the receiver sees the same object
     * the worker keeps changing.
     */
    protected void sendMessageWithProgress(int what, AccountState accountState) {
        if (activity != null && activity instanceof MaterialActivity) {
            Handler handler = ((MaterialActivity) activity).getMessageHandler();
            handler.sendMessage(handler.obtainMessage(what, accountState));
        }
    }


}
