/*
 * Location follow screen that shows a description line under the inherited BulkFollowFragment
 * view. For each feed item it takes the media id, from "node.id" for website items or "pk"
 * otherwise, and hands it to processLikersPage. Subclasses change the item handling and text
 * through processFeedItem, getHeaderStringResId and getDescriptionRes.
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

public class FollowLocationLikersFragment extends LocationFollowFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view first. The description TextView is then looked up inside it
        // and made visible, because it is hidden unless a screen opts in like this.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        TextView description = v.findViewById(R.id.tvFollowDescription);
        description.setVisibility(View.VISIBLE);
        // getDescriptionRes is called virtually, so a subclass that overrides it gets its own text
        // here without touching onCreateView.
        description.setText(getString(getDescriptionRes()));
        return v;
    }

    /**
     * Hook for the description string, overridden by FollowLocationCommentersFragment.
     */
    protected int getDescriptionRes() {
        return R.string.followLocationLikersDesc;
    }

    @Override
    protected void processFeedItem(com.google.gson.Gson gson, InstagramApi api, AccountState accountState, JSONObject item, boolean fromWebsite) throws JSONException, ParseException {
        String idTag;
        // fromWebsite picks the JSON shape. Website items nest the media under "node" with key
        // "id", while other items carry "pk" at the top level. A missing "node" throws
        // JSONException from getJSONObject.
        if (fromWebsite) {
            idTag = "id";
            item = item.getJSONObject("node");
        } else {
            idTag = "pk";
        }

        String id = item.getString(idTag);
        processLikersPage(gson, api, accountState, id);
    }

    @Override
    int getHeaderStringResId() {
        return R.string.followLocationLikers;
    }

    @Override
    protected boolean hasPrivateToggle() {
        return true;
    }
}
