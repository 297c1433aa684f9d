/*
 * Tests the image dialog that opens when a post's image is tapped. The dialog pages from the
 * tapped image, and a swipe moves both the pager and its dot indicator. When two replies' images
 * are answered out of order, the last request's images stay. Fixtures go straight into the Store:
 * each image is an upload holding PNG bytes plus an Image entry on the post that points at the
 * upload's id.
 */
package cn.velnebex.aider.dotalegend.page.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import backend.Store;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.PageTests;
import cn.velnebex.aider.dotalegend.page.PosterDetailPage;
import cn.velnebex.aider.dotalegend.ui.viewflow.CircleFlowIndicator;
import cn.velnebex.aider.dotalegend.ui.viewflow.ViewFlow;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TagImageDialogTest {

    /**
     * Adds n images to post in order, so index k of post.images is the k-th upload made here. Each
     * upload gets a fresh id from store.nextId.
     */
    private static void addImages(Store store, Store.Post post, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Store.Upload f = new Store.Upload();
            f.id = (int) store.nextId();
            f.uid = 1;
            f.bytes = PageTests.bytes("png");
            f.contentType = "image/png";
            store.uploads.add(f);
            Store.Image image = new Store.Image();
            image.imgId = f.id;
            post.images.add(image);
        }
    }

    /** A reply under primaryId with n images. */
    private static Store.Post withImages(Store store, long primaryId, int n) throws Exception {
        PageTests.reply(store, primaryId, 1, "Reply with " + n);
        // Relies on PageTests.reply appending the reply to store.posts, so the last element is
        // that reply.
        Store.Post reply = store.posts.get(store.posts.size() - 1);
        addImages(store, reply, n);
        return reply;
    }

    @Test
    public void postImagesPagedFromTheTappedOne() throws Exception {
        Store store = Backend.started();
        // a post with three images, as the post job stores it
        Store.Post post = new Store.Post();
        post.id = store.nextId();
        post.uid = 1;
        post.gameId = 1001;
        post.type = 3;
        post.title = "Three shots";
        post.content = "Look at these";
        addImages(store, post, 3);
        store.posts.add(post);
        // The two replies get one and two images; the different counts let the last check tell
        // whose images the dialog shows.
        Store.Post one = withImages(store, post.id, 1), two = withImages(store, post.id, 2);
        PosterDetailPage page = Robolectric.buildActivity(PosterDetailPage.class, new Intent().putExtra("posterId", post.id)
                .putExtra("posterTitle", post.title).putExtra("posterType", 3).putExtra("posterGameId", 1001)).setup().get();

        // the page's second image is tapped
        assertEquals(200, PageTests.pageCall(PageTests.webView(page), "viewTagImgDetail(" + post.id + ",1)").getInt("code"));
        // The latest dialog is the one the bridge call showed; the cast throws if another dialog
        // came after it.
        TagImageDialog dialog = (TagImageDialog) ShadowDialog.getLatestDialog();
        ViewFlow flow = (ViewFlow) dialog.findViewById(R.id.main_viewflow);
        // A non-zero width is also required, because the swipe below is measured in fractions of
        // it.
        Backend.await(() -> flow.getAdapter() != null && flow.getAdapter().getCount() == 3 && flow.getWidth() > 0);
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.loading_text).getVisibility());
        // 1 is the tapped index from ",1)", the second of three images.
        assertEquals(1, flow.getSelectedItemPosition());
        Backend.await(() -> flow.getSelectedView().findViewById(R.id.loading_progress).getVisibility() == View.GONE);

        // a swipe to the left pages to the third image, and the indicator follows
        long t = SystemClock.uptimeMillis();
        // The drag starts at 80% of the width and moves left by an eighth of the width per step.
        // With a width of 480, the points are 384, 324, 264, 204 and 144, and the release is at
        // 144: half the width in 50 ms.
        float x = flow.getWidth() * 0.8f;
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int i = 1; i <= 4; i++) {
            flow.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * flow.getWidth() / 8f, 50, 0));
        }
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - flow.getWidth() / 2f, 50, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        flow.computeScroll(); // the frames the scroll draws
        flow.computeScroll();
        assertEquals(2, flow.getSelectedItemPosition());
        CircleFlowIndicator dots = (CircleFlowIndicator) dialog.findViewById(R.id.bottom_indicator);
        // currentPosition is read by reflection, so renaming that field breaks this check.
        assertEquals(2, (int) ReflectionHelpers.getField(dots, "currentPosition"));

        // a reply's images asked for while another reply's are still coming, the answers held and
        // given in reverse: the late answer for the first reply does not replace the shown one's
        List<Runnable> held = new ArrayList<>();
        // The static ioPool is replaced by an executor whose execute only records the task.
        // Nothing handed to it runs until the test runs it, and the pool's own thread is never
        // used.
        ReflectionHelpers.setStaticField(ThreadUtils.class, "ioPool", new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable task) {
                held.add(task);
            }
        });
        // Reply two is requested first, so its task is held.get(0) and reply one's is held.get(1).
        // This holds only if each call hands exactly one task to ioPool.
        PageTests.pageCall(PageTests.webView(page), "viewTagImgDetail(" + two.id + ",0)");
        PageTests.pageCall(PageTests.webView(page), "viewTagImgDetail(" + one.id + ",0)");
        PageTests.normalServer();
        held.get(1).run();
        // One's answer runs first, and two's (the earlier request) runs last.
        held.get(0).run();
        ShadowLooper.idleMainLooper();
        // One image means reply one's images are shown; two would mean the late answer had
        // replaced them.
        assertEquals(1, flow.getAdapter().getCount());
    }
}
