/*
 * Shared screen for a list of users tied to one relation type read from the fragment arguments;
 * that type picks the menus, the search visibility and whether a bulk service summary panel is
 * shown. createView builds the layout through the subclass's createContentView, puts the adapter
 * into the RecyclerView and hands both to a BulkUserOperations helper. The action and bulk buttons
 * open a dialog that keeps only the buttons the relation type allows. Each kept button forwards
 * its text to the helper as the action name, or shows the required subscriptions instead, and row
 * clicks also go to the helper.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.BaseAdDriveActivity;
import tr.net.lorlabex.instagramanalysis.adapter.DefaultUserListAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.SubscriptionHelper;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.update.BulkUserOperations;

public abstract class UserListFragment extends BaseFragment {

    /**
     * Created in createView; its item count feeds the title and the empty-list message.
     */
    protected DefaultUserListAdapter adapter;

    private View rootView;

    protected Button actionButton;

    /**
     * Cached in createView and used by the subscription and message dialogs; it stays null until
     * createView runs.
     */
    private Activity activity;

    protected Button bulkOperationButton;

    /**
     * Exists only after initProgressDialog, which showProgressDialog and hideProgressDialog expect
     * to have been called.
     */
    private ProgressDialog progressDialog;

    protected RecyclerView recyclerView;

    /**
     * Receives row clicks and the actions picked in the dialogs.
     */
    protected BulkUserOperations bulkHelper;

    /**
     * Read from the KEY_USER_RELATION_TYPE argument; the numeric codes compared against it select
     * the menus, panels and search views.
     */
    protected int relationType;

    /**
     * Must return a view that contains every id looked up in createView, such as rvUserList and
     * the title, search and summary views.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = createContentView(inflater, container, savedInstanceState);

        activity = getActivity();

        // Arguments are required here, because the reads below use the bundle without a null
        // check.
        Bundle bundle = getArguments();

        relationType = bundle.getInt("KEY_USER_RELATION_TYPE");

        boolean removeFromList = bundle.getBoolean("KEY_REMOVE_FROM_USER_LIST");

        // When the caller sets no flag, bulk operations default to visible and asynchronous
        // loading defaults to off.
        boolean showBulkOperations = bundle.getBoolean("KEY_BULK_OPERATIONS_VISIBLE", true);

        boolean asyncList = bundle.getBoolean("KEY_ASYNC_LIST", false);

        adapter = new DefaultUserListAdapter(this, false, relationType, asyncList);

        recyclerView = rootView.findViewById(R.id.rvUserList);

        recyclerView.setAdapter(adapter);

        // onDraw is overridden to paint nothing, so no divider line appears, while the
        // decoration's item offsets still space the rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL) {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

            }
        });

        actionButton = rootView.findViewById(R.id.btnUserListAction);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Relation type 21 offers only cancel-request and type 10 only unblock; every
                // other type gets the full single-user action list.
                if (relationType == 21) {

                    showCancelRequestMenu();
                } else if (relationType == 10) {

                    showUnblockMenu();
                } else {
                    showUserActionsMenu();
                }
            }
        });

        bulkOperationButton = rootView.findViewById(R.id.btnUserListBulkOperation);

        bulkOperationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Type 24 gets the two follow-all options, type 21 cancel-all, type 10 unblock-all
                // and any other type the full bulk menu.
                if (relationType == 24) {

                    showBulkFollowMenu();
                } else if (relationType == 21) {

                    showBulkCancelRequestMenu();
                } else if (relationType == 10) {

                    showBulkUnblockMenu();
                } else {
                    showBulkOperationsMenu();
                }
            }
        });

        // Built after the adapter so that the helper works on the same instance the list displays.
        bulkHelper = new BulkUserOperations(R.id.rvUserList, (BaseAdDriveActivity) getActivity(), rootView, removeFromList, showBulkOperations, adapter);

        boolean descriptionVisible = bundle.getBoolean("KEY_USER_LIST_DESCRIPTION_VISIBLE");

        // When a description is requested, its text comes from the string id in the arguments.
        // Without one, the summary content is hidden, except on bulk service lists, whose panel is
        // filled below.
        if (descriptionVisible) {

            int strResId = bundle.getInt("KEY_USER_LIST_DESCRIPTION_VISIBLE_STR_ID");

            TextView tvUserListDescription = rootView.findViewById(R.id.tvUserListDescription);

            tvUserListDescription.setText(getString(strResId));
        } else {
            if (!isBulkOperationList()) {
                rootView.findViewById(R.id.llBulkOperationsSummaryContent).setVisibility(View.GONE);
            }
        }

        if(isBulkOperationList()) {

            showSummaryPanel(rootView);

            showBulkSummary(rootView);
        }

        // Title example: the title Followers with 5 items and the count visible gives "Followers
        // (5)"; a null title shows an empty string.
        boolean countVisible = bundle.getBoolean("KEY_SHOW_SIZE_ON_TITLE", true);

        String title = bundle.getString("KEY_TITLE");

        TextView tvTitle = rootView.findViewById(R.id.tvUserListTitle);

        int size = adapter.countItems();

        tvTitle.setText(title != null ? (countVisible ? title.concat(" (").concat(String.valueOf(size)).concat(")") : title) : "");

        // The empty-list message appears only when the count is visible; with the count hidden, an
        // empty list keeps its empty RecyclerView.
        if (countVisible) {
            if (size == 0) {

                recyclerView.setVisibility(View.GONE);

                TextView tvNoUsersInTheList = rootView.findViewById(R.id.tvNoUsersInTheList);

                tvNoUsersInTheList.setVisibility(View.VISIBLE);

                tvNoUsersInTheList.setText(getString(R.string.noUsersInTheList, title));
            }
        }

        // Type 24 replaces the title with the search field.
        if (relationType == 24) {

            tvTitle.setVisibility(View.GONE);

            rootView.findViewById(R.id.etSearch).setVisibility(View.VISIBLE);
        }

        // Types 21 and 10 hide both the search field and its icon.
        if(relationType == 21 || relationType == 10) {

            rootView.findViewById(R.id.etSearch).setVisibility(View.GONE);
            rootView.findViewById(R.id.ivSearch).setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Must run before showProgressDialog or hideProgressDialog. Because the dialog cannot be
     * cancelled, it stays up until hideProgressDialog dismisses it.
     */
    public void initProgressDialog() {

        progressDialog = new ProgressDialog(getActivity());

        // Window features have to be requested before the dialog is shown, so this happens at
        // creation.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        progressDialog.setMessage(getString(R.string.loading));

        progressDialog.setCancelable(false);
    }

    /**
     * The isShowing check stops repeated calls from showing the dialog again; hideProgressDialog
     * has the matching check, so extra calls there have no effect.
     */
    public void showProgressDialog() {

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgressDialog() {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Recomputes the title from the adapter's current count. Unlike createView, it always appends
     * the count whatever KEY_SHOW_SIZE_ON_TITLE says, and it needs rootView from createView.
     */
    protected void updateTitle() {

        Bundle bundle = getArguments();

        String title = bundle.getString("KEY_TITLE");

        TextView tvTitle = rootView.findViewById(R.id.tvUserListTitle);

        int size = adapter.countItems();

        tvTitle.setText(title != null ? title.concat(" (").concat(String.valueOf(size)).concat(")") : "");
    }

    // Relation types whose lists are processed by a bulk service and show its summary
    private boolean isBulkOperationList() {

        return relationType == 13 ||
                relationType == 16 ||
                relationType == 20 ||
                relationType == 19;
    }

    /**
     * Fills the summary panel with the last run time, the computed next run, the status and the
     * summary text. Follow settings load first as defaults and are replaced for types 13, 20 and
     * 19, so type 16 keeps the follow values.
     */
    private void showBulkSummary(View rootView) {

        AppPreferences appPreferences = AppPreferences.getInstance(getActivity());

        UserListDatabase userListDb = UserListDatabase.getInstance(getActivity());

        String userId = appPreferences.getCurrentUserId();

        String runTimeString = appPreferences.getBulkOperationsServiceRunTime(userId); // last run

        String bulkFollowSummary = getString(R.string.bulkFollowSummary);

        // The interval comes from two sources, the preferences and the user list database, and the
        // larger of the two is used below.
        int runMinutes = AppUtils.getFollowIntervalMinutes(appPreferences, userId);

        int dbRunMinutes = AppUtils.getIntervalMinutes(userListDb, userId, "BULK_FOLLOW_INTERVAL", "bulk_follow_interval_min");

        // A value of -1 means no block is recorded; any other value marks the last run as rate
        // limited.
        int rateLimitHit = appPreferences.getBulkOperationsFollowLastBlockTime(userId);

        if(relationType == 13) {

            runTimeString = appPreferences.getBulkUnfollowOperationsServiceRunTime(userId);

            bulkFollowSummary = getString(R.string.bulkUnfollowSummary);

            runMinutes = AppUtils.getUnfollowIntervalMinutes(appPreferences, userId);

            dbRunMinutes = AppUtils.getIntervalMinutes(userListDb, userId, "BULK_UNFOLLOW_INTERVAL", "bulk_unfollow_interval_min");

            rateLimitHit = appPreferences.getBulkOperationsUnfollowLastBlockTime(userId);
        } else if(relationType == 20) {

            runTimeString = appPreferences.getBulkUnblockOperationsServiceRunTime(userId);

            bulkFollowSummary = getString(R.string.bulkUnblockSummary);

            runMinutes = AppUtils.getUnblockIntervalMinutes(appPreferences, userId);

            dbRunMinutes = AppUtils.getIntervalMinutes(userListDb, userId, "BULK_UNBLOCK_INTERVAL", "bulk_unblock_interval_min");

            rateLimitHit = appPreferences.getBulkOperationsUnblockLastBlockTime(userId);
        } else if (relationType == 19) {

            runTimeString = appPreferences.getBulkBlockOperationsServiceRunTime(userId);

            bulkFollowSummary = getString(R.string.bulkBlockSummary);

            runMinutes = AppUtils.getBlockIntervalMinutes(appPreferences, userId);

            dbRunMinutes = AppUtils.getIntervalMinutes(userListDb, userId, "BULK_BLOCK_INTERVAL", "bulk_block_interval_min");

            rateLimitHit = appPreferences.getBulkOperationsBlockLastBlockTime(userId);
        }

        // Example: preferences give 30 minutes and the database gives 45, so 45 is used.
        runMinutes = dbRunMinutes > runMinutes ? dbRunMinutes : runMinutes;

        // The status is chosen in rising priority: rate limit or success first, then never run
        // when no run time is stored, then running while the service is active.
        String lastRunStatus = getString(rateLimitHit != -1 ? R.string.rateLimitOccurred : R.string.successful);

        if (runTimeString == null) {

            lastRunStatus = getString(R.string.neverRunBefore);
        }

        if(appPreferences.isBulkOperationsServiceRunning()) {

            lastRunStatus = getString(R.string.running);
        }

        Date runTime;

        Calendar nextRunTime = Calendar.getInstance();

        Date time;

        // With no recorded run, the next run counts from the app's first run time. If that is
        // missing too, the current time is stored as the first run and used as the base.
        if(runTimeString == null) {

            String appFirstRunTime = appPreferences.getApplicationFirstRunTime();

            if(appFirstRunTime != null) {

                time = AppUtils.parseDate(appFirstRunTime);
            } else {

                appPreferences.setApplicationFirstRunTime(AppUtils.currentTimestamp());

                time = new Date();
            }
        } else {

            time = AppUtils.parseDate(runTimeString);
        }

        // Covers parseDate returning null, so the calculation below always has a base time.
        time = time == null ? new Date() : time;

        nextRunTime.setTime(time);

        // Next run is the last run plus the interval in minutes
        nextRunTime.add(Calendar.MINUTE, runMinutes);

        // Example: a last run at 10:00 with a 45-minute interval gives a next run of 10:45.
        runTime = nextRunTime.getTime();

        // The last-run label shows the stored string as is, while the next run is reformatted
        // through AppUtils.formatDate.
        String nextRunTimeString = AppUtils.formatDate(runTime);

        ((TextView) rootView.findViewById(R.id.tvLastServiceRunTime)).setText(runTimeString);

        ((TextView) rootView.findViewById(R.id.tvLastServiceNextRunTime)).setText(nextRunTimeString);

        ((TextView) rootView.findViewById(R.id.tvLastServiceRunStatus)).setText(lastRunStatus);

        ((TextView) rootView.findViewById(R.id.tvBulkOperationsSummary)).setText(bulkFollowSummary);
    }

    /**
     * Shows the expand button and the summary panel, then wires the button to toggle the
     * collapsible part.
     */
    private void showSummaryPanel(View rootView) {

        ImageButton ibExpand = rootView.findViewById(R.id.ibBulkOperationsStatisticsExpand);
        
        LinearLayout rlSummary = rootView.findViewById(R.id.rlBulkOperationsSummary);

        ibExpand.setVisibility(View.VISIBLE);

        rlSummary.setVisibility(View.VISIBLE);

        setupExpandButton(rootView);
    }

    /**
     * Both listeners call toggleSummary with the same root view. The expanded state is read from
     * the layout on each tap and is not kept in a field.
     */
    private void setupExpandButton(final View root) {

        View ibExpand = root.findViewById(R.id.ibBulkOperationsStatisticsExpand);

        ibExpand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                toggleSummary(root);
            }
        });

        // Returning true consumes the touch, so a tap toggles once, at ACTION_DOWN; the click
        // listener serves clicks that come without a touch.
        ibExpand.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                expandOnTouch(event, root);

                return true;
            }
        });
    }

    /**
     * Only ACTION_DOWN toggles the summary; move and up events are ignored but are still consumed
     * by the touch listener.
     */
    private void expandOnTouch(MotionEvent event, View root) {

        int action = event.getAction();

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                toggleSummary(root);

                break;
            default:
        }
    }

    /**
     * The visibility of collapsibleContent is the only state here; anything other than VISIBLE,
     * including INVISIBLE, counts as collapsed and expands.
     */
    private void toggleSummary(View root) {

        View summaryLayout = root.findViewById(R.id.collapsibleContent);

        int visibility = summaryLayout.getVisibility();

        if (visibility == View.VISIBLE) {

            collapseSummary(root);
        } else {

            expandSummary(root);
        }
    }

    /**
     * Collapsing also hides the description and turns the arrow 180 degrees; expandSummary
     * reverses both.
     */
    private void collapseSummary(View root) {

        root.findViewById(R.id.tvUserListDescription).setVisibility(View.GONE);

        root.findViewById(R.id.collapsibleContent).setVisibility(View.GONE);

        View ibBulkOperationsExpand = root.findViewById(R.id.ibBulkOperationsStatisticsExpand);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ibBulkOperationsExpand.getLayoutParams();

        params.setMargins(0, 0, 0, 0);

        ibBulkOperationsExpand.setLayoutParams(params);

        ibBulkOperationsExpand.setRotation(180);
    }

    private void expandSummary(View root) {

        root.findViewById(R.id.tvUserListDescription).setVisibility(View.VISIBLE);

        root.findViewById(R.id.collapsibleContent).setVisibility(View.VISIBLE);

        View ibBulkOperationsExpand = root.findViewById(R.id.ibBulkOperationsStatisticsExpand);

        ibBulkOperationsExpand.setRotation(0);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ibBulkOperationsExpand.getLayoutParams();

        params.setMargins(0, 0, 0, 0);

        ibBulkOperationsExpand.setLayoutParams(params);

        root.findViewById(R.id.tvUserListDescription).setVisibility(View.VISIBLE);
    }

    /**
     * Single-user menu with thirteen actions; any id in AppUtils.actionButtonIds that is not named
     * here gets hidden.
     */
    private void showUserActionsMenu() {

        showActionDialog(R.layout.choose_the_action, true,

                R.id.btnFollow,
                R.id.btnUnfollow,
                R.id.btnBlock,
                R.id.btnUnblock,
                R.id.btnAddToToBeLikedList,
                R.id.btnRemoveFromToBeLikedList,
                R.id.btnAddToWhiteList,
                R.id.btnAddToBlackList,
                R.id.btnRemoveFromBlackList,
                R.id.btnRemoveFromWhiteList,
                R.id.btnRemoveFromToBeFollowedList,
                R.id.btnCancelFollowRequest,
                R.id.btnRemoveFromRejectedRequest);
    }

    private void showCancelRequestMenu() {

        showActionDialog(R.layout.choose_the_action, true,

                            R.id.btnCancelFollowRequest
                        );
    }

    private void showUnblockMenu() {

        showActionDialog(R.layout.choose_the_action, true,

                R.id.btnUnblock
        );
    }

    /**
     * Full bulk menu for relation types without a special case. Cancel-all and remove-all-rejected
     * are bound here, but showActionDialog forces them visible only for types 21 and 22; otherwise
     * their visibility comes from the layout.
     */
    private void showBulkOperationsMenu() {

        showActionDialog(R.layout.bulk_operation_menu_layout, false,

                R.id.btnFollowAll,
                R.id.btnUnfollowAll,
                R.id.btnBlockAll,
                R.id.btnFollowAllFollowings,
                R.id.btnFollowAllFollowers,
                R.id.btnRemoveAllFromToBeUnfollowedList,
                R.id.btnRemoveAllFromToBeFollowedList,
                R.id.btnRemoveAllFromToBeUnblockedList,
                R.id.btnRemoveAllFromToBeBlockedList,
                R.id.btnAddAllToWhiteList,
                R.id.btnRemoveAllFromWhiteList,
                R.id.btnAddAllToBlackList,
                R.id.btnRemoveAllFromBlackList,
                R.id.btnCancelAllFollowRequest,
                R.id.btnRemoveAllFromRejectedRequest);
    }

    private void showBulkFollowMenu() {

        showActionDialog(R.layout.bulk_operation_menu_layout, false,

                R.id.btnFollowAllFollowings,
                R.id.btnFollowAllFollowers);
    }

    private void showBulkUnblockMenu() {

        showActionDialog(R.layout.bulk_operation_menu_layout, false,

                R.id.btnUnblockAll
        );
    }

    private void showBulkCancelRequestMenu() {

        showActionDialog(R.layout.bulk_operation_menu_layout, false,

                R.id.btnCancelAllFollowRequest
        );
    }

    /**
     * Each id in the known list for the layout (AppUtils.actionButtonIds or bulkMenuButtonIds) is
     * either bound or hidden. Ids passed in but absent from that list get no listener. Every id in
     * the known list must exist in the inflated layout, because each lookup result is used
     * directly.
     */
    private void showActionDialog(int layoutId, boolean showSingleUserButtons, int... menuButtonIds) {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        View dialogView = getActivity().getLayoutInflater().inflate(layoutId, null);

        if (!showSingleUserButtons) {

            if (relationType == 21) {

                dialogView.findViewById(R.id.btnCancelAllFollowRequest).setVisibility(View.VISIBLE);
            }

            if(relationType == 22) {

                dialogView.findViewById(R.id.btnRemoveAllFromRejectedRequest).setVisibility(View.VISIBLE);
            }
        }

        alertDialog.setView(dialogView);

        alertDialog.show();

        int[] buttonArray = showSingleUserButtons ? AppUtils.actionButtonIds : AppUtils.bulkMenuButtonIds;

        for (int btnId : buttonArray) {

            boolean contains = false;

            for (int id : menuButtonIds) {

                if (id == btnId) {

                    contains = true;

                    break;
                }
            }

            if (contains) {

                bindDialogButton(alertDialog, dialogView, btnId, showSingleUserButtons);
            } else {

                View button = dialogView.findViewById(btnId);

                // A button inside a LinearLayout tagged buttonMenuNewLayout is hidden together
                // with its whole row; any other button is hidden on its own.
                if(button.getParent() != null && button.getParent() instanceof LinearLayout &&
                        ((LinearLayout) button.getParent()).getTag() != null &&
                        ((LinearLayout) button.getParent()).getTag().equals("buttonMenuNewLayout")) {

                    ((LinearLayout) button.getParent()).setVisibility(View.GONE);
                } else {

                    button.setVisibility(View.GONE); // Hide the button
                }
            }
        }
    }

    private void bindDialogButton(AlertDialog alertDialog, View dialogView, int menuButtonId, boolean showSingleUserButtons) {

        Button button = dialogView.findViewById(menuButtonId);

        // The button's label becomes the action name that the helper and the subscription lookup
        // match on. showSingleUserButtons is passed as isBulk, so buttons in the single-user menus
        // take the listener's isBulk branch.
        ActionDialogClickListener clickListener = new ActionDialogClickListener(alertDialog, button.getText().toString(), showSingleUserButtons);

        button.setOnClickListener(clickListener);
    }

    /**
     * Example: the list [A, B] becomes "* A\n* B" with no trailing newline and is inserted into
     * the requiredSubscriptions text.
     */
    private void showRequiredSubscriptions(List<String> packNames) {

        StringBuilder pNames = new StringBuilder();

        for (int i = 0; i < packNames.size(); i++) {

            String name = packNames.get(i);

            pNames.append("* ").append(name);

            if (i < packNames.size() - 1) {
                pNames.append("\n");
            }
        }

        showMessageDialog(activity.getString(R.string.requiredSubscriptions, pNames.toString()));
    }

    private void showMessageDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(message);

        builder.setNeutralButton(activity.getString(R.string.ok), null);

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Row clicks are not handled here; the helper receives the clicked view and its row position.
     */
    @Override
    public void onItemClick(View v, int row) {

        bulkHelper.onItemClick(v, row);
    }
    
    /**
     * One listener per bound button. It closes its dialog before acting, so the dialog is gone
     * whether the action runs or the subscription message appears.
     */
    class ActionDialogClickListener implements View.OnClickListener {

        private AlertDialog dialog;
        private boolean isBulk;
        private String actionName;

        public ActionDialogClickListener(AlertDialog dialog, String actionName, boolean isBulk) {
            this.actionName = actionName;
            this.dialog = dialog;
            this.isBulk = isBulk;
        }

        @Override
        public void onClick(View v) {

            dialog.dismiss();

            // When isBulk is true the action goes straight to onActionSelected. Otherwise
            // SubscriptionHelper returns null when no pack is needed and the bulk operation
            // starts, or it returns a list of packs that is shown instead.
            if (isBulk) {
                bulkHelper.onActionSelected(actionName);
            } else {

                List<String> suggestedPacks = SubscriptionHelper.getSuggestedPacks(activity, actionName);

                if (suggestedPacks == null) {
                    bulkHelper.onBulkOperationSelected(actionName);
                } else {

                    showRequiredSubscriptions(suggestedPacks);
                }
            }
        }
    }
}
