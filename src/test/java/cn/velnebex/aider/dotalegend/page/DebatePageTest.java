/*
 * Checks the debate page's vote flow and its reply filter against the test server. A first vote
 * through the page's own link is stored and answered with a true callback, and a second vote on
 * the same post is refused, with a false callback and nothing stored. The filter popup reloads the
 * page with a showType parameter. A vote of 0 on another post shows that values other than 1 and
 * -1 are accepted on a first vote.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import backend.Store;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebatePageTest {

    @Test
    public void oneVoteEachAndRepliesFilteredByOpinion() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        // Adds the reply whose text the filters are expected to show or hide.
        PageTests.reply(store, 7002, 1, "Mages end fights early");
        DebatePage page = Robolectric.buildActivity(DebatePage.class, new Intent().putExtra("posterId", 7002L)
                .putExtra("posterTitle", "Tank or mage first?").putExtra("posterType", 4).putExtra("posterGameId", 1001)).setup().get();
        BaseWebView web = PageTests.webView(page);
        // Kept before any vote, so the page can be reloaded by hand as the true callback would do.
        String url = shadowOf(web).getLastLoadedUrl();

        // the page's "support" link: the vote is stored and the page's callback gets true
        assertEquals(200, PageTests.pageCall(web, "reportOpinion(0,1,").getInt("code"));
        Backend.await(() -> PageTests.shown(R.string.game_vote_success));
        assertEquals(1, store.voteCount(5, 7002, 1));
        // The bridge answers through the page's HostApp.callback, with true once the vote is
        // stored.
        assertEquals("javascript:HostApp.callback(1, 1 ,true);", shadowOf(web).getLastLoadedUrl());
        // The reloaded page shows the new count, "For: 1".
        web.loadUrl(url); // what the callback does: the page reloads
        assertTrue(PageTests.html(web).contains("For: 1 "));

        // a second vote on the post is refused by the server
        PageTests.pageCall(web, "reportOpinion(0,-1,");
        Backend.await(() -> PageTests.shown(R.string.error_vote_duplicate));
        assertEquals("javascript:HostApp.callback(1, 1 ,false);", shadowOf(web).getLastLoadedUrl());
        // The refused -1 vote leaves no row, and the store still holds only the first vote.
        assertEquals(0, store.voteCount(5, 7002, -1));
        assertEquals(1, store.votes.size());

        // filters: for, against, all
        page.findViewById(R.id.second_mixed_btn).performClick();
        View filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Showing "for" replies only reloads with showType=1, and the reply added above is not
        // listed.
        filters.findViewById(R.id.positive_text).performClick();
        assertThat(shadowOf(web).getLastLoadedUrl(), containsString("showType=1"));
        assertFalse(PageTests.html(web).contains("Mages end fights early"));
        filters.findViewById(R.id.negative_text).performClick();
        assertThat(shadowOf(web).getLastLoadedUrl(), containsString("showType=0"));
        assertTrue(PageTests.html(web).contains("Mages end fights early"));
        // Tapping "against" a second time gives showType=2, which is the "all" of the comment
        // above.
        filters.findViewById(R.id.negative_text).performClick();
        assertThat(shadowOf(web).getLastLoadedUrl(), containsString("showType=2"));

        // a first vote on a post from a fresh page, of a value other than 1 or -1, is stored and shown
        DebatePage other = Robolectric.buildActivity(DebatePage.class, new Intent().putExtra("posterId", 7001L)
                .putExtra("posterType", 4).putExtra("posterGameId", 1001)).setup().get();
        // Calls the bridge directly with value 0 and a callback id of 1, since the page has no
        // link for that value.
        PageTests.call(PageTests.webView(other), "reportOpinion", 0, 0, new PageTests.Fn(1));
        // The toast is compared as text, because the earlier success toast already matched the
        // resource.
        Backend.await(() -> PageTests.text(R.string.game_vote_success).equals(PageTests.lastToast()));
        assertEquals(1, store.voteCount(5, 7001, 0));
    }
}
