/*
 * Runs single-user and whole-list actions for the signed-in account on a user-list screen backed
 * by a supplied UserListAdapter. The constructor wires the RecyclerView, the sort button and
 * paging around that adapter, whose selection feeds the per-user actions. onActionSelected turns a
 * menu label into an action string, confirmAction asks for confirmation, and runBulkAction walks
 * the selected users on a worker thread: it checks each with validateAction, then either changes
 * local lists or calls the Instagram API, and writes the collected changes to UserListDatabase in
 * one pass before filling a result dialog. onBulkOperationSelected starts list-wide jobs instead:
 * bulk follow and other bulk operations through dialogs, and unblock-all or cancel-all-requests
 * runs that page through the API on their own threads and report progress to the hosting
 * MaterialActivity's message handler.
 */
package tr.net.lorlabex.instagramanalysis.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.BaseAdDriveActivity;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.adapter.UserActionResultAdapter;
import tr.net.lorlabex.instagramanalysis.adapter.UserListAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.bulkfollow.BulkFollowDialog;
import tr.net.lorlabex.instagramanalysis.bulkfollow.BulkOperationDialog;
import tr.net.lorlabex.instagramanalysis.bulkfollow.UserActionResultDialog;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiRequestException;
import tr.net.lorlabex.instagramanalysis.exception.BackupException;
import tr.net.lorlabex.instagramanalysis.exception.NetworkException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.exception.ValidationException;
import tr.net.lorlabex.instagramanalysis.listener.EndlessScrollListener;
import tr.net.lorlabex.instagramanalysis.model.AccountState;
import tr.net.lorlabex.instagramanalysis.model.TextTriple;

/**
 * One instance serves one list screen. The account id and its stored record are read only in the
 * constructor, so the fields below never follow an account switch made after construction.
 */
public class BulkUserOperations {
    /**
     * Used for strings, dialogs, the fragment manager and runOnUiThread, and cast to
     * MaterialActivity wherever the handler or showAuthRefresh is needed.
     */
    private BaseAdDriveActivity activity;
    private UserListDatabase dataStore;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Selection state, list type, search query and sort order all come from this adapter; every
     * action reads them from here rather than from the RecyclerView.
     */
    private UserListAdapter adapter;
    /**
     * Loaded from the database by currentUserId; the whole-list jobs and API calls take the
     * account id from this record, while the per-user actions pass currentUserId.
     */
    private User currentUser;
    private String currentUserId;
    /**
     * Only forwarded to BulkOperationDialog as show_only_mutuals; it stays false until
     * setShowOnlyMutuals is called.
     */
    private boolean showOnlyMutuals;
    /**
     * Only forwarded to BulkOperationDialog as key_filter_type; it stays 0 until setFilterType is
     * called.
     */
    private int filterType;
    /**
     * When false, runBulkAction never removes rows after an action, whatever
     * shouldUpdateAfterAction returns.
     */
    private boolean bulkEnabled;

