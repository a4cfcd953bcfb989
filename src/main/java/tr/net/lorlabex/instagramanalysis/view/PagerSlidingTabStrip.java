/*
 * Builds one TextView tab for each adapter page and keeps the highlight in step with the pager in
 * both directions. A tab click calls setCurrentItem, and the pager's onPageSelected calls
 * markSelectedTab. setViewPager needs a pager that already has its adapter, because the tabs are
 * built at once from its count and titles.
 */
package tr.net.lorlabex.instagramanalysis.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The tabs of a ViewPager: one tab a page, titled by the adapter's getPageTitle, in a row that
 * scrolls sideways. A tap on a tab shows its page; the tab of the page shown is bold and bright.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Child i is the tab for page i. markSelectedTab depends on this match and on every child
     * being a TextView.
     */
    private final LinearLayout tabsContainer;
    private ViewPager pager;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the row to at least the strip's width. Tabs that fit share the spare space
        // through their weight of 1, and tabs that don't fit scroll.
        setFillViewport(true);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelectedTab(position);
            }
        });
        addTabs();
    }

    private void addTabs() {
        // Clearing first means a repeated call rebuilds the row instead of appending to it.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 16 dp in pixels, for example 32 px at density 2.0. A tab gets this on its sides and half
        // of it, 16 px, on top and bottom.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // Sets the first highlight, because the listener only reacts to later page changes.
        markSelectedTab(pager.getCurrentItem());
    }

    private void markSelectedTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
    }
}
