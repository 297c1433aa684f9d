/*
 * Exercises the video detail and display pages against the local backend at BASE. Pages are
 * reached the way users reach them: listWebView opens the video list in a WebAppPage, and a
 * JsBridgeApi call on its web view starts a page. started builds that page from the intent the app
 * recorded. surface fires surfaceCreated on the video's holder, since no window system does so
 * here. media registers a duration per source URL with ShadowMediaPlayer so that playing, seeking
 * and positions behave.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.SeekBar;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.media.CoolVideoView;
import cn.velnebex.aider.dotalegend.media.FloatVideoWindow;
import cn.velnebex.aider.dotalegend.media.OrientationWatcher;
import cn.velnebex.aider.dotalegend.page.section.ReplyOtherSection;
import cn.velnebex.aider.dotalegend.util.ImageLoader;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;
import cn.velnebex.aider.dotalegend.webview.bridge.JsBridgeApi;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPagesTest {
    /**
     * Same host and port as the search-list URL the other page tests expect; media paths and video
     * page URLs are built on it.
     */
    public static final String BASE = "http://127.0.0.1:18231";

    /** The web view of the video list page, whose links call the bridge. */
    public static WebView listWebView() {
        // The flexible_url extra carries the page the web app page loads.
        Intent list = new Intent().putExtra("flexible_url", BASE + "/page/video-list");
        return PageTests.webView(Robolectric.buildActivity(WebAppPage.class, list).setup().get());
    }

    /** Media info for a source the server resolves, so the media player shadow can play it. */
    public static void media(String path, int duration) {
        // The data source must equal the URL the player is given, so the path is joined to BASE
        // just as the test's video URLs are. In MediaInfo the duration is in milliseconds and the
        // second argument is the preparation delay, here none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** The page the bridge started, created as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T started(Class<T> page) {
        // Takes the next activity started on the application, so it must be called once per page
        // the bridge started, in the order they started.
        Intent intent = shadowOf(MainApp.getInstance()).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // Built with the recorded intent so the page sees the extras the bridge put on it.
        return (T) Robolectric.buildActivity(page, intent).setup().get();
    }

    /** The video's surface appears, as the window system creates it once the view is shown. */
    public static CoolVideoView surface(View root) {
        CoolVideoView video = root.findViewById(R.id.main_video);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        // Calling each callback's surfaceCreated on Robolectric's fake holder is what lets the
        // player attach and begin.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        return video;
    }

    @Test
    public void detailPageResolvesPlaysAndControlsTheVideo() throws Exception {
        Store store = Backend.started();
        media("/media/3001-1.mp4", 95000);
        WebView wv = listWebView();
        JsBridgeApi.go2VideoDetailPage(wv, 3001, BASE + "/video/3001.html", "Tank basics");
        VideoDetailPage page = started(VideoDetailPage.class);
        CoolVideoView video = surface(page.getWindow().getDecorView());
        Backend.await(() -> video.isPlaying());
        // The duration reported is the 95000 ms registered through media above.
        assertEquals(95000, video.getDuration());

        // pause and play
        page.findViewById(R.id.pause).performClick();
        assertFalse(video.isPlaying());
        page.findViewById(R.id.pause).performClick();
        assertTrue(video.isPlaying());

        // seek by the bar: half way
        SeekBar bar = page.findViewById(R.id.play_progress);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        // Progress 500 is taken as half way: half of 95000 is 47500, and the wait allows up to
        // 48500.
        seek.onProgressChanged(bar, 500, true);
        seek.onStopTrackingTouch(bar);
        Backend.await(() -> video.getCurrentPosition() >= 47500 && video.getCurrentPosition() < 48500);

        // fullscreen, then back leaves it
        page.findViewById(R.id.cover).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // true means the back key was consumed by leaving fullscreen, so the page stays open.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ftwin).getVisibility());
        // turning the phone: landscape enters fullscreen, portrait leaves it
        OrientationWatcher watcher = OrientationWatcher.getInstance(page);
        watcher.onOrientationChanged(0);
        // A reading of 0 and then 95 degrees, a turn onto the side, asks for sensor landscape; 5,
        // close to upright, returns to portrait.
        watcher.onOrientationChanged(95);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        watcher.onOrientationChanged(5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());

        // the like section below the player, logged in as the seed's user
        store.sessions.put("video-sid", 1);
        ImageLoader.saveUserInfo(new AccountInfo(1, "video-sid", "editor@example.com", "Editor", "", "", "",
                0, 0, 0, 0, 0, 1, 0, 0, 1, 1));
        page.findViewById(R.id.praise_btn).performClick();
        // The like request runs asynchronously, so the test polls the store's votes for one by uid
        // 1 on video 3001.
        Backend.await(() -> store.votes.stream().anyMatch(v -> v.uid == 1 && v.issueId == 3001 && v.issueType == 4));
    }

    @Test
    public void detailPageShowsTheVideosCommentsAndTheUsersOwnLike() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        // A comment by uid 2 and a like by uid 1 on video 3002 are seeded before the page opens,
        // so its first load already finds them.
        Store.Comment comment = new Store.Comment();
        comment.commentId = store.nextId();
        comment.issueType = 6;
        comment.issueId = 3002;
        comment.uid = 2;
        comment.content = "Nice combo";
        store.comments.add(comment);
        Store.Vote like = new Store.Vote();
        like.uid = 1;
        like.issueType = 4;
        like.issueId = 3002;
        like.vote = 1;
        store.votes.add(like);
        Intent intent = new Intent().putExtra("videoId", 3002L).putExtra("videoTitle", "Mage combos").putExtra("video_src", BASE + "/video/3002.html");
        VideoDetailPage page = Robolectric.buildActivity(VideoDetailPage.class, intent).setup().get();
        BaseWebView web = PageTests.webView(page);
        // The comment web view loads the video-comment page for the id given in the extras.
        assertEquals(BASE + "/page/video-comment?videoId=3002", PageTests.lastUrl(web));
        PageTests.pageCall(web, "replyVideoComment(");
        // Asking through the bridge to reply brings up the reply section.
        assertTrue(PageTests.find(page, ReplyOtherSection.class).isShown());
        // Reloads with the uid the bridge reports for getLoginUid; after setIssueVoteInfo, the
        // seeded like shows as a selected praise button.
        web.loadUrl(PageTests.lastUrl(web) + "&uid=" + PageTests.pageCall(web, "getLoginUid(").getInt("result"));
        PageTests.pageCall(web, "setIssueVoteInfo(");
        assertTrue(page.findViewById(R.id.praise_btn).isSelected());
    }

    @Test
    public void longVideoKeepsItsPlaceThroughPauseAndFloatWindowAndItsClosedPageHearsNoTurns() throws Exception {
        Backend.started();
        // 4000000 ms is the 66-minute video. Progress 600 gives 600/1000 of that, which is 2400000
        // ms, the position the wait below expects.
        media("/media/3002-1.mp4", 4000000);
        Intent intent = new Intent().putExtra("videoId", 3002L).putExtra("videoTitle", "Mage combos").putExtra("video_src", BASE + "/video/3002.html");
        ActivityController<VideoDetailPage> controller = Robolectric.buildActivity(VideoDetailPage.class, intent).setup();
        VideoDetailPage page = controller.get();
        CoolVideoView video = surface(page.getWindow().getDecorView());
        Backend.await(() -> video.isPlaying());
        // the bar at 600 of the 66-minute video
        SeekBar bar = page.findViewById(R.id.play_progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        // Both the listener and the bar itself get 600, so the bar's own value matches the
        // position.
        bar.setProgress(600);
        Backend.await(() -> video.getCurrentPosition() >= 2400000);

        // paused, its surface gone, and resumed: it plays on from there
        controller.pause();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
        controller.resume();
        surface(page.getWindow().getDecorView());
        Backend.await(() -> video.isPlaying());
        assertTrue(video.getCurrentPosition() >= 2400000);

        // handed to the float window, which plays on from there too
        bar.setProgress(600);
        page.findViewById(R.id.ftwin).performClick();
        View win = null;
        // The float window is found among the application's windows by its zoom button; the last
        // match wins.
        for (View v : PageTests.appWindows()) if (v.findViewById(R.id.zoom_btn) != null) win = v;
        // The float window's player needs its own surface created before it plays.
        CoolVideoView floating = surface(win);
        Backend.await(() -> floating.isPlaying());
        assertTrue(floating.getCurrentPosition() >= 2400000);
        // Closes the float window through its own click handler with the close button.
        FloatVideoWindow.getInstance().onClick(win.findViewById(R.id.close_btn));

        // the page closed, its player no longer follows the phone's turns
        int orientation = page.getRequestedOrientation();
        controller.pause().stop().destroy();
        OrientationWatcher watcher = OrientationWatcher.getInstance(page);
        watcher.onOrientationChanged(0);
        watcher.onOrientationChanged(95);
        assertEquals(orientation, page.getRequestedOrientation());
    }

    @Test
    public void displayPagePlaysFirstSourceAndReportsFailures() throws Exception {
        Store store = Backend.started();
        media("/media/3002-1.mp4", 60000);
        WebView wv = listWebView();
        JsBridgeApi.go2VideoDisplayPage(wv, 3002, "Mage combos", BASE + "/video/3002.html");
        // The display page plays the first source resolved for 3002, whose registered duration is
        // 60000 ms.
        VideoDisplayPage page = started(VideoDisplayPage.class);
        CoolVideoView video = surface(page.getWindow().getDecorView());
        Backend.await(() -> video.isPlaying());
        assertEquals(60000, video.getDuration());

        // unknown video: the server's message, and the browser opens the page
        String unknown = BASE + "/video/3999.html";
        JsBridgeApi.go2VideoDisplayPage(wv, 3999, "Gone", unknown);
        // Started for the unknown video; it shows the server's message as a toast and then opens
        // the page in the browser.
        started(VideoDisplayPage.class);
        Backend.await(() -> "This video cannot be played here".equals(ShadowToast.getTextOfLatestToast()));
        // The browser intent is the next activity started on the application after that page.
        Intent browser = shadowOf(MainApp.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(unknown, browser.getDataString());

        // a video the server resolves to no source
        ObjectNode empty = ((ArrayNode) store.seed.get("videos")).addObject();
        empty.put("id", 3009);
        empty.put("url", "/video/3009.html");
        empty.putArray("sources");
        JsBridgeApi.go2VideoDetailPage(wv, 3009, BASE + "/video/3009.html", "Empty");
        started(VideoDetailPage.class);
        String failed = MainApp.getInstance().getString(R.string.video_buffer_failed);
        // A video with no source ends in the buffer-failed toast, which the test waits for since
        // resolving is asynchronous.
        Backend.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }
}
