/*
 * Tests the comment and reply bars on the news, video and forum reply pages. Logged out, the
 * pages' comment calls show a sign-in dialog and the bar stays hidden. Logged in, sent text is
 * stored in the backend with the page's issue type and id. The page's registered callback is then
 * called with the comment through a javascript: URL.
 */
package cn.velnebex.aider.dotalegend.page.section;

import static cn.velnebex.aider.dotalegend.page.PageTests.call;
import static cn.velnebex.aider.dotalegend.page.PageTests.dialogText;
import static cn.velnebex.aider.dotalegend.page.PageTests.fetch;
import static cn.velnebex.aider.dotalegend.page.PageTests.find;
import static cn.velnebex.aider.dotalegend.page.PageTests.lastToast;
import static cn.velnebex.aider.dotalegend.page.PageTests.lastUrl;
import static cn.velnebex.aider.dotalegend.page.PageTests.text;
import static cn.velnebex.aider.dotalegend.page.PageTests.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.NewsCommentPage;
import cn.velnebex.aider.dotalegend.page.PageTests;
import cn.velnebex.aider.dotalegend.page.PageTests.Fn;
import cn.velnebex.aider.dotalegend.page.ReplyCommentPage;
import cn.velnebex.aider.dotalegend.page.VideoCommentPage;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The server runs on between the tests: the logged-out steps come first, in the news test.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class CommentSectionTest {

    /** Writes in the section's box (after what is there) and taps send. */
    private static void send(InputSection section, String text) {
        ((EditText) section.findViewById(R.id.comment_edit)).append(text);
        // The text is appended, not set, so text left from a refused send stays in the box and
        // goes out with the next send.
        section.findViewById(R.id.send_btn).performClick();
    }

    /** The newest stored comment once there are n, and the page's callback fn called with it. */
    private static Store.Comment stored(Store store, int n, BaseWebView wv, String callback) throws Exception {
        // Waits for the n-th comment, then for the web view to load the callback URL built from
        // callback, the content, 1 and "Editor"; the URL must end with the comment's id in quotes.
        // For example, with callback "1, 1" and content "x", the URL starts
        // javascript:HostApp.callback(1, 1 ,"x",1,"Editor",.
        Backend.await(() -> store.comments.size() == n);
        Store.Comment c = store.comments.get(n - 1);
        Backend.await(() -> lastUrl(wv).startsWith("javascript:HostApp.callback(" + callback + " ,\"" + c.content + "\",1,\"Editor\","));
        assertTrue(lastUrl(wv).endsWith(",\"" + c.commentId + "\");"));
        // Every comment stored here must come from uid 1.
        assertEquals(1, c.uid);
        return c;
    }

    @Test
    public void newsCommentAndReplyAreStoredAndHandedToThePage() throws Exception {
        Store store = Backend.started();
        NewsCommentPage page = Robolectric.buildActivity(NewsCommentPage.class, new Intent().putExtra("newsId", 5001L)).setup().get();
        BaseWebView wv = webViews(page).get(0);
        CommentSection section = find(page, CommentSection.class);
        // Registers Fn(1) as the success listener, so comments sent later are handed back to
        // callback 1.
        call(wv, "setOnCommentSuccessListener", new Fn(1)); // the page's on-load call

        // Logged out, commentNow only shows the sign-in dialog and the bar stays hidden.
        call(wv, "commentNow");
        assertEquals(text(R.string.state_not_login), dialogText(R.id.content_text));
        assertFalse(section.isShown());
        // a video comment's reply link asks to sign in too (that page sets no dialog callback)
        VideoCommentPage video = Robolectric.buildActivity(VideoCommentPage.class, new Intent().putExtra("videoId", 3001L)).setup().get();
        // The bridge still answers 200, even though it only asks the user to sign in.
        assertEquals(200, call(webViews(video).get(0), "replyVideoComment", 3001, 1, 1, "Editor", new Fn(1)).getInt("code"));
        assertEquals(text(R.string.state_not_login), dialogText(R.id.content_text));
        // Dismissed so this dialog is no longer showing during the later steps.
        ShadowDialog.getLatestDialog().dismiss();

        PageTests.logIn();
        call(wv, "commentNow");
        assertTrue(section.isShown());
        section.findViewById(R.id.close_image).performClick(); // closing hides the bar again
        assertFalse(section.isShown());
        call(wv, "commentNow");
        assertTrue(section.isShown());
        // " abc " is refused with the too-short toast. Because send appends, the text stays in the
        // box, and the stored content below starts with it.
        send(section, " abc ");
        assertEquals(text(R.string.comment_not_enough), lastToast());
        send(section, "Two new heroes!");
        Store.Comment c = stored(store, 1, wv, "1, 1");
        assertEquals(0, c.issueType);
        assertEquals(5001, c.issueId);
        assertEquals(" abc Two new heroes!", c.content);
        // A stored comment closes the bar.
        assertFalse(section.isShown());
        assertTrue(fetch("http://127.0.0.1:18231/page/guide-comment?newsId=5001").contains(c.content));

        // Fn(2) is this reply's callback, so its callback URL begins with 2.
        call(wv, "replyNewsComment", 5001, c.commentId, 1, "Editor", new Fn(2));
        ReplyOtherSection reply = find(page, ReplyOtherSection.class);
        assertTrue(reply.isShown());
        send(reply, "Agreed, see you there");
        Store.Comment r = stored(store, 2, wv, "2, 0");
        assertEquals("Agreed, see you there", r.content);
        // The reply points at the comment it answers and at that comment's author, uid 1.
        assertEquals(c.commentId, r.parentCommentId);
        assertEquals(1, r.parentUserId);
        assertEquals(5001, r.issueId);
    }

    @Test
    public void videoAndForumCommentsAndRepliesAreStored() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        // Counting from n keeps the indices right whatever comments the store already holds.
        int n = store.comments.size(); // the server runs on from the other test
        VideoCommentPage video = Robolectric.buildActivity(VideoCommentPage.class, new Intent().putExtra("videoId", 3001L)).setup().get();
        BaseWebView vw = webViews(video).get(0);
        call(vw, "commentNow");
        send(find(video, CommentSection.class), "Nice tank moves");
        Backend.await(() -> store.comments.size() == n + 1);
        // issueType is 6 for video comments, against 0 for news and 1 for the forum post below.
        assertEquals(6, store.comments.get(n).issueType);
        assertEquals(3001, store.comments.get(n).issueId);

        Intent floor = new Intent().putExtra("posterId", 7001L).putExtra("primaryId", 7001L);
        ReplyCommentPage forum = Robolectric.buildActivity(ReplyCommentPage.class, floor).setup().get();
        BaseWebView fw = webViews(forum).get(0);
        PageTests.pageCall(fw, "commentReposter("); // the page's comment link; the post page, with no comment box, offers none
        assertFalse(fetch("http://127.0.0.1:18231/page/poster-detail?posterId=7001").contains("commentReposter"));
        send(find(forum, CommentSection.class), "Hello from a tank main");
        // n + 2, because the video comment was n + 1.
        Store.Comment c = stored(store, n + 2, fw, "1, 0");
        assertEquals(1, c.issueType);
        assertEquals(7001, c.issueId);
        // Answers comment c on post 7001, so the stored reply's parentCommentId is c's id.
        call(fw, "replyReposterComment", 7001, 7001, c.commentId, 1, "Editor", new Fn(2));
        send(find(forum, ReplyOtherSection.class), "Welcome, tank main");
        Store.Comment r = stored(store, n + 3, fw, "2, 0");
        assertEquals(c.commentId, r.parentCommentId);
        assertEquals(7001, r.issueId);
        assertTrue(fetch("http://127.0.0.1:18231/page/reply-comment?posterId=7001&primaryId=7001").contains(r.content));
    }
}
