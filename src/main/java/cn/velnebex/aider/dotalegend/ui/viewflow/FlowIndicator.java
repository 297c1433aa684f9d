/*
 * Callbacks a ViewFlow sends its indicator: setViewFlow when attached, onScrolled on every scroll,
 * and onSwitched each time the flow settles on a page.
 */
package cn.velnebex.aider.dotalegend.ui.viewflow;

import android.view.View;

/**
 * What a ViewFlow tells its indicator: the flow it shows, its scrolling and the page switched to.
 */
public interface FlowIndicator {
    void setViewFlow(ViewFlow view);

    /**
     * h is the horizontal offset over all pages, the page index times the flow's width when at rest.
     */
    void onScrolled(int h, int v, int oldh, int oldv);

    void onSwitched(View view, int position);
}
