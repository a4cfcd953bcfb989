/*
 * Sets up BulkFollowFragment for locations, using searchLocations, query variable "id" and the
 * location edge keys. These match LocationAutoLikeFragment, and only the header string differs.
 * FollowLocationLikersFragment extends this class and changes how each feed item is handled.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.model.ListItemState;

public class LocationFollowFragment extends BulkFollowFragment {
    @Override
    List<ListItemState> searchResults() {
        return searchLocations();
    }

    @Override
    public Long getQueryId() {
        return 17865274345132052L;
    }

    @Override
    public int getKeywordLabelResId() {
        return R.string.location;
    }

    @Override
    public String getQueryVariableName() {
        return "id";
    }

    @Override
    public String getTimelineKey() {
        return "edge_location_to_media";
    }

    @Override
    public String getEdgeKey() {
        return "location";
    }

    @Override
    int getHeaderStringResId() {
        return R.string.followUsersInLocation;
    }
}
