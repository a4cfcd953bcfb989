/*
 * Location version of the bulk like-and-comment screen. It uses the same BulkHashtagAction hooks
 * as the hashtag screen, but searches with searchLocations and uses the query variable "id" and
 * the location edge keys. It does not override isHashtagMode, so the parent's default applies.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.model.ListItemState;

public class LocationAutoLikeFragment extends BulkHashtagAction {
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
        return R.string.autoLikeAndCommentsByLocation;
    }
}
