/*
 * Exercises PostReplySection on a poster page and on a debate page against the in-memory Store
 * backend. openReply taps the resting edit box, finds the section by a depth-first search of the
 * window's views, and adds each image through the album's last cell and the picker. send types the
 * text, taps send and waits until the store holds a new post and the success message shows. The
 * poster half makes a fast server answer the second image and blanks the web view so that a reload
 * can be seen. The debate half checks that a reply is refused until an opinion is chosen and is
 * stored with that opinion.
 */
package cn.velnebex.aider.dotalegend.page.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import backend.Store;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.DebatePage;
import cn.velnebex.aider.dotalegend.page.PageTests;
import cn.velnebex.aider.dotalegend.page.PosterDetailPage;
import cn.velnebex.aider.dotalegend.ui.widget.HorizontalListView;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostReplySectionTest {

    /**
     * Depth-first search in child order that returns the first PostReplySection or null; for a
     * view that is not a ViewGroup the loop condition fails at once, so leaves fall through to
     * null.
     */
    private static PostReplySection find(View v) {
        if (v instanceof PostReplySection) {
            return (PostReplySection) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            PostReplySection s = find(((ViewGroup) v).getChildAt(i));
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /** Opens the poster page's reply bar (a tap on the resting edit box) and adds the images through its picker. */
    private static PostReplySection openReply(Activity page, Uri... images) {
        page.findViewById(R.id.comment_edit).performClick();
        // Searched from the decor view because the section can sit anywhere in the window and is
        // found by type, not by id.
        PostReplySection reply = find(page.getWindow().getDecorView());
        reply.findViewById(R.id.add_pic_image).performClick();
        HorizontalListView album = (HorizontalListView) reply.findViewById(R.id.album_list);
        for (Uri uri : images) {
            ListAdapter cells = album.getAdapter();
            // The count is read again after each pick, so every pass clicks the current last cell;
            // with no images added yet that is cell 0.
            int add = cells.getCount() - 1;
            // performItemClick needs a cell view, so one is built through getView with no view to
            // reuse; position and id are both the index.
            album.performItemClick(cells.getView(add, null, album), add, add);
            PageTests.pick(page, uri);
        }
        return reply;
    }

    private static Store.Post send(Store store, PostReplySection reply, String text) throws Exception {
        // The reply is fetched later at this old size, which relies on the store appending new
        // posts at the end.
        int posts = store.posts.size();
        ((EditText) reply.findViewById(R.id.comment_edit)).setText(text);
        reply.findViewById(R.id.send_btn).performClick();
        // Waiting for both the stored post and the success message means the assertions that
        // follow see the finished reply, not a half-sent one.
        Backend.await(() -> store.posts.size() > posts && PageTests.shown(R.string.pic_edit_post_success));
        return store.posts.get(posts);
    }

    @Test
    public void repliesWithImagesOnPosterAndDebatePages() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        Intent intent = new Intent().putExtra("posterId", 7001L).putExtra("posterTitle", "Welcome to the forum")
                .putExtra("posterType", 3).putExtra("posterGameId", 1001);
        PosterDetailPage poster = Robolectric.buildActivity(PosterDetailPage.class, intent).setup().get();
        BaseWebView web = PageTests.webView(poster);
        // Kept so the test can later prove the page loaded the same address again after the reply.
        String url = shadowOf(web).getLastLoadedUrl();
        Uri second = PageTests.image("r2", "jpg");
        PostReplySection reply = openReply(poster, PageTests.image("r1", "png"), second);

        // a fast server must not make the reply go without its second image
        PageTests.fastServer(second, "jpg");
        // After this blank load, getLastLoadedUrl equals the saved address again only if sending
        // the reply reloads the page.
        web.loadUrl("about:blank");
        Store.Post stored = send(store, reply, "Hello from the reply bar");
        // Restored before any assertion can throw, so the debate half runs against the normal
        // server.
        PageTests.normalServer();
        assertEquals(7001, stored.primaryId);
        assertEquals("Hello from the reply bar", stored.content);
        assertEquals(2, stored.images.size());
        // The second image's upload record, looked up by its imgId, must carry uid 1.
        assertEquals(1, store.upload(stored.images.get(1).imgId).uid);
        // No partial-upload message may have shown, even though the server answered the second
        // image fast.
        assertFalse(PageTests.shown(R.string.pic_upload_part));
        // the poster page reloads and shows the reply
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(true, PageTests.html(web).contains("Hello from the reply bar"));

        // a debate reply needs an opinion
        intent = new Intent().putExtra("posterId", 7002L).putExtra("posterTitle", "Tank or mage first?").putExtra("posterType", 4)
                .putExtra("posterGameId", 1001);
        DebatePage debate = Robolectric.buildActivity(DebatePage.class, intent).setup().get();
        reply = openReply(debate, PageTests.image("d1", "png"));
        ((EditText) reply.findViewById(R.id.comment_edit)).setText("Tanks hold the line");
        reply.findViewById(R.id.send_btn).performClick();
        // Without an opinion, tapping send only shows this message; send is then called again
        // after the negative radio is chosen.
        assertEquals(true, PageTests.shown(R.string.edit_post_select_opinion));
        reply.findViewById(R.id.negative_radio).performClick();
        stored = send(store, reply, "Tanks hold the line");
        assertEquals(7002, stored.primaryId);
        // The negative radio is stored as opinion 0.
        assertEquals(0, stored.opinion);
        assertEquals(1, stored.images.size());
        assertEquals(true, PageTests.html(PageTests.webView(debate)).contains("Tanks hold the line"));
    }
}
