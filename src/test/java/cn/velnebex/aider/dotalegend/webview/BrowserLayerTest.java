/*
 * Opens GuideDetailPage through the full Robolectric lifecycle with newsId 5. It then reads the
 * last URL its BaseWebView was asked to load and expects the guide-detail path on the local host
 * with the extra as a query parameter.
 */
package cn.velnebex.aider.dotalegend.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.GuideDetailPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A page's BrowserLayer loads the url built from uri_export_list and the page's intent extras. */
@RunWith(RobolectricTestRunner.class)
public class BrowserLayerTest {

    @Test
    public void pageLoadsTheExportedUrlWithItsExtras() {
        Intent intent = new Intent(MainApp.getInstance(), GuideDetailPage.class).putExtra("newsId", 5L);
        Activity page = Robolectric.buildActivity(GuideDetailPage.class, intent).setup().get();
        BaseWebView webView = (BaseWebView) page.findViewById(R.id.webview_content);
        // The long extra 5L appears in the query as the bare number 5.
        assertEquals("http://127.0.0.1:18231/page/guide-detail?newsId=5", shadowOf(webView).getLastLoadedUrl());
    }
}
