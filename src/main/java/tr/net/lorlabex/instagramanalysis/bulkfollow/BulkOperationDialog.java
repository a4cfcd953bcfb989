/*
 * Lets the user pick a range of positions in one of an account's stored lists, chosen by
 * list_type, and apply one bulk action, named by action_type, to the users in that range through
 * UserListDatabase. onCreateDialog stores the activity, which onCreateView then uses to read the
 * arguments, bind the views and count the list, so both seek bars and text fields span 0 to total.
 * Each seek bar and its text field mirror each other, and both write the shared fromIndex and
 * untilIndex, which the select-all checkbox can override with the whole list. The action button
 * counts the affected rows with the same arguments the later write uses, asks for confirmation,
 * then runs the matching insert or delete queries and reports the count.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.RangeInputFilter;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;

/**
 * Implements the CustomEditText delegate, so events raised by the two range fields arrive in
 * onCustomEditTextEvent alongside the editor-action and focus listeners.
 */
public class BulkOperationDialog extends DialogFragment implements CustomEditText.CustomEditTextDelegate {

	/**
	 * Passed unchanged as the filter argument to the count, cursor and bulk queries of lists 8 and
	 * 18 and to the action queries; defaults to 0.
	 */
	private int filterType;
	/**
	 * Set in onCreateDialog and used for every string lookup and alert, so all methods here depend
	 * on that call having run.
	 */
	private Activity activity;
	private Button cancelButton;
	private Button actionButton;
	private ProgressDialog progressDialog;
	private SeekBar fromSeekBar;
	private SeekBar untilSeekBar;
	private CustomEditText fromEditText;
	private CustomEditText untilEditText;
	private String actionType;
	private String userId;
	private UserListDatabase actionManager;
	/**
	 * Number of rows in the selected list after the search filter; it is the max of both seek bars
	 * and the untilIndex used when everything is selected.
	 */
	private int total;
	private LinearLayout fromRow;
	private LinearLayout untilRow;
	private CheckBox unfollowAllCheckBox;
	private int listType;
	/**
	 * When true, the action button skips the order check, because the indices are then fixed at 0
	 * and total.
	 */
	private boolean allSelected = false;
	private boolean onlyMutuals;
	private String searchFilter;
	private boolean descending;
	private TextView checkBoxLabel;
	/**
	 * 1-based start position; 0 and 1 both mean the first row, which is why range and
	 * getStartCursor treat them alike.
	 */
	private int fromIndex;
	/**
	 * Inclusive end position, at most total as long as it comes from the seek bar.
	 */
	private int untilIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.bulk_operation_layout, container, false);
		// activity is already set here because DialogFragment runs onCreateDialog before it builds
		// the content view.
		actionManager = UserListDatabase.getInstance(activity);

		// Arguments are required; only the mutuals, filter type and order keys have defaults
		// (false, 0 and descending).
		final Bundle arguments = getArguments();
		actionType = arguments.getString("action_type");
		listType = arguments.getInt("list_type");
		userId = arguments.getString("user_id");
		searchFilter = arguments.getString("key_search_filter");
		onlyMutuals = arguments.getBoolean("show_only_mutuals", false);
		filterType = arguments.getInt("key_filter_type", 0);
		descending = arguments.getBoolean("key_descending", true);

		fromRow = rootView.findViewById(R.id.rlFromSeekBar);
		untilRow = rootView.findViewById(R.id.rlUntilSeekBar);
		actionButton = rootView.findViewById(R.id.btnBulkAction);
		cancelButton = rootView.findViewById(R.id.btnBulkActionCancel);
		actionButton.setText(actionType);
		fromEditText = rootView.findViewById(R.id.etFrom);
		untilEditText = rootView.findViewById(R.id.etUntil);
		checkBoxLabel = rootView.findViewById(R.id.tvBulkActionCheckBox);
		// The checkbox label is formatted with the action name, so it reads the same action as the
		// button text.
		checkBoxLabel.setText(activity.getString(R.string.unfollowAllCheckBox, actionType));
		unfollowAllCheckBox = rootView.findViewById(R.id.cbUnfollowAll);
		fromSeekBar = rootView.findViewById(R.id.sbFrom);
		untilSeekBar = rootView.findViewById(R.id.sbUntil);
		// The progress dialog cannot be cancelled and is shown only around queries that run on
		// this thread, so it is dismissed before each method returns.
		progressDialog = new ProgressDialog(activity);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);

		// loadTotal runs before the seek bar listeners are attached, so its setProgress and
		// setText calls do not pass through the sync handlers; it sets fromIndex and untilIndex
		// itself.
		loadTotal();
		setupSelectAllCheckBox();
		setupFromSeekBar();
		setupUntilSeekBar();
		bindEditListeners();
		setupActionButton();
		setupCancelButton();

		return rootView;
	}

	/**
	 * A typed value reaches the seek bar by three routes (the editor action, losing focus, and the
	 * CustomEditText delegate), and all of them go through setFromIndex or setUntilIndex.
	 */
	private void bindEditListeners() {
		fromEditText.setCustomDelegate(this);
		untilEditText.setCustomDelegate(this);
		fromEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				int value = readValue(fromEditText);
				setFromIndex(value);
				// Returning true marks the editor action as handled.
				return true;
			}
		});

		fromEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only losing focus commits the value, so partial input is not applied while the
				// user types.
				if (!hasFocus) {
					int value = readValue(fromEditText);
					setFromIndex(value);
				}
			}
		});

		untilEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				int value = readValue(untilEditText);
				setUntilIndex(value);
				return true;
			}
		});

		untilEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					int value = readValue(untilEditText);
					setUntilIndex(value);
				}
			}
		});
	}

	/**
	 * Chooses a count query by listType, passing the list name, the 0 or 1 flag and the bounds
	 * that list's queries expect, then resets both controls to the full range 0..total.
	 */
	private void loadTotal() {
		progressDialog.show();
	
		// A listType matched by no branch leaves total at its last value, 0 on first use, which
		// pins both seek bars at 0.
		if (listType == 6) {
			// For list 6 the start bound is 0 when descending and MAX_VALUE otherwise, the same
			// boundary getStartCursor uses for this list.
			total = actionManager.countActivityUsers(userId, descending ? 0 : Integer.MAX_VALUE, Integer.MAX_VALUE, descending, searchFilter);
		} else if (listType == 5) {
			total = actionManager.countUsers(userId, "FANS", 0, Integer.MAX_VALUE, descending, searchFilter);
		} else if (listType == 4) {
			total = actionManager.countUsers(userId, "NOT_FOLLOWED_BY", 0, Integer.MAX_VALUE, descending, searchFilter);
		} else if (listType == 1) {
			total = actionManager.countFilteredList(userId, "followed-by", 1, searchFilter);
		} else if (listType == 0) {
			total = actionManager.countFilteredList(userId, "follows", 1, searchFilter);
		} else if (listType == 3) {
			total = actionManager.countFilteredList(userId, "followed-by", 0, searchFilter);
		} else if (listType == 2) {
			total = actionManager.countFilteredList(userId, "follows", 0, searchFilter);
		} else if (listType == 8) {
			total = actionManager.countUsers(userId, searchFilter, onlyMutuals, true, true, filterType, 3);
		} else if (listType == 11) {
			total = actionManager.countFilteredList(userId, "white-list", 1, searchFilter);
		} else if (listType == 13) {
			total = actionManager.countFilteredList(userId, "waiting-to-be-unfollowed", 1, searchFilter);
		} else if (listType == 12) {
			total = actionManager.countFilteredList(userId, "auto-unfollowed", 1, searchFilter);
		} else if (listType == 10) {
			total = actionManager.countFilteredList(userId, "you-blocked", 1, searchFilter);
		} else if (listType == 7) {
			total = actionManager.countFilteredList(userId, "block", 1, searchFilter);
		} else if (listType == 19) {
			total = actionManager.countFilteredList(userId, "waiting-to-be-blocked", 1, searchFilter);
		} else if (listType == 20) {
			total = actionManager.countFilteredList(userId, "waiting-to-be-unblocked", 1, searchFilter);
		} else if (listType == 16) {
			total = actionManager.countUsers(userId, descending, searchFilter);
		} else if (listType == 22) {
			total = actionManager.countFilteredList(userId, "rejecteds", 1, searchFilter);
		} else if (listType == 21) {
			total = actionManager.countFilteredList(userId, "unanswereds", 1, searchFilter);
		} else if (listType == 14) {
			total = actionManager.countFollowUsers(userId, "follows", 0, Integer.MAX_VALUE, searchFilter);
		} else if (listType == 15) {
			total = actionManager.countFollowUsers(userId, "followed-by", 0, Integer.MAX_VALUE, searchFilter);
		} else if (listType == 18) {
			total = actionManager.countActivityRows(userId, 0, Integer.MAX_VALUE, descending, onlyMutuals, filterType, searchFilter);
		} else if (listType == 23) {
			total = actionManager.countFilteredList(userId, "black", 1, searchFilter);
		} else if (listType == 17) {
			total = actionManager.countFilteredList(userId, "to-be-liked", 1, searchFilter);
		}

		// The max is set before the progress so setProgress(total) below is not clamped to an
		// older max.
		fromSeekBar.setMax(total);
		fromSeekBar.setProgress(0);
		fromEditText.setText(String.valueOf(0));
		fromIndex = 0;

		untilSeekBar.setMax(total);
		untilSeekBar.setProgress(total);
		untilEditText.setText(String.valueOf(total));
		untilIndex = total;

		fromEditText.setFilters(new InputFilter[] {new RangeInputFilter(1, total)});
		untilEditText.setFilters(new InputFilter[] {new RangeInputFilter(1, total)});

		progressDialog.dismiss();
	}

	/**
	 * Dragging the until bar rewrites the until text and untilIndex through updateUntilText.
	 */
	private void setupUntilSeekBar() {
		untilSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateUntilText(progress);
			}
		});
	}

	private void setupCancelButton() {
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BulkOperationDialog.this.dismiss();
			}
		});
	}

	/**
	 * Runs the count, confirmation and write steps in order, so the user sees how many rows will
	 * change before anything is written.
	 */
	private void setupActionButton() {
		actionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Equal bounds pass; only an end before the start is rejected, and never when all
				// rows are selected.
				if (untilIndex < fromIndex && !allSelected) {
					showAlert(activity.getString(R.string.fromIndexSmallerThanUntil));
				} else {
					progressDialog.show();
					
					// Example: from 0 to 10 gives 10 rows, from 1 to 10 also gives 10, and from 3
					// to 10 gives 8, because position 1 is the first row and 0 is treated as "from
					// the start".
					final int range = fromIndex == 0 ? untilIndex - fromIndex : untilIndex - fromIndex + 1;
					// listKey, removeAction and startCursor are computed once and captured as
					// finals, so the confirm handler writes exactly the rows that were counted
					// here.
					final String listKey  = getListKey();
					final boolean removeAction = isRemoveAction();
					final int startCursor = getStartCursor();
					
					int affected = 0;
					// Remove actions count what would be deleted; list 22 takes the range itself
					// as the count without a query, and removing from the to-be-followed list
					// counts through countDistinctUsers without a list key.
					if (removeAction) {
						if (listType == 22) {
							affected = range;
						} else if (isRemoveFromFollowList()) {
							affected = actionManager.countDistinctUsers(userId, listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
						} else {
							affected = actionManager.countFilteredUsers(userId, listKey, listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
						}
					} else {
						// List 21 passes fromIndex directly instead of the cursor; follow actions
						// count through countBulkOperations, and every other insert through
						// countDistinctUsers with the list key.
						if (listType == 21) {
							affected = actionManager.countUnansweredHistory(userId, fromIndex, range, descending);
						} else if (isFollowAction()) {
							affected = actionManager.countBulkOperations(userId, listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
						} else {
							affected = actionManager.countDistinctUsers(userId, listKey, listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
						}
					}

					progressDialog.dismiss();
					// A count of 0 or less writes nothing and only explains that no users matched
					// the action.
					if (affected > 0) {
						final String confirmationMessage = activity.getString(R.string.bulkOperationConfirmation, affected, actionType.toLowerCase());

						final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						// Copied into a final so the confirm listener can show the number counted
						// before the write.
						final int count = affected;
						builder.setMessage(confirmationMessage).setCancelable(false)
						.setPositiveButton(activity.getString(R.string.yes), new Dialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								progressDialog.show();
								// Each write branch mirrors the count branch above with the same
								// arguments, so the reported count and the rows written come from
								// one range.
								if (removeAction) {
									if (listType == 22) {
										actionManager.deleteRejectedHistory(userId, fromIndex, range, descending);
									} else if (isRemoveFromFollowList()) {
										actionManager.deleteBulkOperations(userId, listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
									} else {
										actionManager.deleteUserHistory(userId, listKey, listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
									}
								} else {
									if (listType == 21) {
										actionManager.insertWaitingToBeUnfollowed(userId, fromIndex, range, descending);
									} else if (isFollowAction()) {
										actionManager.insertPRSBulkOperations(userId, listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
									} else {
										actionManager.insertUserHistory(userId, listKey, listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
										// Adding to the white list also deletes the same range
										// from the waiting-to-be-unfollowed and black lists.
										if (actionType.equals(activity.getString(R.string.addToWhiteList))) {
											actionManager.deleteUserHistory(userId, "waiting-to-be-unfollowed", listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
											actionManager.deleteUserHistory(userId, "black", listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
										}
										
										// Adding to the black list also deletes the same range
										// from the entries that deleteBulkOperations removes and
										// from the white list.
										if (actionType.equals(activity.getString(R.string.addToBlackList))) {
											actionManager.deleteBulkOperations(userId, listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
											actionManager.deleteUserHistory(userId, "white-list", listType, startCursor, range, onlyMutuals, descending, true, filterType, 3, searchFilter);
										}

										// For list 16 the inserted range is also passed to
										// replaceUserList with the same cursor, range, filter and
										// order.
										if (listType == 16) {
											actionManager.replaceUserList(userId, startCursor, range, true, searchFilter, descending);
										}
									}
								}
								
								progressDialog.dismiss();
								// The fragment is dismissed before the result alert, which is
								// built on the activity and so still shows after the dialog
								// closes.
								dismiss();
								showAlert(activity.getString(getResultMessageRes(), count));
							}
						}).setNegativeButton(activity.getString(R.string.no), new Dialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						final AlertDialog alert = builder.create();
						alert.show();
					} else {
						showAlert(activity.getString(R.string.bulkOperationNoSuitableUsers, actionType.toLowerCase()));
					}
				}
			}
		});
	}

	/**
	 * Actions are told apart by comparing actionType with localized strings, so action_type must
	 * hold the text of one of these resources.
	 */
	private boolean isRemoveFromFollowList() {
		return actionType.equals(activity.getString(R.string.removeFromToBeFollowedList));
	}

	private boolean isFollowAction() {
		return actionType.equals(activity.getString(R.string.followAction));
	}

	/**
	 * Maps the action to its result message; any action not matched here, removeFromWhiteList
	 * among them, gets the removed-from-white-list message.
	 */
	private int getResultMessageRes() {
		if (actionType.equals(activity.getString(R.string.unfollowAction))) {
			return R.string.bulkAddedToBeUnfollowed;
		} else if (actionType.equals(activity.getString(R.string.removeToBeUnfollowed))) {
			return R.string.bulkRemovedFromToBeUnfollowed;
		} else if (actionType.equals(activity.getString(R.string.addToWhiteList))) {
			return R.string.bulkAddedToWhiteList;
		} else if (actionType.equals(activity.getString(R.string.followAction))) {
			return R.string.bulkAddedToBeFollowedList;
		} else if (actionType.equals(activity.getString(R.string.blockAction))) {
			return R.string.bulkAddedToBeBlockedList;
		} else if (actionType.equals(activity.getString(R.string.unblockAction))) {
			return R.string.bulkAddedToBeUnblockedList;
		} else if (actionType.equals(activity.getString(R.string.removeFromToBeFollowedList))) {
			return R.string.bulkRemovedFromBeFollowedList;
		} else if (actionType.equals(activity.getString(R.string.removeToBeBlocked))) {
			return R.string.bulkRemovedFromBeBlockedList;
		} else if (actionType.equals(activity.getString(R.string.removeToBeUnblocked))) {
			return R.string.bulkRemovedFromBeUnblockedList;
		} else if (actionType.equals(activity.getString(R.string.cancelFollowRequest))) {
			return R.string.bulkCancelFollowRequests;
		} else if (actionType.equals(activity.getString(R.string.removeFromRejectedFollowRequests))) {
			return R.string.bulkRemoveFromRejectedFollowRequests;
		} else if (actionType.equals(activity.getString(R.string.removeFromBlackList))) {
			return R.string.bulkRemoveFromBlackList;
		} else if (actionType.equals(activity.getString(R.string.addToBlackList))) {
			return R.string.bulkAddToBlackList;
		} else if (actionType.equals(activity.getString(R.string.removeFromToBeLikedList))) {
			return R.string.bulkRemoveFromToBeLikedList;
		}
		
		return R.string.bulkRemovedFromWhiteList;
	}

	// Start offset in the selected list that the bulk queries begin from.
	private int getStartCursor() {
		// From position 2 onward the position is turned into the cursor the queries continue from.
		// Lists 4 and 5 use the row offset of the 1-based position (position - 1), lists 18, 21
		// and 22 the position itself. A listType matched nowhere falls through to the
		// to-be-unfollowed list.
		if (fromIndex > 1) {
			// List 6 looks up the last id before the position through getLastIdInList, and list 8
			// through findLastUserId with its mutual and filter arguments.
			if (listType == 6) {
				return actionManager.getLastIdInList(userId, fromIndex, descending, searchFilter);
			} else if (listType == 5 || listType == 4) {
				return fromIndex - 1;
			} else if (listType == 8) {
				return actionManager.findLastUserId(userId, fromIndex, onlyMutuals, true, true, filterType, 3, searchFilter);
			} else if (listType == 1) {
				return actionManager.getLastId(userId, "followed-by", 1, fromIndex, descending, searchFilter);
			} else if (listType == 0) {
				return actionManager.getLastId(userId, "follows", 1, fromIndex, descending, searchFilter);
			} else if (listType == 3) {
				return actionManager.getLastId(userId, "followed-by", 0, fromIndex, descending, searchFilter);
			} else if (listType == 2) {
				return actionManager.getLastId(userId, "follows", 0, fromIndex, descending, searchFilter);
			} else if (listType == 11) {
				return actionManager.getLastId(userId, "white-list", 1, fromIndex, descending, searchFilter);
			} else if (listType == 12) {
				return actionManager.getLastId(userId, "auto-unfollowed", 1, fromIndex, descending, searchFilter);
			} else if (listType == 10) {
				return actionManager.getLastId(userId, "you-blocked", 1, fromIndex, descending, searchFilter);
			} else if (listType == 7) {
				return actionManager.getLastId(userId, "block", 1, fromIndex, descending, searchFilter);
			} else if (listType == 16) {
				return actionManager.getLastId(userId, fromIndex, descending, searchFilter);
			} else if (listType == 19) {
				return actionManager.getLastId(userId, "waiting-to-be-blocked", 1, fromIndex, descending, searchFilter);
			} else if (listType == 20) {
				return actionManager.getLastId(userId, "waiting-to-be-unblocked", 1, fromIndex, descending, searchFilter);
			} else if (listType == 21) {
				return fromIndex;
			} else if (listType == 22) {
				return fromIndex;
			} else if (listType == 14) {
				return actionManager.getLastIdBefore(userId, "follows", fromIndex, searchFilter);
			} else if (listType == 15) {
				return actionManager.getLastIdBefore(userId, "followed-by", fromIndex, searchFilter);
			} else if (listType == 18) {
				return fromIndex;
			} else if (listType == 23) {
				return actionManager.getLastId(userId, "black", 1, fromIndex, descending, searchFilter);
			} else if (listType == 17) {
				return actionManager.getLastId(userId, "to-be-liked", 1, fromIndex, descending, searchFilter);
			}
			return actionManager.getLastId(userId, "waiting-to-be-unfollowed", 1, fromIndex, descending, searchFilter);
		}

		// At position 0 or 1 the cursor is the list edge for the current order: for lists 6, 8,
		// 18, 14 and 15 it is 0 when descending and MAX_VALUE when ascending, for lists 4 and 5 it
		// is row offset 0, and for all others it is MAX_VALUE when descending and 0 when
		// ascending.
		if (listType == 6 || listType == 8 || listType == 18 || listType == 14 || listType == 15) {
			return descending ? 0 : Integer.MAX_VALUE;
		} else if (listType != 5 && listType != 4) {
			return descending ? Integer.MAX_VALUE : 0;
		}

		return 0;
	}

	/**
	 * These eight actions delete rows; every other action inserts them in the confirm handler.
	 */
	private boolean isRemoveAction() {
		return actionType.equals(activity.getString(R.string.removeToBeUnfollowed))
				|| actionType.equals(activity.getString(R.string.removeFromWhiteList))
				|| actionType.equals(activity.getString(R.string.removeFromToBeFollowedList))
				|| actionType.equals(activity.getString(R.string.removeToBeBlocked))
				|| actionType.equals(activity.getString(R.string.removeToBeUnblocked))
				|| actionType.equals(activity.getString(R.string.removeFromRejectedFollowRequests))
				|| actionType.equals(activity.getString(R.string.removeFromBlackList))
				|| actionType.equals(activity.getString(R.string.removeFromToBeLikedList));
	}

	/**
	 * Gives the list name used by the count, insert and delete queries; the white-list fallback
	 * covers both adding to and removing from the white list.
	 */
	private String getListKey() {
		if (actionType.equals(activity.getString(R.string.unfollowAction)) || actionType.equals(activity.getString(R.string.removeToBeUnfollowed))) {
			return "waiting-to-be-unfollowed";
		} else if (actionType.equals(activity.getString(R.string.blockAction)) || actionType.equals(activity.getString(R.string.removeToBeBlocked))) {
			return "waiting-to-be-blocked";
		} else if (actionType.equals(activity.getString(R.string.unblockAction)) || actionType.equals(activity.getString(R.string.removeToBeUnblocked))) {
			return "waiting-to-be-unblocked";
		} else if (actionType.equals(activity.getString(R.string.removeFromRejectedFollowRequests))) {
			return "rejecteds";
		} else if (actionType.equals(activity.getString(R.string.removeFromToBeLikedList))) {
			return "to-be-liked";
		} else if (actionType.equals(activity.getString(R.string.cancelFollowRequest))) {
			return "unanswereds";
		} else if (actionType.equals(activity.getString(R.string.cancelFollowRequest))) {
			return "unanswereds";
		} else if (actionType.equals(activity.getString(R.string.addToBlackList)) || actionType.equals(activity.getString(R.string.removeFromBlackList))) {
			return "black";
		} else {
			return "white-list";
		}
	}

	/**
	 * Checking hides both range rows and resets the selection to the whole list. Unchecking shows
	 * them again and takes back the range they show.
	 */
	private void setupSelectAllCheckBox() {
		unfollowAllCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				allSelected = isChecked;
				if (!isChecked) {
					fromRow.setVisibility(View.VISIBLE);
					untilRow.setVisibility(View.VISIBLE);

					// Re-reading the fields restores the range the user had entered before
					// checking the box.
					fromIndex = readValue(fromEditText);
					untilIndex = readValue(untilEditText);
				} else {
					fromRow.setVisibility(View.GONE);
					untilRow.setVisibility(View.GONE);

					// With fromIndex 0, range becomes untilIndex - 0 = total, and getStartCursor
					// takes the list-edge branch.
					fromIndex = 0;
					untilIndex = total;
				}
			}
		});
	}

	/**
	 * Dragging the from bar rewrites the from text and fromIndex through updateFromText.
	 */
	private void setupFromSeekBar() {
		fromSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateFromText(progress);
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A plain untitled Dialog; its content comes from onCreateView, and this is also where the
		// activity used by the whole fragment is stored.
		Dialog dialog = new Dialog(getActivity());
		activity = getActivity();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Simple message box with a single OK button that only closes it.
	 */
	private void showAlert(String message) {
		final Builder alert = new Builder(activity);
		alert.setMessage(message);
		alert.setNeutralButton(activity.getString(R.string.ok), null);
		alert.create().show();
	}

	@Override
	public void onCustomEditTextEvent(CustomEditText editText) {
		int value = readValue(editText);
		// Identity comparison picks which bound to update; events from any other field are
		// ignored.
		if (editText == fromEditText) {
			setFromIndex(value);
		} else if (editText == untilEditText) {
			setUntilIndex(value);
		}
	}

	/**
	 * setProgress fires onProgressChanged, which calls updateFromText; that method rewrites the
	 * text only if it differs, so the text-to-bar update ends after one round instead of looping.
	 */
	private void setFromIndex(int value) {
		if (value != fromSeekBar.getProgress()) {
			fromSeekBar.setProgress(value);
		}
		
		fromIndex = value;
	}

	/**
	 * Reached from the seek bar listener; the equality check keeps setText from firing the text
	 * listeners when the field already shows the value.
	 */
	private void updateFromText(int value) {
		if (readValue(fromEditText) != value) {
			fromEditText.setText(String.valueOf(value));
		}
		
		fromIndex = value;
	}

	/**
	 * Same loop guard as setFromIndex, for the until seek bar and field.
	 */
	private void setUntilIndex(int value) {
		if (value != untilSeekBar.getProgress()) {
			untilSeekBar.setProgress(value);
		}
		untilIndex = value;
	}

	private void updateUntilText(int value) {
		if (readValue(untilEditText) != value) {
			untilEditText.setText(String.valueOf(value));
		}
		
		untilIndex = value;
	}

	// Empty input counts as 0, unparsable input as 1.
	private int readValue(EditText editText) {
		String value = editText.getText().toString();
		if (value.equals("")) {
			value = "0";
		}

		// Starts at 1 so that, for example, "12a", which makes parseInt throw, reads as position
		// 1.
		int index = 1;
		try {
			index = Integer.parseInt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return index;
	}

	/**
	 * The window size can only be set once the dialog exists, so it is widened to full width here;
	 * getDialog returns null when the fragment is not shown as a dialog.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
	}
}
