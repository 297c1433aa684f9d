/*
 * A two-page tabbed section that inflates base_multitab_section, binds its tab view and ViewPager,
 * and keeps them in step both ways. setTabs installs an adapter over the given page views and a
 * radio-group listener that moves the pager to the checked tab. This view is the pager's change
 * listener and passes scroll and selection callbacks to the tab view. Subclasses call setTabs with
 * their titles and exactly two pages.
 */
package cn.velnebex.aider.dotalegend.page.base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.ui.widget.TrackHorTabView;

public class MultiTabSection extends BaseView implements ViewPager.OnPageChangeListener {
    protected ViewPager viewPager;
    protected TrackTabView tabView;

    public MultiTabSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.base_multitab_section);
        // Runs after the super constructor has inflated the layout into this view, so the lookups
        // find its children.
        bindViews();
    }

    public MultiTabSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.layout.base_multitab_section, defStyle);
        bindViews();
    }

    public MultiTabSection(Context context) {
        super(context, R.layout.base_multitab_section);
        bindViews();
    }

    private void bindViews() {
        // showTabRedDot and hideTabRedDot cast this view to TrackHorTabView, so the layout's
        // track_tabview must be that type.
        tabView = (TrackTabView) findViewById(R.id.track_tabview);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // This view becomes the pager's single page-change listener, replacing any listener set
        // earlier.
        viewPager.setOnPageChangeListener(this);
    }

    protected final void setTabs(String[] tabTitles, View[] pageViews) {
        // only two pages are supported
        if(2 != pageViews.length) {
            // Any other page count is logged, and the pager and tabs are left as they were.
            CrashLogger.logError("tab count does not match viewpager child count");
            return;
        }
        // Each call installs a new adapter over the caller's array of views.
        TabViewAdapter adapter = new TabViewAdapter(pageViews);
        viewPager.setAdapter(adapter);
        tabView.setTabs(tabTitles, new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkID) {
                View checkBtn = group.findViewById(checkID);
                // When no button is checked the id is -1, the lookup yields null and the index is
                // -1, so the guard skips the move. Checking the tab of the page already shown also
                // does not call setCurrentItem again.
                int targetIndex = group.indexOfChild(checkBtn);
                if (targetIndex >= 0 && viewPager.getCurrentItem() != targetIndex) {
                    viewPager.setCurrentItem(targetIndex, true);
                }
            }
        });
    }

    public final void showTabRedDot() {
        ((TrackHorTabView) tabView).showRedDot();
    }

    public final void hideTabRedDot() {
        ((TrackHorTabView) tabView).hideRedDot();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Forwards the scroll position so the tab view can track it while the pager is swiped.
        if (tabView != null) {
            tabView.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (tabView != null) {
            tabView.onPageSelected(position);
        }
    }

    /**
     * Uses each page View itself as the item key: instantiateItem adds the given view to the
     * container and returns it, destroyItem removes it, and isViewFromObject compares by identity.
     * The same view instances are reused, so a page has to be removed before it is added again.
     */
    protected class TabViewAdapter extends PagerAdapter {
        private View[] pageViews;

        public TabViewAdapter(View[] pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews[position]);
        }

        @Override
        public int getCount() {
            // The count comes straight from the array, which setTabs only accepts with two
            // entries.
            return pageViews.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews[position]);
            return pageViews[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
