/*
 * Walks the index page's tabs and checks what each one shows, what the shared title button opens
 * on two tabs, and how the launch button and the back key behave. What a tab shows is read by
 * collecting the last URL loaded by each web view under the flipper's current child. The test
 * never logs in, so the "my home" tab shows the login section. A newer version offered by the
 * server brings up a dialog that is awaited before the launch button is tried.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.section.LoginSection;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IndexPageTest {

    /**
     * Depth-first: a web view that has loaded a URL is recorded and not searched further, and any
     * other group has its children searched.
     */
    private static void urls(View view, List<String> into) {
        if (view instanceof BaseWebView && shadowOf((BaseWebView) view).getLastLoadedUrl() != null) {
            into.add(shadowOf((BaseWebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                urls(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private static String loaded(ViewFlipper flipper) {
        List<String> found = new ArrayList<String>();
        urls(flipper.getCurrentView(), found);
        // The list's string form lets a contains check match part of any collected URL.
        return found.toString();
    }

    @Test
    public void tabsLoadTheirPagesButtonsOpenTheirPagesAndBackTwiceQuits() throws Exception {
        Backend.started();
        final IndexPage index = Robolectric.buildActivity(IndexPage.class).setup().get();
        final ViewFlipper flipper = (ViewFlipper) index.findViewById(R.id.content_flipper);
        // The news tab is the one shown at start, so its list is loaded without a click.
        Backend.await(() -> loaded(flipper).contains("http://127.0.0.1:18231/page/latest-news-list"));

        int[] tabs = {R.id.video_bottom_radio, R.id.tool_bottom_radio, R.id.forum_bottom_radio};
        // Matched to tabs by index; the forum URL is matched only up to "flag=".
        String[] pages = {"/page/video-list", "/page/tool-list", "/page/recommend-forum?flag="};
        for (int i = 0; i < tabs.length; i++) {
            index.findViewById(tabs[i]).performClick();
            // A final copy of the URL for the lambda, since the loop index can't be captured.
            final String page = pages[i];
            Backend.await(() -> loaded(flipper).contains(page));
        }

        index.findViewById(R.id.myhome_bottom_radio).performClick();
        assertTrue(flipper.getCurrentView() instanceof LoginSection);
        // The same title button opens settings on the "my home" tab and search on the news tab.
        index.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals(SettingPage.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());

        index.findViewById(R.id.news_bottom_radio).performClick();
        index.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals(SearchPage.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());

        // The server's newer version is offered; no game installed; back twice quits.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // With no game installed, the launch button shows the "not installed" tip in a window
        // instead of starting anything.
        index.findViewById(R.id.launch_btn).performClick();
        assertTrue(PageTests.windowTexts().contains(index.getString(R.string.state_not_installed_tip)));

        // The first back press only warns with a toast, and the second one finishes the page.
        index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(index.getString(R.string.state_press_once_to_quit), ShadowToast.getTextOfLatestToast());
        index.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(index.isFinishing());
    }
}
