/*
 * Reuses the likers flow from FollowPostsLikersFragment with its own subtitle and header strings
 * and its own handling of each post: it pages through a post's data with fetchPagesUntilDone,
 * keyed only by the media id.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.exception.NetworkException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;

public class FollowPostsCommentersOperation extends FollowPostsLikersFragment {

	@Override
	protected int getSubtitleRes() {
		return R.string.followPostsCommentersDesc;
	}
	
	/**
	 * itemObject and shortCode are unused here; a NetworkException is printed and rethrown as a
	 * ParseException without its cause.
	 */
	@Override
	protected void processMediaItem(com.google.gson.Gson gson, InstagramApi api, AccountState state, JSONObject itemObject, String shortCode, String mediaId) throws JSONException, ParseException {
		try {
			fetchPagesUntilDone(gson, api, state, mediaId);
		} catch (NetworkException e) {
			e.printStackTrace();
			throw new ParseException();
		}
	}

	@Override
	int getHeaderStringResId() {
		return R.string.followPostsCommenters;
	}

}
