/*
 * Builds a tabbed screen: it inflates the layout, gives the ViewPager a BackupRestorePagerAdapter,
 * binds the tab strip to that pager and paints the strip with the app bar color.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.BaseAdDriveActivity;
import tr.net.lorlabex.instagramanalysis.adapter.BackupRestorePagerAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.view.PagerSlidingTabStrip;

public class BackupRestoreFragment extends BaseFragment {
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.backup_restore_fragment,container,false);
		ViewPager viewPager = rootView.findViewById(R.id.vpBackupRestore);
        // The host activity must be a BaseAdDriveActivity; any other host throws
        // ClassCastException here.
        viewPager.setAdapter(new BackupRestorePagerAdapter((BaseAdDriveActivity) getActivity()));
        PagerSlidingTabStrip tabs = rootView.findViewById(R.id.backupRestoreSlidingTab);
        tabs.setViewPager(viewPager);
        
        tabs.setBackgroundColor(AppUtils.getColor(getActivity(),R.color.appbar_background));
		return rootView;
	}

	@Override
	protected boolean usesToolbar() {
		return true;
	}
}
