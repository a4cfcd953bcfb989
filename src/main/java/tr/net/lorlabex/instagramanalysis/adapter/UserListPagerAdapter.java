/*
 * Builds the four pages of a ViewPager. Pages 0 to 2 are engagement lists (likes and comments,
 * likes only, comments only), each backed by a UserEngagementAdapter. Page 3 is a searchable user
 * list that is built only once engagement data has a last success time. Each page's
 * BulkUserOperations is stored in tabStates under its position, and setPrimaryItem records
 * currentPosition. The search box, action and bulk menus, filter dialog and onViewSelected all act
 * on the tab state of that current page. The filter dialog keeps each page's chosen radio id in
 * filterTypes and, on confirm, updates the page's badge, its adapter and its tab state.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.BaseAdDriveActivity;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.SubscriptionHelper;
import tr.net.lorlabex.instagramanalysis.bulkfollow.BaseFragment;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.listener.EndlessScrollListener;
import tr.net.lorlabex.instagramanalysis.update.BulkUserOperations;

public class UserListPagerAdapter extends PagerAdapter {
    private Activity activity;
    /**
     * Reverse-order buttons of the engagement pages, keyed by position, used to swap the arrow
     * icon.
     */
    private Map<Integer, Button> engagementButtons = new HashMap<>();
    /**
     * Badge views keyed by page position. A badge shows how many filters are active on that page.
     */
    private Map<Integer, TextView> filterBadges = new HashMap<>();
    /**
     * Checked radio button id per page position. It is set back to rbAllPosts whenever a page is
     * instantiated.
     */
    private HashMap<Integer,Integer> filterTypes;
    private BaseFragment fragment;

    /**
     * Switch in the most recently opened filter dialog, read by that dialog's button handler.
     */
    private Switch mutualsSwitch;
    private UserListDatabase dataStore;
    private String userId;
    /**
     * One BulkUserOperations per page position. The user list page gets an entry only when
     * engagement data is ready.
     */
    private HashMap<Integer, BulkUserOperations> tabStates;
    /**
     * Adapter of the user list page (position 3), assigned only when engagement data is ready.
     */
    private DefaultUserListAdapter userListAdapter;
    /**
     * Page the ViewPager reports as primary. It selects the tab state used by every dialog and
     * menu.
     */
    private int currentPosition;

    public UserListPagerAdapter(BaseFragment fragment){
        this.fragment=fragment;
        activity = fragment.getActivity();
        dataStore = UserListDatabase.getInstance(activity);
        userId = AppPreferences.getInstance(activity).getCurrentUserId();
        tabStates = new HashMap<>();
        filterTypes = new HashMap<>();
    }

    @Override
    public int getCount() {
        // The page count is fixed, and positions 0 to 3 map to the pages described by
        // getPageTitle.
        return 4;
    }

    @Override
    public boolean isViewFromObject(final View view, Object o) {
        // Each page object is its own root View, as returned by instantiateItem.
        return o==view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pageView;
        if(position==3){
            pageView = (View)createUserListPage(container,position);
        }else{
            pageView = (View)createEngagementPage(container,position);
        }

        RelativeLayout rlFilter = pageView.findViewById(R.id.rlUserListFilter);
        rlFilter.setVisibility(View.VISIBLE);

        Button btnFilter = pageView.findViewById(R.id.btnUserListFilter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        filterBadges.put(position,pageView.findViewById(R.id.tvFilterBadge));
        // A newly instantiated page starts with the all-posts filter choice.
        filterTypes.put(position,R.id.rbAllPosts);
        return pageView;
    }

    private Object createUserListPage(ViewGroup container, int position) {
        // Inflated without attaching and then added by hand, because a PagerAdapter must add its
        // page to the container itself.
        View viewPage = activity.getLayoutInflater().inflate(R.layout.new_user_list_layout,container,false);
        container.addView(viewPage);


        TextView tvDescription = viewPage.findViewById(R.id.tvUserListTitle);
        tvDescription.setVisibility(View.GONE);

        tvDescription = viewPage.findViewById(R.id.tvUserListDescription);
        tvDescription.setVisibility(View.GONE);

        View viewSearch = viewPage.findViewById(R.id.etSearch);
        viewSearch.setVisibility(View.VISIBLE);

        View viewSort = viewPage.findViewById(R.id.btnUserListSort);
        viewSort.setVisibility(View.GONE);

        // Engagement counts as ready only when the stored engagement record has a last success
        // time.
        boolean engReady = dataStore.getEngagement(userId).getLastSuccessTime()!=null;
        if(engReady) {
            RecyclerView rv = viewPage.findViewById(R.id.rvUserList);
            LinearLayoutManager llm = new LinearLayoutManager(fragment.getActivity());
            rv.setLayoutManager(llm);

            userListAdapter = new DefaultUserListAdapter(fragment,true, 8, false);
            rv.setAdapter(userListAdapter);

            // Further pages are loaded into the adapter as the list scrolls toward its end.
            rv.addOnScrollListener(new EndlessScrollListener(llm) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    userListAdapter.appendPage(page,totalItemsCount);
                }
            });
            // onDraw is overridden with an empty body, so no divider line is drawn, though the
            // decoration still keeps its spacing between rows.
            rv.addItemDecoration(new DividerItemDecoration(activity,
                    DividerItemDecoration.VERTICAL) {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                }
            });

            setupActionButtons(viewPage);
            setupSearch(viewPage);

            refreshAdapter(userListAdapter);
            // Registered after the first page loads. Without this entry, currentTabState returns
            // null for this page, and search and the filter dialog do nothing.
            tabStates.put(position,new BulkUserOperations(R.id.rvUserList,(BaseAdDriveActivity) activity,viewPage,false,true,userListAdapter));
        }else{
            showToast(fragment.getString(R.string.ghostNotReady));
            viewPage.findViewById(R.id.llOperationsContent).setVisibility(View.GONE);
            viewPage.findViewById(R.id.rlTitle).setVisibility(View.GONE);
        }
        // The bulk operations summary is hidden whether or not engagement is ready.
        viewPage.findViewById(R.id.llBulkOperationsSummaryContent).setVisibility(View.GONE);
        return viewPage;
    }

    /**
     * The pagination key must be reset before the first page loads, or loading would continue from
     * the old position. notifyDataSetChanged then redraws the rows.
     */
    private void refreshAdapter(UserListAdapter adapter) {
        adapter.resetPaginationKey();
        adapter.loadFirstPage();
        adapter.notifyDataSetChanged();
    }

    /**
     * Called after showFilterDialog has set its own listener. This one replaces it, so later
     * toggles recolor the switch with the app's active color.
     */
    private void setupFilterSwitch(){
        mutualsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                AppUtils.updateSwitchColor(mutualsSwitch,checked, AppUtils.getActiveColor(activity));
            }
        });
    }

    private void setupActionButtons(View pageView) {
        Button btnPersonalActions = pageView.findViewById(R.id.btnUserListAction);
        btnPersonalActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionMenu();
            }
        });

        Button btnBulkActions = pageView.findViewById(R.id.btnUserListBulkOperation);
        btnBulkActions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBulkMenu();
            }
        });
    }

    private void setupSearch(View pageView) {
        final EditText etSearch = pageView.findViewById(R.id.etSearch);
        if(etSearch!=null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The query goes to the adapter of whichever page is current, which may differ
                    // from the page this field belongs to.
                    BulkUserOperations bulkOperator = currentTabState();
                    if(bulkOperator!=null){
                        bulkOperator.getAdapter().setQuery(charSequence.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        final TextView title = pageView.findViewById(R.id.tvUserListTitle);

        ImageButton searchButton = pageView.findViewById(R.id.ivSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title and the search field take turns in the same space, so each tap shows
                // one and hides the other.
                if(title.getVisibility()==View.VISIBLE){
                    title.setVisibility(View.GONE);
                    etSearch.setVisibility(View.VISIBLE);
                }else{
                    title.setVisibility(View.VISIBLE);
                    etSearch.setVisibility(View.GONE);
                }
            }
        });


    }

    private void showActionMenu() {
        // Ids listed here are wired in the action menu; every other id in AppUtils.actionButtonIds
        // is hidden.
        showMenu(R.layout.choose_the_action,true,
                R.id.btnFollow,R.id.btnUnfollow,R.id.btnBlock,R.id.btnUnblock,
                R.id.btnAddToToBeLikedList,R.id.btnRemoveFromToBeLikedList,
                R.id.btnAddToWhiteList,R.id.btnAddToBlackList,R.id.btnRemoveFromBlackList,
                R.id.btnRemoveFromWhiteList, R.id.btnRemoveFromToBeFollowedList,
                R.id.btnCancelFollowRequest,R.id.btnRemoveFromRejectedRequest);
    }

    private void showBulkMenu() {
        showMenu(R.layout.bulk_operation_menu_layout,false,
                R.id.btnFollowAll,R.id.btnUnfollowAll,R.id.btnBlockAll,
                R.id.btnFollowAllFollowings,R.id.btnFollowAllFollowers,
                R.id.btnRemoveAllFromToBeUnfollowedList,
                R.id.btnRemoveAllFromToBeFollowedList,
                R.id.btnRemoveAllFromToBeUnblockedList,
                R.id.btnRemoveAllFromToBeBlockedList,
                R.id.btnAddAllToWhiteList,R.id.btnAddAllToBlackList,
                R.id.btnRemoveAllFromBlackList,R.id.btnRemoveAllFromWhiteList);

    }

    /**
     * Shows the dialog, then walks the full id list from AppUtils for the menu kind. Ids found in
     * visibleMenuItemIds get a click listener, and the rest are hidden. A listed id missing from
     * the AppUtils list is never bound. For example, btnFollow in the action menu is bound, while
     * any action id not passed in is hidden.
     */
    private void showMenu(int layout, boolean useActionNames, int... visibleMenuItemIds){
        AlertDialog menuDialog = new AlertDialog.Builder(activity).create();
        View customMenu = activity.getLayoutInflater().inflate(layout,null);
        menuDialog.setView(customMenu);
        menuDialog.show();
        int[] menuButtonIds;
        if(useActionNames){
            menuButtonIds = AppUtils.actionButtonIds;
        }else{
            menuButtonIds = AppUtils.bulkMenuButtonIds;
        }


        for(final int menuItemId:menuButtonIds){
            boolean visible = false;

            for(int i:visibleMenuItemIds){
                if(i==menuItemId) {
                    visible=true;
                    break;
                }
            }

            if(visible) {
                bindMenuButton(menuDialog,customMenu,menuItemId,useActionNames);
            }else{
                View btnMenu = customMenu.findViewById(menuItemId);
                // When the button sits in a LinearLayout tagged "buttonMenuNewLayout", the whole
                // row is hidden instead of just the button.
                if(btnMenu.getParent()!=null && btnMenu.getParent() instanceof LinearLayout && ((LinearLayout)btnMenu.getParent()).getTag()!=null && ((LinearLayout)btnMenu.getParent()).getTag().equals("buttonMenuNewLayout")){
                    ((LinearLayout)btnMenu.getParent()).setVisibility(View.GONE);
                }else {
                    btnMenu.setVisibility(View.GONE);
                }
            }
        }
    }

    private void bindMenuButton(AlertDialog menuDialog, View customMenu, int menuItemId, boolean useActionNames) {
        Button btnMenu = customMenu.findViewById(menuItemId);
        // The button's visible text becomes the action name passed on to the tab state.
        btnMenu.setOnClickListener(new ActionClickListener(menuDialog,btnMenu.getText().toString(),useActionNames));
    }

    private void showRequiredSubscriptions(List<String> list) {
        // Builds one bullet per subscription with no trailing newline. For example, ["A","B"]
        // becomes "* A\n* B".
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<list.size();i++){
            sb.append("* ");
            sb.append(list.get(i));
            if(i<list.size()-1){
                sb.append("\n");
            }
        }
        showMessage(activity.getString(R.string.requiredSubscriptions,sb.toString()));
    }

    private void showMessage(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // A null listener means the button only closes the dialog.
        builder.setNeutralButton(activity.getString(R.string.ok), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Tracks the visible page so that later menu, search and filter calls reach its tab state.
        currentPosition = position;
    }



    /**
     * Forwards a row click to the current page's tab state, if it has one.
     */
    public void onViewSelected(View view,int position) {
        BulkUserOperations bulkOperationsCaller = currentTabState();
        if(bulkOperationsCaller!=null){
            bulkOperationsCaller.onItemClick(view,position);
        }
    }

    /**
     * Returns null for a page without an entry, such as the user list page when engagement is not
     * ready.
     */
    private BulkUserOperations currentTabState(){
        return tabStates.get(currentPosition);
    }

    private Object createEngagementPage(ViewGroup viewGroup, final int position) {
        View pageView = activity.getLayoutInflater().inflate(R.layout.user_engagement_layout,viewGroup,false);
        viewGroup.addView(pageView);

        RecyclerView rv = pageView.findViewById(R.id.rvUserEng);
        Button btnReverse = pageView.findViewById(R.id.btnUserEngReverse);
        btnReverse.setText(getEngagementLabelRes(position));

        // The page position is passed as the list type, so pages 0, 1 and 2 become adapter types
        // 0, 1 and 2.
        final UserEngagementAdapter engagementAdapter = new UserEngagementAdapter(fragment, position);
        LinearLayoutManager llm = new LinearLayoutManager(fragment.getActivity());
        rv.setLayoutManager(llm);
        rv.setAdapter(engagementAdapter);
        rv.addOnScrollListener(new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                engagementAdapter.appendPage(page,totalItemsCount);
            }
        });
        rv.addItemDecoration(new DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL) {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

            }
        });

        btnReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the captured page position rather than currentPosition, so the button
                // always acts on its own page.
                UserEngagementAdapter adapter = (UserEngagementAdapter) tabStates.get(position).getAdapter();
                Drawable arrow;
                // The arrow is chosen from the old state before the flag flips. Starting
                // unreversed, arrow_up is shown and reversed becomes true.
                if(adapter.isReversed()) arrow = activity.getResources().getDrawable(R.drawable.arrow_down);
                else arrow = activity.getResources().getDrawable(R.drawable.arrow_up);
                engagementButtons.get(position).setCompoundDrawablesWithIntrinsicBounds(null,null,arrow,null);
                adapter.setReversed(!adapter.isReversed());

                // reload swaps in the first page in the new order, and notifyDataSetChanged
                // redraws the rows.
                adapter.reload();
                adapter.notifyDataSetChanged();
            }
        });

        setupActionButtons(pageView);
        // The engagement page always gets a tab state, unlike the user list page.
        tabStates.put(position,new BulkUserOperations(R.id.rvUserEng,(BaseAdDriveActivity) activity,pageView,false,false,engagementAdapter));
        engagementButtons.put(position,btnReverse);
        return pageView;
    }

    /**
     * Radio changes update filterTypes immediately. OK applies them to the adapter and tab state,
     * Cancel restores them from the adapter. Closing the dialog any other way runs neither branch,
     * so the radio choice stays in filterTypes. Does nothing when the current page has no tab
     * state.
     */
    private void showFilterDialog() {
        if(currentTabState()==null) return;
        final UserListAdapter adapter = tabStates.get(currentPosition).getAdapter();

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if(which == AlertDialog.BUTTON_POSITIVE){
                    TextView tvBadge = filterBadges.get(currentPosition);
                    // A time filter other than all posts counts as one filter and the mutuals
                    // switch as another. Both give "2", either one alone gives "1", and neither
                    // hides the badge.
                    if(filterTypes.get(currentPosition)!=R.id.rbAllPosts) {
                        tvBadge.setVisibility(View.VISIBLE);
                        if(mutualsSwitch.isChecked()) {
                            tvBadge.setText("2");
                        } else {
                            tvBadge.setText("1");
                        }
                    }else{
                        if(!mutualsSwitch.isChecked()) {
                            tvBadge.setVisibility(View.GONE);
                        }else {
                            tvBadge.setVisibility(View.VISIBLE);
                            tvBadge.setText("1");
                        }
                    }
                    // The radio id is turned into a sort index and applied to both the adapter and
                    // the tab state before reloading.
                    int sortType = getFilterTypeIndex();
                    adapter.setSortType(sortType);
                    adapter.setFilterEnabled(mutualsSwitch.isChecked());
                    currentTabState().setShowOnlyMutuals(mutualsSwitch.isChecked());
                    currentTabState().setFilterType(sortType);

                    refreshAdapter(adapter);
                }else if(which==AlertDialog.BUTTON_NEGATIVE){
                    // Cancel rebuilds the radio id from the adapter's sort type, undoing changes
                    // made while the dialog was open.
                    filterTypes.put(currentPosition,getFilterIdForIndex(adapter.getSortType()));
                    mutualsSwitch.setChecked(adapter.isFilterEnabled());
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Both buttons share one listener, which branches on the button id.
        builder.setPositiveButton(R.string.showResults,onClickListener)
                .setNegativeButton(R.string.cancel,onClickListener);

        View pageView = activity.getLayoutInflater().inflate(R.layout.filter_dialog_layout,null);
        builder.setView(pageView);

        // Reassigned for each dialog, so the handlers read the switch of the dialog now on screen.
        mutualsSwitch = pageView.findViewById(R.id.swShowOnlyMutuals);
        mutualsSwitch.setChecked(adapter.isFilterEnabled());
        AppUtils.updateSwitchColor(mutualsSwitch,mutualsSwitch.isChecked(),-1);
        mutualsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                AppUtils.updateSwitchColor(mutualsSwitch,checked,-1);
            }
        });

        RadioGroup rgroup = pageView.findViewById(R.id.rgFilterType);
        rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Radio changes are stored at once, before the user confirms.
                filterTypes.put(currentPosition,checkedId);
            }
        });

        // The radio listener is already set, so check() fires it and writes the same id back to
        // filterTypes.
        checkFilterType(pageView);
        setupFilterSwitch();

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private int getFilterTypeIndex() {
        int filterType = filterTypes.get(currentPosition);
        // Maps radio ids to indexes 0 to 4. Any id not matched, including rb6MonthsPosts, gives 4.
        if(filterType == R.id.rbAllPosts) return 0;
        else if(filterType == R.id.rb1WeekPosts) return 1;
        else if(filterType == R.id.rb1MonthPosts) return 2;
        else if(filterType == R.id.rb3MonthsPosts) return 3;
        else return 4;
    }

    private void checkFilterType(View pageView) {
        RadioGroup rgroup = pageView.findViewById(R.id.rgFilterType);
        rgroup.check(filterTypes.get(currentPosition));
    }

    class ActionClickListener implements View.OnClickListener{
        private String actionName;
        private AlertDialog dialog;
        private boolean useDirectAction;

        public ActionClickListener(AlertDialog customMenuDialog, String actionName, boolean useDirectAction){
            this.actionName=actionName;
            this.dialog=customMenuDialog;
            this.useDirectAction=useDirectAction;
        }


        @Override
        public void onClick(View view) {
            // The menu closes before the action runs or the subscription message appears.
            dialog.dismiss();
            if(useDirectAction){
                currentTabState().onActionSelected(actionName);
            }else {
                // A null list means no subscription is needed and the bulk operation runs.
                // Otherwise the required packs are listed and nothing runs.
                List<String> requireds = SubscriptionHelper.getSuggestedPacks(activity, actionName);
                if (requireds == null) {
                    currentTabState().onBulkOperationSelected(actionName);
                } else {
                    showRequiredSubscriptions(requireds);
                }
            }
        }
    }

    private void showToast(final String message){
        // Posts to the UI thread so the toast can be requested from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity,message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed. The tab state, badge and button entries for the position stay
        // in their maps until the page is instantiated again.
        container.removeView((View)object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if(position==0) return fragment.getString(R.string.likesAndComments);
        else if(position==1) return fragment.getString(R.string.justLikes);
        else if(position==2) return fragment.getString(R.string.justComments);
        else return fragment.getString(R.string.ghostFollowedBys);
    }

    /**
     * Any position other than 0 or 1 gets the comments label.
     */
    private int getEngagementLabelRes(int position){
        if(position==0) return R.string.total;
        else if(position==1) return  R.string.likes;
        else return R.string.comments;
    }

    /**
     * Reverses getFilterTypeIndex. Index 4 or any unknown value gives rb6MonthsPosts.
     */
    private int getFilterIdForIndex(int sortType){
        if(sortType == 0) return R.id.rbAllPosts;
        if(sortType == 1) return R.id.rb1WeekPosts;
        if(sortType == 2) return R.id.rb1MonthPosts;
        if(sortType == 3) return R.id.rb3MonthsPosts;
        return R.id.rb6MonthsPosts;
    }
}
