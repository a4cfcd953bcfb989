/*
 * Pages are built on demand from LIST_TYPES, so the array's order is the tab order and its length
 * is the page count. Each page's view also serves as the pager's key object.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.BaseAdDriveActivity;

/**
 * Pager of the lists that can be backed up to Drive and restored from it, one page a list, titled
 * as BaseAdDriveActivity.getListTitleRes names it. A page's buttons start the Drive sign-in for its
 * list with operation 0 (back up) or 1 (restore).
 */
public class BackupRestorePagerAdapter extends PagerAdapter {

    /** White list, black list, waiting to be unfollowed, blocked, unblocked, and followed (16). */
    private static final int[] LIST_TYPES = {11, 23, 13, 19, 20, 16};

    /**
     * Inflates the pages, resolves their titles and receives the button clicks.
     */
    private BaseAdDriveActivity activity;

    public BackupRestorePagerAdapter(BaseAdDriveActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = activity.getLayoutInflater().inflate(R.layout.backup_restore_page, container, false);
        container.addView(view);

        // Fixed per page. For example, position 1 is 23, so that page's Backup button calls
        // startDriveSignIn(0, 23). These are the operation and list values that
        // MaterialActivity.onDriveReady takes.
        final int listType = LIST_TYPES[position];
        view.findViewById(R.id.btnBackup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startDriveSignIn(0, listType);
            }
        });
        view.findViewById(R.id.btnRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startDriveSignIn(1, listType);
            }
        });
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem returned as its key.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(activity.getListTitleRes(LIST_TYPES[position]));
    }

    @Override
    public int getCount() {
        return LIST_TYPES.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity holds because instantiateItem returns the page view itself.
        return object == view;
    }
}
