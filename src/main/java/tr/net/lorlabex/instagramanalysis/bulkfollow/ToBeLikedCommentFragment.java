package tr.net.lorlabex.instagramanalysis.bulkfollow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import tr.net.lorlabex.instagramanalysis.R;
import tr.net.lorlabex.instagramanalysis.adapter.AutoCommentPagerAdapter;
import tr.net.lorlabex.instagramanalysis.api.AppUtils;
import tr.net.lorlabex.instagramanalysis.view.PagerSlidingTabStrip;

/**
 * "To be liked/commented media" list fragment
 *
 */
public class ToBeLikedCommentFragment extends BaseFragment {
	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private AutoCommentPagerAdapter adapter;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.to_be_liked_comment_fragment,container,false);

		// Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = rootView.findViewById(R.id.vpToBeLikedCommented);
        // A fresh adapter holding this fragment is created each time the view is built.
        adapter = new AutoCommentPagerAdapter(this);
        viewPager.setAdapter(adapter);

        // Give the PagerSlidingTabStrip the ViewPager
        tabStrip = rootView.findViewById(R.id.mediaStatsSlidingTab);
        // Attach the view pager to the tab strip
        tabStrip.setViewPager(viewPager);
        
        tabStrip.setBackgroundColor(AppUtils.getColor(getActivity(),R.color.appbar_background));
		return rootView;
	}

	/**
	 * Depends on createView having run, because the adapter stays null until then.
	 */
	@Override
	public void onItemClick(View view, int position) {
		adapter.onItemClicked(view, position);
	}
}
