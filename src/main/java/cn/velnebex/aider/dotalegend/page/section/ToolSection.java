/*
 * Section that passes a browser layer created for "tool-list" to BaseView; on first show it finds
 * a browser layer by its tag, keeps it in a field and asks it to load its page.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.content.Context;
import android.util.AttributeSet;

import cn.velnebex.aider.dotalegend.page.base.BaseView;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

public class ToolSection extends BaseView {

    private BrowserLayer browserLayer;

    public ToolSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, new BrowserLayer(context, "tool-list", (byte) 0), defStyleAttr);
    }

    public ToolSection(Context context, AttributeSet attrs) {
        super(context, attrs, new BrowserLayer(context, "tool-list", (byte) 0));
    }

    public ToolSection(Context context) {
        super(context, new BrowserLayer(context, "tool-list", (byte) 0));
    }

    /**
     * The tag lookup happens only while the field is null; each call then asks the layer to load
     * its page.
     */
    @Override
    public final void onFirstShow() {
        if (browserLayer == null) {
            browserLayer = (BrowserLayer) findViewWithTag("inner_browser_tag");
        }
        browserLayer.loadPage();
    }
}
