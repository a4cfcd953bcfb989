/*
 * On each scroll, compares the layout manager's item count with the count seen when the last page
 * was asked for, and calls onLoadMore once per growth of the list. loading blocks further requests
 * until the count rises.
 */
package tr.net.lorlabex.instagramanalysis.listener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page of a list when it is scrolled near its end. Pages are counted from 1 (the
 * page after the first one the list starts with); a list that gets shorter, as after a new search,
 * starts the count again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        // A shrunk list restarts paging. Without this, previousTotal would stay above the new
        // count and a pending load would never clear.
        if (totalItemCount < previousTotal) {
            currentPage = 0;
            previousTotal = totalItemCount;
            loading = false;
        }
        // The page asked for has arrived once the count grows. A page that adds nothing never
        // raises it, so loading stays set and no further page is asked for.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // Only downward scrolls count. For example, with 20 items, last visible position 15 plus 5
        // reaches 20, so page 1 is asked for with totalItemsCount 20.
        if (!loading && dy > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
