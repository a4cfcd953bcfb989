/*
 * Builds a four-page pager for automatic liking and commenting. Pages 0 and 1 list pending media
 * in modes 2 and 3, page 2 lists followed users with single and bulk actions, and page 3 holds the
 * settings. Each page is built when instantiateItem first asks for it and is registered in maps
 * keyed by page index. setPrimaryItem records currentPage, and item clicks, confirmed removals,
 * search text and dialog buttons use it to choose which registered adapter or holder to act on.
 * Settings are stored as per-user parameters in UserListDatabase, and setFeedAmount only accepts
 * feed amounts from 1 to 40, echoing the accepted value to both the text field and the seek bar.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.BaseAdDriveActivity;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.bulkfollow.BaseFragment;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.view.DividerDecoration;
import tr.net.lorlabex.instagramanalysis.listener.EndlessScrollListener;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;
import tr.net.lorlabex.instagramanalysis.model.TextPair;
import tr.net.lorlabex.instagramanalysis.update.BulkUserOperations;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;

/**
 * Implements CustomEditTextDelegate so that both the feed-amount field and every comment field
 * report their custom events to onCustomEditTextEvent, which acts only on the feed-amount field.
 */
public class AutoCommentPagerAdapter extends PagerAdapter implements CustomEditText.CustomEditTextDelegate {
    /**
     * Passed on to the media and user-list adapters and used to look up page titles and summary
     * strings.
     */
    private BaseFragment fragment;
    /**
     * Cast from the fragment's activity in the constructor, so the fragment must already be
     * attached to a BaseAdDriveActivity, or the cast throws ClassCastException.
     */
    private BaseAdDriveActivity activity;
    private UserListDatabase dataStore;
    /**
     * This and the other settings widgets stay null until createSettingsView runs for page 3, so
     * any method that touches them relies on that page having been built.
     */
    private Switch swActivate;
    private Switch swAutoLike;
    private LinearLayout llMessageContent;
    private int activeColor;
    private int inactiveColor;
    /**
     * Maps each comment key to its row; RemoveCommentListener treats an empty map as "no comments
     * left" and then switches auto-commenting off.
     */
    private Map<String, RelativeLayout> commentLayouts;
    /**
     * Read once in the constructor, so every query and write from this adapter uses the user who
     * was current when it was created.
     */
    private String userId;
    private Button fabAddNewMessage;
    /**
     * Starts at 0 and is overwritten by setPrimaryItem; the click, search and dialog handlers all
     * route through it.
     */
    private int currentPage;
    /**
     * Complete set of bulk buttons in the bulk menu layout; showActionDialog hides each id here
     * that the caller did not ask for.
     */
    private static int[] bulkButtonIds = {R.id.btnFollowAll, R.id.btnUnfollowAll, R.id.btnBlockAll, R.id.btnUnblockAll,
            R.id.btnFollowAllFollowings, R.id.btnFollowAllFollowers, R.id.btnRemoveAllFromToBeUnfollowedList,
            R.id.btnRemoveAllFromToBeFollowedList, R.id.btnRemoveAllFromToBeUnblockedList,
            R.id.btnRemoveAllFromToBeBlockedList, R.id.btnAddAllToWhiteList,
            R.id.btnRemoveAllFromWhiteList, R.id.btnAddAllToBlackList, R.id.btnRemoveAllFromBlackList,
            R.id.btnCancelAllFollowRequest, R.id.btnRemoveAllFromRejectedRequest, R.id.btnRemoveAllFromWaitingToBeLikes
    };
    /**
     * Filled by createMediaPage under page index 0 or 1, together with mediaRecyclers.
     */
    private Map<Integer, MediaToBeLikedAdapter> mediaAdapters = new HashMap<>();
    private Map<Integer, RecyclerView> mediaRecyclers = new HashMap<>();
    /**
     * One listener instance of each kind is shared by all comment rows; each finds its row's key
     * in the tag of the view it receives.
     */
    private CommentEditorListener editorListener = new CommentEditorListener();
    private CommentFocusListener focusListener = new CommentFocusListener();
    private RemoveCommentListener removeCommentListener = new RemoveCommentListener();
    /**
     * Only createUserListPage adds entries, under index 2, so lookups made with currentPage 0, 1
     * or 3 find nothing.
     */
    private Map<Integer, BulkUserOperations> userListHolders = new HashMap<>();
    //UI elements
    private Map<Integer, View> removeAllButtons = new HashMap<>();
    private Map<Integer, View> removeButtons = new HashMap<>();
    /**
     * Page views of the media pages, keyed the same way as the adapters.
     */
    private Map<Integer, View> mediaViews = new HashMap<>();

