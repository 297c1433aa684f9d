/*
 * An abstract activity that shows a ViewPager of prebuilt views and keeps a TrackTabView strip in
 * step with it. Each tab's embedded browser loads the first time its page becomes current.
 * setupTabPage must run first, because it inflates the layout and finds the pager and the tab
 * view. bindTabs then installs the adapter and turns tab checks into pager moves. Pager callbacks
 * flow back into the tab view, and the loadedTabs bit mask ensures that each tab's browser page is
 * loaded at most once.
 */
package cn.velnebex.aider.dotalegend.page.base;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

/**
 * 轨道标签
 * 
 */
public abstract class TrackTabActivity extends BottomInputActivity implements ViewPager.OnPageChangeListener {

    // 已加载页面的位标记
    private int loadedTabs;

    /**
     * These are 1-based tab numbers for setCurrentTab, which subtracts one, so firstTabIndex opens
     * pager page 0.
     */
    protected final int firstTabIndex = 1;
    protected final int secondTabIndex = 2;

    protected ViewPager viewPager;
    protected TrackTabView tabView;
    protected TabViewAdapter tabAdapter;

    /**
     * The adapter serves a fixed array of views, and each page object is the view itself, which is
     * why isViewFromObject compares identity.
     */
    protected class TabViewAdapter extends PagerAdapter {

        private View[] views;

        public TabViewAdapter(View[] views) {
            this.views = views;
        }

        public final View[] getViews() {
            return this.views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached from the container and stays in the array, so
            // instantiateItem can add the same instance again later.
            container.removeView(this.views[position]);
        }

        @Override
        public int getCount() {
            return this.views.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager also instantiates offscreen neighbours, so only the current page loads
            // here, and other pages load when onPageSelected reaches them.
            if (viewPager.getCurrentItem() == position) {
                loadTab(position);
            }
            container.addView(this.views[position]);

            return this.views[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public abstract void onClick(View v);

    protected void loadTab(int tab) {
        // Tab index n maps to bit 2^n; for example, tab 3 gives 8. An int mask can therefore hold
        // tabs 0 to 30.
        int tabBit = (int) Math.pow(2, tab);
        if ((loadedTabs & tabBit) == 0) {
            // Only a page containing a child tagged "inner_browser_tag" loads anything, and that
            // child is cast to BrowserLayer.
            View view = tabAdapter.getViews()[tab].findViewWithTag("inner_browser_tag");
            if (null != view) {
                ((BrowserLayer) view).loadPage();
                // The bit is set only after a browser was found, so a tab without one is searched
                // again on every later selection.
                loadedTabs |= tabBit;
            }
        }
    }

    /**
     * Returns false when setupTabPage has not yet set tabView. The boolean that tabView.refresh()
     * itself returns is ignored.
     */
    protected final boolean refreshTabView() {
        boolean result;
        if (null != tabView) {
            tabView.refresh();
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    protected final void setupTabPage(String pageTitle, int... navItemIds) {
        setupPageLayout(pageTitle, R.layout.base_tracktab_page, navItemIds);

        this.viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Registers this activity so that onPageSelected and onPageScrolled receive the pager's
        // events.
        this.viewPager.setOnPageChangeListener(this);

        this.tabView = (TrackTabView) findViewById(R.id.track_tabview);
        this.tabView.setViewVisibility(View.VISIBLE);
    }

    protected final void bindTabs(String[] tabNames, View[] tabViews) {
        // On a mismatch the error is logged and the pager is left without an adapter.
        if (tabNames.length != tabViews.length) {
            CrashLogger.logError("tab count does not match viewpager child count");
        } else {
            this.tabAdapter = new TabViewAdapter(tabViews);
            viewPager.setAdapter(this.tabAdapter);

            tabView.setTabs(tabNames, new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // This is the checked button's position among the group's children, or -1 when
                    // it is not a direct child, which the next test rejects.
                    int tabIndex = group.indexOfChild(group.findViewById(checkedId));
                    // A check that matches the page already shown does not re-set the pager.
                    if (tabIndex >= 0 && viewPager.getCurrentItem() != tabIndex) {
                        viewPager.setCurrentItem(tabIndex, true);
                    }
                }
            });
        }
    }

    protected final void setCurrentTab(int tabIndex) {
        // Converts the 1-based tab number to a pager position, so setCurrentTab(2) shows page 1.
        this.viewPager.setCurrentItem(tabIndex - 1);
        // Reports a settled scroll at the new page so that the tab indicator is placed even
        // without a pager scroll callback.
        onPageScrolled(tabIndex - 1, 0, 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (null != this.tabView) {
            this.tabView.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (null != this.tabView) {
            this.tabView.onPageSelected(position);
        }

        // Runs on every selection, and the bit mask in loadTab turns repeat visits into no-ops.
        this.loadTab(position);
    }
}
