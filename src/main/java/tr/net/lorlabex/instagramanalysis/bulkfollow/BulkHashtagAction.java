/*
 * Turns hashtag feed items into queued like and comment media entries instead of queued users, by
 * overriding the parent's view binding, feed item handling and texts. bindViews shows the like and
 * comment sections and ties the comment inputs to the comment switch. processFeedItem reads each
 * item in either GraphQL or feed form, skips blacklisted owners and media already liked or already
 * queued, picks the action type from the two switches and saves one media entry with a random
 * comment when commenting. The remaining overrides supply the query id, the JSON keys and the
 * string resources that the parent's paging uses.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.view.View;
import android.widget.CompoundButton;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.model.AccountState;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;

/**
 * Hashtag variant of the bulk list. Instead of users, it queues hashtag media to be liked and/or
 * commented. Each queued item adds one to the account state's added count, which the result message
 * reports.
 */
public abstract class BulkHashtagAction extends BulkFollowFragment {

	@Override
	public Long getQueryId() {
		return 17875800862117404L;
	}

	@Override
	protected void bindViews(View rootView) {
		super.bindViews(rootView);

		amountLabel.setText(activity.getString(R.string.amountOfMediaToBeProcessed));
		followButton.setText(activity.getString(R.string.addToBeProcessedMediaList, activity.getString(R.string.toBeLikedCommentedList)));

		commentSection.setVisibility(View.VISIBLE);
		likeSection.setVisibility(View.VISIBLE);
		updateSubOptionsVisibility();

		commentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateSwitchThumb(commentSwitch, isChecked);
				updateSubOptionsVisibility();
			}
		});
		likeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateSwitchThumb(likeSwitch, isChecked);
			}
		});
	}

	/**
	 * The comment list, the add button and their description are shown only while commenting is
	 * on; the like switch has no sub options.
	 */
	private void updateSubOptionsVisibility() {
		commentsContainer.setVisibility(commentSwitch.isChecked() ? View.VISIBLE : View.GONE);
		addCommentButton.setVisibility(commentSwitch.isChecked() ? View.VISIBLE : View.GONE);
		commentDescription.setVisibility(commentSwitch.isChecked() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void processFeedItem(com.google.gson.Gson gson, InstagramApi api, AccountState accountState, JSONObject feedItem, boolean isGraphQL) {
		// Items after the position limit are ignored; this method itself never moves position and
		// only raises the added count.
		if (accountState.getPosition() >= maxFollowCount) {
			return;
		}

		try {
			String mediapk = null;
			String userpk = null;

			if (isGraphQL) {
				mediapk = feedItem.getJSONObject("node").getString("id");
				// In GraphQL form the item lacks the owner pk, so one media info request per item
				// fetches it from the first entry in items.
				JSONObject mediaResponse = api.fetchMediaInfo(activity, currentUser, mediapk);
				userpk = mediaResponse.getJSONArray("items").getJSONObject(0).getJSONObject("user").getString("pk");
			} else {
				mediapk = feedItem.has("pk") ? feedItem.getString("pk") : null;
				userpk = feedItem.getJSONObject("user").getString("pk");
			}

			boolean isMediaUserBlocked = database.hasHistoryEntry(currentUser.getPk(), userpk, "black");
			// Skips media whose owner is on the current user's black list, and items with no pk.
			if (isMediaUserBlocked || mediapk == null) {
				return;
			}

			boolean canBeAdded = false;
			boolean isLiked = isGraphQL
					? feedItem.getJSONObject("node").has("viewer_has_liked") && feedItem.getJSONObject("node").getBoolean("viewer_has_liked")
					: feedItem.has("has_liked") && feedItem.getBoolean("has_liked");
			// Action type: 1 = like and comment, 2 = like only, 3 = comment only
			int bulkModelType = 3;

			// With both switches on, whatever is not yet queued gets queued: neither queued gives
			// 1, a queued comment gives 2, a queued like gives 3, and both queued add nothing.
			if (likeSwitch.isChecked() && commentSwitch.isChecked()) {
				boolean isLikeProcessed = isAlreadyQueued(mediapk, 2);
				boolean isCommentProcessed = isAlreadyQueued(mediapk, 3);

				if (isLikeProcessed || isCommentProcessed) {
					if (!isLikeProcessed) {
						canBeAdded = true;
						bulkModelType = 2;
					} else {
						canBeAdded = !isCommentProcessed;
						bulkModelType = 3;
					}
				} else {
					canBeAdded = true;
					bulkModelType = 1;
				}
			} else if (!likeSwitch.isChecked()) {
				canBeAdded = commentSwitch.isChecked() && !isAlreadyQueued(mediapk, 3);
				bulkModelType = 3;
			} else {
				canBeAdded = !isAlreadyQueued(mediapk, 2);
				bulkModelType = 2;
			}

			// Media the viewer has already liked is skipped in every mode, comment only included.
			if (canBeAdded && !isLiked) {
				MediaItem mediaItem = new MediaItem();
				mediaItem.setMediaId(mediapk);

				if (isGraphQL) {
					mediaItem.setLowResolution(feedItem.getJSONObject("node").getString("thumbnail_src"));
					mediaItem.setStandardResolution(feedItem.getJSONObject("node").getString("display_url"));
				} else if (feedItem.has("image_versions2") && feedItem.getJSONObject("image_versions2").has("candidates")) {
					JSONArray candidates = feedItem.getJSONObject("image_versions2").getJSONArray("candidates");
					// When two or more image candidates exist, the second is used as the low
					// resolution and the first as the standard one; with a single candidate both
					// use it.
					if (candidates.length() >= 2) {
						mediaItem.setLowResolution(candidates.getJSONObject(1).getString("url"));
						mediaItem.setStandardResolution(candidates.getJSONObject(0).getString("url"));
					} else {
						mediaItem.setLowResolution(candidates.getJSONObject(0).getString("url"));
						mediaItem.setStandardResolution(candidates.getJSONObject(0).getString("url"));
					}
				}

				mediaItem.setShortcode(isGraphQL ? feedItem.getJSONObject("node").getString("shortcode") : feedItem.getString("code"));

				if (commentSwitch.isChecked()) {
					String comment = pickRandomComment();
					mediaItem.setCommentText(comment);
				}

				// The action type 1, 2 or 3.
				mediaItem.setActionType(bulkModelType);
				if (commentSwitch.isChecked() || likeSwitch.isChecked()) {
					database.saveMedia(currentUser.getPk(), mediaItem);
					accountState.setAddedCount(accountState.getAddedCount() + 1);
				}
			}
		} catch (Exception e) {
			// Any parse or request failure drops only this item; the parent goes on with the next
			// one.
			e.printStackTrace();
		}
	}

	/**
	 * Counts media as queued when the action is already recorded or still waiting in the pending
	 * list for this account.
	 */
	private boolean isAlreadyQueued(String mediaId, int actionType) {
		return database.hasMediaAction(currentUser.getPk(), mediaId, actionType)
				|| database.hasPendingMedia(currentUser.getPk(), mediaId, actionType);
	}

	@Override
	protected String buildResultMessage(AccountState accountState) {
		return activity.getString(R.string.bulkAddedToBeLikedCommentedList, accountState.getAddedCount(), activity.getString(R.string.toBeLikedCommentedList));
	}

	@Override
	public int getKeywordLabelResId() {
		return R.string.hashtag;
	}

	@Override
	public String getQueryVariableName() {
		return "tag_name";
	}

	@Override
	public String getTimelineKey() {
		return "edge_hashtag_to_media";
	}

	@Override
	public String getEdgeKey() {
		return "hashtag";
	}

	@Override
	protected int getSuccessStringResId() {
		return R.string.successfullyAddedMedia;
	}

	@Override
	protected int getProgressStringResId() {
		return R.string.mediasBeingAddedToList;
	}

}
