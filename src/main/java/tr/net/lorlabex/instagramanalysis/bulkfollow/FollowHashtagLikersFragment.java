/*
 * Turns each post of a hashtag feed into a media id whose likers are then processed. It adds a
 * visible description line under the base form and enables the private-account toggle for this
 * mode.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.api.InstagramApi;
import tr.net.lorlabex.instagramanalysis.exception.ParseException;
import tr.net.lorlabex.instagramanalysis.model.AccountState;

/**
 * Hashtag mode where each feed item's media id is passed to processLikersPage. The commenters
 * subclass changes only that step and the texts.
 */
public class FollowHashtagLikersFragment extends FollowUsersInHashtagFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base view is built first and the description is looked up inside it, so the
        // inherited layout must contain tvFollowDescription.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        TextView tvDescription = rootView.findViewById(R.id.tvFollowDescription);

        tvDescription.setVisibility(View.VISIBLE);

        tvDescription.setText(getString(getDescriptionRes()));

        return rootView;
    }

    @Override
    protected void processFeedItem(com.google.gson.Gson gson, InstagramApi instagramApi, AccountState accountState, JSONObject mediaNode, boolean graphql) throws JSONException, ParseException {

        // GraphQL feed items wrap the post in a node object keyed by id, while the other feed
        // format carries the id as pk directly on the item.
        String field = graphql ? "id" : "pk";

        String mediaId = graphql ? mediaNode.getJSONObject("node").getString(field) : mediaNode.getString(field);

        processLikersPage(gson, instagramApi, accountState, mediaId);
    }

    @Override
    int getHeaderStringResId() {
        return R.string.followHashTagLikers;
    }

    @Override
    protected boolean hasPrivateToggle() {
        return true;
    }

    /**
     * Subclasses override this to get their own description text through onCreateView without
     * repeating the view setup.
     */
    protected int getDescriptionRes() {
        return R.string.followHashtagLikersDesc;
    }
}
