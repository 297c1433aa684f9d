/*
 * Runs the floating tool dialog end to end. A game start makes the FloatCircle appear, a tap on
 * the circle swaps it for CenterDialog, and the test then works through its tabs, search, web
 * pages and tool buttons. Web views anywhere under a section are found by PageTests.webViews and
 * told apart by their last loaded URL. Backend.await waits for pages that load later. The circle
 * field must be set before open or tap is used, since both touch it.
 */
package cn.velnebex.aider.dotalegend.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.business.ForegroundAppMonitorTest;
import cn.velnebex.aider.dotalegend.media.FloatVideoWindow;
import cn.velnebex.aider.dotalegend.page.PageTests;
import cn.velnebex.aider.dotalegend.page.SettingPage;
import cn.velnebex.aider.dotalegend.page.VideoPagesTest;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CenterDialogTest {
	private FloatCircle circle;

	/** The URLs the browser layers under view have loaded. */
	private static List<String> urls(View view) {
		List<String> found = new ArrayList<String>();
		for (BaseWebView webView : PageTests.webViews(view)) {
			found.add(PageTests.lastUrl(webView));
		}
		return found;
	}

	/** The web view under view whose loaded URL ends with end. */
	private static BaseWebView loaded(View view, String end) {
		for (BaseWebView webView : PageTests.webViews(view)) {
			if (PageTests.lastUrl(webView).endsWith(end)) {
				return webView;
			}
		}
		// The failure message lists every loaded URL, so a wrong address shows up in it.
		throw new AssertionError("no page " + end + " in " + urls(view));
	}

	/**
	 * A down and an up at the same point 10 ms apart are sent straight to the circle's onTouch as
	 * a tap. Idling the main looper lets posted work run before the visibilities are read.
	 */
	private CenterDialog open() throws Exception {
		circle.onTouch(circle, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		circle.onTouch(circle, MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, circle.getVisibility());
		assertEquals(View.VISIBLE, FloatCircle.getDialog().getVisibility());
		return FloatCircle.getDialog();
	}

	/** A tool button: the dialog closes and the circle comes back. */
	private String tap(int id) throws Exception {
		// Returns the latest toast, which is an older one if the button shows none; the setting
		// and close taps ignore the value.
		open().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, FloatCircle.getDialog().getVisibility());
		assertEquals(View.VISIBLE, circle.getVisibility());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void tabsSearchBridgeAndToolsOfTheFloatDialog() throws Exception {
		Backend.started();
		MainApp app = MainApp.getInstance();
		ForegroundAppMonitorTest.startGame();
		// The circle brought up by the game start is read only after that start.
		circle = ForegroundAppMonitorTest.circle();
		CenterDialog dialog = open();
		View pager = dialog.findViewById(R.id.view_pager);
		// The guide tab's page loads later, so the test waits for its URL before switching tabs.
		Backend.await(() -> urls(pager).contains("http://127.0.0.1:18231/page/float-guide"));
		dialog.findViewById(R.id.video_radio).performClick();
		Backend.await(() -> urls(pager).contains("http://127.0.0.1:18231/page/float-videoList"));
		// a video of the video tab plays in the floating video window
		VideoPagesTest.media("/media/3001-1.mp4", 95000);
		assertEquals(200, PageTests.pageCall(loaded(pager, "/page/float-videoList"), "openVideoWindow(").getInt("code"));
		assertTrue(FloatVideoWindow.isShowing());
		dialog.findViewById(R.id.news_radio).performClick();

		// search: an empty box is refused, a keyword loads the search page; a result's detail goes back to the results
		View search = dialog.findViewById(R.id.search_btn);
		search.performClick();
		// An empty box gives the error toast, and the keyword search below is what loads the
		// browser.
		assertEquals(app.getString(R.string.error_search_content_null), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.search_edit)).setText("mage");
		search.performClick();
		View browser = dialog.findViewById(R.id.browser);
		// The browser section holds a single page, so its URL list prints as one bracketed item.
		String results = "[http://127.0.0.1:18231/page/float-searchList?keyword=mage]";
		assertEquals(results, urls(browser).toString());
		assertEquals(200, PageTests.pageCall(PageTests.webViews(browser).get(0), "showFloatGuideDetail(").getInt("code"));
		assertEquals("[http://127.0.0.1:18231/page/float-newsDetail?newsId=5003]", urls(browser).toString());
		// The first back returns from the detail to the results. The second back hides the browser
		// and shows the pager again.
		dialog.findViewById(R.id.back_image).performClick();
		assertEquals(results, urls(browser).toString());
		assertEquals(View.VISIBLE, browser.getVisibility());
		dialog.findViewById(R.id.back_image).performClick();
		assertEquals(View.VISIBLE, pager.getVisibility());

		// the news tab offers categories; a category's sub-category list opens an article, and back returns to the list
		BaseWebView guide = loaded(pager, "/page/float-guide");
		// The guide page's HTML has no showFloatGuideDetail call, so its articles open only
		// through a sub-category list.
		assertFalse(PageTests.html(guide).contains("showFloatGuideDetail"));
		assertEquals(200, PageTests.pageCall(guide, "showFloatSubcate(").getInt("code"));
		View subcates = dialog.findViewById(R.id.subcate_guide_section);
		assertEquals(View.VISIBLE, subcates.getVisibility());
		Backend.await(() -> urls(subcates).contains("http://127.0.0.1:18231/page/float-newsList?categoryId=111"));
		assertEquals(200, PageTests.pageCall(loaded(subcates, "categoryId=111"), "showFloatGuideDetail(").getInt("code"));
		assertEquals("[http://127.0.0.1:18231/page/float-newsDetail?newsId=5002]", urls(browser).toString());
		// Opening an article hides the sub-category section, and back shows it again while hiding
		// the browser.
		assertEquals(View.GONE, subcates.getVisibility());
		dialog.findViewById(R.id.back_image).performClick();
		assertEquals(View.VISIBLE, subcates.getVisibility());
		assertEquals(View.GONE, browser.getVisibility());
		dialog.findViewById(R.id.back_image).performClick();
		assertEquals(View.VISIBLE, pager.getVisibility());

		// Memory cleaning only shows its toast. tap also checks that the dialog closed and the
		// circle came back.
		assertEquals(app.getString(R.string.app_cleaning_memory), tap(R.id.memclear_btn));

		// screenshot on a device without su: the message
		SecurityManager none = new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExec(String cmd) {
				if (cmd.equals("su")) {
					throw new SecurityException("no su here");
				}
			}
		};
		System.setSecurityManager(none);
		try {
			assertEquals(app.getString(R.string.state_not_root), tap(R.id.screenshot_btn));
		} finally {
			System.setSecurityManager(null);
		}
		// with su, a capture that fails is told so, not as saved
		open().findViewById(R.id.screenshot_btn).performClick();
		// The failure toast appears later, so the test waits for it instead of reading it at once.
		Backend.await(() -> app.getString(R.string.pic_screenshot_fail).equals(ShadowToast.getTextOfLatestToast()));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 5 is set first, so the second tap can be checked to restore exactly that level
		// after muting to 0.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertEquals(app.getString(R.string.app_voice_closed), tap(R.id.volume_btn));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(app.getString(R.string.app_voice_opened), tap(R.id.volume_btn));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		tap(R.id.setting_btn);
		// The setting button starts SettingPage, which is read from the application's record of
		// started activities.
		assertEquals(SettingPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap(R.id.close_btn);

		// taken out of its window and shown again, the dialog is back
		dialog.remove();
		dialog.show();
		assertTrue(PageTests.appWindows().contains(dialog));
	}
}
