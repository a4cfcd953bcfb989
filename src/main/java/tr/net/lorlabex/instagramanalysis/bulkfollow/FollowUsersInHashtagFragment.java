/*
 * Configures the generic bulk follow screen for hashtags. Search results come from hashtag search,
 * and the query settings name the tag_name variable. They also give the keys under which the
 * response holds the hashtag and its media edge.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.model.ListItemState;

public class FollowUsersInHashtagFragment extends BulkFollowFragment {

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
    int getHeaderStringResId() {
        return R.string.followUsersInHashTag;
    }

    @Override
    protected boolean isHashtagMode() {
        return true;
    }
}
