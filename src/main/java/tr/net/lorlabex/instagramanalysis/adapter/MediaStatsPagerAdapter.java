/*
 * Supplies a ViewPager with three pages of media statistics. Each page is a RecyclerView backed by
 * its own MediaStatisticsAdapter, built for that page's position. instantiateItem inflates the
 * page and wires two things: a button that reverses the sort order, and an endless scroll listener
 * that asks the adapter for more rows. It then returns the page view itself as the page key. The
 * position also chooses the page title and keys the two maps that hold each page's layout manager
 * and reverse button.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;
import java.util.Map;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.BaseAdDriveActivity;
import tr.net.lorlabex.instagramanalysis.listener.EndlessScrollListener;

public class MediaStatsPagerAdapter extends PagerAdapter {

    private BaseAdDriveActivity activity;

    /**
     * Both maps are keyed by page position, so a re-created page overwrites the entry stored for
     * it earlier.
     */
    private Map<Integer, LinearLayoutManager> layoutManagers = new HashMap<>();
    private Map<Integer, Button> reverseButtons = new HashMap<>();

    public MediaStatsPagerAdapter(BaseAdDriveActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // The view is inflated unattached and then added by hand, because PagerAdapter expects
        // instantiateItem itself to put the page into the container.
        View view = activity.getLayoutInflater().inflate(R.layout.media_statistics_layout, container, false);
        container.addView(view);

        RecyclerView recyclerView = view.findViewById(R.id.rvMediaStats);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        // DividerItemDecoration still reserves item offsets from its divider drawable, so rows
        // keep that spacing even though the overridden onDraw paints nothing.
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL) {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // draws no divider
            }
        });

        layoutManagers.put(position, linearLayoutManager);

        final Button button = view.findViewById(R.id.btnMediaStatsReverse);
        // The page position goes to the statistics adapter, so the same layout shows a different
        // data set on each of the three pages.
        final MediaStatisticsAdapter adapter = new MediaStatisticsAdapter(activity, position);
        button.setText(activity.getString(R.string.maximumAtTop));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button reverseButton = reverseButtons.get(position);
                // The label is chosen from the flag before it flips. If ascending is true, the
                // label becomes maximumAtTop and the flag becomes false. This matches the initial
                // label set above.
                if(adapter.isAscending()){
                    reverseButton.setText(activity.getString(R.string.maximumAtTop));
                } else {
                    reverseButton.setText(activity.getString(R.string.minimumAtTop));
                }
                adapter.setAscending(!adapter.isAscending());
                // The reload runs after the flag flips so that the new order is used, and the
                // whole data set is then marked changed because every row may move.
                adapter.reload();
                adapter.notifyDataSetChanged();
            }
        });
        reverseButtons.put(position, button);

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // Passes the page number and total item count from the scroll listener to the
                // adapter, which fetches the next batch.
                adapter.loadMore(page, totalItemCount);
            }
        });


        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0 and 1 have their own titles. Any other position, which with a count of three
        // can only be 2, gets the comments-only title.
        if (position == 0) {
            return activity.getString(R.string.likesAndComments);
        } else if(position == 1)
            return activity.getString(R.string.justLikes);
        else
            return activity.getString(R.string.justComments);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the inflated view as the
        // page key.
        return object == view;
    }
}
