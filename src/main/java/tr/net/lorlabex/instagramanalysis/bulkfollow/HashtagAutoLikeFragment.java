/*
 * Hashtag version of the bulk like-and-comment screen. It fills the BulkHashtagAction hooks with
 * searchHashtags for searching, "tag_name" as the query variable name, and
 * "edge_hashtag_to_media"/"hashtag" as the JSON keys, and it marks itself as hashtag mode.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.model.ListItemState;

public class HashtagAutoLikeFragment extends BulkHashtagAction {
    @Override
    List<ListItemState> searchResults() {
        return searchHashtags();
    }

    @Override
    public Long getQueryId() {
        return 17875800862117404L;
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
    protected boolean isHashtagMode() {
        return true;
    }

    @Override
    int getHeaderStringResId() {
        return R.string.autoLikeAndComments;
    }
}
