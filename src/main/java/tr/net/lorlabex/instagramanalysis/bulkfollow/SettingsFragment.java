package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.adapter.SettingsPagerAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.view.PagerSlidingTabStrip;

/**
 * Settings Fragment
 *
 */
public class SettingsFragment extends BaseFragment {
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private SettingsPagerAdapter adapter;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settings_fragment,container,false);
		
		// Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = rootView.findViewById(R.id.vpSettings);
        // A new adapter holding this fragment is built on every view creation and replaces the
        // previous one.
        adapter = new SettingsPagerAdapter(this);
        // The adapter is set before the pager is handed to the tab strip below.
        viewPager.setAdapter(adapter);

        // Give the PagerSlidingTabStrip the ViewPager
        tabStrip = rootView.findViewById(R.id.settingsSlidingTab);
        // Attach the view pager to the tab strip
        tabStrip.setViewPager(viewPager);

        tabStrip.setBackgroundColor(AppUtils.getColor(getActivity(),R.color.appbar_background));
		return rootView;
	}

	@Override
	protected boolean usesToolbar() {
		return true;
	}
}
