/*
 * Provides the shared screen and worker logic for bulk-follow pages, where the user searches a
 * keyword, picks one result, sets how many items to examine and starts a background run that puts
 * matching users into the database as "waiting-to-be-followed". Typing in the keyword field starts
 * a thread that calls the subclass's searchResults, and the rows it finds fill the results list;
 * tapping a row sets selectedResult. The follow button runs startFollow, whose checks lead to
 * runFollowTask, which calls fetchPage page after page and passes each user through
 * processFeedItem or followUserIfEligible. One AccountState object carries the cursor, counters
 * and cancel mark through all of these calls, and the cancel flag lives in AppPreferences.
 * Progress goes to the host MaterialActivity's Handler.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.NetworkException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;
import tr.net.lorlabex.instagramanalysis.model.ListItemState;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.api.RangeInputFilter;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;
import tr.net.lorlabex.instagramanalysis.view.MaterialBetterSpinner;

/**
 * Subclasses supply the search, the labels, the query id and the JSON keys for the website path.
 * Hooks such as hasGenderPicker, hasPrivateToggle, isEligibleToFollow and getBatchSize return off
 * or permissive values here, and a subclass overrides them to change the flow. The CustomEditText
 * delegate lets events from the amount field update the count.
 */
public abstract class BulkFollowFragment extends Fragment implements CustomEditText.CustomEditTextDelegate {

    protected Button followButton;
    protected SeekBar amountSeekBar;
    protected CustomEditText amountInput;
    protected CustomEditText keywordInput;
    protected LinearLayout commentSection;
    protected LinearLayout likeSection;
    protected Switch commentSwitch;
    protected Switch likeSwitch;
    protected Switch privateSwitch;
    protected LinearLayout commentsContainer;
    protected Button addCommentButton;
    protected ProgressBar progressBar;
    protected TextView amountLabel;
    protected TextView commentDescription;
    protected TextView premiumTitle;
    protected LinearLayout premiumTitleLayout;
    protected Activity activity;
    protected UserListDatabase database;
    protected AppPreferences preferences;
    /**
     * Loaded in onCreateView from the stored current user id. Its pk keys every database lookup
     * and is passed to every API call.
     */
    protected User currentUser;
    /**
     * Holds "F" or "M" only after setupGenderPicker has run for a subclass that shows the picker,
     * and stays null otherwise.
     */
    protected String gender;
    /**
     * Set only by tapping a result row, and cleared by the keyword watcher while autoSearch is
     * true. startFollow will not start while it is null. Its detail is the id passed to the feed
     * fetches.
     */
    protected ListItemState selectedResult;
    /** Each found location's longitude and latitude, by its pk (a result's detail). */
    protected Map<String, Double[]> locationPoints = new ConcurrentHashMap<String, Double[]>();
    /**
     * Written by the follow thread, and only for FollowByGenderFragment, from the reverse-geocoded
     * point of the picked location.
     */
    protected String locationCountryCode;
    /**
     * The same list instance backs resultsAdapter, so the search callback clears it, refills it
     * and then calls notifyDataSetChanged to refresh the rows. The list is only changed on the UI
     * thread.
     */
    protected List<ListItemState> results;
    /**
     * Upper bound on the items examined per run, compared against AccountState position.
     * setFollowAmount and updateAmountFromSeek both write it, and it starts at the same 2500 that
     * setupDefaults shows.
     */
    protected int maxFollowCount = 2500;
    /**
     * Computed once from the concrete subclass and stored with every user queued by this fragment.
     */
    protected int listType;
    private ArrayAdapter<ListItemState> resultsAdapter;
    private int maxPerRow;
    /**
     * Only ever grows, so a key freed by a removed comment row is never handed out again and tags
     * stay unique.
     */
    private int commentCounter = 0;
    private RemoveCommentListener removeCommentListener = new RemoveCommentListener();
    private ListView resultsList;
    /**
     * Maps each comment row still on screen to its key. Removed rows are dropped from it, and
     * pickRandomComment chooses only among the rows it holds.
     */
    private Map<Integer, RelativeLayout> commentLayouts;
    /**
     * Controls whether keyword edits start a search. Picking a row sets it false so that writing
     * the row label into the field neither searches nor clears the selection, and tapping the
     * field sets it back to true.
     */
    private boolean autoSearch;
    private TextInputLayout keywordLayout;

