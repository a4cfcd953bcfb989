/*
 * Shows a dialog that lets the user choose how many of another account's followings or followers
 * to add to the current account's waiting-to-be-followed list, then fills that list on a
 * background thread. onCreateView binds the views and starts loadUserInfo, which fetches the
 * target account, caps the total at 500000 and only then sets up the seek bar and the input range.
 * The seek bar, the number field and the follow-all box all write the shared count field.
 * runBulkFollow pages through the list until count users have been examined, the list ends or a
 * cancel flag in the preferences is set, reporting progress to the hosting MaterialActivity's
 * handler.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.GsonBuilder;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.api.RangeInputFilter;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserWrapper;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiRequestException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;
import tr.net.lorlabex.instagramanalysis.exception.StorageException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;

/**
 * Implements the CustomEditText delegate so that events from the number field feed
 * onCustomEditTextEvent, which keeps the seek bar in step with the typed value.
 */
public class BulkFollowDialog extends DialogFragment implements CustomEditText.CustomEditTextDelegate {

	private AppPreferences session;
	private ProgressDialog progressDialog;
	private UserListDatabase repository;

	private TextView summaryUsername;
	private TextView summaryTotal;
	private CustomEditText untilInput;
	private SeekBar untilSeekBar;
	private Button cancelButton;
	private Button actionButton;
	private CheckBox followAllCheckBox;
	private LinearLayout summaryLayout;
	private LinearLayout indexLayout;

	private String userId;
	private String actionType;
	private User user;

	private Activity activity;

