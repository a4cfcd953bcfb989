/*
 * Location-based follow screen. It reuses the likers screen's view and description line, but for
 * each location feed item it reads the media id and passes it to fetchPagesUntilDone instead of
 * processLikersPage. The header and description use the commenter strings.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.exception.NetworkException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;

public class FollowLocationCommentersFragment extends FollowLocationLikersFragment {
    @Override
    protected void processFeedItem(com.google.gson.Gson gson, InstagramApi api, AccountState accountState, JSONObject item, boolean fromWebsite) throws JSONException, ParseException {
        // A NetworkException from fetching is printed and turned into a ParseException, so callers
        // only ever see the JSONException or ParseException this override declares.
        try {
            String idTag;
            // A website item wraps its data in "node", keyed by "id"; otherwise "pk"
            // sits directly on the item.
            if (fromWebsite) {
                idTag = "id";
                item = item.getJSONObject("node");
            } else {
                idTag = "pk";
            }

            // org.json getString throws JSONException when the chosen key is absent, so an item of
            // the wrong shape fails here before any fetch starts.
            String id = item.getString(idTag);
            fetchPagesUntilDone(gson, api, accountState, id);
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
