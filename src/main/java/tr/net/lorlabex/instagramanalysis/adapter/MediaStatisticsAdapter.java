/*
 * Shows a user's media items with their like and comment counts in a list, reading them from the
 * local database in pages of 50 for the user id stored in preferences. The constructor fixes the
 * display type and loads page 0 through reload, and loadMore appends later pages and notifies only
 * the inserted range. The type decides both which row sections are hidden when a row is created
 * and which counts are filled in when it is bound, so those two methods must agree. Sort order
 * comes from the ascending flag, which loadPage passes to the query on every call.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.viewholder.MediaStatisticsViewHolder;

public class MediaStatisticsAdapter extends RecyclerView.Adapter<MediaStatisticsViewHolder> {

    /**
     * Shared database instance from getInstance, used for every page query.
     */
    private UserListDatabase database;

    // 0: likes and comments, 1: likes only, 2: comments only
    private int type;

    private Context context;

    /**
     * Read once in the constructor, so each page query targets the user who was current when the
     * adapter was built.
     */
    private String userId;

    /**
     * Setting this does not re-query by itself; only pages loaded afterwards by reload or loadMore
     * use the new order.
     */
    private boolean ascending = false;

    /**
     * Replaced by reload and grown by loadMore; getItemCount and binding read it directly.
     */
    private List<MediaItem> items;

    public MediaStatisticsAdapter(Context context, int type) {
        this.context = context;
        this.type = type;

        database = UserListDatabase.getInstance(context);
        userId = AppPreferences.getInstance(context).getCurrentUserId();

        reload();
    }

    /**
     * The page index becomes a row offset at 50 rows per page, so page 2 asks for rows 100 to 149
     * in the current order and type.
     */
    private List<MediaItem> loadPage(int pageIndex) {
        return database.loadSortedMediaPage(userId, pageIndex * 50, 50,
                ascending, type);
    }

    /**
     * Swaps in a fresh first page but sends no change notification, so a caller reloading an
     * attached adapter has to notify it.
     */
    public void reload() {
        this.items = loadPage(0);
    }

    @Override
    public MediaStatisticsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.media_statistics_row, parent, false);
        LinearLayout llMediaStatsLikesRow = view.findViewById(R.id.llMediaStatsLikesRow);
        LinearLayout llMediaStatsCommentsRow = view.findViewById(R.id.llMediaStatsCommentsRow);
        TextView tvMediaStatsTotal = view.findViewById(R.id.tvMediaStatsTotal);
        // Sections are hidden once at creation; because type has no setter, a recycled view always
        // has the layout its type needs, and type 0 keeps all three views.
        if (type == 1) {
            llMediaStatsCommentsRow.setVisibility(View.GONE);
            tvMediaStatsTotal.setVisibility(View.GONE);
        }
        else if (type == 2) {
            llMediaStatsLikesRow.setVisibility(View.GONE);
            tvMediaStatsTotal.setVisibility(View.GONE);
        }
        return new MediaStatisticsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaStatisticsViewHolder holder, int position) {
        final MediaItem mediaItem = items.get(position);
        // Picasso loads the low-resolution image asynchronously into the thumbnail view of this
        // holder.
        Picasso.with(context).load(mediaItem.getLowResolution()).into(holder.getThumbnail());
        holder.getThumbnail().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap does nothing without a shortcode; with one it opens the post page built
                // from it.
                if (mediaItem.getShortcode() != null)
                    AppUtils.openUrl(context, "https://www.instagram.com/p/" + mediaItem.getShortcode() + "/");
            }
        });
        // The total is the sum of the likes and comments, so 12 and 3 give 15.
        if (type == 0) {
            holder.getTotalText().setText(context.getString(R.string.totalLikesComment, (mediaItem.getLikesCount() + mediaItem.getCommentsCount())));
            holder.getLikesText().setText(context.getString(R.string.likesFormatted, mediaItem.getLikesCount() ));
            holder.getCommentsText().setText(context.getString(R.string.commentsFormatted, mediaItem.getCommentsCount()));
        }
        else if (type == 1) {
            holder.getLikesText().setText(context.getString(R.string.likesFormatted, mediaItem.getLikesCount() ));
        }
        else {
            // Any type other than 0 or 1 lands here and fills only the comments text.
            holder.getCommentsText().setText(context.getString(R.string.commentsFormatted, mediaItem.getCommentsCount()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends the page after the current items, and an empty page changes nothing. For example,
     * with 50 items loaded, page 1 returning 50 rows notifies an insertion of 50 at position 50.
     */
    public void loadMore(int pageNo, int pageSize) {
        List<MediaItem> itemList = loadPage(pageNo);
        if (itemList.size() > 0) {
            // The count is taken before addAll so the notification starts at the old end of the
            // list.
            int itemCount = getItemCount();
            items.addAll(itemList);
            notifyItemRangeInserted(itemCount, itemList.size());
        }
    }

    public boolean isAscending() { return ascending; }

    public void setAscending(boolean ascending) { this.ascending = ascending; }
}
