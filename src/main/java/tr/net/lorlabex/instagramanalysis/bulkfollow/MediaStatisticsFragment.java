/*
 * Tabbed media statistics screen. A ViewPager gets a MediaStatsPagerAdapter built from the hosting
 * activity, and a PagerSlidingTabStrip is linked to that pager so tabs and pages move together.
 * The strip's background is set to the app bar color.
 */
package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.activity.BaseAdDriveActivity;
import tr.net.lorlabex.instagramanalysis.adapter.MediaStatsPagerAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.view.PagerSlidingTabStrip;

public class MediaStatisticsFragment extends BaseFragment {
    private ViewPager pager;
    private PagerSlidingTabStrip tabStrip;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.media_statistics_fragment, container, false);

        pager = v.findViewById(R.id.vpMediaStats);
        // The cast requires the host to be a BaseAdDriveActivity; any other host throws
        // ClassCastException here.
        pager.setAdapter(new MediaStatsPagerAdapter((BaseAdDriveActivity) getActivity()));

        tabStrip = v.findViewById(R.id.mediaStatsSlidingTab);
        // The adapter is set before the strip is linked, so the pager already has its pages when
        // setViewPager is called.
        tabStrip.setViewPager(pager);
        tabStrip.setBackgroundColor(AppUtils.getColor(getActivity(), R.color.appbar_background));

        return v;
    }
}