    /**
     * results is created here, before onCreateView, so the adapter built in bindViews wraps this
     * same list.
     */
    public BulkFollowFragment() {
        results = new ArrayList<ListItemState>();
        autoSearch = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.location_follow_dialog, container, false);
        // The order matters. activity, database and preferences must exist before currentUser is
        // looked up, commentLayouts must exist before the first comment row is added, and
        // bindViews must run before the listeners and defaults touch the views.
        activity = getActivity();
        database = UserListDatabase.getInstance(activity);
        preferences = AppPreferences.getInstance(activity);
        this.currentUser = database.getUser(preferences.getCurrentUserId());
        this.commentLayouts = new HashMap<Integer, RelativeLayout>();
        maxPerRow = AppUtils.getMaxPerRow(activity);
        listType = computeListType();
        bindViews(result);
        setupListeners();
        setupDefaults();
        // Starts with one empty comment row, so commentLayouts begins with a single entry under
        // key 1.
        addCommentLayout(LayoutInflater.from(activity), false);
        setupGenderSpinner(result);
        setupPrivateProfile(result);

        return result;
    }

    /**
     * Does nothing unless the subclass enables the toggle. In that case privateSwitch stays null,
     * and isEligibleUser reads it only when hasPrivateToggle is true.
     */
    private void setupPrivateProfile(View result) {
        if (hasPrivateToggle()) {
            result.findViewById(R.id.llPrivateProfile).setVisibility(View.VISIBLE);
            privateSwitch = result.findViewById(R.id.swPrivateProfile);
            // Sets the thumb for the starting state, because the listener below fires only on
            // later changes.
            updateSwitchThumb(privateSwitch, privateSwitch.isChecked());
            privateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    updateSwitchThumb(privateSwitch, isChecked);
                }
            });
        }
    }

    /**
     * Shown only for subclasses that enable it. List position 0, the female entry, maps to "F" and
     * any other position maps to "M".
     */
    private void setupGenderSpinner(View result) {
        if (hasGenderPicker()) {
            result.findViewById(R.id.llGenderType).setVisibility(View.VISIBLE);
            MaterialBetterSpinner genderSpinner = result.findViewById(R.id.spinnerGenderType);
            // This local shadows the field of the same name and relabels the amount as the number
            // of people to search.
            TextView amountLabel = result.findViewById(R.id.tvLocationFollowAmount);
            amountLabel.setText(getString(R.string.amountOfPeopleToBeSearched));
            String[] genders = {getString(R.string.female), getString(R.string.male)};
            ArrayAdapter arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, genders);
            genderSpinner.setAdapter(arrayAdapter);
            genderSpinner.setText(genders[0]);
            // Matches the default to the text shown, genders[0], so that gender is set even if the
            // user never opens the list.
            gender = "F";

            genderSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (position == 0) {
                        gender = "F";
                    } else {
                        gender = "M";
                    }
                }
            });
        }
    }

    protected ListView getResultsList() {
        return resultsList;
    }

    /**
     * The seek bar maximum and the input filter both use 50000, so the two controls share one
     * range. Setting the progress fires onProgressChanged, but the text already reads 2500, so it
     * is not rewritten.
     */
    private void setupDefaults() {
        amountInput.setText(String.valueOf(2500));
        amountSeekBar.setMax(50000);
        amountSeekBar.setProgress(2500);
        amountInput.setFilters(new InputFilter[]{new RangeInputFilter(1, 50000)});
    }

    abstract int getKeywordLabelResId();

    /**
     * Draws a whole index in [0, size) and walks the map entries until it reaches that index. For
     * example, with 3 rows a random value of 0.7 gives 2.1, which becomes pick 2, the third entry
     * in the map's own order. With no rows, the loop never runs and an empty string comes back.
     */
    protected String pickRandomComment() {
        int commentCount = commentLayouts.size();
        int pick = (int) (Math.random() * commentCount);
        int counter = 0;
        for (Map.Entry<Integer, RelativeLayout> layout : commentLayouts.entrySet()) {
            if (counter == pick) {
                return ((EditText) layout.getValue().findViewById(R.id.etMessageContent)).getText().toString();
            }
            ++counter;
        }
        return "";
    }

    /**
     * Registers the new row under the next key and tags both its text field and its remove button
     * with that key, which is how RemoveCommentListener finds the row. Adding at index 0 puts the
     * newest row on top.
     */
    private void addCommentLayout(LayoutInflater inflater, boolean getFocus) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.auto_comment_layout, commentsContainer, false);
        ++commentCounter;
        commentLayouts.put(commentCounter, view);
        CustomEditText etMessageContent = view.findViewById(R.id.etMessageContent);
        etMessageContent.setTag(commentCounter);
        etMessageContent.setFocusableInTouchMode(true);
        if (getFocus) {
            etMessageContent.requestFocus();
        }

        // Uses the shared delegate. onCustomEditTextEvent ignores every field except amountInput,
        // so comment edits have no effect there.
        etMessageContent.setCustomDelegate(this);
        ImageButton fabRemove = view.findViewById(R.id.fabRemoveComment);
        fabRemove.setTag(commentCounter);
        fabRemove.setOnClickListener(removeCommentListener);
        commentsContainer.addView(view, 0);
    }

    private void setupAddCommentButton() {
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCommentLayout(LayoutInflater.from(activity), true);

            }

        });
    }

    protected BaseAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    private void setupListeners() {
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFollow();
            }
        });

        amountInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Commits the typed amount on any editor action before checking for Go, so Done or
                // Next also apply the value without starting a run.
                setFollowAmount(parseAmount(amountInput));
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    startFollow();
                    return true;
                }
                return false;
            }
        });

        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clears the pick as soon as the text starts to change, so any edit after picking
                // forces a new pick before startFollow accepts the run.
                if (autoSearch) {
                    selectedResult = null;
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (autoSearch) {
                    // searchResults calls the network, so it runs off the main thread. Each edit
                    // starts its own thread, and each thread replaces the whole list when it
                    // posts, so whichever result is posted last is what stays on screen.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {
                            final List<ListItemState> found = searchResults();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (found.isEmpty()) {
                                        Toast.makeText(activity, activity.getString(R.string.noLocationFound, activity.getString(getKeywordLabelResId()), keywordInput.getText().toString()), Toast.LENGTH_LONG).show();
                                    }
                                    // Hides the list when nothing matched, and the toast above
                                    // names both the subclass's label and the typed text.
                                    getResultsList().setVisibility(found.isEmpty() ? View.GONE : View.VISIBLE);
                                    results.clear();
                                    results.addAll(found);
                                    getResultsAdapter().notifyDataSetChanged();
                                    // Resizes the list to fit its rows after the data change, and
                                    // hides the spinner only once the new rows are in place.
                                    AppUtils.setListViewHeightBasedOnChildren(getResultsList());
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    thread.start();
                }
            }
        });

        keywordInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoSearch = true;
            }
        });

        amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires when code calls setProgress, which is how setFollowAmount's changes
                // reach the text field.
                updateAmountFromSeek(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus commits whatever was typed, so switching fields cannot leave
                    // the typed text and maxFollowCount out of step.
                    setFollowAmount(parseAmount(amountInput));
                }
            }
        });

        setupAddCommentButton();

        getResultsList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedResult = (ListItemState) adapterView.getItemAtPosition(position);
                // autoSearch is turned off before setText so the watcher neither clears
                // selectedResult nor starts a new search for the label just written.
                autoSearch = false;
                keywordInput.setText(selectedResult.getLabel());
                getResultsList().setVisibility(View.GONE);
                onSearchResultSelected();
            }
        });

        getResultsList().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops the parent view from taking the touch so the list can scroll itself.
                // Returning false keeps the list's normal tap handling.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Default does nothing after a row is picked. Subclasses can override it to react to the pick.
     */
    protected void onSearchResultSelected() {
    }

    protected boolean isEligibleToFollow() {
        return true;
    }

    /**
     * showMessageDialog uses this id only after isEligibleToFollow returns false, so a subclass
     * that can return false there needs a real id here.
     */
    protected int getDialogStringResId() {
        return -1;
    }

    /**
     * Commits the typed amount first, then runs the checks in order. The first one that fails
     * shows its message and stops, so the follow task starts only when every check passes.
     */
    private void startFollow() {
        setFollowAmount(parseAmount(amountInput));
        if (preferences.isBulkFollowPrepareRunning(currentUser.getPk())) {
            if (activity != null) {
                Toast.makeText(activity, activity.getString(R.string.bulkFollowAlreadyInProgress), Toast.LENGTH_LONG).show();
            }
        } else if (keywordInput.getText().toString().equals("")) {
            Toast.makeText(activity, activity.getString(R.string.locationSearchEnterOneCharacter, getString(getKeywordLabelResId())), Toast.LENGTH_LONG).show();
        } else if (selectedResult == null) {
            Toast.makeText(activity, activity.getString(R.string.locationSelectAtLeastOneResult, getString(getKeywordLabelResId())), Toast.LENGTH_LONG).show();
        } else if (commentSection.getVisibility() == View.VISIBLE && !commentSwitch.isChecked() && !likeSwitch.isChecked()) {
            Toast.makeText(activity, activity.getString(R.string.commentOrLikeShouldBeChecked), Toast.LENGTH_LONG).show();
        } else if (!isEligibleToFollow()) {
            showMessageDialog(getString(getDialogStringResId()));
        } else {
            // Sends message 10 before the worker starts, and the worker's finally block always
            // sends 11 when it ends.
            notifyProgress(10);
            runFollowTask();
        }
    }

    private void runFollowTask() {
        Thread task = new Thread(new Runnable() {
            public void run() {
                AccountState taskState = new AccountState();
                taskState.setPosition(0);
                taskState.setAddedCount(0);
                taskState.setActive(true);
                // The AccountState fields are reused here: retryCount carries the follow cap, and
                // the progress and success texts are given as string resource ids.
                taskState.setRetryCount(maxFollowCount);
                taskState.setProgressTextId(getProgressStringResId());
                // From here on, username holds the paging cursor, position counts the items
                // examined, addedCount counts the users queued, and verified marks that a cancel
                // request was seen.
                taskState.setSuccessTextId(getSuccessStringResId());

                Gson gsonRest = new GsonBuilder().create();
                InstagramApi api = new InstagramApi();
                try {
                    // The country is resolved from the coordinates of the picked location.
                    if (BulkFollowFragment.this instanceof FollowByGenderFragment) {
                        // searchLocations stores each point as {lng, lat}, so point[0] is the
                        // longitude. If the picked pk has no stored point, get returns null, the
                        // indexing throws, and the outer catch skips the whole loop, while finally
                        // still sends 11.
                        Double[] point = locationPoints.get(selectedResult.getDetail());
                        BulkFollowFragment.this.locationCountryCode = api.reverseGeocodeCountry(point[0], point[1]);
                    }

                    String toastMessage = null;
                    // The cancel flag is reset after every fetched page
                    do {
                        try {
                            // Fetches one page and updates taskState. A verified mark means a
                            // cancel was seen during the page, which ends the run.
                            fetchPage(gsonRest, api, taskState);

                            if (taskState.getVerified()) {
                                preferences.setCancelBulkFollowOperations(false);
                                break;
                            }
                        } catch (RateLimitException e) {
                            e.printStackTrace();
                            toastMessage = activity.getString(R.string.rateLimitOccurred);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        } finally {
                            preferences.setCancelBulkFollowOperations(false);
                        }
                    } while (taskState.getActive() && taskState.getPosition() < maxFollowCount);

                    if (toastMessage == null) {
                        toastMessage = buildResultMessage(taskState);
                    }
                    // The toast is built on this thread but shown on the UI thread through
                    // runOnUiThread.
                    if (activity != null) {
                        final String message = toastMessage;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    notifyProgress(11);
                }
            }
        });
        task.start();
    }

    /**
     * Subclasses can override this to report the run differently.
     */
    protected String buildResultMessage(AccountState taskState) {
        // addedCount holds the number of users actually queued, not the number examined.
        return activity.getString(R.string.bulkAddedToBeFollowedList, taskState.getAddedCount());
    }

    protected boolean hasGenderPicker() {
        return false;
    }

    protected boolean hasPrivateToggle() {
        return false;
    }

    protected boolean isHashtagMode() {
        return false;
    }

    /**
     * fetchPage acts on two values in the website path: 0 handles each item on its own, and 1
     * collects items and passes them to processFeedBatch in groups of ten.
     */
    protected int getBatchSize() {
        return 0;
    }

    /**
     * Picks the data source per call from a remote config flag for the current mode. Both paths
     * keep the paging cursor in taskState's username field, and both end the run by setting active
     * to false.
     */
    protected void fetchPage(Gson gsonRest, InstagramApi api, AccountState taskState) throws JSONException, ParseException, RateLimitException {
        boolean fromWebsite = isHashtagMode()
                ? FirebaseRemoteConfig.getInstance().getBoolean("find_hashtag_from_website")
                : FirebaseRemoteConfig.getInstance().getBoolean("find_location_from_website");

        if (!fromWebsite) {
            JSONObject result;
            if (isHashtagMode()) {
                result = api.fetchTagFeed(getActivity(), currentUser, selectedResult.getDetail(), taskState.getUsername());
            } else {
                result = api.fetchLocationFeed(getActivity(), currentUser, selectedResult.getDetail(), taskState.getUsername());
            }

            if (result == null) {
                throw new ParseException();
            }
            // Must be read before the cursor is overwritten below. The first page, with a null
            // cursor, lists its users under "ranked_items", and later pages list them under
            // "items".
            String feedName = taskState.getUsername() == null ? "ranked_items" : "items";
            // A next page needs all three: more_available present and true, plus next_max_id.
            // Otherwise the cursor is cleared and active is set false, which ends the outer loop
            // after this page.
            if (result.has("more_available") && result.has("next_max_id") && result.getBoolean("more_available")) {
                taskState.setUsername(result.getString("next_max_id"));
                taskState.setActive(true);
            } else {
                taskState.setUsername(null);
                taskState.setActive(false);
            }
            if (result.has(feedName)) {
                JSONArray items = result.getJSONArray(feedName);
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        // Checks for a cancel before each item and sets verified so runFollowTask
                        // breaks out after this page.
                        if (preferences.isCancelBulkFollowOperations()) {
                            taskState.setVerified(true);
                            break;
                        }
                        JSONObject item = items.getJSONObject(i);
                        if (taskState.getPosition() >= maxFollowCount) {
                            break;
                        }
                        processFeedItem(gsonRest, api, taskState, item, fromWebsite);
                        taskState.setPosition(taskState.getPosition() + 1);
                        // Sends message 12 with the same AccountState object each time, so the
                        // receiver reads whatever values it holds when the message is handled.
                        notifyProgressWithTask(12, taskState);
                    }
                }
            }
        } else {
            int maxCount = (int) FirebaseRemoteConfig.getInstance().getLong("max_query_count");
            // max_query_count comes from remote config and is passed along with the subclass's
            // variable name, the picked detail, the query id and the current cursor.
            JSONObject result = api.fetchGraphqlVariable(currentUser, getQueryVariableName(), selectedResult.getDetail(), getQueryId(), taskState.getUsername(), maxCount);

            // Checked before the null check below. The exception passes up to runFollowTask, which
            // shows the rate limit message.
            if (AppUtils.isRateLimited(result)) {
                throw new RateLimitException();
            }

            String edgeKey = getEdgeKey();

            // A page without the feed ends the run; a page with it sets active again below.
            taskState.setActive(false);
            if (result != null) {
                if (result.has("data")) {
                    // The feed is found at data, then the subclass's edge key, then its timeline
                    // key. If any step is missing, nothing is read and active stays false.
                    if (result.getJSONObject("data").has(edgeKey) && result.getJSONObject("data").getJSONObject(edgeKey).has(getTimelineKey())) {
                        JSONObject feed = result.getJSONObject("data").getJSONObject(edgeKey).getJSONObject(getTimelineKey());
                        // A next cursor is kept only when has_next_page is true and end_cursor is
                        // present.
                        if (feed.has("page_info") && feed.getJSONObject("page_info").has("has_next_page") && feed.getJSONObject("page_info").getBoolean("has_next_page")
                                && feed.getJSONObject("page_info").has("end_cursor")) {
                            taskState.setUsername(feed.getJSONObject("page_info").getString("end_cursor"));
                            taskState.setActive(feed.getJSONObject("page_info").getBoolean("has_next_page"));
                        } else {
                            taskState.setUsername(null);
                            taskState.setActive(false);
                        }

                        JSONArray items = feed.getJSONArray("edges");
                        if (items != null) {
                            List<JSONObject> itemList = new ArrayList<JSONObject>();
                            int batchCounter = 0;
                            for (int i = 0; i < items.length(); i++) {
                                if (preferences.isCancelBulkFollowOperations()) {
                                    taskState.setVerified(true);
                                    break;
                                }


                                JSONObject item = items.getJSONObject(i);
                                // Edges whose node has no owner are skipped without advancing
                                // position or being counted.
                                if (item.has("node") && item.getJSONObject("node").has("owner")) {
                                    if (getBatchSize() == 0) {
                                        if (taskState.getPosition() >= maxFollowCount) {
                                            break;
                                        }
                                        processFeedItem(gsonRest, api, taskState, item, fromWebsite);
                                        taskState.setPosition(taskState.getPosition() + 1);
                                    } else {
                                        itemList.add(item);
                                        ++batchCounter;
                                    }
                                }

                                // In batch mode, progress is sent once per batch instead of once
                                // per edge.
                                if (getBatchSize() == 0) {
                                    notifyProgressWithTask(12, taskState);
                                }

                                // In batch mode this method neither checks the cap nor advances
                                // position, so both are left to processFeedBatch. Items are
                                // flushed every ten.
                                if (getBatchSize() == 1 && batchCounter == 10) {
                                    processFeedBatch(gsonRest, api, itemList, taskState);
                                    notifyProgressWithTask(12, taskState);
                                    itemList.clear();
                                    batchCounter = 0;
                                }
                            }

                            // Flushes the remainder. For example, 25 eligible edges give batches
                            // of 10, 10 and then 5.
                            if (getBatchSize() == 1 && batchCounter > 0) {
                                processFeedBatch(gsonRest, api, itemList, taskState);
                                notifyProgressWithTask(12, taskState);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing by default, so batch mode queues no one unless a subclass fills this in.
     */
    protected void processFeedBatch(Gson gsonRest, InstagramApi api, List<JSONObject> itemList, AccountState taskState) {

    }

    /**
     * Takes the user's pk from node.owner.id for website edges or from user.pk for private API
     * items. Users already queued or already followed are skipped before any further request is
     * made.
     */
    protected void processFeedItem(Gson gsonRest, InstagramApi api, AccountState taskState, JSONObject item, boolean fromWebsite) throws JSONException, ParseException {

        String pk;
        if (fromWebsite) {
            pk = item.getJSONObject("node").getJSONObject("owner").getString("id");
        } else {
            pk = item.getJSONObject("user").getString("pk");
        }
        boolean addedToTaskList = database.hasBulkOperation(currentUser.getPk(), pk, "waiting-to-be-followed");
        boolean followed = database.hasRelation(currentUser.getPk(), pk, "follows");

        if (!addedToTaskList && !followed) {
            try {
                InstagramUserV3 instagramUser = null;
                if (fromWebsite) {

                    // A website edge carries only the owner id, so the full user comes from a
                    // media-info request on the node id, reading the first returned item's user.
                    String id = item.getJSONObject("node").getString("id");
                    JSONObject mediaInfo = api.fetchMediaInfo(activity, currentUser, id);
                    instagramUser = gsonRest.fromJson(mediaInfo.getJSONArray("items").getJSONObject(0).getJSONObject("user").toString(), InstagramUserV3.class);
                } else {
                    instagramUser = gsonRest.fromJson(item.getJSONObject("user").toString(), InstagramUserV3.class);
                }

                // addedCount grows only when a user is actually inserted, while position is
                // advanced by the caller for every item examined.
                if (isEligibleUser(instagramUser)) {
                    database.insertBulkOperations(currentUser.getPk(), Arrays.asList(instagramUser), "waiting-to-be-followed", listType);
                    taskState.setAddedCount(taskState.getAddedCount() + 1);
                }
            } catch (NetworkException e) {
                e.printStackTrace();
            }
        }
    }

    abstract Long getQueryId();

    /**
     * Starts at 2, uses 3 for the two gender fragments and 4 for the commenter and liker
     * fragments. The value is stored with each queued user.
     */
    private int computeListType() {
        int result = 2;
        if (this instanceof FollowByGenderInHashtagFragment || this instanceof FollowByGenderFragment) {
            result = 3;
        } else if (this instanceof FollowPostsCommentersOperation || this instanceof FollowPostsLikersFragment || this instanceof FollowLocationCommentersFragment || this instanceof FollowHashtagCommentersFragment) {
            result = 4;
        }
        return result;
    }

    /**
     * Rejects users with a "black" history entry. When the private toggle is shown, the user's
     * privacy must match the switch: checked keeps only private accounts and unchecked keeps only
     * public ones.
     */
    protected boolean isEligibleUser(InstagramUserV3 user) {
        return !database.hasHistoryEntry(currentUser.getPk(), user.getPk(), "black") && (!hasPrivateToggle() || (privateSwitch.isChecked() == user.getIs_private()));
    }

    protected void bindViews(View result) {
        keywordLayout = result.findViewById(R.id.tilLocationKeyword);
        keywordInput = result.findViewById(R.id.etLocationKeyword);
        progressBar = result.findViewById(R.id.pbKeyword);
        followButton = result.findViewById(R.id.btnLocationFollow);
        amountInput = result.findViewById(R.id.etLocationFollowAmount);
        amountSeekBar = result.findViewById(R.id.sbLocationFollowAmount);
        commentSection = result.findViewById(R.id.llCommentLayout);
        commentSwitch = result.findViewById(R.id.swCommentingActive);
        likeSection = result.findViewById(R.id.llLikeLayout);
        premiumTitleLayout = result.findViewById(R.id.llBulkPremiumFollowTitle);
        likeSwitch = result.findViewById(R.id.swLikeActive);
        commentsContainer = result.findViewById(R.id.llMessageContent);
        addCommentButton = result.findViewById(R.id.fabAddNewComment);
        amountLabel = result.findViewById(R.id.tvLocationFollowAmount);
        commentDescription = result.findViewById(R.id.tvCommentDescription);
        premiumTitle = result.findViewById(R.id.tvBulkPremiumFollowTitle);
        resultsList = result.findViewById(R.id.lvResults);

        // The comment and like parts start hidden, and a subclass that needs them shows them after
        // this runs.
        commentSection.setVisibility(View.GONE);
        likeSection.setVisibility(View.GONE);
        commentsContainer.setVisibility(View.GONE);
        addCommentButton.setVisibility(View.GONE);
        commentDescription.setVisibility(View.GONE);

        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        keywordLayout.setHint(getActivity().getString(R.string.locationKeyword, getString(getKeywordLabelResId())));

        amountInput.setCustomDelegate(this);
        keywordInput.setCustomDelegate(this);

        // The rows use the two-line platform layout, and getView writes the label in bold on the
        // first line and the caption on the second, reading them from results by position.
        resultsAdapter = new ArrayAdapter<ListItemState>(activity, android.R.layout.simple_list_item_2, android.R.id.text1, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);
                text1.setTypeface(text1.getTypeface(), Typeface.BOLD);
                text1.setText(results.get(position).getLabel());
                text2.setText(results.get(position).getCaption());

                return view;
            }
        };

        resultsList.setAdapter(resultsAdapter);
        AppUtils.setListViewHeightBasedOnChildren(resultsList);
        premiumTitle.setText(getHeaderStringResId());
    }

    abstract int getHeaderStringResId();

    /**
     * Sends nothing unless the host is a MaterialActivity. Called from worker threads, it passes
     * the code through the activity's Handler to that Handler's thread.
     */
    protected void notifyProgress(int what) {
        if (activity != null && activity instanceof MaterialActivity) {
            Handler messageHandler = ((MaterialActivity) activity).getMessageHandler();
            Message msg = messageHandler.obtainMessage(what);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Sends the same mutable taskState as the message object, so later changes by the worker are
     * visible to a message still waiting in the queue.
     */
    protected void notifyProgressWithTask(int what, AccountState taskState) {
        if (activity != null && activity instanceof MaterialActivity) {
            Handler messageHandler = ((MaterialActivity) activity).getMessageHandler();
            Message msg = messageHandler.obtainMessage(what, taskState);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCustomEditTextEvent(CustomEditText editText) {
        if (editText == amountInput) {
            setFollowAmount(parseAmount(editText));
        }
    }

    /**
     * Zero and any value outside 1..50000 become 1, and the field is rewritten. For example, an
     * empty field parses to 0 and ends up as 1. The seek bar is moved only when its value differs,
     * which keeps both controls in agreement.
     */
    private void setFollowAmount(int amount) {
        if (amount == 0 || (amount < 1 || amount > 50000)) {
            maxFollowCount = 1;
            amountInput.setText(String.valueOf(maxFollowCount));
        } else {
            maxFollowCount = amount;
        }

        if (maxFollowCount != amountSeekBar.getProgress()) {
            amountSeekBar.setProgress(maxFollowCount);
        }
    }

    /**
     * Copies the progress straight into maxFollowCount and rewrites the text only when it differs,
     * which avoids a needless rewrite when the text itself moved the bar.
     */
    private void updateAmountFromSeek(int progress) {
        this.maxFollowCount = progress;
        int current = parseAmount(amountInput);

        if (current != progress) {
            amountInput.setText(String.valueOf(maxFollowCount));
        }
    }

    abstract List<ListItemState> searchResults();

    /**
     * Makes a single likers request with no paging, and passes each user through the shared
     * eligibility and queueing step until a cancel is seen or the cap is reached. A network
     * failure ends the page quietly.
     */
    protected void processLikersPage(Gson gsonRest, InstagramApi api, AccountState taskState, String postId) throws JSONException, ParseException {
        try {
            JSONObject media = api.fetchMediaLikers(activity, currentUser, postId);
            if (media.has("users")) {
                JSONArray users = media.getJSONArray("users");
                for (int i = 0; i < users.length() && taskState.getPosition() < maxFollowCount; i++) {
                    if (preferences.isCancelBulkFollowOperations()) {
                        taskState.setVerified(true);
                        break;
                    } else {
                        JSONObject user = users.getJSONObject(i);
                        String pk = user.getString("pk");
                        followUserIfEligible(gsonRest, taskState, user, pk);
                        taskState.setPosition(taskState.getPosition() + 1);
                        notifyProgressWithTask(12, taskState);
                    }
                }
            }
        } catch (NetworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages through a post's comments until there is no next cursor or the cap is reached. The
     * loop also ends when a cancel sets verified, and only that exit clears the cancel flag here.
     */
    protected void fetchPagesUntilDone(Gson gsonRest, InstagramApi api, AccountState taskState, String postId) throws JSONException, ParseException, NetworkException {
        String nextCursor = null;
        while (!taskState.getVerified()) {
            nextCursor = processCommentsPage(gsonRest, taskState, postId, api, nextCursor);
            if (nextCursor == null || taskState.getPosition() >= maxFollowCount) {
                return;
            }
        }
        preferences.setCancelBulkFollowOperations(false);
    }

    /**
     * Handles one page of comments the same way as the likers page, and returns the next cursor
     * that AppUtils reads from the response, which is null when paging should stop.
     */
    private String processCommentsPage(Gson gsonRest, AccountState taskState, String postId, InstagramApi api, String nextCursor) throws JSONException, ParseException, NetworkException {
        JSONObject media = api.fetchMediaComments(activity, currentUser, postId, nextCursor);
        if (media.has("comments")) {
            JSONArray comments = media.getJSONArray("comments");
            for (int i = 0; i < comments.length() && taskState.getPosition() < maxFollowCount; i++) {
                if (preferences.isCancelBulkFollowOperations()) {
                    taskState.setVerified(true);
                    break;
                } else {
                    JSONObject comment = comments.getJSONObject(i);
                    JSONObject user = comment.getJSONObject("user");
                    String pk = user.getString("pk");
                    followUserIfEligible(gsonRest, taskState, comment.getJSONObject("user"), pk);
                    taskState.setPosition(taskState.getPosition() + 1);
                    notifyProgressWithTask(12, taskState);
                }
            }
        }
        return AppUtils.getNextMaxId(media);
    }

    /**
     * Applies the same duplicate, follow and eligibility checks as processFeedItem, but the user
     * object here comes straight from the given JSON.
     */
    protected void followUserIfEligible(Gson gsonRest, AccountState taskState, JSONObject user, String pk) {
        boolean addedToTaskList = database.hasBulkOperation(currentUser.getPk(), pk, "waiting-to-be-followed");
        boolean followed = database.hasRelation(currentUser.getPk(), pk, "follows");

        if (!addedToTaskList && !followed) {
            InstagramUserV3 instagramUser = gsonRest.fromJson(user.toString(), InstagramUserV3.class);
            if (isEligibleUser(instagramUser)) {

                database.insertBulkOperations(currentUser.getPk(), Arrays.asList(instagramUser), "waiting-to-be-followed", listType);
                taskState.setAddedCount(taskState.getAddedCount() + 1);
            }
        }
    }

    abstract String getTimelineKey();

    abstract String getEdgeKey();

    abstract String getQueryVariableName();

    /**
     * An empty field counts as 0, which setFollowAmount then turns into 1. Text that fails to
     * parse, such as "99999999999" overflowing int, gives 50000.
     */
    protected int parseAmount(EditText editText) {
        String input = editText.getText().toString();
        if (input.equals("")) {
            input = "0";
        }
        try {
            return Integer.parseInt(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 50000;
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // The OK button has no listener, so tapping it only closes the dialog.
        builder.setNeutralButton(activity.getString(R.string.ok), null);
        builder.create().show();
    }

    protected void updateSwitchThumb(Switch sw, boolean isChecked) {
        int resId = isChecked ? R.drawable.switchthumb : R.drawable.switchthumb_unchecked;
        try {
            // A NullPointerException while setting the thumb is logged and otherwise ignored.
            sw.setThumbResource(resId);
        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passed into the AccountState as a resource id, together with the progress text id below.
     */
    protected int getSuccessStringResId() {
        return R.string.successfullyAddedPeopleParametric;
    }

    protected int getProgressStringResId() {
        return R.string.peopleAreBeingAddedToWaitingToBeFollowedsParametric;
    }

    /**
     * Stores each location's {lng, lat} under its pk so the follow task can look up the picked
     * place. Each row gets the title, the subtitle or an empty string, and the pk as its detail.
     * An exception ends the search but keeps the rows already parsed.
     */
    protected List<ListItemState> searchLocations() {
        List<ListItemState> results = new ArrayList<ListItemState>();
        InstagramApi api = new InstagramApi();
        try {
            JSONObject result = api.searchPlaces(activity, currentUser, keywordInput.getText().toString());
            if (result != null) {
                if (result.has("items")) {
                    JSONArray items = result.getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject location = item.getJSONObject("location");
                        locationPoints.put(location.getString("pk"), new Double[] {location.getDouble("lng"), location.getDouble("lat")});

                        results.add(new ListItemState(item.getString("title"),
                                item.has("subtitle") ? item.getString("subtitle") : "",
                                location.getString("pk")));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Labels each row "#name" with the post count as its caption, and keeps the bare name as the
     * detail passed to fetchTagFeed.
     */
    protected List<ListItemState> searchHashtags() {
        List<ListItemState> results = new ArrayList<ListItemState>();
        InstagramApi api = new InstagramApi();
        try {
            JSONObject result = api.searchTags(activity, currentUser, keywordInput.getText().toString());
            if (result != null) {
                if (result.has("results")) {
                    JSONArray items = result.getJSONArray("results");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        results.add(new ListItemState("#" + item.getString("name"),
                                getString(R.string.totalPostsUnderHashtag, item.getString("media_count")),
                                item.getString("name")));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Looks up the row by the Integer tag set in addCommentLayout, hides it and drops it from
     * commentLayouts so pickRandomComment no longer picks it. When the last row goes, it warns the
     * user and turns commenting off.
     */
    private class RemoveCommentListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            RelativeLayout layout = commentLayouts.get(view.getTag());
            if (layout != null) {
                layout.setVisibility(View.GONE);
                commentLayouts.remove(view.getTag());

                if (commentLayouts.isEmpty()) {
                    showMessageDialog(activity.getString(R.string.youShouldAddAtLeastOneComment));
                    commentSwitch.setChecked(false);
                }
            }
        }
    }
}
