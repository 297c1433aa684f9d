/*
 * Shows the web pages for one `SubCatePojo` category. A category with fewer than two subcategories
 * gets the single reusable `BrowserLayer`. Larger ones get a radio-button tab bar over a
 * `CustomViewPager` of `BrowserLayer` pages. The radio group and the pager drive each other, and
 * an indicator line slides under the tabs while paging. Each page is loaded at most once per
 * category, tracked by a bitmask that `setCategory` resets.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.SubCatePojo;
import cn.velnebex.aider.dotalegend.ui.widget.CustomViewPager;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class MultiTabBrowserSection extends FrameLayout implements
		ViewPager.OnPageChangeListener {

	/**
	 * Kept so views can be built after construction, in `init`, `setupTabs` and `createViews`.
	 */
	private final Context context;

	/**
	 * Inset of the indicator line inside each tab; `setupTabs` resets it to 0.
	 */
	private int tabOffset;
	private int tabWidth, lineWidth;

	// one bit per tab whose page has already been loaded
	private int loadedMask;

	private View tabContainer;
	private View checkedLine;
	private RadioGroup tabGroup;
	private CustomViewPager viewPager;

	private TabViewAdapter adapter;

	/**
	 * `nextTabId` grows across every `setupTabs` call, starting at 0, so radio ids from a new
	 * category do not reuse earlier ones.
	 */
	private int tabCount, nextTabId;

	/**
	 * Created once in `init` and reused whenever a category has fewer than two subcategories.
	 */
	private BrowserLayer singleLayer;

	private SubCatePojo category;

	public MultiTabBrowserSection(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public MultiTabBrowserSection(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		singleLayer = new BrowserLayer(context, "float-newsList", (byte) 0);
		singleLayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Inflated with no parent; neither this layout nor `singleLayer` is attached until
		// `setCategory` adds one of them.
		tabContainer = LayoutInflater.from(context).inflate(R.layout.floatwin_multi_tab_browser, null);

		tabGroup = (RadioGroup) tabContainer.findViewById(R.id.top_radio_group);
		checkedLine = tabContainer.findViewById(R.id.checked_line);
		viewPager = (CustomViewPager) tabContainer.findViewById(R.id.view_pager);
		viewPager.setOnPageChangeListener(this);
	}

	private void setupTabs(String[] tabTitles, View[] views) {
		tabGroup.removeAllViews();

		// On a length mismatch only an error is logged: no buttons are added, and the adapter and
		// widths keep their previous values.
		if (tabTitles.length != views.length) {
			CrashLogger.logError("tab count does not match viewpager child count");
		} else {
			tabCount = tabTitles.length;
			tabOffset = 0;

			adapter = new TabViewAdapter(views);
			viewPager.setAdapter(adapter);
			for (int i = 0; i < tabCount; i++) {
				String label = tabTitles[i];
				if (i < tabCount) {
					RadioButton rb = new RadioButton(context);
					rb.setButtonDrawable(android.R.color.transparent);
					rb.setPadding(0, 0, 0, 0);
					rb.setGravity(Gravity.CENTER);
					rb.setTextColor(getResources().getColorStateList(R.drawable.float_multi_tab_title_text_selector));
					rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_title_text_size));

					rb.setText(label);
					rb.setId(nextTabId++);

					// The first tab is checked before the listener below is set, so this initial
					// check does not move the pager.
					if (i == 0) {
						rb.setChecked(true);
					}

					// Every tab except the last gets a right border, acting as a separator.
					if (i < tabCount - 1) {
						rb.setBackgroundResource(R.drawable.tab_right_border);
					}

					tabGroup.addView(rb, new RadioGroup.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
				}
			}

			// Maps the checked id back to a child index. The guard skips the call when the pager
			// is already on that page, as when `onPageSelected` checked the button.
			tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, final int checkedId) {
					View view = group.findViewById(checkedId);
					final int idx = group.indexOfChild(view);
					if (idx >= 0 && viewPager.getCurrentItem() != idx) {
						viewPager.setCurrentItem(idx, true);
					}
				}

			});

			int margins = (int) getResources().getDimension(R.dimen.floatwin_left_right_offset) * 2;
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			// Integer division. For example, a 1080px screen with a 20px offset dimen gives
			// margins 40, and 3 tabs give tabWidth 346.
			tabWidth = (screenWidth - margins) / tabCount;

			MarginLayoutParams tparams = (MarginLayoutParams) checkedLine.getLayoutParams();
			// With `tabOffset` 0, the line is exactly as wide as a tab.
			lineWidth = tabWidth - tabOffset * 2;
			tparams.width = lineWidth;
			tparams.leftMargin = tabOffset;
		}
	}

	/**
	 * One new, not yet loaded `BrowserLayer` per subcategory; the pages are loaded later by
	 * `loadPage`.
	 */
	private View[] createViews(int total) {
		View[] views = new View[total];
		for (int i = 0; i < total; i++) {
			views[i] = new BrowserLayer(context, "float-newsList", (byte) 0);
		}
		return views;
	}

	/**
	 * Loads page `idx` only if its bit is clear: it passes the matching `subCateIds` entry as
	 * `categoryId`, loads, then sets the bit. For example, idx 2 uses flag 4. It is called from
	 * `instantiateItem` and `onPageSelected`.
	 */
	protected final void loadPage(int idx) {
		int flag = (int) Math.pow(2, idx);
		if ((loadedMask & flag) == 0) {
			View view = adapter.getViews()[idx];
			if (view != null) {
				BrowserLayer layer = (BrowserLayer) view;

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("categoryId", String.valueOf(category.subCateIds[idx]));
				
				layer.setWebViewArgValues(map);
				layer.loadPage();
				loadedMask |= flag;
			}
		}
	}

	public final void setCategory(SubCatePojo category) {
		// Detaches whichever layout the previous category showed before adding the new one.
		removeAllViews();

		loadedMask = 0;

		this.category = category;

		// A total of 0 or 1 takes this path, which reads `subCateIds[0]`; pull-to-refresh is
		// enabled only here.
		if (category.total < 2) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("categoryId", String.valueOf(category.subCateIds[0]));

			singleLayer.setWebViewArgValues(map);
			singleLayer.loadPage();
			singleLayer.setPullRefreshEnable(true, true);
			addView(singleLayer);
		} else{
			// Tab titles come from `subCateNames` and pages from `total`, so the two must match or
			// `setupTabs` only logs.
			setupTabs(category.subCateNames, createViews(category.total));

			addView(tabContainer);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int idx, float positionOffset, int positionOffsetPixels) {
		MarginLayoutParams params = (MarginLayoutParams) checkedLine
				.getLayoutParams();
		// The margin is the tab start plus the inset, plus a full tab width scaled by the scroll
		// fraction. For example, tabWidth 346, idx 1 and offset 0.5 give 346 + 0 + 173 = 519.
		params.leftMargin = tabWidth * idx + tabOffset + (int) (
				(lineWidth + tabOffset * 2) * positionOffset);
		checkedLine.requestLayout();
	}

	@Override
	public void onPageSelected(int idx) {
		// Checking the button fires the group listener, but the pager is already on `idx`, so no
		// further page change follows.
		RadioButton rb = (RadioButton) tabGroup.getChildAt(idx);
		rb.setChecked(true);
		
		loadPage(idx);
		
		HashMap<String, String> map = new HashMap<String, String>();
		// The same `guide_tab` event is sent with type "guide" for the first tab and "ask" for
		// every other tab.
		if(idx == 0) {
			map.put("type", "guide");
			MobclickAgent.onEvent(context, "guide_tab", map);

		} else {
			map.put("type", "ask");
			MobclickAgent.onEvent(context, "guide_tab", map);
		}
	}

	/**
	 * Wraps a fixed view array: pages are created once and reused, so `destroyItem` only detaches
	 * a view and `instantiateItem` reattaches the same one.
	 */
	protected class TabViewAdapter extends PagerAdapter {
		private View[] views;

		public TabViewAdapter(View[] views) {
			this.views = views;
		}

		public final View[] getViews() {
			return views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views[position]);
		}

		@Override
		public int getCount() {
			return views.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Loads on instantiation only for the current item, so the page shown when the adapter
			// is set is loaded; neighbouring pages built ahead stay unloaded until selected.
			if (viewPager.getCurrentItem() == position) {
				loadPage(position);
			}
			container.addView(views[position]);
			return views[position];
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Items are the page views themselves, so identity comparison suffices.
			return view == object;
		}
	}

}
