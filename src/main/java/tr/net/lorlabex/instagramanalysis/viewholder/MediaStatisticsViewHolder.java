/*
 * Finds the thumbnail and the total, likes and comments texts of one statistics row once, when the
 * holder is built, so binding sets them without searching the view tree again. It extends the
 * plain RecyclerView.ViewHolder, so it has no position or relation texts and no row click
 * listener.
 */
package tr.net.lorlabex.instagramanalysis.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tr.net.lorlabex.instagramanalysis.R;

/**
 * A row of the media statistics: the post's thumbnail and its total, likes and comments texts.
 */
public class MediaStatisticsViewHolder extends RecyclerView.ViewHolder {

    private final ImageView thumbnail;
    private final TextView totalText;
    private final TextView likesText;
    private final TextView commentsText;

    public MediaStatisticsViewHolder(View itemView) {
        super(itemView);
        thumbnail = itemView.findViewById(R.id.ivMediaStatsThumbnail);
        totalText = itemView.findViewById(R.id.tvMediaStatsTotal);
        likesText = itemView.findViewById(R.id.tvMediaStatsLikes);
        commentsText = itemView.findViewById(R.id.tvMediaStatsComments);
    }

    public ImageView getThumbnail() {
        return thumbnail;
    }

    public TextView getTotalText() {
        return totalText;
    }

    public TextView getLikesText() {
        return likesText;
    }

    public TextView getCommentsText() {
        return commentsText;
    }
}
