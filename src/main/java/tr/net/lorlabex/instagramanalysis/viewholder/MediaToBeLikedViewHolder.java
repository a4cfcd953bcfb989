/*
 * Caches the five views of a queued-media row on top of BaseViewHolder, so the row also gets the
 * single row-wide click listener. The inherited position and relation getters return null unless
 * this layout has those ids. The holder is recycled, so each bind must set every text it uses
 * again.
 */
package tr.net.lorlabex.instagramanalysis.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tr.net.lorlabex.instagramanalysis.R;

/**
 * A row of the media waiting to be liked or commented: thumbnail, date, time and the two
 * "to be liked" / "to be commented" labels.
 */
public class MediaToBeLikedViewHolder extends BaseViewHolder {

    private final ImageView thumbnail;
    private final TextView dateText;
    private final TextView timeText;
    private final TextView likeText;
    private final TextView commentText;

    public MediaToBeLikedViewHolder(View itemView) {
        super(itemView);
        // These lookups run after BaseViewHolder's own, against the same itemView.
        thumbnail = itemView.findViewById(R.id.ivMediaToBeLikedThumbnail);
        dateText = itemView.findViewById(R.id.tvMediaToBeLikedDate);
        timeText = itemView.findViewById(R.id.tvMediaToBeLikedTime);
        likeText = itemView.findViewById(R.id.tvMediaToBeLiked);
        commentText = itemView.findViewById(R.id.tvMediaToBeCommented);
    }

    public ImageView getThumbnail() {
        return thumbnail;
    }

    public TextView getDateText() {
        return dateText;
    }

    public TextView getTimeText() {
        return timeText;
    }

    public TextView getLikeText() {
        return likeText;
    }

    public TextView getCommentText() {
        return commentText;
    }
}
