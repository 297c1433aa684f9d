/*
 * Section that passes a browser layer created for "video-list" to BaseView; on first show it finds
 * a browser layer by its tag, keeps it in a field and asks it to load its page.
 */
package cn.velnebex.aider.dotalegend.page.section;

import android.content.Context;
import android.util.AttributeSet;

import cn.velnebex.aider.dotalegend.page.base.BaseView;
import cn.velnebex.aider.dotalegend.webview.BrowserLayer;

public class VideoSection extends BaseView {

    private BrowserLayer browserLayer;

    public VideoSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, new BrowserLayer(context, "video-list", (byte) 0), defStyleAttr);
    }

    public VideoSection(Context context, AttributeSet attrs) {
        super(context, attrs, new BrowserLayer(context, "video-list", (byte) 0));
    }

    public VideoSection(Context context) {
        super(context, new BrowserLayer(context, "video-list", (byte) 0));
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
