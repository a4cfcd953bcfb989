package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.adapter.UserListPagerAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.service.UserEngagementService;
import tr.net.lorlabex.instagramanalysis.view.PagerSlidingTabStrip;

/**
 * "User Engagement" list fragment
 *
 */
public class UserEngagementFragment extends BaseFragment {
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private UserListPagerAdapter adapter;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// start user engagement service
		getActivity().startService(new Intent(getActivity(),UserEngagementService.class));

		View rootView = inflater.inflate(R.layout.user_engagement_fragment,container,false);

		// Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = rootView.findViewById(R.id.vpUserEng);
        // A new adapter is created on each view creation and replaces the previous one.
        adapter = new UserListPagerAdapter(this);
        viewPager.setAdapter(adapter);

        // Give the PagerSlidingTabStrip the ViewPager
        tabStrip = rootView.findViewById(R.id.userEngSlidingTab);
        // Attach the view pager to the tab strip
        tabStrip.setViewPager(viewPager);

        tabStrip.setBackgroundColor(AppUtils.getColor(getActivity(),R.color.appbar_background));
		return rootView;
	}

	@Override
	public void onItemClick(View view, int position) {
		adapter.onViewSelected(view, position);
	}
}