    /**
     * recyclerViewId and the two button ids are looked up inside inflatedContainer, so that view
     * must already hold them. showBulkOperation only hides the bulk button; no click handler is
     * attached to it here.
     */
    public BulkUserOperations(int recyclerViewId, BaseAdDriveActivity activity, View inflatedContainer, boolean bulkEnabled, boolean showBulkOperation, UserListAdapter adapter) {
        dataStore = UserListDatabase.getInstance(activity);

        this.adapter = adapter;
        this.activity = activity;
        this.bulkEnabled = bulkEnabled;

        AppPreferences preferences = AppPreferences.getInstance(activity);
        currentUserId = preferences.getCurrentUserId();
        // The record is fetched once; confirmBulkUnblock, confirmCancelAllRequests and the API
        // calls read its pk later.
        currentUser = dataStore.getUser(currentUserId);

        recyclerView = inflatedContainer.findViewById(recyclerViewId);
        // The same layout manager is handed to EndlessScrollListener in setupScrollListener, so it
        // must be assigned before that call.
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        Button btnOperation = inflatedContainer.findViewById(R.id.btnUserListBulkOperation);
        if (!showBulkOperation) btnOperation.setVisibility(View.GONE);

        final Button btnSort = inflatedContainer.findViewById(R.id.btnUserListSort);
        // The sort button gets a handler only when the adapter supports search; otherwise taps on
        // it do nothing.
        if (adapter.canSearch()) {
            // Built once and reused for every tap; setCancelable(false) keeps a back press from
            // closing it.
            final ProgressDialog mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setCancelable(false);
            btnSort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show, toggle and dismiss all run in this one click callback on the UI
                    // thread.
                    mProgressDialog.show();

                    adapter.toggleOrder();

                    Drawable drawable;
                    // The icon follows the order after the toggle: ascending shows arrow_down,
                    // descending shows arrow_up.
                    if (adapter.isAscending())
                        drawable = BulkUserOperations.this.activity.getResources().getDrawable(R.drawable.arrow_down);
                    else
                        drawable = BulkUserOperations.this.activity.getResources().getDrawable(R.drawable.arrow_up);

                    // Only the end (right) drawable is set; the left, top and bottom slots are
                    // cleared with null.
                    btnSort.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

                    mProgressDialog.dismiss();
                }
            });
        }

        // Runs last, once recyclerView and layoutManager are both assigned.
        setupScrollListener();
    }

    private void setupScrollListener() {
        // Each time the listener decides more rows are needed it passes the page number and
        // current item count to the adapter, which does the loading.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                adapter.appendPage(page, totalItemsCount);
            }
        });
    }

    /**
     * The position argument is overwritten with the view's layout position from the RecyclerView
     * before toggling, so the adapter's selection follows what is shown on screen. That selection
     * is what confirmAction and showBulkFollowDialog later read.
     */
    public void onItemClick(View view, int position) {
        position = recyclerView.getChildLayoutPosition(view);
        adapter.toggleSelection(position);
    }

    /**
     * Labels are matched by comparing against localized strings, so the menu must offer exactly
     * these texts. The first four labels start their own flows. Every other label opens
     * BulkOperationDialog with a translated action name; a label matched by none of the inner
     * checks keeps unfollowAction. Example: the addToWhiteListAll label sets actionNameResId to
     * addToWhiteList, and the dialog receives that string's localized text as action_type.
     */
    public void onBulkOperationSelected(String operationType) {
        if (operationType.equals(activity.getString(R.string.followAllOfUsersFollowings))) {
            // The list name is passed to BulkFollowDialog as action_type; the followers label
            // below passes followed-by instead.
            showBulkFollowDialog("follows");
        } else if (operationType.equals(activity.getString(R.string.followAllOfUsersFollowers))) {
            showBulkFollowDialog("followed-by");
        } else if (operationType.equals(activity.getString(R.string.cancelFollowRequestAll))) {
            confirmCancelAllRequests();
        } else if (operationType.equals(activity.getString(R.string.unblockAllAction))) {
            confirmBulkUnblock();
        } else {
            BulkOperationDialog fragment = new BulkOperationDialog();
            // Default for any label not matched below.
            int actionNameResId = R.string.unfollowAction;

            if (operationType.equals(activity.getString(R.string.addToWhiteListAll))) {
                actionNameResId = R.string.addToWhiteList;
            } else if (operationType.equals(activity.getString(R.string.removeToBeUnfollowedAction))) {
                actionNameResId = R.string.removeToBeUnfollowed;
            } else if (operationType.equals(activity.getString(R.string.removeFromWhiteListAll))) {
                actionNameResId = R.string.removeFromWhiteList;
            } else if (operationType.equals(activity.getString(R.string.followAllAction))) {
                actionNameResId = R.string.followAction;
            } else if (operationType.equals(activity.getString(R.string.removeToBeFollowedAction))) {
                actionNameResId = R.string.removeFromToBeFollowedList;
            } else if (operationType.equals(activity.getString(R.string.removeToBeBlockedAction))) {
                actionNameResId = R.string.removeToBeBlocked;
            } else if (operationType.equals(activity.getString(R.string.removeToBeUnblockedAction))) {
                actionNameResId = R.string.removeToBeUnblocked;
            } else if (operationType.equals(activity.getString(R.string.blockAllAction))) {
                actionNameResId = R.string.blockAction;
            } else if (operationType.equals(activity.getString(R.string.unblockAllAction))) {
                actionNameResId = R.string.unblockAction;
            } else if (operationType.equals(activity.getString(R.string.cancelFollowRequestAll))) {
                actionNameResId = R.string.cancelFollowRequest;
            } else if (operationType.equals(activity.getString(R.string.removeFromRejectedFollowRequestsAll))) {
                actionNameResId = R.string.removeFromRejectedFollowRequests;
            } else if (operationType.equals(activity.getString(R.string.removeFromBlackListAll))) {
                actionNameResId = R.string.removeFromBlackList;
            } else if (operationType.equals(activity.getString(R.string.addToBlackListAll))) {
                actionNameResId = R.string.addToBlackList;
            } else if (operationType.equals(activity.getString(R.string.removeFromAllToToBeLikedList))) {
                actionNameResId = R.string.removeFromToBeLikedList;
            }

            // The dialog gets the translated text, not an action key, so it must match the same
            // localized strings.
            String actionName = activity.getString(actionNameResId);
            Bundle bundle = new Bundle();

            // The arguments carry the whole list context (type, account, search text, mutual and
            // filter settings, order), so the dialog can rebuild the same list on its own.
            bundle.putString("action_type", actionName);
            bundle.putInt("list_type", adapter.getListType());
            bundle.putString("user_id", currentUserId);
            bundle.putString("key_search_filter", adapter.getQuery());
            bundle.putBoolean("show_only_mutuals", showOnlyMutuals);
            bundle.putInt("key_filter_type", filterType);
            bundle.putBoolean("key_descending", adapter.isAscending());

            fragment.setArguments(bundle);
            // Uses the platform fragment manager, so BulkOperationDialog must be a platform dialog
            // fragment.
            fragment.show(activity.getFragmentManager(), "BULK_OPERATION_RESULT_FRAGMENT");
        }
    }

    /**
     * Maps a localized menu label to the action key used by runBulkAction and to the string id
     * shown in the confirmation. Both defaults are overwritten on every path: the unfollow label
     * keeps unfollowAction and sets action to unfollow, while any unmatched label, the follow
     * label among them, ends in the last branch with action follow and followAction.
     */
    public void onActionSelected(String actionType) {
        String action = "follow";
        int actionNameResId = R.string.unfollowAction;

        // Only this branch keeps the default resource id, since it already names unfollowAction.
        if (actionType.equals(activity.getString(R.string.unfollowAction))) {
            action = "unfollow";
        } else if (actionType.equals(activity.getString(R.string.blockAction))) {
            action = "block";
            actionNameResId = R.string.blockAction;
        } else if (actionType.equals(activity.getString(R.string.unblockAction))) {
            action = "unblock";
            actionNameResId = R.string.unblockAction;
        } else if (actionType.equals(activity.getString(R.string.addToWhiteList))) {
            action = "add-to-white-list";
            actionNameResId = R.string.addToWhiteList;
        } else if (actionType.equals(activity.getString(R.string.removeFromWhiteList))) {
            action = "remove-from-white-list";
            actionNameResId = R.string.removeFromWhiteList;
        } else if (actionType.equals(activity.getString(R.string.removeFromToBeFollowedList))) {
            action = "remove-from-to-be-followed-list";
            actionNameResId = R.string.removeFromToBeFollowedList;
        } else if (actionType.equals(activity.getString(R.string.addToToBeLikedList))) {
            action = "add-to-to-be-liked-list";
            actionNameResId = R.string.addToToBeLikedList;
        } else if (actionType.equals(activity.getString(R.string.removeFromToBeLikedList))) {
            action = "remove-from-to-be-liked-list";
            actionNameResId = R.string.removeFromToBeLikedList;
        } else if (actionType.equals(activity.getString(R.string.cancelFollowRequest))) {
            action = "cancel-follow-request";
            actionNameResId = R.string.cancelFollowRequest;
        } else if (actionType.equals(activity.getString(R.string.removeFromRejectedFollowRequests))) {
            action = "remove-from-rejecteds";
            actionNameResId = R.string.removeFromRejectedFollowRequests;
        } else if (actionType.equals(activity.getString(R.string.removeFromBlackList))) {
            action = "remove-from-black-list";
            actionNameResId = R.string.removeFromBlackList;
        } else if (actionType.equals(activity.getString(R.string.addToBlackList))) {
            action = "add-to-black-list";
            actionNameResId = R.string.addToBlackList;
        } else {
            // The action string stays follow from its default.
            actionNameResId = R.string.followAction;
        }

        // Selection count and confirmation are checked there, before any work starts.
        confirmAction(action, actionNameResId);
    }

    /**
     * Asks before unblocking the whole blocked list. On yes it refuses to start while a bulk
     * follow is being prepared for the same account; otherwise it sends message 10 to the host
     * handler and starts the background fetch. The cast needs the host to be a MaterialActivity.
     */
    private void confirmBulkUnblock() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(activity.getString(R.string.unblockAllUsersAllConfirmation));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AppPreferences preferences = AppPreferences.getInstance(activity);
                // Shadows the field of the same name; the id comes from the stored account record.
                String currentUserId = currentUser.getPk();

                if (preferences.isBulkFollowPrepareRunning(currentUserId)) {
                    String errorMessage = activity.getString(R.string.bulkFollowAlreadyInProgress);
                    // showErrorDialog posts to the UI thread, which is harmless here because this
                    // callback already runs there.
                    showErrorDialog(errorMessage);
                } else {
                    ((MaterialActivity) activity).getMessageHandler().sendEmptyMessage(10);
                    fetchBlockedUsersToUnblock();
                }
            }
        });

        dialogBuilder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Nothing is started on No; the dialog only closes.
                dialog.cancel();
            }
        });

        dialogBuilder.create().show();
    }

    /**
     * Worker that pages through the account's blocked users and queues each one not already queued
     * into the waiting-to-be-unblocked history. fullName holds the page cursor: the first pass
     * fetches with null, next_max_id moves it forward, and its absence ends the loop. Example:
     * page one returns next_max_id "A", pass two fetches with "A", and a page without next_max_id
     * stores null so the while condition fails. Each entry sends message 12 carrying accountState.
     */
    private void fetchBlockedUsersToUnblock() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                AppPreferences preferences = AppPreferences.getInstance(activity);
                // AccountState is reused as a progress carrier. Position counts failed passes,
                // addedCount counts users newly added, the progress and success texts are string
                // resource ids, and verified marks that a cancel was seen.
                AccountState accountState = new AccountState();
                accountState.setUsername(null);
                accountState.setFullName(null);
                accountState.setPosition(0);
                accountState.setAddedCount(0);
                accountState.setRetryCount(Integer.MAX_VALUE);
                accountState.setProgressTextId(R.string.peopleAreBeingAddedToWaitingToBeUnblockeds);
                accountState.setSuccessTextId(R.string.successfullyAddedPeopleParametric);

                // One API object serves every page of the run.
                InstagramApi api = new InstagramApi();

                try {
                    // A do-while, so the first page is always requested even though the cursor
                    // starts as null.
                    do {
                        try {
                            // verified is set when a cancel was seen on the previous pass. The
                            // cancel preference is cleared here so the next bulk job does not
                            // start out cancelled; the while condition also loops on verified so
                            // this reset is reached even after the last page.
                            if (accountState.getVerified()) {
                                preferences.setCancelBulkFollowOperations(false);
                                break;
                            }

                            try {
                                JSONObject response = api.fetchBlockedUsers(activity, currentUser, accountState.getFullName());

                                // A null response or one without blocked_list falls into the else
                                // branch below.
                                if (response != null && response.has("blocked_list")) {
                                    // The cursor is stored before the page is processed, so a
                                    // cancel midway still leaves the next page's cursor in place.
                                    if (response.has("next_max_id"))
                                        accountState.setFullName(response.getString("next_max_id"));
                                    else
                                        accountState.setFullName(null);

                                    JSONArray userArray = response.getJSONArray("blocked_list");

                                    for (int i = 0; i < userArray.length(); i++) {
                                        // Checked before each entry; the break leaves the rest of
                                        // this page unread, and the next pass resets the flag and
                                        // stops.
                                        if (preferences.isCancelBulkFollowOperations()) {
                                            accountState.setVerified(true);
                                            break;
                                        }

                                        JSONObject entry = userArray.getJSONObject(i);

                                        if (entry != null) {
                                            User user = new User();
                                            // Any of these four keys missing makes getString
                                            // throw, which ends the run; users saved from earlier
                                            // entries stay saved.
                                            user.setPk(entry.getString("user_id"));
                                            user.setUsername(entry.getString("username"));
                                            user.setFull_name(entry.getString("full_name"));
                                            user.setProfile_pic_url(entry.getString("profile_pic_url"));

                                            if (entry.has("block_at")) {
                                                Calendar cal = Calendar.getInstance();
                                                // block_at is in seconds and is read as a long, so
                                                // multiplying by 1000 gives milliseconds without int
                                                // overflow; 5 becomes 5000.
                                                cal.setTimeInMillis(entry.getLong("block_at") * 1000);
                                                user.setCreationDate(cal.getTime());
                                            }

                                            // Users already waiting to be unblocked are skipped,
                                            // so addedCount and the final toast count only users
                                            // added by this run.
                                            if (!dataStore.hasHistoryEntry(currentUser.getPk(), user.getPk(), "waiting-to-be-unblocked")) {
                                                dataStore.saveUser(currentUser.getPk(), user);
                                                // A one-item add list with an empty remove list only
                                                // adds this user to the history list.
                                                dataStore.replaceHistory(currentUser.getPk(), Arrays.asList(user.getPk()), new ArrayList<String>(), "waiting-to-be-unblocked");

                                                accountState.setAddedCount(accountState.getAddedCount() + 1);
                                            }
                                        }

                                        // The same AccountState object is sent each time, so the
                                        // handler reads the live counts rather than a snapshot.
                                        if (activity != null && activity instanceof MaterialActivity) {
                                            ((MaterialActivity) activity).getMessageHandler().obtainMessage(12, accountState).sendToTarget();
                                        }
                                    }
                                } else {
                                    // An answer without the list is an error, which ends the run
                                    // as well.
                                    throw new ParseException();
                                }
                            } catch (Exception e) {
                                // A page that fails ends the run through the handling below.
                                throw e;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // position counts failed passes; there is no retry, so the first
                            // failure ends the loop.
                            accountState.setPosition(accountState.getPosition() + 1);
                            break;
                        }
                    } while (accountState.getFullName() != null || accountState.getVerified());

                    // addedCount counts only users saved in this run, so skipped duplicates are left
                    // out of the toast count.
                    final int count = accountState.getAddedCount();

                    // The toast is posted to the UI thread because this code runs on the worker.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.bulkAddedToBeUnblockedList, count), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs after success, failure or cancel, closing the progress that message 10
                    // opened.
                    if (activity != null && activity instanceof MaterialActivity) {
                        ((MaterialActivity) activity).getMessageHandler().sendEmptyMessage(11);
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Same flow as confirmBulkUnblock, but the worker queues the account's outgoing follow
     * requests for unfollowing.
     */
    private void confirmCancelAllRequests() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(activity.getString(R.string.cancelFollowRequestAllConfirmation));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AppPreferences preferences = AppPreferences.getInstance(activity);
                String currentUserId = currentUser.getPk();

                if (preferences.isBulkFollowPrepareRunning(currentUserId)) {
                    String errorMessage = activity.getString(R.string.bulkFollowAlreadyInProgress);
                    showErrorDialog(errorMessage);
                } else {
                    ((MaterialActivity) activity).getMessageHandler().sendEmptyMessage(10);
                    cancelAllFollowRequests();
                }
            }
        });

        dialogBuilder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        dialogBuilder.create().show();
    }

    /**
     * Worker that repeats collectPendingUnfollows, one page of follow requests per pass, until the
     * cursor in fullName becomes null, a cancel is handled, or a call fails. It shares the
     * AccountState progress protocol and the 10 and 11 handler messages with
     * fetchBlockedUsersToUnblock.
     */
    private void cancelAllFollowRequests() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                AppPreferences preferences = AppPreferences.getInstance(activity);
                AccountState accountState = new AccountState();
                accountState.setUsername(null);
                accountState.setFullName(null);
                accountState.setPosition(0);
                accountState.setAddedCount(0);
                accountState.setRetryCount(Integer.MAX_VALUE);
                // Only the progress text differs from the unblock run.
                accountState.setProgressTextId(R.string.peopleAreBeingAddedToWaitingToBeUnfolloweds);
                accountState.setSuccessTextId(R.string.successfullyAddedPeopleParametric);

                InstagramApi api = new InstagramApi();

                try {
                    do {
                        try {
                            if (accountState.getVerified()) {
                                preferences.setCancelBulkFollowOperations(false);
                                break;
                            }

                            // Each call processes one page and moves the cursor in accountState
                            // forward.
                            collectPendingUnfollows(preferences, api, accountState);

                        } catch (ApiRequestException e) {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MaterialActivity) activity).showAuthRefresh();
                                    }
                                });
                            }

                            break;
                        } catch (Exception ex) {
                            // Any other failure counts one failed pass and stops; users already
                            // added stay in the database.
                            ex.printStackTrace();
                            accountState.setPosition(accountState.getPosition() + 1);
                            break;
                        }
                    } while (accountState.getFullName() != null || accountState.getVerified());

                    // addedCount is the number of users newly queued across all pages, and is
                    // shown in the toast.
                    final int count = accountState.getAddedCount();

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.bulkAddedToBeUnfollowed, count), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (activity != null && activity instanceof MaterialActivity) {
                        ((MaterialActivity) activity).getMessageHandler().sendEmptyMessage(11);
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Processes one page of follow requests. The session is ensured first; then each request's
     * text field is taken as a username and searched, and the search result whose username matches
     * exactly is parsed into a User. Users not yet in waiting-to-be-unfollowed are saved and added
     * to both waiting-to-be-unfollowed and unanswereds. Example: a page of 20 requests costs 1
     * fetch plus 20 searches.
     */
    private void collectPendingUnfollows(AppPreferences preferences, InstagramApi api, AccountState accountState) throws JSONException, ApiRequestException, ParseException, NetworkException {
        AppUtils.ensureSession(activity, dataStore, currentUser);
        Gson gson = new GsonBuilder().create();
        // The cursor from the previous page, or null on the first pass.
        JSONObject response = api.fetchFollowRequests(currentUser, accountState.getFullName());

        if (response != null && response.has("data") && response.getJSONObject("data").has("data")) {
            // A cursor that is JSON null comes back from getString as the text null, so that text
            // is treated the same as a missing cursor and ends paging.
            if (response.getJSONObject("data").has("cursor") &&
                    !"null".equals(response.getJSONObject("data").getString("cursor")))
                accountState.setFullName(response.getJSONObject("data").getString("cursor"));
            else
                accountState.setFullName(null);

            JSONArray userArray = response.getJSONObject("data").getJSONArray("data");

            for (int i = 0; i < userArray.length(); i++) {
                // Returning with verified set makes the caller's loop run once more, where it
                // clears the cancel flag and stops.
                if (preferences.isCancelBulkFollowOperations()) {
                    accountState.setVerified(true);
                    return;
                }

                JSONObject object = userArray.getJSONObject(i);
                String username = object.getString("text");
                // One search request per pending follow request.
                JSONObject data = api.searchUsers(activity, currentUser, username);
                JSONObject singleUser = null;

                if (data != null && data.has("users")) {
                    JSONArray foundUsers = data.getJSONArray("users");

                    for (int j = 0; j < foundUsers.length(); j++) {
                        JSONObject foundUser = foundUsers.getJSONObject(j);

                        // Search may return several similar names; only an exact match is used.
                        // With no exact match the request is skipped, but a progress message is
                        // still sent.
                        if (username.equals(foundUser.getString("username"))) {
                            singleUser = foundUser;
                            break;
                        }
                    }
                }

                if (singleUser != null) {
                    // Gson fills the User fields from the search result's JSON keys.
                    User user = gson.fromJson(singleUser.toString(), User.class);

                    if (!dataStore.hasHistoryEntry(currentUser.getPk(), user.getPk(), "waiting-to-be-unfollowed")) {
                        dataStore.saveUser(currentUser.getPk(), user);
                        dataStore.replaceHistory(currentUser.getPk(), Arrays.asList(user.getPk()), new ArrayList<String>(), "waiting-to-be-unfollowed");
                        // The user is also added to unanswereds along with the
                        // waiting-to-be-unfollowed list.
                        dataStore.replaceHistory(currentUser.getPk(), Arrays.asList(user.getPk()), new ArrayList<String>(), "unanswereds");
                        accountState.setAddedCount(accountState.getAddedCount() + 1);
                    }
                }

                if (activity != null && activity instanceof MaterialActivity) {
                    ((MaterialActivity) activity).getMessageHandler().obtainMessage(12, accountState).sendToTarget();
                }
            }
        } else {
            // No answer, or one without the requests, is an error: it ends the run.
            throw new ParseException();
        }
    }

  /* ******************************************************************************************************* *
   * Bulk Follow
   * ******************************************************************************************************* */

    private void showBulkFollowDialog(String listName) {
        // Bulk follow works from one source user only, so exactly one selected row is required;
        // zero or several selections show selectExactlyOneUser. The chosen user's pk and the list
        // name (follows or followed-by) go to BulkFollowDialog.
        List<Integer> positions = adapter.getSelectedPositions();
        if (positions.size() == 1) {
            BulkFollowDialog dialog = new BulkFollowDialog();
            Bundle args = new Bundle();
            args.putString("user_id", adapter.getUser(positions.get(0)).getPk());
            args.putString("action_type", listName);
            dialog.setArguments(args);
            dialog.show(activity.getFragmentManager(), "BULK_FOLLOW_FRAGMENT");
        } else {
            String errorMessage = activity.getString(R.string.selectExactlyOneUser);
            showErrorDialog(errorMessage);
        }
    }

  /* ******************************************************************************************************* *
   * Action methods
   * ******************************************************************************************************* */

    private void confirmAction(final String action, final int actionNameResId) {
        int selectedUserCount = adapter.getSelectedCount();

        if (selectedUserCount > 0) {
            String actionName = activity.getString(actionNameResId);
            String dialogMessage = activity.getString(R.string.userActionText, actionName.toLowerCase(), selectedUserCount);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            dialogBuilder.setMessage(dialogMessage).setCancelable(false).setPositiveButton(activity.getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            runBulkAction(actionNameResId, action, currentUserId);
                        }
                    }).setNegativeButton(activity.getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        } else {
            String errorMessage = activity.getString(R.string.selectAtLeastOneUser);
            showErrorDialog(errorMessage);
        }
    }

    /**
     * Worker that handles the selected users one by one, then applies their effects to the
     * database in one batch. Each user is first checked by validateAction; a non-null result is an
     * error row and skips the user. Local-list actions only collect ids; friendship actions call
     * the API and sort the reply into error, pending request or success. The collected lists drive
     * the writes after the loop, and every result row ends up in the result dialog, which is
     * dismissed if no row was produced.
     */
    private void runBulkAction(final int actionNameResId, final String action, final String sessionUserId) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Shown first and not cancelable, so the user cannot close it while the loop runs;
                // it is made cancelable after all writes.
                final UserActionResultDialog actionResultDialog = new UserActionResultDialog();
                actionResultDialog.setCancelable(false);
                actionResultDialog.show(activity.getFragmentManager(), "USER_ACTION_RESULT_FRAGMENT");

                // Read once at the start; rows deselected or removed during the run do not change
                // this list.
                List<Integer> selectedPositions = adapter.getSelectedPositions();
                List<String> succeededIds = new ArrayList<>();
                ArrayList<TextTriple> contents = new ArrayList<>();

                List<String> addedToWhiteList = new ArrayList<>();
                List<String> addedToBlackList = new ArrayList<>();
                List<String> addedToToBeLikedList = new ArrayList<>();
                List<String> waitingToBeUnfollowedList = new ArrayList<>();
                List<String> removedFromWhiteList = new ArrayList<>();
                List<String> removedFromBlackList = new ArrayList<>();
                List<String> removedFromToBeLikedList = new ArrayList<>();
                List<User> waitingToBeFollowedList = new ArrayList<>();
                List<User> validFriendshipRequests = new ArrayList<>();
                List<String> validFriendshipRequestsIds = new ArrayList<>();
                List<String> removeFromWaitingToBeFollowedList = new ArrayList<>();
                List<User> removeFromFollowManagerUnfollowList = new ArrayList<>();
                List<String> removeFromRejectedFollowRequests = new ArrayList<>();

                ArrayList<User> blackListToBeRemovedFromUserList = new ArrayList<>();

                boolean updatePerformed = false;
                // Set only by a fully successful API outcome; it decides whether
                // updateResultDialog shows the warning.
                boolean actionSucceeded = false;
                // tooManyVisible marks an action block or ValidationException,
                // tooManyVisibleHeader a rate limit; each turns on its own warning in the result
                // dialog.
                boolean tooManyVisible = false;
                boolean tooManyVisibleHeader = false;
                // Counts only non-error API outcomes; local-list actions and rejected users never
                // raise it.
                int progress = 0;
                Integer currentPosition;

                // Decided once for the whole batch, since the action and list type do not change
                // inside the loop.
                boolean shouldUpdateAfter = bulkEnabled && shouldUpdateAfterAction(action);
                List<User> processedUsers = new ArrayList<>();

                // Walks the selection from its end. When positions are in ascending order,
                // removing a row from the adapter leaves the earlier, still unhandled positions in
                // place.
                for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                    currentPosition = selectedPositions.get(i);
                    User user = adapter.getUser(currentPosition);
                    TextTriple result = null;
                    updatePerformed = false;

                    // A user already handled in this run gets no second call and no result row;
                    // result stays null and nothing is added to contents.
                    if (!processedUsers.contains(user)) {
                        processedUsers.add(user);

                        // null means the action may go ahead; otherwise the returned row explains
                        // why this user was skipped.
                        result = validateAction(sessionUserId, user, action);

                        if (result == null) {
                            boolean isAddWhiteList = action.equals("add-to-white-list");
                            boolean isAddBlackList = action.equals("add-to-black-list");
                            boolean isRemoveWhiteList = action.equals("remove-from-white-list");
                            boolean isRemoveBlackList = action.equals("remove-from-black-list");
                            boolean isRemoveToBeFollowed = action.equals("remove-from-to-be-followed-list");
                            boolean isAddToToBeLikedList = action.equals("add-to-to-be-liked-list");
                            boolean isRemoveToBeLikedList = action.equals("remove-from-to-be-liked-list");
                            boolean isRemoveRejectedFollowRequests = action.equals("remove-from-rejecteds");

                            // These eight actions only change local lists, so no network call is
                            // made for them.
                            if (isAddWhiteList || isRemoveWhiteList || isRemoveToBeFollowed ||
                                    isAddToToBeLikedList || isRemoveToBeLikedList || isRemoveRejectedFollowRequests ||
                                    isAddBlackList || isRemoveBlackList) {
                                int resultResId;

                                if (isAddWhiteList) {
                                    addedToWhiteList.add(user.getPk());
                                    resultResId = R.string.addedToWhiteList;
                                    user.setInWhiteList(true);
                                } else if (isRemoveWhiteList) {
                                    removedFromWhiteList.add(user.getPk());
                                    resultResId = R.string.removedFromWhiteList;
                                    user.setInWhiteList(false);
                                } else if (isAddBlackList) {
                                    addedToBlackList.add(user.getPk());
                                    blackListToBeRemovedFromUserList.add(user);
                                    resultResId = R.string.addedToBlackList;
                                    user.setInBlackList(true);
                                } else if (isRemoveBlackList) {
                                    removedFromBlackList.add(user.getPk());
                                    resultResId = R.string.removedFromBlackList;
                                    user.setInBlackList(false);
                                } else if (isRemoveToBeFollowed) {
                                    waitingToBeFollowedList.add(user);
                                    resultResId = R.string.removedFromToBeFollowedList;
                                } else if (isAddToToBeLikedList) {
                                    addedToToBeLikedList.add(user.getPk());
                                    resultResId = R.string.addedToToBeLikedList;
                                } else if (isRemoveRejectedFollowRequests) {
                                    removeFromRejectedFollowRequests.add(user.getPk());
                                    resultResId = R.string.removedFromRejectedList;
                                } else {
                                    removedFromToBeLikedList.add(user.getPk());
                                    resultResId = R.string.removedFromToBeLikedList;
                                }

                                // The icon resource id travels as a string in the third slot of
                                // the triple.
                                result = new TextTriple(user.getUsername(), activity.getString(resultResId), Integer.toString(R.drawable.ic_done_black_24dp));

                                // Local-list users are also kept here so that, on list type 24,
                                // they are saved after the loop.
                                validFriendshipRequests.add(user);
                                updatePerformed = true;

                            } else {
                                InstagramApi api = new InstagramApi();

                                try {
                                    // A follow-request cancel is sent to the API as unfollow,
                                    // while parseFriendshipResult still gets the original action
                                    // name and checks for it.
                                    JSONObject response = api.changeFriendship(activity, currentUser, user.getPk(),
                                            action.equals("cancel-follow-request") ? "unfollow" : action);

                                    boolean tooMany = false;
                                    // The checks run in this order and the first match wins:
                                    // action block, then rate limit, then spam limit. Only the
                                    // first two raise a dialog warning flag; the spam limit only
                                    // sets tooMany.
                                    boolean blocked = AppUtils.isActionBlocked(response);
                                    boolean tooManyHeader = AppUtils.isRateLimited(response);

                                    if (blocked) {
                                        result = new TextTriple(user.getUsername(), activity.getString(R.string.tooManyRequestTemporarilyBlocked),
                                                Integer.toString(R.drawable.ic_error_black_24dp));
                                        tooMany = true;
                                        tooManyVisible = true;
                                    } else if (tooManyHeader) {
                                        result = new TextTriple(user.getUsername(), activity.getString(R.string.tooManyRequestOccurredOnAction),
                                                Integer.toString(R.drawable.ic_error_black_24dp));
                                        tooMany = true;
                                        tooManyVisibleHeader = true;
                                    } else if (AppUtils.isSpamBlocked(response)) {
                                        result = new TextTriple(user.getUsername(), activity.getString(R.string.maxLimitsOfAccountReached),
                                                Integer.toString(R.drawable.ic_error_black_24dp));
                                        tooMany = true;
                                    }

                                    // The reply is parsed only when none of the limit checks
                                    // matched.
                                    if (response != null && !tooMany) {
                                        int resultResId = parseFriendshipResult(response, action);

                                        // Block, unblock and follow successes are collected here
                                        // for the you-blocked history update after the loop.
                                        collectIfSucceeded(succeededIds, user, resultResId, action);

                                        int iconId;

                                        if (resultResId == R.string.errorOccurred) {
                                            iconId = R.drawable.ic_error_black_24dp;
                                        } else if (resultResId == R.string.youSuccessfullyFollowRequested) {
                                            iconId = R.drawable.ic_warning_black_24dp;
                                            removeFromWaitingToBeFollowedList.add(user.getPk());
                                            removeFromFollowManagerUnfollowList.add(user);
                                            progress++;
                                            updatePerformed = true;
                                        } else {
                                            progress++;
                                            iconId = R.drawable.ic_done_black_24dp;
                                            actionSucceeded = true;
                                        }

                                        String operationName = activity.getString(resultResId);
                                        result = new TextTriple(user.getUsername(), operationName, Integer.toString(iconId));

                                        // Only a fully successful follow or unfollow is recorded
                                        // for the follow history writes and marks the row for
                                        // update; other successful actions leave the row as it is.
                                        if (iconId == R.drawable.ic_done_black_24dp && (action.equals("follow") || action.equals("unfollow"))) {
                                            validFriendshipRequests.add(user);
                                            validFriendshipRequestsIds.add(user.getPk());
                                            updatePerformed = true;
                                        }
                                    } else if (!tooMany || result == null) {
                                        result = new TextTriple(user.getUsername(), activity.getString(R.string.errorOccurred), Integer.toString(R.drawable.ic_error_black_24dp));
                                    }
                                } catch (ValidationException ex) {
                                    result = new TextTriple(user.getUsername(), activity.getString(R.string.tooManyRequestOccurredOnAction),
                                            Integer.toString(R.drawable.ic_error_black_24dp));
                                    tooManyVisible = true;
                                } catch (ParseException | BackupException e) {
                                    result = new TextTriple(user.getUsername(), activity.getString(R.string.errorOccurred), Integer.toString(R.drawable.ic_error_black_24dp));
                                }
                            }

                            // The anonymous Runnable needs final copies of these loop values.
                            final boolean finalUpdatePerformed = updatePerformed;
                            final boolean finalShouldUpdateAfter = shouldUpdateAfter;
                            final int finalCurrentPosition = currentPosition;

                            // Adapter changes are posted to the UI thread, as RecyclerView needs.
                            // Deselection comes before removal so it still refers to the row being
                            // removed.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalUpdatePerformed) {
                                        adapter.toggleSelection(finalCurrentPosition);
                                    }
                                    if (finalShouldUpdateAfter && finalUpdatePerformed) {
                                        adapter.removeItem(finalCurrentPosition);
                                    }
                                }
                            });
                        }
                    }

                    // Updated after every selected position, skipped ones included. Integer
                    // division truncates, so 2 of 3 shows 66.
                    int actionProgress = calcProgressPercent(progress, selectedPositions.size());
                    actionResultDialog.setProgress(actionProgress);

                    // result is null only for a user already handled earlier in this run.
                    if (result != null)
                        contents.add(result);
                }

                // List type 24 also stores every user that went through a local-list action or a
                // full follow or unfollow.
                if (adapter.getListType() == 24) {
                    if (validFriendshipRequests.size() > 0)
                        dataStore.saveUsers(currentUser.getPk(), validFriendshipRequests);
                }

                // Writes the follow or unfollow history with a fixed source tag; an unfollow also
                // takes those ids off unanswereds.
                if (action.equals("follow")) {
                    dataStore.recordFollows(validFriendshipRequestsIds, validFriendshipRequests, currentUser.getPk(), "FollowManagerUI_Follow");
                } else if (action.equals("unfollow")) {
                    dataStore.recordUnfollows(validFriendshipRequestsIds, currentUser.getPk(), false, "FollowManagerUI_Unfollow");
                    dataStore.replaceHistory(sessionUserId, new ArrayList<String>(), validFriendshipRequestsIds, "unanswereds");
                }

                // succeededIds holds successful block, unblock and follow targets. Block adds them
                // to you-blocked; unblock or follow removes them.
                if (succeededIds.size() > 0) {
                    if (action.equals("block")) {
                        dataStore.replaceHistory(sessionUserId, succeededIds, new ArrayList<String>(), "you-blocked");
                    } else if (action.equals("unblock") || action.equals("follow")) {
                        dataStore.replaceHistory(sessionUserId, new ArrayList<String>(), succeededIds, "you-blocked");
                    }
                }

                // Adding to the white list also takes the same ids off waiting-to-be-unfollowed
                // and black, so a user is never queued for unfollow or black-listed while
                // white-listed.
                if (addedToWhiteList.size() > 0 || removedFromWhiteList.size() > 0) {
                    dataStore.replaceHistory(sessionUserId, addedToWhiteList, removedFromWhiteList, "white-list");
                    dataStore.replaceHistory(sessionUserId, new ArrayList<String>(), addedToWhiteList, "waiting-to-be-unfollowed");
                    dataStore.replaceHistory(sessionUserId, new ArrayList<String>(), addedToWhiteList, "black");
                }

                // Adding to the black list also drops those users from waiting-to-be-followed and
                // from the white list.
                if (addedToBlackList.size() > 0 || removedFromBlackList.size() > 0) {
                    dataStore.replaceHistory(sessionUserId, addedToBlackList, removedFromBlackList, "black");
                    dataStore.removeUsers(sessionUserId, "waiting-to-be-followed", blackListToBeRemovedFromUserList);
                    dataStore.replaceHistory(sessionUserId, new ArrayList<String>(), addedToBlackList, "white-list");
                }

                if (waitingToBeFollowedList.size() > 0) {
                    dataStore.removeUsers(sessionUserId, "waiting-to-be-followed", waitingToBeFollowedList);
                }

                if (removedFromToBeLikedList.size() > 0 || addedToToBeLikedList.size() > 0) {
                    dataStore.replaceHistory(sessionUserId, addedToToBeLikedList, removedFromToBeLikedList, "to-be-liked");
                }

                // Pending follow requests are stored as an unanswereds snapshot, their user
                // records saved, and their rows taken off waiting-to-be-followed.
                if (removeFromWaitingToBeFollowedList.size() > 0) {
                    dataStore.insertSnapshot(sessionUserId, removeFromWaitingToBeFollowedList, "unanswereds", 1, "FollowManagerUI_Follow");
                    dataStore.saveUsers(sessionUserId, removeFromFollowManagerUnfollowList);
                    dataStore.removeUsers(sessionUserId, "waiting-to-be-followed", removeFromFollowManagerUnfollowList);
                }

                if (waitingToBeUnfollowedList.size() > 0) {
                    dataStore.replaceHistory(sessionUserId, waitingToBeUnfollowedList, new ArrayList<String>(), "waiting-to-be-unfollowed");
                }

                if (removeFromRejectedFollowRequests.size() > 0) {
                    dataStore.replaceHistory(sessionUserId, new ArrayList<String>(), removeFromRejectedFollowRequests, "rejecteds");
                }

                // All writes are done, so the dialog may be closed now.
                actionResultDialog.setCancelable(true);
                // The warning shows only when at least one API action fully succeeded.
                updateResultDialog(actionResultDialog, actionSucceeded, tooManyVisible, tooManyVisibleHeader, actionNameResId);

                final ArrayList<TextTriple> finalContents = contents;

                // Filling or dismissing the dialog and clearing the selection must both run on the
                // UI thread; the selection is cleared in either case.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (finalContents.size() > 0) {
                            UserActionResultAdapter userActionResultAdapter = new UserActionResultAdapter(actionResultDialog.getActivity(), finalContents);
                            actionResultDialog.setAdapter(userActionResultAdapter);
                        } else {
                            actionResultDialog.dismiss();
                        }
                        adapter.clearSelection();
                    }
                });
            }
        });

        t.start();
    }

    /**
     * Maps an API reply to a result string id, starting from errorOccurred. A reply counts only
     * with status ok and a friendship_status object; each of the five friendship actions then
     * checks its own flag. Example: follow with following false and outgoing_request true gives
     * youSuccessfullyFollowRequested. A missing flag throws JSONException, which is logged, and
     * the id set so far is returned, usually errorOccurred.
     */
    private int parseFriendshipResult(JSONObject result, String actionName) {
        int resultResId = R.string.errorOccurred;

        if (result.has("status")) {
            try {
                String status = result.getString("status");

                if (status != null && status.equals("ok") && result.has("friendship_status")) {
                    JSONObject friendship = result.getJSONObject("friendship_status");

                    if (actionName.equals("follow")) {
                        if (friendship.getBoolean("following")) {
                            resultResId = R.string.youSuccessfullyFollowed;
                        } else if (friendship.getBoolean("outgoing_request")) {
                            resultResId = R.string.youSuccessfullyFollowRequested;
                        }
                    } else if (actionName.equals("unfollow")) {
                        if (!friendship.getBoolean("following")) {
                            resultResId = R.string.youSuccessfullyUnfollowed;
                        }
                    } else if (actionName.equals("cancel-follow-request")) {
                        if (!friendship.getBoolean("following")) {
                            resultResId = R.string.youSuccessfullyCancelled;
                        }
                    } else if (actionName.equals("unblock")) {
                        if (!friendship.getBoolean("blocking")) {
                            resultResId = R.string.youSuccessfullyUnblocked;
                        }
                    } else if (actionName.equals("block")) {
                        if (friendship.getBoolean("blocking")) {
                            resultResId = R.string.youSuccessfullyBlocked;
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return resultResId;
    }

    /**
     * The three removal actions always drop the row. The others do so only on the list whose
     * membership they change, for example follow on list type 16; follow on any other list type
     * returns false.
     */
    private boolean shouldUpdateAfterAction(String action) {
        return action.equals("remove-from-white-list") ||
                action.equals("remove-from-to-be-liked-list") ||
                action.equals("remove-from-to-be-followed-list") ||
                (adapter.getListType() == 16 && action.equals("follow")) ||
                (adapter.getListType() == 13 && action.equals("unfollow")) ||
                (adapter.getListType() == 19 && action.equals("block")) ||
                (adapter.getListType() == 20 && action.equals("unblock")) ||
                (adapter.getListType() == 22 && action.equals("remove-from-rejecteds"));
    }

    /**
     * Every dialog change is posted to the UI thread, so this can be called from the worker. The
     * three warnings are checked separately, so more than one can show.
     */
    private void updateResultDialog(final UserActionResultDialog resultDialog, final boolean actionSucceeded, final boolean tooManyVisible, final boolean tooManyVisibleHeader, final int actionNameResId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultDialog.hideProgress();
                resultDialog.setWhiteBackground();
                resultDialog.showResult();

                if (actionSucceeded) {
                    resultDialog.showWarning();
                }

                if (tooManyVisibleHeader) {
                    resultDialog.showTooManyRequestsWarning(actionNameResId);
                }

                if (tooManyVisible) {
                    resultDialog.showRateLimitWarning(actionNameResId);
                }
            }
        });
    }

    /**
     * Returns a whole percentage, truncated by integer division: 1 of 4 gives 25. An empty
     * selection returns 100 instead of dividing by zero.
     */
    private int calcProgressPercent(int operationCount, int totalCount) {
        if (totalCount == 0)
            return 100;

        return operationCount * 100 / totalCount;
    }

    /**
     * Any outcome other than errorOccurred counts, so for follow a pending request is collected as
     * well as a completed follow. Other actions are never collected.
     */
    private void collectIfSucceeded(List<String> successUsers, User user, int resultResId, String actionName) {
        boolean succeeded = resultResId != R.string.errorOccurred;

        if (succeeded && (actionName.equals("block") || actionName.equals("unblock") || actionName.equals("follow"))) {
            successUsers.add(user.getPk());
        }
    }

    /**
     * Posts to the UI thread, so it works from the click callbacks and from worker threads alike.
     * The OK button has no listener and only closes the dialog.
     */
    private void showErrorDialog(final String errorMessage) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setMessage(errorMessage);
                dialogBuilder.setNeutralButton(activity.getString(R.string.ok), null);
                dialogBuilder.create().show();
            }
        });
    }

  /* ******************************************************************************************************* *
   * Validation methods
   * ******************************************************************************************************* */

    private TextTriple validateAction(String userId, User user, String action) {
        if (action.equals("block"))
            return validateBlock(userId, user);
        else if (action.equals("unblock")) {
            return null;
        } else if (action.equals("follow"))
            return validateFollow(userId, user);
        else if (action.equals("unfollow"))
            return validateUnfollow(userId, user);
        else if (action.equals("add-to-white-list")) {
            return validateAddWhiteList(userId, user);

        } else if (action.equals("remove-from-white-list")) {
            return validateRemoveWhiteList(userId, user);

        } else if (action.equals("add-to-black-list")) {
            return validateAddBlackList(userId, user);

        } else if (action.equals("remove-from-black-list")) {
            return validateRemoveBlackList(userId, user);

        } else if (action.equals("remove-from-to-be-followed-list")) {
            return validateRemoveToBeFollowed(userId, user);

        } else if (action.equals("add-to-to-be-liked-list")) {
            return validateAddToBeLiked(userId, user);

        } else if (action.equals("cancel-follow-request")) {
            return null;

        } else if (action.equals("remove-from-rejecteds")) {
            return validateRemoveRejected(userId, user);

        } else {
            return validateRemoveToBeLiked(userId, user);
        }
    }

    /**
     * Refuses a user who is not in the rejecteds history.
     */
    private TextTriple validateRemoveRejected(String userId, User user) {
        TextTriple result = null;

        if (!dataStore.hasHistoryEntry(userId, user.getPk(), "rejecteds")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.alreadyNotInRejectedList);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /**
     * Refuses a user who is already in the white-list history.
     */
    private TextTriple validateAddWhiteList(String userId, User user) {
        TextTriple result = null;

        if (dataStore.hasHistoryEntry(userId, user.getPk(), "white-list")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.youAlreadyAddedWhiteList);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /**
     * Refuses a user who is already in the black history.
     */
    private TextTriple validateAddBlackList(String userId, User user) {
        TextTriple result = null;

        if (dataStore.hasHistoryEntry(userId, user.getPk(), "black")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.youAlreadyAddedBlackList);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /**
     * Checks the list size cap before the duplicate check. The stored to-be-liked count plus the
     * whole selection is compared with 250; since nothing is written until after the loop, every
     * user in a batch gets the same answer. Example: 240 stored plus 11 selected gives 251, so all
     * 11 are refused; 240 plus 10 gives 250 and passes on to the duplicate check.
     */
    private TextTriple validateAddToBeLiked(String userId, User user) {
        TextTriple result = null;
        final int MAX_COUNT = 250;
        int count = dataStore.countFilteredList(userId, "to-be-liked", 1, null);
        count += adapter.getSelectedCount();

        if (count > MAX_COUNT) {
            String userName = user.getUsername();
            String listName = activity.getString(R.string.toBeLikedCommentedList);
            String message = activity.getString(R.string.youReachedMaxToBeLikedSize, listName, MAX_COUNT);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        } else if (dataStore.hasHistoryEntry(userId, user.getPk(), "to-be-liked")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.youAlreadyAddedToBeLikedList);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /**
     * Refuses a user who is not in the to-be-liked history.
     */
    private TextTriple validateRemoveToBeLiked(String userId, User user) {
        TextTriple result = null;

        if (!dataStore.hasHistoryEntry(userId, user.getPk(), "to-be-liked")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.youAlreadyNotInToBeLikedList);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /**
     * Refuses a user who is not in the white-list history.
     */
    private TextTriple validateRemoveWhiteList(String userId, User user) {
        TextTriple result = null;

        if (!dataStore.hasHistoryEntry(userId, user.getPk(), "white-list")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.youAlreadyNotInWhiteList);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /**
     * Refuses a user who is not in the black history.
     */
    private TextTriple validateRemoveBlackList(String userId, User user) {
        TextTriple result = null;

        if (!dataStore.hasHistoryEntry(userId, user.getPk(), "black")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.youAlreadyNotInWBlackList);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /**
     * Checks the bulk-operation store rather than the history lists, because
     * waiting-to-be-followed users are kept there.
     */
    private TextTriple validateRemoveToBeFollowed(String userId, User user) {
        TextTriple result = null;

        if (!dataStore.hasBulkOperation(userId, user.getPk(), "waiting-to-be-followed")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.youAlreadyNotInToBeFollowedList);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /**
     * Refuses a user already recorded in you-blocked, which runBulkAction keeps up to date after
     * each block, unblock or follow.
     */
    private TextTriple validateBlock(String userId, User user) {
        TextTriple result = null;

        if (dataStore.hasHistoryEntry(userId, user.getPk(), "you-blocked")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.youAlreadyBlockedUser);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /**
     * Refuses a user the account already follows, and also a black-listed user, so a black list
     * entry blocks following.
     */
    private TextTriple validateFollow(String userId, User user) {
        TextTriple result = null;

        if (dataStore.isUserInList(userId, user.getPk(), "follows")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.youAlreadyFollowing);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        } else if (dataStore.hasHistoryEntry(userId, user.getPk(), "black")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.userInBlackList);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /**
     * Refuses a user who is not in the account's follows list.
     */
    private TextTriple validateUnfollow(String userId, User user) {
        TextTriple result = null;

        if (!dataStore.isUserInList(userId, user.getPk(), "follows")) {
            String userName = user.getUsername();
            String message = activity.getString(R.string.youAlreadyNotFollowing);
            result = new TextTriple(userName, message, Integer.toString(R.drawable.ic_error_black_24dp));
        }

        return result;
    }

    /* ******************************************************************************************************* *
     * Getter&Setter
     * ******************************************************************************************************* */

    public UserListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Takes effect only on the next onBulkOperationSelected call that opens BulkOperationDialog.
     */
    public void setShowOnlyMutuals(boolean showOnlyMutuals) {
        this.showOnlyMutuals = showOnlyMutuals;
    }

    /**
     * Like setShowOnlyMutuals, read only when the BulkOperationDialog arguments are built.
     */
    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }
}
