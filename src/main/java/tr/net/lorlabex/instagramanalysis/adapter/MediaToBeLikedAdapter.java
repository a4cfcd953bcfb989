/*
 * Lists a user's media items with date, time and pending like or comment markers for a fragment
 * that drives multi-selection, loading them from the local database in pages of 50 filtered by
 * mode. Row taps go to the fragment's onItemClick with the current adapter position, while
 * thumbnail taps open the post on Instagram. Selection is kept in a SparseBooleanArray keyed by
 * list position, and toggleSelection flips an entry and rebinds that row so its background shows
 * the state. The fragment can read selected positions, fetch items by index and remove or clear
 * items, and clearItems also wipes the selection.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.bulkfollow.BaseFragment;
import tr.net.lorlabex.instagramanalysis.database.UserListDatabase;
import tr.net.lorlabex.instagramanalysis.model.MediaItem;
import tr.net.lorlabex.instagramanalysis.api.AppPreferences;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.viewholder.BaseViewHolder;
import tr.net.lorlabex.instagramanalysis.viewholder.MediaToBeLikedViewHolder;

public class MediaToBeLikedAdapter extends RecyclerView.Adapter<MediaToBeLikedViewHolder> {

    /**
     * Receives every row click and decides what it means.
     */
    private BaseFragment fragment;

    /**
     * Context for inflation, image loading, colors and URL opening, taken from the fragment once
     * in the constructor.
     */
    private Activity activity;

    private UserListDatabase database;

    private String userId;

    /**
     * Passed to getMedias to choose which media are listed, and exposed through getMode.
     */
    private int mode;

    /**
     * Only selected positions are stored, as true; deselecting deletes the key, so size() equals
     * the number of selected rows.
     */
    private final SparseBooleanArray selectedPositions;

    private List<MediaItem> items;

    public MediaToBeLikedAdapter(BaseFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
        activity = fragment.getActivity();
        database = UserListDatabase.getInstance(activity);
        userId = AppPreferences.getInstance(activity).getCurrentUserId();
        selectedPositions = new SparseBooleanArray();
        reload();
    }

    private List<MediaItem> loadPage(int pageIndex) {
        // Converts the page index to a row offset, so page 3 reads rows 150 to 199.
        return database.getMedias(userId, mode, pageIndex * 50, 50);
    }

    /**
     * Replaces the list with page 0 without notifying observers and without touching the
     * selection.
     */
    public void reload() {
        this.items = loadPage(0);
    }

    @Override
    public MediaToBeLikedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.media_to_be_liked_row, parent, false);
        return new MediaToBeLikedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MediaToBeLikedViewHolder holder, int position) {
        final MediaItem mediaItem = items.get(position);
        // The listener reads the position at click time, so it stays right after a removal above.
        bindClickListener(holder);

        // Picasso loads the low-resolution image asynchronously into this holder's thumbnail.
        Picasso.with(activity).load(mediaItem.getLowResolution()).into(holder.getThumbnail());
        holder.getThumbnail().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaItem.getShortcode() != null) {
                    AppUtils.openUrl(activity, "https://www.instagram.com/p/" + mediaItem.getShortcode() + "/");
                }
            }
        });

        // The same creation time is formatted twice, once as a date and once as a time of day, for
        // the two text views.
        holder.getDateText().setText(AppUtils.formatDate(mediaItem.getCreationTime(), "yyyy-MM-dd"));
        holder.getTimeText().setText(AppUtils.formatDate(mediaItem.getCreationTime(), "HH:mm:ss"));
        // The empty string in the else branches keeps a recycled row from showing the marker of
        // the item it showed before.
        if (! mediaItem.getLiked())
            holder.getLikeText().setText(R.string.toBeLiked);
        else
            holder.getLikeText().setText("");
        if (! mediaItem.getCommented())
            holder.getCommentText().setText(R.string.toBeCommented);
        else
            holder.getCommentText().setText("");

        // Both branches set a color for the same recycling reason; the default of false treats
        // missing keys as unselected.
        if (selectedPositions.get(position, false))
            holder.itemView.setBackgroundColor(AppUtils.getColor(activity, R.color.selectionRowBackground));
        else
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Sets a listener on the holder so row clicks are handled by the fragment, not by the adapter.
     */
    private void bindClickListener(final MediaToBeLikedViewHolder viewHolder) {
        viewHolder.setOnItemClickListener(new BaseViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is
                // being removed, and the fragment receives that value as it is.
                fragment.onItemClick(view, viewHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Appends the page after the current items and notifies only that range, and an empty page
     * changes nothing.
     */
    public void loadMore(int pageNo, int pageSize) {
        List<MediaItem> itemList = loadPage(pageNo);
        if (itemList.size() > 0) {
            int itemCount = getItemCount();
            items.addAll(itemList);
            notifyItemRangeInserted(itemCount, itemList.size());
        }
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Keys come out in ascending order, so selecting 7 and then 2 gives [2, 7].
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> selectedPositionList = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++)
            selectedPositionList.add(selectedPositions.keyAt(i));
        return selectedPositionList;
    }

    /**
     * Removes one row and animates its removal; the index must be within the list.
     */
    public void removeItem(int index) {
        this.items.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Clears the selection along with the items so no stale positions stay marked.
     */
    public void clearItems() {
        this.items.clear();
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public MediaItem getItem(int index) {
        return items.get(index);
    }

    /**
     * notifyItemChanged rebinds the row so onBindViewHolder repaints its background for the new
     * state.
     */
    public void toggleSelection(int position) {
        if (selectedPositions.get(position, false))
            selectedPositions.delete(position);
        else
            selectedPositions.put(position, true);
        notifyItemChanged(position);
    }

    public void toggleItem(int index) {
        toggleSelection(index);
    }

    public int getMode() {
        return mode;
    }
}
