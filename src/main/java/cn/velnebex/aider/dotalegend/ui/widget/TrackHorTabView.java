/*
 * Horizontal tab strip that follows a ViewPager: the tabs are radio buttons in a RadioGroup with
 * an indicator line under them. Tabs have a 120 dp minimum width; if they all fit on screen they
 * are stretched to share the width evenly and scrolling is off, otherwise the strip scrolls to
 * keep the selected tab centred. Page callbacks slide the indicator and check the matching tab,
 * and refreshLayout recomputes sizes from the current screen width. onScrollChanged keeps scrollX
 * current for the centring maths.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.TrackTabView;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;

public class TrackHorTabView extends HorizontalScrollView implements ViewPager.OnPageChangeListener, TrackTabView {

	private RadioGroup tabGroup;
	private View indicator;

	private int nextId = 2001;
	private int tabCount;
	private int tabWidth;
	private int offset;
	private int indicatorWidth;
	private int scrollX;
	private int currentPage;
	private int screenWidth;
	private int selectedIndex;
	private boolean needScroll;
	private final int minTabWidth;

	public TrackHorTabView(Context context) {
		super(context);
		minTabWidth = 120;
		init();
	}

	public TrackHorTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		minTabWidth = 120;
		init();
	}

	private void init() {
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		Activity activity = (Activity) getContext();
		LayoutInflater inflater = activity.getLayoutInflater();
		inflater.inflate(R.layout.item_track_hortab, this, true);
		tabGroup = (RadioGroup) findViewById(R.id.top_rg);
		indicator = findViewById(R.id.line_checked);
		tabWidth = DisplayUtil.dipToPx(getContext(), minTabWidth);
		screenWidth = DeviceUtil.getScreenWidth((Activity) getContext());
		needScroll = true;
	}

	@Override
	public final void setTabs(String[] tabs, RadioGroup.OnCheckedChangeListener listener) {
		tabCount = tabs.length;
		offset = 0;
		// Example: a 360 px minimum (120 dp at 3x) with 3 tabs on a 1080 px screen fits exactly,
		// giving 360 px tabs and no scrolling; 4 tabs would need 1440 px, so they keep the minimum
		// width and scroll.
		if (tabWidth * tabCount <= screenWidth) {
			tabWidth = screenWidth / tabCount;
			needScroll = false;
		}
		for (int i = 0; i < tabCount; ++i) {
			String tabTitle = tabs[i];
			if (i < tabCount) {
				ScaleRadioButton radioButton = new ScaleRadioButton(getContext());
				radioButton.setTextColor(getResources().getColorStateList(R.drawable.multi_tab_title_text_selector));
				radioButton.setPadding(5, 0, 5, 0);
				radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.common_title_text_size));
				radioButton.setSingleLine();
				radioButton.setMaxEms(8);
				radioButton.setText(tabTitle);
				radioButton.setId(nextId++);
				if (i == 0) {
					// The first tab starts checked before the listener is attached below, so this
					// check is not reported to it.
					radioButton.setChecked(true);
				}
				tabGroup.addView(radioButton, new RadioGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		tabGroup.setOnCheckedChangeListener(listener);
		ViewGroup.MarginLayoutParams indicatorParams = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
		// offset was reset to 0 above, so the indicator spans one full tab.
		indicatorWidth = tabWidth - offset * 2;
		indicatorParams.width = indicatorWidth;
		indicatorParams.leftMargin = offset;
	}

	@Override
	public final boolean refresh() {
		// Only clears the tab width and reports true; refreshLayout rebuilds the width from the
		// minimum.
		tabWidth = 0;
		return true;
	}

	public final void refreshLayout() {
		if (tabCount == 0) {
			return;
		}
		screenWidth = DeviceUtil.getScreenWidth((Activity) getContext());
		tabWidth = DisplayUtil.dipToPx(getContext(), minTabWidth);
		if (tabWidth * tabCount <= screenWidth) {
			tabWidth = screenWidth / tabCount;
			needScroll = false;
		} else {
			needScroll = true;
		}
		ViewGroup.MarginLayoutParams indicatorParams = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
		indicatorWidth = tabWidth;
		indicatorParams.width = indicatorWidth;
		// Puts the indicator back under the current page, since the tab width may have changed.
		indicatorParams.leftMargin = tabWidth * currentPage + offset;
		indicator.requestLayout();
		// One params object is shared by every tab, each getting the new width.
		RadioGroup.LayoutParams param = new RadioGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		for (int i = 0; i < tabGroup.getChildCount(); i++) {
			tabGroup.getChildAt(i).setLayoutParams(param);
		}
		if (needScroll) {
			// The scroll position that puts the tab centre mid-screen. Example: page 3, width 240,
			// screen 1080 gives 720+120-540 = 300.
			final int scrollTarget = (currentPage * tabWidth + tabWidth / 2 - screenWidth / 2);
			selectedIndex = currentPage;
			// smoothScrollTo is absolute, so a scroll during the 500 ms wait does not move the target.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					TrackHorTabView.this.smoothScrollTo(scrollTarget, 0);
				}
			}, 500);
		}
	}

	public final void showRedDot() {
		// Both red-dot methods act only on the first tab.
		ScaleRadioButton radioButton = (ScaleRadioButton) tabGroup.getChildAt(0);
		radioButton.setRedDotStyle(2);
	}

	public final void hideRedDot() {
		ScaleRadioButton radioButton = (ScaleRadioButton) tabGroup.getChildAt(0);
		radioButton.setRedDotStyle(0);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// nothing
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		ViewGroup.MarginLayoutParams indicatorParams = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
		// Slides the indicator along with the swipe: position 1, a positionOffset of 0.5, tab
		// width 240 and offset 0 put it at 240 + 120 = 360.
		indicatorParams.leftMargin = tabWidth * position + offset + (int) ((indicatorWidth + offset * 2) * positionOffset);
		indicator.requestLayout();
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		if (needScroll) {
			// A relative scroll from the tracked scrollX that centres the tab: page 4, width 240,
			// scrollX 300 and screen 1080 give 960 + 120 - 300 - 540 = 240.
			final int scrollDelta = (position * tabWidth + tabWidth / 2 - scrollX - screenWidth / 2);
			selectedIndex = position;
			smoothScrollBy(scrollDelta, 0);
		}
		((RadioButton) tabGroup.getChildAt(position)).setChecked(true);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Tracked so that onPageSelected can work out its relative scroll.
		scrollX = l;
	}

	@Override
	public void setViewVisibility(int visibility) {
		setVisibility(visibility);
	}

}
