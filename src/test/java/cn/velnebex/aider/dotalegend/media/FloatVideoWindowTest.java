/*
 * Drives the floating video window from end to end: a detail page hands its playing video to the
 * window, and touches then move it, resize it, pause it, resume it and close it. A second window
 * is opened through the page's bridge and must find the video file by itself. Touches go through
 * the root view's dispatchTouchEvent, so the window's own touch handling runs. The window is found
 * among the app's windows by its zoom button, and its WindowManager.LayoutParams are read live to
 * check where it is and how large it is.
 */
package cn.velnebex.aider.dotalegend.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.PageTests;
import cn.velnebex.aider.dotalegend.page.VideoDetailPage;
import cn.velnebex.aider.dotalegend.page.VideoPagesTest;
import cn.velnebex.aider.dotalegend.webview.bridge.JsBridgeApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloatVideoWindowTest {

    /** The floating window's view among the window manager's views, or null. */
    private static View window() {
        // Only the floating window has a zoom button, so the first view holding one is taken as
        // that window.
        for (View v : PageTests.appWindows())
            if (v.findViewById(R.id.zoom_btn) != null) return v;
        return null;
    }

    /** A finger down on the middle of v, moved by (dx, dy), and lifted, handed to the window's root view as the system does; (0, 0) is a tap. */
    private static void touch(View v, int dx, int dy) {
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre of v in window coordinates: a 200×100 view at (40, 60) gives (140, 110).
        int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
        // All events share one timestamp, so the gesture has no delay between its steps.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move step is skipped for (0, 0), so the down and up fall on the same point and count
        // as a tap.
        if (dx != 0 || dy != 0) root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        // The finger lifts where it was moved to, so a drag ends at (x + dx, y + dy).
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void floatWindowPlaysMovesZoomsAndTellsThePageOnClose() throws Exception {
        Backend.started();
        // Registers the two videos with their lengths in milliseconds, so getDuration shows which
        // file each player opened.
        VideoPagesTest.media("/media/3001-1.mp4", 95000);
        VideoPagesTest.media("/media/3002-1.mp4", 60000);
        WebView wv = VideoPagesTest.listWebView();
        JsBridgeApi.go2VideoDetailPage(wv, 3001, VideoPagesTest.BASE + "/video/3001.html", "Tank basics");
        VideoDetailPage page = VideoPagesTest.started(VideoDetailPage.class);
        CoolVideoView pageVideo = VideoPagesTest.surface(page.getWindow().getDecorView());
        Backend.await(() -> pageVideo.isPlaying());

        // the float button hands the video over to the window
        page.findViewById(R.id.ftwin).performClick();
        // Handing over stops the page's player and covers it with the blank mask.
        assertFalse(pageVideo.isPlaying());
        assertEquals(View.VISIBLE, page.findViewById(R.id.blank_mask).getVisibility());
        View win = window();
        assertTrue(FloatVideoWindow.isShowing() && win != null);
        CoolVideoView video = VideoPagesTest.surface(win);
        Backend.await(() -> video.isPlaying());
        // 95000 is the length registered for 3001, so the window plays the same video the page was
        // playing.
        assertEquals(95000, video.getDuration());

        // moved, zoomed
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) win.getLayoutParams();
        // Copied as plain ints before the gestures, because lp is the same object the window
        // updates.
        int x = lp.x, y = lp.y, width = lp.width, height = lp.height;
        View player = win.findViewById(R.id.cool_play);
        // A drag on the player moves the window by the drag: +20 in x and +10 in y.
        touch(player, 20, 10);
        assertEquals(x + 20, lp.x);
        assertEquals(y + 10, lp.y);
        // A drag on the zoom button adds its 30 px to the width, and the height grows with it.
        touch(win.findViewById(R.id.zoom_btn), 30, 0);
        assertEquals(width + 30, lp.width);
        assertTrue(lp.height > height);

        // a tap pauses, the resume button plays on
        touch(player, 0, 0);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, win.findViewById(R.id.pause_mask).getVisibility());
        touch(win.findViewById(R.id.resume_btn), 0, 0);
        assertTrue(video.isPlaying());

        // closed: the window goes, the page hears it and plays on
        touch(win.findViewById(R.id.close_btn), 0, 0);
        // Closing removes the view from the window manager and clears the instance.
        assertNull(window());
        assertNull(FloatVideoWindow.getInstance());
        // The page is told about the close asynchronously, so its mask is polled for until it is
        // gone.
        Backend.await(() -> page.findViewById(R.id.blank_mask).getVisibility() == View.GONE);
        page.findViewById(R.id.pause).performClick();
        Backend.await(() -> pageVideo.isPlaying());

        // from the page's bridge: the window resolves the page's video itself
        JsBridgeApi.openVideoWindow(wv, 3002, "Mage combos", VideoPagesTest.BASE + "/video/3002.html");
        CoolVideoView other = VideoPagesTest.surface(window());
        Backend.await(() -> other.isPlaying());
        assertEquals(60000, other.getDuration());

        // moved low and turned to landscape: the window is pulled back onto the screen
        View last = window();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) last.getLayoutParams();
        // Drags the window 200 px down before the turn, so that in landscape its bottom edge would
        // be past the screen.
        touch(last.findViewById(R.id.cool_play), 0, 200);
        RuntimeEnvironment.setQualifiers("+land");
        // Called by hand after the qualifier switch, since no configuration change reaches the
        // window here.
        FloatVideoWindow.getInstance().onOrientationSwitch();
        DisplayMetrics screen = new DisplayMetrics();
        ((WindowManager) last.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(screen);
        assertTrue(screen.widthPixels > screen.heightPixels);
        // The window is clamped to the bottom edge: on a 720 px-high screen a 240 px window gets y
        // = 480.
        assertEquals(screen.heightPixels - at.height, at.y);
    }
}
