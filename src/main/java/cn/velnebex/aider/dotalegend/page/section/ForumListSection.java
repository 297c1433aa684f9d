/*
 * A two-tab section whose tabs are web page layers: a recommended forum list and an other-games
 * forum list. Each constructor builds both layers and hands them, with their titles, to
 * MultiTabSection. onFirstShow loads the first tab, and onPageSelected loads any other tab the
 * first time it is shown, recording this in a bit mask. The host context must be an Activity,
 * because a "flag" extra is put on its intent before the layers are built and loaded.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.MultiTabSection;
import cn.velnebex.aider.dotalegend.ui.widget.TrackHorTabView;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

/**
 * 论坛列表 section：推荐与其他游戏两个标签页
 */
public class ForumListSection extends MultiTabSection {

    /**
     * Stored here; setOnVerticalScrolledListener also passes it to each tab's web view.
     */
    private BaseWebView.OnVerticalScrolledListener scrollListener;

    public ForumListSection(Context context) {
        super(context);
        initTabs();
    }

    public ForumListSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTabs();
    }

    public ForumListSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTabs();
    }

    /**
     * Tab pages in tab order. The index matches the position passed to onPageSelected and the bit
     * used in loadedTabs.
     */
    private View[] tabViews;

    private void initTabs() {
        // The cast throws ClassCastException if the section is created with a context that is not
        // an Activity.
        Activity activity = (Activity) getContext();
        activity.getIntent().putExtra("flag", 1);
        BrowserLayer recommendPlaza = new BrowserLayer(getContext(), "recommend-forum", (byte) 0);
        recommendPlaza.setWebPageType(1);
        BrowserLayer otherGamePlaza = new BrowserLayer(getContext(), "other-game-forum", (byte) 0);
        otherGamePlaza.setWebPageType(1);
        tabViews = new View[2];
        tabViews[0] = recommendPlaza;
        tabViews[1] = otherGamePlaza;
        // Titles and views are matched by index, so this order decides which page is tab 0.
        setTabs(new String[]{MainApp.getInstance().getResources().getString(R.string.tabtle_recommend), MainApp.getInstance().getResources().getString(R.string.tabtle_other_game)}, tabViews);
    }


    /**
     * Only tab 0 is loaded here, whether or not a scroll listener has been set. Other tabs load on
     * first selection.
     */
    @Override
    public final void onFirstShow() {
        for (int i = 0; i < tabViews.length; i++) {
            BrowserLayer browserLayer = ((BrowserLayer) tabViews[i]);
            switch (i) {
                case 0:
                    browserLayer.loadPage();
                    break;
            }
        }
    }

    public final void refreshTabLayout() {
        if (tabView != null) {
            ((TrackHorTabView) tabView).refreshLayout();
        }
    }

    /**
     * Bit mask of tabs already loaded, with bit n for position n. Tab 0 is loaded by onFirstShow
     * and is never marked here.
     */
    private int loadedTabs;

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (position == 0) {
            MobclickAgent.onEvent(getContext(), "forumindex_tab", "commend");
        } else if (position == 1) {
            MobclickAgent.onEvent(getContext(), "forumindex_tab", "other");
        }
        if (position != 0) {
            // The bit for the position, for example position 1 gives 2. Casting the double result
            // is exact for small positions like these.
            int flag = (int) Math.pow(2, position);
            if ((loadedTabs & flag) == 0) {
                View view = tabViews[position];
                // The bit is set only after a load, so a tab with a null view would be tried again
                // on its next selection.
                if (view != null) {
                    Activity activity = (Activity) getContext();
                    activity.getIntent().putExtra("flag", 1);
                    ((BrowserLayer) view).loadPage();
                    loadedTabs |= flag;
                }
            }
        }
    }

    /**
     * 设置垂直滚动回调
     */
    public void setOnVerticalScrolledListener(BaseWebView.OnVerticalScrolledListener scrollListener) {
        this.scrollListener = scrollListener;
        // Every tab's web view gets the same listener. The view is found through the layer's
        // adapter at the first position after the header views.
        for (View layer : tabViews) {
            BrowserLayer browser = (BrowserLayer) layer;
            ((BaseWebView) browser.getAdapter().getView(browser.getHeaderViewsCount(), null, browser).findViewById(R.id.webview_content)).setOnVerticalScrolledListener(scrollListener);
        }
    }
}
