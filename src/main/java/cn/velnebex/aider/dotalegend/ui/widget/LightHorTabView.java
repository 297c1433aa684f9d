/*
 * Builds a horizontally scrollable row of radio tabs that follows a ViewPager. setTabs creates one
 * RadioButton per title inside the inflated RadioGroup. If the tabs fit on screen, they are
 * stretched to share the screen width and scrolling is turned off. onPageSelected checks the
 * matching tab and, when scrolling is on, scrolls it to the middle of the screen. onScrollChanged
 * keeps the scroll offset that this calculation needs. The context must be an Activity, because
 * initView casts it twice.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.base.TrackTabView;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;

/**
 * 水平滚动的标签列表控件
 *
 */
public class LightHorTabView extends HorizontalScrollView implements ViewPager.OnPageChangeListener,
        TrackTabView {

    /**
     * 当前选中的编号
     */
    private int selectedIndex;

    /**
     * 标签的宽（单位px）
     */
    private int tabWidth;

    /**
     * 标签的数量
     */
    private int tabCount;

    /**
     * 放置标签的组
     */
    private RadioGroup tabGroup;

    /**
     * 标签的默认宽度（单位dp）
     */
    private final int tabWidthDp = 120;

    /**
     * 水平方向上的滚动距离
     */
    private int scrollX;

    /**
     * 当前手机屏幕的宽
     */
    private int screenWidth;

    /**
     * 标签总宽度超过屏幕时才随页面滚动
     */
    private boolean smoothScrollEnabled;

    /**
     * Ids are handed out upward from 2001, so each tab gets its own id for the RadioGroup's
     * single-choice tracking.
     */
    private int nextViewId = 2001;

    public LightHorTabView(Context context) {
        super(context);
        initView();
    }

    public LightHorTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);

        final LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
        // The inflated layout must contain a RadioGroup with id top_rg.
        inflater.inflate(R.layout.item_light_hortab, this, true);

        this.tabGroup = (RadioGroup) this.findViewById(R.id.top_rg);
        // tabWidthDp, the default tab width, converted to pixels.
        this.tabWidth = DisplayUtil.dipToPx(this.getContext(), this.tabWidthDp);
        // Screen width is read once here; the layout and scroll arithmetic below depend on it.
        this.screenWidth = DeviceUtil.getScreenWidth((Activity) this.getContext());
        this.smoothScrollEnabled = true;
    }

    @Override
    public final void setTabs(final String[] tabs, final RadioGroup.OnCheckedChangeListener listener) {
        this.tabCount = tabs.length;
        // Example: 3 tabs of 360px on a 1080px screen fit (1080 ≤ 1080), so each becomes 1080/3 =
        // 360px and scrolling stays off.
        if ((this.tabWidth * this.tabCount) <= this.screenWidth) {
            this.tabWidth = this.screenWidth / this.tabCount;
            this.smoothScrollEnabled = false;
        }
        for (int i = 0; i < this.tabCount; i++) {
            final String name = tabs[i];
            if (i < this.tabCount) {
                final RadioButton groupRb = new RadioButton(this.getContext());
                // Hides the radio circle so only the text and the background selector show.
                groupRb.setButtonDrawable(android.R.color.transparent);
                groupRb.setGravity(Gravity.CENTER);
                groupRb.setTextColor(this.getResources().getColor(R.color.black));
                groupRb.setBackgroundResource(R.drawable.light_tab_item_bg_selector);
                groupRb.setPadding(5, 0, 5, 0);
                groupRb.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(
                        R.dimen.common_title_text_size));
                groupRb.setSingleLine();
                groupRb.setMaxEms(8);
                groupRb.setText(name);
                // Ids keep increasing across setTabs calls.
                groupRb.setId(this.nextViewId++);

                if (i == 0) {
                    // The first tab is checked before the listener is attached, so this initial
                    // check does not reach the listener.
                    groupRb.setChecked(true);
                }
                final RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(this.tabWidth,
                        LayoutParams.MATCH_PARENT);
                this.tabGroup.addView(groupRb, lp);
            }
        }
        // Attached after all tabs are added, so only later checks are reported.
        this.tabGroup.setOnCheckedChangeListener(listener);
    }

    @Override
    public final boolean refresh() {
        this.tabWidth = 0;
        return true;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        if (this.smoothScrollEnabled) {
            // Distance from the selected tab's centre to the screen centre. For tabWidth 360,
            // position 4, scrollX 0 and screen 1080, it is 1440 + 180 − 0 − 540 = 1080.
            final int distance = (this.tabWidth * position) + (this.tabWidth / 2) - this.scrollX
                    - (this.screenWidth / 2);
            this.selectedIndex = position;
            this.smoothScrollBy(distance, 0);
        }
        // position must be a valid child index of the group.
        final RadioButton groupRb = (RadioButton) this.tabGroup.getChildAt(position);
        groupRb.setChecked(true);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Keeps the current offset for onPageSelected.
        this.scrollX = l;
    }

    @Override
    public void setViewVisibility(final int visibility) {
        this.setVisibility(visibility);

    }
}
