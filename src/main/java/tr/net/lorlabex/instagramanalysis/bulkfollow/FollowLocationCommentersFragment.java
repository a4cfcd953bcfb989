package tr.net.lorlabex.instagramanalysis.bulkfollow;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.exception.NetworkException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;

/**
 * Same as the likers variant, but each feed item leads to its commenters' page instead.
 */
public class FollowLocationCommentersFragment extends FollowLocationLikersFragment {
    @Override
    protected void processFeedItem(com.google.gson.Gson taskState, InstagramApi api, AccountState accountState, JSONObject item, boolean commentsMode) throws JSONException, ParseException {
        try {
            String idTag;
            // In comments mode the item wraps its data in "node", keyed by "id"; otherwise "pk"
            // sits directly on the item.
            if (commentsMode) {
                idTag = "id";
                item = item.getJSONObject("node");
            } else {
                idTag = "pk";
            }

            String id = item.getString(idTag);
            fetchPagesUntilDone(taskState, api, accountState, id);
        } catch (NetworkException e) {
            e.printStackTrace();
            throw new ParseException();
        }
    }


    @Override
    int getHeaderStringResId() {
        return R.string.followLocationCommenters;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.followLocationCommentersDesc;
    }

    @Override
    protected boolean hasPrivateToggle() {
        return true;
    }
}
