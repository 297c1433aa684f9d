/*
 * Two-tab news section built on `MultiTabSection`, with a latest-news tab and a category tab. On
 * first run the category layer is built differently, and a `loadLocal` flag is written into the
 * hosting activity's intent. A successful latest-news load clears the stored new-guide count and
 * hides the tab's red dot. The category tab is loaded lazily, once, on its first selection.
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
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;
import cn.velnebex.aider.dotalegend.webview.LoadEndListener;

import com.umeng.analytics.MobclickAgent;

public class NewsAreaSection extends MultiTabSection {
	
	private View[] tabViews;
	
	// one bit per tab whose page has already been loaded
	private int loadedMask;

	public NewsAreaSection(Context context) {
		super(context);
		initTabs();
	}

	public NewsAreaSection(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTabs();
	}

	public NewsAreaSection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTabs();
	}
	
	private void initTabs() {
		// Defaults to true when the preference has never been written.
		final boolean isFirst = MainApp.getInstance().getPreferences()
				.getBoolean("pref_is_first_in", true);
		
		BrowserLayer guideLayer;
		
		// Casts the context to `Activity`, so this section must be created with an Activity
		// context.
		if(isFirst) {
			((Activity) getContext()).getIntent().putExtra("loadLocal", 1);
			guideLayer = new BrowserLayer(getContext(), "news-category", '\0');
		} else {
			((Activity) getContext()).getIntent().putExtra("loadLocal", 0);
			guideLayer = new BrowserLayer(getContext(), "news-category", (byte) 0);
		}
		
		BrowserLayer newestNewsLayer = new BrowserLayer(getContext(),
				"latest-news-list");
		// On a successful load, removes the count so `refreshGuideCount` shows no dot until the
		// count is stored again.
		newestNewsLayer.setOnLoadEndListener(new LoadEndListener() {

			@Override
			public void onLoadEnd(boolean success) {
				if(success) {
					hideTabRedDot();
					MainApp.getInstance().getPreferences().edit().remove("pref_new_guide_count").commit();
				}
				
			}});
		
		// This order fixes the indices used in `onPageSelected`: 0 is latest news and 1 is
		// category.
		tabViews = new View[] { newestNewsLayer, guideLayer };
		setTabs(new String[] {
				MainApp.getInstance().getResources()
						.getString(R.string.tabtle_newest),
				MainApp.getInstance().getResources()
						.getString(R.string.tabtle_category) },
				tabViews);

		// Shows the dot at construction if a count is already pending.
		refreshGuideCount();
	}

	// Shows the tab's red dot while new guides are counted.
	public final void refreshGuideCount() {
		if(MainApp.getInstance().getPreferences().getInt("pref_new_guide_count", 0) > 0)
		{
			showTabRedDot();
		}
	}
	
	public final void refreshTabLayout() {
		// Does nothing until the superclass has set `tabView`.
		if(tabView != null) {
			((TrackHorTabView) tabView).refreshLayout();
		}
	}
	
	@Override
	public void onPageSelected(int index) {
		super.onPageSelected(index);
		
		if(index == 0) {
			MobclickAgent.onEvent(getContext(), "index_tab", "new");
		} else if(index == 1) {
			MobclickAgent.onEvent(getContext(), "index_tab", "category");
		}
		
		// Index 0 is excluded from this lazy load. For index 1 the mask is 2, so the category
		// layer loads on its first selection only.
		if(index != 0) {
			int mask = (int) Math.pow(2, index);
			if ((loadedMask & mask) == 0) {
				View view = tabViews[index];
				if (view != null) {
					BrowserLayer layer = (BrowserLayer) view;
					layer.loadPage();
					loadedMask |= mask;
				}
			}
		} 
	}

}
