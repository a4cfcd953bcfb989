package tr.net.lorlabex.instagramanalysis.bulkfollow;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.exception.NetworkException;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;

public class FollowHashtagCommentersFragment extends FollowHashtagLikersFragment {

    @Override
    protected void processFeedItem(com.google.gson.Gson gson, InstagramApi instagramApi, AccountState accountState, JSONObject mediaNode, boolean graphql) throws JSONException, ParseException {

        // Gets the media id the same way as the likers screen but pages through its commenters with
        // fetchPagesUntilDone. A NetworkException becomes a ParseException with no cause attached, so
        // only the printed stack trace keeps the network error.
        try {

            // In the graphql shape the id sits under "node"; otherwise the item carries "pk"
            // directly.
            String mediaId = graphql ? mediaNode.getJSONObject("node").getString("id") : mediaNode.getString("pk");

            fetchPagesUntilDone(gson, instagramApi, accountState, mediaId);
        } catch (NetworkException e) {

            e.printStackTrace();

            throw new ParseException();
        }
    }

    @Override
    int getHeaderStringResId() {
        return R.string.followHashTagCommenters;
    }

    @Override
    protected boolean hasPrivateToggle() {
        return true;
    }

    @Override
    protected int getDescriptionRes() {
        return R.string.followHashtagCommentersDesc;
    }
}