    /**
     * Resolves the activity, database, colours and user id once, up front, before any page is
     * built.
     */
    public AutoCommentPagerAdapter(BaseFragment fragment) {
        this.fragment = fragment;
        this.activity = (BaseAdDriveActivity) fragment.getActivity();
        dataStore = UserListDatabase.getInstance(activity);
        activeColor = AppUtils.getActiveColor(activity);
        inactiveColor = AppUtils.getInactiveColor(activity);
        userId = AppPreferences.getInstance(activity).getCurrentUserId();
        commentLayouts = new HashMap<>();
    }

    /**
     * instantiateItem returns the page view itself as its key object, so an identity check is
     * enough here.
     */
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return o == view;
    }

    /**
     * Maps index to page: 0 is the media page in mode 2, 1 the media page in mode 3, 2 the user
     * list, and any other index the settings page. For example, index 1 gives
     * createMediaPage(container, 3, 1).
     */
    @Override
    public Object instantiateItem(ViewGroup container, int index) {
        if(index == 0) {
            return createMediaPage(container, 2, index);
        } else if(index == 1) {
            return createMediaPage(container, 3, index);
        } else if(index == 2) {
            return createUserListPage(container, index);
        } else {
            return createSettingsView(container);
        }
    }

    /**
     * Looks up every widget before any setup call, because the setups reach across widgets:
     * setupActivateSwitch already shows or hides llMessageContent and fabAddNewMessage.
     */
    private View createSettingsView(ViewGroup container) {
        View autoLikeLayout = activity.getLayoutInflater().inflate(R.layout.to_be_liked_settings_layout,
                container, false);
        container.addView(autoLikeLayout);
        swActivate = autoLikeLayout.findViewById(R.id.swActivateMediaComment);
        swAutoLike = autoLikeLayout.findViewById(R.id.swAutoLikeCommentMyFeed);
        eFeedAmount = autoLikeLayout.findViewById(R.id.eFeedAmountToBeLiked);
        sbFeedAmount = autoLikeLayout.findViewById(R.id.sbFeedAmountToBeLiked);
        llMessageContent = autoLikeLayout.findViewById(R.id.llMessageContent);
        fabAddNewMessage = autoLikeLayout.findViewById(R.id.fabAddNewComment);
        // Routes the feed field's custom events to onCustomEditTextEvent, which feeds
        // setFeedAmount.
        eFeedAmount.setCustomDelegate(this);
        setupActivateSwitch();
        setupAutoLikeSwitch();
        // Listeners must be in place before loadFeedAmount sets the seek bar, so that the initial
        // progress change runs through setFeedAmount.
        setupFeedAmountInputs();
        // With "15" stored, feedAmount becomes 15 and setProgress(15) fires onProgressChanged, so
        // setFeedAmount(15) writes "15" into the text field and back to the store.
        loadFeedAmount();
        setupAddCommentButton();
        loadAutoCommentEntries();
        return autoLikeLayout;
    }

    /**
     * Rebuilds one row per stored comment pair without requesting focus. Each row is inserted at
     * the top, so the last pair returned ends up first on screen.
     */
    private void loadAutoCommentEntries() {
        List<TextPair> params = dataStore.getAutoCommentParameters(userId);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for(TextPair tp : params) {
            addCommentRow(inflater, tp.getFirst(), tp.getSecond(), false);
        }
    }

    /**
     * Inflates one comment row and tags both its text field and its remove button with the comment
     * key, so the shared listeners can tell rows apart. Only newly added rows ask for focus.
     */
    private void addCommentRow(LayoutInflater inflater, String commentKey, String commentText, boolean requestFocus) {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.auto_comment_layout, llMessageContent, false);
        commentLayouts.put(commentKey, rl);
        CustomEditText et = rl.findViewById(R.id.etMessageContent);
        et.setTag(commentKey);
        et.setText(commentText);
        et.setFocusableInTouchMode(true);
        if (requestFocus) {
            et.requestFocus();
        }
        et.setCustomDelegate(this);
        et.setOnEditorActionListener(editorListener);
        et.setOnFocusChangeListener(focusListener);
        ImageButton fab = rl.findViewById(R.id.fabRemoveComment);
        fab.setTag(commentKey);
        fab.setOnClickListener(removeCommentListener);
        // Index 0 places the row above all rows added before it.
        llMessageContent.addView(rl, 0);
    }


    /**
     * Creates the next comment key after the latest stored one and adds an empty row for it.
     */
    private void setupAddCommentButton() {
        fabAddNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys are "AUTO_COMMENT_CONTENT_<user>", then "_2", "_3" and so on. Splitting on
                // "_" gives four parts only while the user id holds no underscore. Example:
                // latest "AUTO_COMMENT_CONTENT_u1_2" gives keyParts[4] = "2", so the new key ends
                // in "_3".
                TextPair tp = dataStore.getLatestAutoCommentParameter(userId);
                String key = "AUTO_COMMENT_CONTENT_" + userId;
                if(tp != null) {
                    String[] keyParts = tp.getFirst().split("_");
                    if(keyParts.length == 4) {
                        key += "_2";
                    } else {
                        int recentIndex = Integer.parseInt(keyParts[4]);
                        recentIndex++;
                        key = key + "_" + recentIndex;
                    }
                }
                // Stores the key with empty text before the row exists, so the new comment is in
                // the store even if the user never types into it.
                dataStore.setParameter(key, "");
                LayoutInflater inflater = LayoutInflater.from(activity);
                addCommentRow(inflater, key, "", true);
            }
        });
    }

    /**
     * Overwrites the stored text for the key with the field's whole current text; called on an
     * editor action and when a comment field loses focus.
     */
    private void saveCommentText(String commentKey, TextView et) {
        dataStore.setParameter(commentKey, et.getText().toString());
    }

    /**
     * A missing value reads as false, and Boolean.valueOf gives true only for "true" in any letter
     * case. The listener is attached after setChecked, so the initial state is not written back.
     */
    private void setupAutoLikeSwitch() {
        String autoLikeFlag = dataStore.getUserParameter(userId, "AUTO_LIKE_COMMENT_MY_FEED");
        boolean flag;
        if (autoLikeFlag == null) {
            flag = false;
        } else {
            flag = Boolean.valueOf(autoLikeFlag);
        }
        swAutoLike.setChecked(flag);
        AppUtils.updateSwitchColor(swAutoLike, flag, inactiveColor);
        // Each toggle recolours the switch and stores "true" or "false" under
        // AUTO_LIKE_COMMENT_MY_FEED.
        swAutoLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppUtils.updateSwitchColor(swAutoLike, isChecked, inactiveColor);
                dataStore.setUserParameter(userId, "AUTO_LIKE_COMMENT_MY_FEED", String.valueOf(isChecked));
            }
        });
    }

    /**
     * Loads ACTIVATE_AUTO_COMMENT the same way, with false as the default, and shows the comment
     * section only when the flag is true.
     */
    private void setupActivateSwitch() {
        String activeFlag = dataStore.getUserParameter(userId, "ACTIVATE_AUTO_COMMENT");
        boolean flag;
        if (activeFlag == null) {
            flag = false;
        } else {
            flag = Boolean.valueOf(activeFlag);
        }
        swActivate.setChecked(flag);
        AppUtils.updateSwitchColor(swActivate, flag, inactiveColor);
        setCommentSectionVisible(flag);
        swActivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAutoCommentActive(isChecked);
            }
        });
    }

    /**
     * Recolours the switch, stores the flag and shows or hides the comment rows and the add
     * button. It also runs when RemoveCommentListener unchecks the switch, because setChecked
     * fires this listener whenever the state changes.
     */
    private void setAutoCommentActive(boolean autoCommentActive) {
        AppUtils.updateSwitchColor(swActivate, autoCommentActive, inactiveColor);
        dataStore.setUserParameter(userId, "ACTIVATE_AUTO_COMMENT", String.valueOf(autoCommentActive));
        setCommentSectionVisible(autoCommentActive);
    }

    /**
     * The text field's editor action, the field losing focus, and the seek bar all end in
     * setFeedAmount, which keeps the field, the bar and the store in agreement.
     */
    private void setupFeedAmountInputs() {
        eFeedAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field parses to 0, which setFeedAmount rejects, so the field is reset
                // to the last accepted amount.
                int amount = parseAmount(eFeedAmount);
                setFeedAmount(amount);
                return true;
            }
        });
        eFeedAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                int amount = parseAmount(eFeedAmount);
                setFeedAmount(amount);
                return true;
            }
        });

        eFeedAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    int amount = parseAmount(eFeedAmount);
                    setFeedAmount(amount);
                }
            }
        });
        eFeedAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    int amount = parseAmount(eFeedAmount);
                    setFeedAmount(amount);
                }
            }
        });

        // Fires for user drags and for programmatic setProgress calls alike; fromUser is not
        // checked.
        sbFeedAmount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging to 0 with 10 accepted: setFeedAmount(0) is rejected and calls
                // setProgress(10), which fires this method once more with 10; that call sets the
                // same progress, so the chain ends there.
                setFeedAmount(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sbFeedAmount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setFeedAmount(progress);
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
     * Default used when no FEED_AMOUNT is stored; loadFeedAmount then saves it so that later reads
     * find a value.
     */
    private int feedAmount = 10;
    private CustomEditText eFeedAmount;
    private SeekBar sbFeedAmount;

    /**
     * Reads FEED_AMOUNT, or stores the default of 10 when it is missing, then fixes the bar's
     * maximum at 40, the same upper bound setFeedAmount enforces.
     */
    private void loadFeedAmount() {
        String feedAmountStr = dataStore.getUserParameter(userId, "FEED_AMOUNT");
        if (feedAmountStr != null) {
            feedAmount = Integer.parseInt(feedAmountStr);
        } else {
            dataStore.setUserParameter(userId, "FEED_AMOUNT", String.valueOf(feedAmount));
        }
        sbFeedAmount.setMax(40);
        sbFeedAmount.setProgress(feedAmount);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden comment rows and button take no space in the
     * layout.
     */
    private void setCommentSectionVisible(boolean autoCommentActive) {
        llMessageContent.setVisibility(autoCommentActive ? View.VISIBLE : View.GONE);
        fabAddNewMessage.setVisibility(autoCommentActive ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds page 2 with its title and bulk summary hidden. The scroll listener makes the adapter
     * append further pages as the list nears its end.
     */
    private View createUserListPage(ViewGroup container, Integer position) {
        View pageView = activity.getLayoutInflater().inflate(R.layout.new_user_list_layout,
                container, false);
        container.addView(pageView);
        pageView.findViewById(R.id.tvUserListTitle).setVisibility(View.GONE);
        pageView.findViewById(R.id.llBulkOperationsSummaryContent).setVisibility(View.GONE);
        final RecyclerView userRecyclerList = pageView.findViewById(R.id.rvUserList);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        userRecyclerList.setLayoutManager(llm);
        final DefaultUserListAdapter userListAdapter = new DefaultUserListAdapter(fragment, true, 17, false);
        userRecyclerList.setAdapter(userListAdapter);
        userRecyclerList.addOnScrollListener(new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                userListAdapter.appendPage(page, totalItemsCount);
            }
        });
        setupBulkButtons(pageView);
        setupSearchField(pageView);
        // Registers the page's BulkUserOperations under its index, which is how onItemClicked, the
        // search field and DialogButtonListener reach it through currentPage.
        userListHolders.put(position, new BulkUserOperations(R.id.rvUserList,
                activity, pageView, false, true, userListAdapter));
        return pageView;
    }

    /**
     * Binds the two menu buttons: one opens the single-user action dialog and the other opens the
     * bulk operation dialog.
     */
    private void setupBulkButtons(View pageView) {
        Button btnUserListAction = pageView.findViewById(R.id.btnUserListAction);
        btnUserListAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserActionMenu();
            }
        });
        Button btnUserListBulkOperation = pageView.findViewById(R.id.btnUserListBulkOperation);
        btnUserListBulkOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBulkOperationMenu();
            }
        });
    }

    /**
     * Search text goes to the holder registered for currentPage rather than straight to this
     * page's adapter.
     */
    private void setupSearchField(View pageView) {
        EditText etSearch = pageView.findViewById(R.id.etSearch);
        etSearch.setVisibility(View.VISIBLE);
        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // When currentPage has no holder, which is the case for pages 0, 1 and 3, the
                    // typed text is ignored.
                    if (userListHolders.get(currentPage) != null) {
                        userListHolders.get(currentPage).getAdapter().setQuery(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Binds only the listed single-user buttons, leaving the rest of that layout unbound; a click
     * passes the button's label to onActionSelected.
     */
    private void showUserActionMenu() {
        showActionDialog(R.layout.choose_the_action, true,  R.id.btnFollow, R.id.btnUnfollow,
                R.id.btnBlock, R.id.btnUnblock, R.id.btnAddToToBeLikedList, R.id.btnRemoveFromToBeLikedList,
                R.id.btnAddToWhiteList, R.id.btnAddToBlackList, R.id.btnRemoveFromBlackList,
                R.id.btnRemoveFromWhiteList,  R.id.btnRemoveFromToBeFollowedList,
                 R.id.btnCancelFollowRequest, R.id.btnRemoveFromRejectedRequest);
    }

    /**
     * Keeps only btnRemoveAllFromWaitingToBeLikes: the 16 other ids in bulkButtonIds are hidden.
     */
    private void showBulkOperationMenu() {
        showActionDialog(R.layout.bulk_operation_menu_layout, false, R.id.btnRemoveAllFromWaitingToBeLikes);
    }

    /**
     * With actionMenu true, only the given single-user buttons are bound, and clicks go to
     * onActionSelected. With actionMenu false, the given ids are bound out of bulkButtonIds and
     * every other bulk button is hidden. A button's parent row tagged "buttonMenuNewLayout" is
     * hidden whole. Bound clicks go to onBulkOperationSelected.
     */
    private void showActionDialog(int layoutId, boolean actionMenu, int... buttonGroupIds) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
        AlertDialog dialog = builderSingle.create();
        View view = activity.getLayoutInflater().inflate(layoutId, null);
        // Sets this button visible in the bulk layout before the loop runs, so whether it shows
        // afterwards depends only on whether the caller listed it.
        if (!actionMenu) {
            view.findViewById(R.id.btnRemoveAllFromWaitingToBeLikes).setVisibility(View.VISIBLE);
        }
        dialog.setView(view);
        // The dialog is shown before any buttons are bound; the listeners are attached to the same
        // inflated views afterwards.
        dialog.show();

        if (!actionMenu) {
            for (int bulkButtonId : bulkButtonIds) {
                boolean visible = false;
                // Linear search of the requested ids for the current bulk id; with the bulk menu's
                // single requested id, only that one matches.
                for(int id : buttonGroupIds) {
                    if(id == bulkButtonId) {
                        visible = true;
                        break;
                    }
                }
                if (visible) {
                    bindDialogButton(dialog, view, bulkButtonId, actionMenu);
                } else {
                    // Relies on the layout containing every id in bulkButtonIds, since
                    // findViewById gives null for a missing id and the next line would then throw.
                    View v = view.findViewById(bulkButtonId);
                    if (v.getParent() != null && v.getParent() instanceof LinearLayout
                            && ((LinearLayout) v.getParent()).getTag() != null
                            && ((LinearLayout) v.getParent()).getTag().equals("buttonMenuNewLayout")) {
                        ((LinearLayout) v.getParent()).setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            for(int id : buttonGroupIds) {
                bindDialogButton(dialog, view, id, actionMenu);
            }
        }
    }

    /**
     * Captures the button's label when the dialog is built; the label is what identifies the
     * chosen operation to the holder.
     */
    private void bindDialogButton(AlertDialog dialog, View rootView, int buttonId, boolean action) {
        Button btn = rootView.findViewById(buttonId);
        btn.setOnClickListener(new DialogButtonListener(dialog, btn.getText().toString(), action));
    }

    /**
     * The pager calls this for the page it treats as primary, and from then on currentPage routes
     * every page-dependent handler.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentPage = position;
    }

    /**
     * On media pages the position argument is not used: the tapped row's position comes from the
     * current page's recycler and toggles that item's selection. On the user page, the view and
     * position go unchanged to the page's holder.
     */
    public void onItemClicked(View view, int position) {
        if(currentPage == 0 || currentPage == 1) {
            MediaToBeLikedAdapter adapter = mediaAdapters.get(currentPage);
            RecyclerView rv = mediaRecyclers.get(currentPage);
            int pos = rv.getChildLayoutPosition(view);
            adapter.toggleItem(pos);
        } else if(currentPage == 2) {
            if(userListHolders.get(currentPage) != null) {
                userListHolders.get(currentPage).onItemClick(view, position);
            }
        }
    }

    /**
     * The mode argument, 2 or 3, goes to the media adapter, and index identifies the page. The
     * adapter, the recycler and the buttons are stored in the maps before setupRemoveButtons,
     * which reads them back by that index.
     */
    private View createMediaPage(ViewGroup container, int type, int index) {
        View pageView = activity.getLayoutInflater().inflate(R.layout.media_to_be_liked_layout,
                container, false);
        container.addView(pageView);
        View btnRemoveAllFromListAction = pageView.findViewById(R.id.btnRemoveAllFromListAction);
        removeAllButtons.put(index, btnRemoveAllFromListAction);
        View btnRemoveFromListAction = pageView.findViewById(R.id.btnRemoveFromListAction);
        removeButtons.put(index, btnRemoveFromListAction);
        final RecyclerView mediaRecyclerList = pageView.findViewById(R.id.rvMediaToBeLiked);
        mediaRecyclerList.addItemDecoration(new DividerDecoration(activity));
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        mediaRecyclerList.setLayoutManager(llm);
        final MediaToBeLikedAdapter mediaAdapter = new MediaToBeLikedAdapter(fragment, type);
        mediaRecyclerList.setAdapter(mediaAdapter);
        mediaRecyclerList.addOnScrollListener(new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                mediaAdapter.loadMore(page, totalItemsCount);
            }
        });
        mediaRecyclers.put(index, mediaRecyclerList);
        mediaAdapters.put(index, mediaAdapter);
        setupStatsToggle(pageView);
        // index doubles as the summary type, so page 0 shows like-and-comment figures and page 1
        // shows comment figures.
        updateSummary(pageView, index);
        setupRemoveButtons(index);
        TextView tvDesc = pageView.findViewById(R.id.tvUserListDescription);
        // The description text is likewise chosen by index: the to-be-liked text for page 0, the
        // to-be-commented text otherwise.
        tvDesc.setText(index == 0 ? activity.getString(R.string.toBeLikedListDescription) : activity.getString(R.string.toBeCommentedListDescription));
        mediaViews.put(index, pageView);
        return pageView;
    }

    /**
     * The selected count is read from the adapter of the page the button belongs to, while the
     * confirmed removals run on the adapter of currentPage.
     */
    private void setupRemoveButtons(final int position) {
        removeButtons.get(position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedCount = mediaAdapters.get(position).getSelectedCount();
                if(selectedCount > 0) {
                    String action = activity.getString(R.string.removeAction);
                    // Fills the posts message with the lower-cased remove action and the count,
                    // for example "remove" and 3 when three posts are selected.
                    String msg = activity.getString(R.string.postsActionText, action.toLowerCase(), selectedCount);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    removeSelectedFromList();
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog removeListDialog = builder.create();
                    removeListDialog.show();
                } else {
                    // With nothing selected, a message asks for at least one selection instead of
                    // opening the confirmation.
                    showMessage(activity.getString(R.string.selectAtLeastOneUser));
                }
            }
        });
        removeAllButtons.get(position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = activity.getString(R.string.removeAllActionConfirmation);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeAllFromList();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog removeAllListDialog = builder.create();
                removeAllListDialog.show();
            }
        });
    }

    /**
     * Marks all media of the current adapter's mode as completed in the store, then empties the
     * list on screen.
     */
    private void removeAllFromList() {
        dataStore.markMediaCompleted(userId, mediaAdapters.get(currentPage).getMode());
        mediaAdapters.get(currentPage).clearItems();
    }

    /**
     * Walks the selected positions from last to first; with ascending positions such as [1, 4], 4
     * is removed before 1, so the lower index still points at the same item.
     */
    private void removeSelectedFromList() {
        List<Integer> positions = mediaAdapters.get(currentPage).getSelectedPositions();
        Set<String> mediaIds = new HashSet<>();
        for(int i = positions.size() - 1 ; i >= 0 ; i--) {
            int position = positions.get(i);
            MediaToBeLikedAdapter adapter = mediaAdapters.get(currentPage);
            MediaItem item = adapter.getItem(position);
            // A set counts each media id once, so the toast reports the number of distinct ids
            // removed.
            mediaIds.add(item.getMediaId());
            dataStore.markMediaDone(userId, item.getMediaId(), adapter.getMode());
            // Clears the item's selection before removing it, so the selection state does not
            // outlive the item.
            adapter.toggleSelection(position);
            adapter.removeItem(position);
        }

        // Runs once after the loop and purges the media that the loop marked as done.
        dataStore.removeCompletedMedias(userId);
        Toast.makeText(activity,
                activity.getString(R.string.removeFromListResult,  mediaIds.size(), activity.getString(R.string.toBeLikedCommentedList)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Fills the page's summary. The next run time is the last run time (or the app's first run, or
     * now) plus the larger of the user and default intervals. For example, a last run at 10:00
     * with a default of 30 and a user value of 15 minutes gives 10:30.
     */
    private void updateSummary(View pageView, int type) {
        AppPreferences preferences = AppPreferences.getInstance(activity);
        UserListDatabase dataStore = UserListDatabase.getInstance(activity);
        // Fetched again here and held in locals that shadow the fields of the same names.
        String userId = preferences.getCurrentUserId();
        String lastBulkOperationRunTime = type == 0 ? preferences.getBulkLikeCommentOperationsServiceRunTime(userId) :
                preferences.getBulkCommentOperationsServiceRunTime(userId);
        String summary = type == 0 ? fragment.getString(R.string.bulkLikeCommentSummary) :
                fragment.getString(R.string.bulkCommentSummary);
        int defaultServiceRunInterval = type == 0 ? AppUtils.getDefaultBulkLikeCommentInterval(preferences, userId) :
                AppUtils.getDefaultBulkCommentInterval(preferences, userId);
        int userDefinedServiceRunInterval = AppUtils.getIntervalMinutes(dataStore, userId,
                type == 0 ? "BULK_LIKE_COMMENT_INTERVAL" : "BULK_COMMENT_INTERVAL",
                type == 0 ? "bulk_like_interval_min" : "bulk_comment_interval_min");
        int lastBlockTime = type == 0 ? preferences.getBulkOperationsLikeCommentLastBlockTime(userId) :
                preferences.getBulkOperationsCommentLastBlockTime(userId);
        int serviceRunInterval = userDefinedServiceRunInterval > defaultServiceRunInterval ?
                userDefinedServiceRunInterval : defaultServiceRunInterval;
        // A last block time of -1 maps to the successful status and any other value to the
        // rate-limit status. Below, "never run" overrides both, and "running" overrides all three.
        String lastBulkOperationRunStatus = lastBlockTime == -1 ? fragment.getString(R.string.successful) : fragment.getString(R.string.rateLimitOccurred);
        if (lastBulkOperationRunTime == null) {
            lastBulkOperationRunStatus = fragment.getString(R.string.neverRunBefore);
        }

        if (preferences.isBulkOperationsServiceRunning()) {
            lastBulkOperationRunStatus = fragment.getString(R.string.running);
        }

        Calendar c = Calendar.getInstance();
        Date lastBulkOperationRunDate;
        // Without a recorded run, the first-run time stands in as the base for the next run time,
        // and it is recorded now if it is missing too.
        if (lastBulkOperationRunTime == null) {
            String firstRunStr = preferences.getApplicationFirstRunTime();
            if (firstRunStr != null) {
                lastBulkOperationRunDate = AppUtils.parseDate(firstRunStr);
            } else {
                preferences.setApplicationFirstRunTime(AppUtils.currentTimestamp());
                lastBulkOperationRunDate = new Date();
            }
        } else {
            lastBulkOperationRunDate = AppUtils.parseDate(lastBulkOperationRunTime);
        }
        // Covers a stored string that parseDate could not turn into a date, falling back to the
        // current time.
        if (lastBulkOperationRunDate == null) {
            lastBulkOperationRunDate = new Date();
        }
        c.setTime(lastBulkOperationRunDate);
        c.add(Calendar.MINUTE, serviceRunInterval);
        String bulkOperationNextRunTime = AppUtils.formatDate(c.getTime());
        TextView tvLastServiceRunTime = pageView.findViewById(R.id.tvLastServiceRunTime);
        TextView tvLastServiceNextRunTime = pageView.findViewById(R.id.tvLastServiceNextRunTime);
        TextView tvLastServiceRunStatus = pageView.findViewById(R.id.tvLastServiceRunStatus);
        TextView tvBulkOperationsSummary = pageView.findViewById(R.id.tvBulkOperationsSummary);

        // Shows the raw stored run time; when there is none, TextView shows an empty field for the
        // null text.
        tvLastServiceRunTime.setText(lastBulkOperationRunTime);
        tvLastServiceNextRunTime.setText(bulkOperationNextRunTime);
        tvLastServiceRunStatus.setText(lastBulkOperationRunStatus);
        tvBulkOperationsSummary.setText(summary);
    }

    /**
     * Makes the expand button and the summary block visible on media pages, then wires the
     * collapse behaviour.
     */
    private void setupStatsToggle(View pageView) {
        ImageButton btnBulkOperationsStatisticsExpand = pageView.findViewById(R.id.ibBulkOperationsStatisticsExpand);
        LinearLayout rlBulkOperationsSummary = pageView.findViewById(R.id.rlBulkOperationsSummary);
        btnBulkOperationsStatisticsExpand.setVisibility(View.VISIBLE);
        rlBulkOperationsSummary.setVisibility(View.VISIBLE);
        setupExpandListeners(pageView);
    }

    /**
     * Toggles the statistics block both from clicks and from touches on the expand button.
     */
    private void setupExpandListeners(final View rootView) {
        final View expandButton = rootView.findViewById(R.id.ibBulkOperationsStatisticsExpand);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStats(rootView);
            }
        });
        expandButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onExpandTouch(event, rootView);
                // The event is consumed, so the click listener does not toggle the tap back. It
                // still serves a click that comes without a touch.
                return true;
            }
        });
    }

    /**
     * Toggles only on ACTION_DOWN, so a single tap toggles once no matter how many move or up
     * events follow it.
     */
    private void onExpandTouch(MotionEvent event, View rootView) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                toggleStats(rootView);
        }
    }

    /**
     * The current visibility of collapsibleContent decides the direction, so repeated calls
     * alternate between collapsing and expanding.
     */
    private void toggleStats(View rootView) {
        View content = rootView.findViewById(R.id.collapsibleContent);
        if (content.getVisibility() == View.VISIBLE) {
            collapseStats(rootView);
        } else {
            expandStats(rootView);
        }
    }

    /**
     * Hides the description and the collapsible content, clears the button's margins and turns the
     * arrow by 180 degrees.
     */
    private void collapseStats(View rootView) {
        rootView.findViewById(R.id.tvUserListDescription).setVisibility(View.GONE);
        rootView.findViewById(R.id.collapsibleContent).setVisibility(View.GONE);
        View expandButton = rootView.findViewById(R.id.ibBulkOperationsStatisticsExpand);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) expandButton.getLayoutParams();
        linearParams.setMargins(0, 0, 0, 0);
        expandButton.setLayoutParams(linearParams);
        expandButton.setRotation(180);
    }

    /**
     * Mirror of collapseStats: shows both views again and resets the rotation to 0.
     */
    private void expandStats(View rootView) {
        rootView.findViewById(R.id.tvUserListDescription).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.collapsibleContent).setVisibility(View.VISIBLE);
        View expandButton = rootView.findViewById(R.id.ibBulkOperationsStatisticsExpand);
        expandButton.setRotation(0);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) expandButton.getLayoutParams();
        linearParams.setMargins(0, 0, 0, 0);
        expandButton.setLayoutParams(linearParams);
    }

    /**
     * Removes only the view; the page maps keep their entries, and building the page again
     * overwrites them by index.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Must agree with the branches in instantiateItem and getPageTitle, which cover indexes 0 to
     * 3.
     */
    @Override
    public int getCount() {
        return 4;
    }

    /**
     * The media titles count pending media in modes 2 and 3, the same modes as their pages, and
     * query the store every time a title is requested.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        if(position == 0) {
            int numberOfMedia = dataStore.countPendingMedias(userId, 2);
            return fragment.getString(R.string.toBeLikedCommentedMedias, numberOfMedia);
        } else if(position == 1) {
            int numberOfMedia = dataStore.countPendingMedias(userId, 3);
            return fragment.getString(R.string.toBeCommentedMedias, numberOfMedia);
        } else if(position == 2) {
            return fragment.getString(R.string.autoLikeCommentFollowings);
        } else {
            return fragment.getString(R.string.autoLikeCommentSettings);
        }
    }

    /**
     * Accepts only values from 1 to 40 and otherwise keeps the previous amount. Either way it
     * rewrites the field, the bar and the store, so typing 55 with 10 accepted puts "10" back in
     * the field.
     */
    private void setFeedAmount(int feedAmount) {
        if (feedAmount == 0 || feedAmount < 1 || feedAmount > 40) {

        } else {
            this.feedAmount = feedAmount;
        }
        eFeedAmount.setText(String.valueOf(this.feedAmount));
        sbFeedAmount.setProgress(this.feedAmount);
        dataStore.setUserParameter(userId, "FEED_AMOUNT",
                String.valueOf(this.feedAmount));
    }

    /**
     * Every delegate's text is parsed, but only the feed field's value is applied; events from
     * comment fields change nothing here.
     */
    @Override
    public void onCustomEditTextEvent(CustomEditText delegate) {
        int amount = parseAmount(delegate);
        if (delegate == eFeedAmount) {
            setFeedAmount(amount);
        }
    }

    /**
     * Empty text parses as 0. Text that Integer.parseInt rejects leaves the starting value of 1,
     * so "abc" yields 1 and "12" yields 12.
     */
    private int parseAmount(EditText etAmount) {
        int amount = 1;
        String amountStr = etAmount.getText().toString();
        if(amountStr.equals("")) {
            amountStr = "0";
        }
        try {
            amount = Integer.parseInt(amountStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return amount;
    }

    /**
     * Plain message dialog whose single OK button only closes it.
     */
    private void showMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setNeutralButton(activity.getString(R.string.ok), null);
        builder.create().show();
    }

    /**
     * Any editor action on a comment field saves its text under the key in its tag. Returning true
     * marks the action as handled.
     */
    private class CommentEditorListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            String commentKey = (String) v.getTag();
            saveCommentText(commentKey, v);
            return true;
        }
    }

    /**
     * Saves a comment field when it loses focus, so text typed without an editor action is still
     * stored.
     */
    private class CommentFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                String commentKey = (String) v.getTag();
                saveCommentText(commentKey, (TextView) v);
            }
        }
    }

    /**
     * Handles the remove button on a comment row; the button's tag is the same key as the row's
     * field.
     */
    private class RemoveCommentListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A key that is no longer mapped, for example after a second tap, finds no layout and
            // is ignored.
            RelativeLayout commentLayout = commentLayouts.get(v.getTag());
            if(commentLayout != null) {
                // The row is hidden rather than removed from the layout. Hiding it first lets its
                // field save on losing the focus before the text is deleted, not after.
                commentLayout.setVisibility(View.GONE);
                dataStore.deleteParameter((String) v.getTag());
                commentLayouts.remove(v.getTag());
                if(commentLayouts.isEmpty()) {
                    showMessage(activity.getString(R.string.youShouldAddAtLeastOneComment));
                    // Unchecking fires the switch's listener, so setAutoCommentActive(false)
                    // stores the flag and hides the comment section.
                    swActivate.setChecked(false);
                }
            }
        }
    }

    /**
     * Click handler for the dialog buttons; it carries the button label and whether it belongs to
     * the single-user menu.
     */
    class DialogButtonListener implements View.OnClickListener {
        private AlertDialog dialog;
        private String buttonText;
        private boolean action;

        public DialogButtonListener(AlertDialog dialog, String buttonText, boolean action) {
            this.buttonText = buttonText;
            this.dialog = dialog;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            // Dismisses the dialog first, then passes the label to the holder registered for
            // currentPage: onActionSelected for the single-user menu, onBulkOperationSelected
            // otherwise.
            dialog.dismiss();
            if (action) {
                userListHolders.get(currentPage).onActionSelected(buttonText);
            } else {
                userListHolders.get(currentPage).onBulkOperationSelected(buttonText);
            }
        }
    }
}
