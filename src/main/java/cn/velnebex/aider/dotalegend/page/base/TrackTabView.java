/*
 * A contract for the tab strip that TrackTabActivity drives: it takes tab names with a check
 * listener and mirrors the pager's selection and scroll offset.
 */
package cn.velnebex.aider.dotalegend.page.base;

import android.widget.RadioGroup;

public interface TrackTabView {
    public void setViewVisibility(int visibility);

    public void setTabs(String[] tabNames, RadioGroup.OnCheckedChangeListener onCheckedChange);

    public void onPageSelected(int position);

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    public boolean refresh();
}