	/**
	 * Upper bound for count: the target's following or follower total, capped at 500000 in
	 * loadUserInfo. It stays 0 until that fetch succeeds.
	 */
	private int maxCount;
	/**
	 * Number of users to examine, shared by the seek bar, the text field, the follow-all box and
	 * the worker thread, which reads it on each loop check.
	 */
	private int count;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.bulk_follow_layout, container, false);
		// Uses activity, which is assigned in onCreateDialog; DialogFragment builds its dialog
		// before inflating the content view, so it is already set here.
		repository = UserListDatabase.getInstance(activity);

		progressDialog = new ProgressDialog(activity);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);

		Bundle args = getArguments();
		// user_id names the account whose list is read and action_type picks the list: "follows"
		// means its followings, any other value its followers.
		userId = args.getString("user_id");
		actionType = args.getString("action_type");
		// The signed-in account, whose pk owns the queued entries and whose session makes the
		// requests.
		user = repository.getUser(AppPreferences.getInstance(activity).getCurrentUserId());

		summaryUsername = rootView.findViewById(R.id.tvBulkFollowSummaryUsername);
		summaryTotal = rootView.findViewById(R.id.tvBulkFollowSummaryTotal);
		untilInput = rootView.findViewById(R.id.etUntilThisPoint);
		untilSeekBar = rootView.findViewById(R.id.sbUntilThisPoint);
		cancelButton = rootView.findViewById(R.id.btnBulkFollowActionCancel);
		actionButton = rootView.findViewById(R.id.btnBulkFollowAction);
		summaryLayout = rootView.findViewById(R.id.rlBulkFollowSummary);
		indexLayout = rootView.findViewById(R.id.rlBulkFollowIndex);
		followAllCheckBox = rootView.findViewById(R.id.cbFollowAll);

		untilInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		untilInput.setCustomDelegate(this);
		session = AppPreferences.getInstance(activity);

		setupCancelButton();
		setupActionButton();
		setupFollowAllCheckBox();

		// A tap on the empty dialog area commits the typed value to the seek bar and count, as the
		// editor action and focus loss do.
		rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCountOnSeekBar(parseCount(untilInput));
			}
		});

		loadUserInfo();
		return rootView;
	}

	private void setupFollowAllCheckBox() {
		followAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton checkView, boolean checkState) {
				// Unchecking only shows the manual controls again and leaves count at maxCount
				// until the user changes it.
				if (checkState == false) {
					indexLayout.setVisibility(View.VISIBLE);
				} else {
					indexLayout.setVisibility(View.GONE);
					// Follow-all selects the whole capped total, so with maxCount 1200 the worker
					// examines up to 1200 users.
					count = maxCount;
					untilSeekBar.setProgress(count);
					setCountText(count);
				}
			}
		});
	}

	/**
	 * Called only after maxCount is known, because the input range is built from it.
	 */
	private void setupEditFilters() {
		untilInput.setFilters(new InputFilter[] {new RangeInputFilter(1, maxCount)});
		untilInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				setCountOnSeekBar(parseCount(untilInput));
				// Returning true consumes the editor action, so the keyboard action does nothing
				// beyond committing the value.
				return true;
			}
		});
		untilInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					setCountOnSeekBar(parseCount(untilInput));
				}
			}
		});
	}

	private void setupCancelButton() {
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BulkFollowDialog.this.dismiss();
			}
		});
	}

	private void setupActionButton() {
		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Commits any typed value first, so the confirmation text and the worker use the
				// same count.
				setCountOnSeekBar(parseCount(untilInput));
				String actionText = activity.getString(R.string.waitingToBeFollowedTitle).toLowerCase();
				String bulkOperationText = activity.getString(R.string.bulkFollowConfirmation, count, actionText);
				AlertDialog.Builder confirm = new AlertDialog.Builder(activity);

				confirm.setMessage(bulkOperationText).setCancelable(false).setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						AppPreferences session = AppPreferences.getInstance(activity);
						// The check is keyed by the current account's pk, and a second run is
						// refused with a message rather than started beside the first.
						boolean isAlreadyRunning = session.isBulkFollowPrepareRunning(user.getPk());

						if (isAlreadyRunning) {
							showMessage(activity.getString(R.string.bulkFollowAlreadyInProgress));
						} else {
							// Message 10 goes to the activity's handler before the worker starts,
							// and message 11 follows in the worker's finally block.
							sendHandlerMessage(10);
							runBulkFollow();
						}

						// Dismisses on both branches; the worker keeps going after the dialog is
						// gone, using the captured activity.
						BulkFollowDialog.this.dismiss();
					}
				}).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog confirmDialog = confirm.create();
				confirmDialog.show();
			}
		});
	}

	private void showMessage(String infoMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(infoMessage);
		builder.setNeutralButton(activity.getString(R.string.ok), null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void runBulkFollow() {
		Thread processThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The username field holds the paging cursor, where null means the first page.
				// Position counts examined users, and the added count inserted ones. The progress
				// and success texts are string resource ids.
				AccountState accountState = new AccountState();
				accountState.setUsername(null);
				accountState.setPosition(0);
				accountState.setAddedCount(0);
				// The retry count field is loaded with the requested count.
				accountState.setRetryCount(BulkFollowDialog.this.count);
				accountState.setProgressTextId(R.string.peopleAreBeingAddedToWaitingToBeFollowedsParametric);
				accountState.setSuccessTextId(R.string.successfullyAddedPeopleParametric);

				InstagramApi api = new InstagramApi();

				try {
					do {
						try {
							// A remote config flag picks the page source on each pass, so a change
							// to it during a run can switch sources between pages.
							if (FirebaseRemoteConfig.getInstance().getBoolean("followers_update_from_website")) {
								accountState = processWebsitePage(api, userId, actionType, accountState);
							} else {
								accountState = processFollowListPage(api, userId, actionType, accountState);
							}

							// verified is set only when the cancel flag was found; the flag is
							// cleared here so the next run starts uncancelled.
							if (accountState.getVerified() == true) {
								session.setCancelBulkFollowOperations(false);
								break;
							}

						} catch (ApiRequestException authException) {
							// An authentication failure asks the activity to show its session
							// refresh and stops the run.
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
							// Any other failure ends the loop, after counting one more examined
							// position.
							accountState.setPosition(accountState.getPosition() + 1);
							break;
						}
					} while (accountState.getPosition() < count);

					// Copied into a final local so the UI thread Runnable can read it.
					final int added = accountState.getAddedCount();

					if (activity != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(activity, activity.getString(R.string.bulkAddedToBeFollowedList, added), Toast.LENGTH_LONG).show();
							}
						});
					}
				} finally {
					sendHandlerMessage(11);
				}
			}
		});

		processThread.start();
	}

	private AccountState processFollowListPage(InstagramApi api, String userId, String actionType, AccountState accountState) throws JSONException, ApiRequestException, ParseException, RateLimitException {
		// Makes sure the signed-in account has a usable session before the request; the cursor
		// kept in the username field selects the page.
		AppUtils.ensureSession(activity, repository, user);
		JSONObject response = api.fetchFollowList(user.getAccessString(), userId, actionType, accountState.getUsername());
		JSONArray users = response.getJSONArray("users");

		if (users != null) {
			// A missing next_max_id means this is the last page, so the cursor goes back to null.
			if (response.has("next_max_id")) {
				accountState.setUsername(response.getString("next_max_id"));
			} else {
				accountState.setUsername(null);
			}

			InstagramUserV3[] modelUsers = new GsonBuilder().create().fromJson(users.toString(), InstagramUserV3[].class);

			for (InstagramUserV3 user : modelUsers) {
				// The cancel flag is read before every user, so a cancellation stops within the
				// current page.
				if (session.isCancelBulkFollowOperations()) {
					accountState.setVerified(true);
					break;
				}

				// The signed-in account itself is skipped and does not use up a position.
				if (!user.getPk().equals(this.user.getPk())) {
					boolean hasBulkOperation = repository.hasBulkOperation(this.user.getPk(), user.getPk(), "waiting-to-be-followed");
					boolean isFollowing = repository.isUserInList(this.user.getPk(), user.getPk(), "follows");

					// Once position reaches count, the rest of the page is neither counted nor
					// queued. Users already queued or already followed still use up a position.
					if (accountState.getPosition() < count) {
						accountState.setPosition(accountState.getPosition() + 1);

						if (hasBulkOperation == false && isFollowing == false) {
							repository.insertBulkOperations(this.user.getPk(), Arrays.asList(user), "waiting-to-be-followed", Integer.valueOf(1));
							accountState.setAddedCount(accountState.getAddedCount() + 1);
						}
					}
				}

				// Sent for every user in the page, skipped ones included, carrying the same
				// mutable state object.
				sendHandlerMessageWithData(12, accountState);
			}

			// An empty page or the last one sets position to maxCount, which ends the loop whenever
			// count is at most maxCount.
			if (modelUsers.length == 0 || accountState.getUsername() == null) {
				accountState.setPosition(maxCount);
			}
		}

		return accountState;
	}

	private AccountState processWebsitePage(InstagramApi api, String userId, String actionType, AccountState accountState) throws JSONException, ApiRequestException, ParseException {
		AppUtils.ensureSession(activity, repository, user);
		// The numeric query id is chosen by list type, and the page size comes from remote config.
		// The cursor in the username field selects the page.
		JSONObject response = api.fetchMediaItems(user, userId, actionType.equals("follows") ? 17874545323001329L : 17851374694183129L, accountState.getUsername(), (int) FirebaseRemoteConfig.getInstance().getLong("max_other_follow_query_count"));

		// The GraphQL answer keeps followings under edge_follow and followers under
		// edge_followed_by.
		String edgeKey = actionType.equals("follows") ? "edge_follow" : "edge_followed_by";

		if (response != null) {
			if (response.has("data") && response.getJSONObject("data").has("user") && response.getJSONObject("data").getJSONObject("user").has(edgeKey)) {
				JSONObject timeline = response.getJSONObject("data").getJSONObject("user").getJSONObject(edgeKey);

				// The cursor is kept only when has_next_page is true and an end_cursor is present;
				// in all other cases it is reset to null, which marks the last page.
				if (timeline.has("page_info") && timeline.getJSONObject("page_info").has("has_next_page")
						&& timeline.getJSONObject("page_info").getBoolean("has_next_page") == true && timeline.getJSONObject("page_info").has("end_cursor")) {
					accountState.setUsername(timeline.getJSONObject("page_info").getString("end_cursor"));
				} else {
					accountState.setUsername(null);
				}

				JSONArray users = timeline.getJSONArray("edges");
				if (users != null) {
					InstagramUserWrapper[] modelUsers = new GsonBuilder().create().fromJson(users.toString(), InstagramUserWrapper[].class);

					for (InstagramUserWrapper user : modelUsers) {
						if (session.isCancelBulkFollowOperations()) {
							accountState.setVerified(true);
							break;
						}

						// Each edge wraps the user in a node, whose id is compared with the
						// signed-in pk.
						if (!user.getNode().getId().equals(this.user.getPk())) {
							boolean hasBulkOperation = repository.hasBulkOperation(this.user.getPk(), user.getNode().getId(), "waiting-to-be-followed");
							boolean isFollowing = repository.isUserInList(this.user.getPk(), user.getNode().getId(), "follows");

							if (accountState.getPosition() < count) {
								accountState.setPosition(accountState.getPosition() + 1);

								if (hasBulkOperation == false && isFollowing == false) {
									repository.insertBulkOperations(this.user.getPk(), Arrays.asList(user.getNode()), "waiting-to-be-followed", Integer.valueOf(1));
									accountState.setAddedCount(accountState.getAddedCount() + 1);
								}
							}
						}

						sendHandlerMessageWithData(12, accountState);
					}

					if (modelUsers.length == 0 || accountState.getUsername() == null) {
						accountState.setPosition(maxCount);
					}
				}
			} else {
				// A page without the list, such as an error answer, ends the loop like the last one.
				accountState.setPosition(maxCount);
			}
		}

		// A null response returns the state unchanged, so the loop asks again with the same
		// cursor.
		return accountState;
	}

	private void setCountOnSeekBar(int newCount) {
		// setProgress triggers onProgressChanged, which calls setCountText; skipping an equal
		// value and the text check there keep the two listeners from calling each other without
		// end.
		if (newCount != untilSeekBar.getProgress()) {
			untilSeekBar.setProgress(newCount);
		}

		count = newCount;
	}

	private void setCountText(int newCount) {
		// Rewrites the field only when its parsed value differs, so typing is not interrupted when
		// the seek bar echoes the same number.
		if (parseCount(untilInput) != newCount) {
			untilInput.setText(String.valueOf(newCount));
		}

		count = newCount;
	}

	private void setupSeekBar() {
		untilSeekBar.setMax(maxCount);
		// Starts at half the total, so with maxCount 1001 the seek bar and the field both show
		// 500.
		untilSeekBar.setProgress(maxCount / 2);
		setCountText(maxCount / 2);

		untilSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setCountText(progress);
			}
		});
	}

	private int parseCount(EditText inputView) {
		String valueText = inputView.getText().toString();
		// An empty field counts as 0, and text that is not a valid int, such as a number larger
		// than Integer.MAX_VALUE, falls back to half of maxCount.
		valueText = valueText.isEmpty() ? "0" : valueText;
		int newCount = 0;

		try {
			newCount = Integer.parseInt(valueText);
		} catch (Exception e) {
			newCount = maxCount / 2;
		}

		return newCount;
	}

	private void loadUserInfo() {
		progressDialog.show();

		Thread infoFetcher = new Thread(new Runnable() {

			@Override
			public void run() {
				// If the activity is gone, the thread only closes the progress dialog.
				if (activity != null) {
					boolean isErrorOccurred = true;

					try {
						final User fetchedUser = AppUtils.fetchUser(activity, user, userId);
						maxCount = actionType.equals("follows") ? fetchedUser.getFollowing_count() : fetchedUser.getFollower_count();
						// Caps the working total while the summary line below still shows the real
						// uncapped count.
						if (maxCount > 500000) {
							maxCount = 500000;
						}

						isErrorOccurred = false;
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								summaryUsername.setText("@" + fetchedUser.getUsername());
								summaryTotal.setText(activity.getString(R.string.totalFollowingsSummary, String.valueOf(actionType.equals("follows") ? fetchedUser.getFollowing_count() : fetchedUser.getFollower_count())));
								setupSeekBar();
								setupEditFilters();
							}
						});
					} catch (StorageException | ParseException e1) {
						isErrorOccurred = true;
					}

					// A storage or parse failure disables the action button, because maxCount
					// would stay 0 and the controls would have no range.
					if (isErrorOccurred) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								actionButton.setEnabled(false);
							}
						});
					}
				}

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		infoFetcher.start();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity = getActivity();
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Widens the dialog to full screen width, which the default dialog window does not do.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public void onCustomEditTextEvent(CustomEditText customEditText) {
		int newCount = parseCount(customEditText);

		// Only the until field is handled; events from any other CustomEditText are parsed and
		// ignored.
		if (customEditText == untilInput) {
			setCountOnSeekBar(newCount);
		}
	}

	protected void sendHandlerMessage(int msgId) {
		if (activity != null) {
			// Messages are sent only when the host is a MaterialActivity, since that is where the
			// handler comes from; any other host gets no progress updates.
			if (activity instanceof MaterialActivity) {
				MaterialActivity homepage = (MaterialActivity) activity;
				Handler handler = homepage.getMessageHandler();
				handler.sendMessage(handler.obtainMessage(msgId));
			}
		}
	}

	protected void sendHandlerMessageWithData(int msgId, AccountState accountState) {
		if (activity != null) {
			if (activity instanceof MaterialActivity) {
				MaterialActivity homepage = (MaterialActivity) activity;
				Handler handler = homepage.getMessageHandler();
				handler.sendMessage(handler.obtainMessage(msgId, accountState));
			}
		}
	}
}
