/*
 * Tests the guide page's like and favourite bar against the backend store. Counts and selected
 * states come from the store when a page loads. A like stores a vote and animates the count, a
 * like from a page opened before it is refused, and a favourite is stored and later removed.
 * openGuide builds a fresh page each time, so each page shows the store as it stands at that
 * moment.
 */
package cn.velnebex.aider.dotalegend.page.section;

import static cn.velnebex.aider.dotalegend.page.PageTests.find;
import static cn.velnebex.aider.dotalegend.page.PageTests.lastToast;
import static cn.velnebex.aider.dotalegend.page.PageTests.lastUrl;
import static cn.velnebex.aider.dotalegend.page.PageTests.pageCall;
import static cn.velnebex.aider.dotalegend.page.PageTests.text;
import static cn.velnebex.aider.dotalegend.page.PageTests.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import backend.Store;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.GuideDetailPage;
import cn.velnebex.aider.dotalegend.page.PageTests;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppraiseSectionTest {

    /**
     * A guide's detail page, its bottom bar set by the page's own on-load calls, after the reload with the user's uid
     * that the page makes for a logged-in user. The bar rests on the appraise section.
     */
    private static AppraiseSection openGuide() throws Exception {
        GuideDetailPage page = Robolectric.buildActivity(GuideDetailPage.class, new Intent().putExtra("newsId", 5002L)).setup().get();
        BaseWebView web = webViews(page).get(0);
        // The reload appends the uid from getLoginUid's answer to the page's URL, which already
        // carries a query, hence "&". The two calls that set vote and favourite state come after
        // the reload.
        web.loadUrl(lastUrl(web) + "&uid=" + pageCall(web, "getLoginUid(").getInt("result"));
        pageCall(web, "setIssueVoteInfo(");
        pageCall(web, "setFavoriteInfo(");
        // find locates the page's AppraiseSection; isShown then checks that it and all its parents
        // are visible.
        AppraiseSection bar = find(page, AppraiseSection.class);
        assertTrue(bar.isShown());
        return bar;
    }

    @Test
    public void likeOnceThenFavouriteAndUnfavourite() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        // another user likes the guide and keeps it: counted, but not this user's
        Store.Vote othersVote = new Store.Vote();
        othersVote.uid = 2;
        othersVote.issueId = 5002;
        othersVote.vote = 1;
        store.votes.add(othersVote);
        Store.Collect othersCollect = new Store.Collect();
        othersCollect.uid = 2;
        othersCollect.issueId = 5002;
        othersCollect.collectId = store.nextId();
        store.collects.add(othersCollect);

        AppraiseSection bar = openGuide();
        // Opened now and kept, so a like can later be sent from a page that has not seen this
        // user's like.
        AppraiseSection openedBefore = openGuide();
        TextView count = (TextView) bar.findViewById(R.id.praise_numtxt);
        assertEquals("1", count.getText().toString());
        View favourite = bar.findViewById(R.id.favorite_btn);
        assertFalse(favourite.isSelected());
        assertFalse(bar.findViewById(R.id.praise_btn).isSelected());
        // Records every text the count takes after the click, to check the order of "+1" and the
        // new count.
        final List<String> shown = new ArrayList<String>();
        count.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable e) {
                shown.add(e.toString());
            }

            public void beforeTextChanged(CharSequence c, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence c, int start, int before, int count) {
            }
        });
        bar.findViewById(R.id.praise_btn).performClick();
        Backend.await(() -> shown.contains("2"));
        assertEquals(Arrays.asList("+1", "2"), shown); // +1 while the button pops, then the new count
        assertEquals(text(R.string.game_vote_success), lastToast());
        // Index 1, because index 0 holds the other user's vote.
        Store.Vote vote = store.votes.get(1);
        assertEquals(0, vote.issueType);
        assertEquals(5002, vote.issueId);
        assertEquals(1, vote.vote);
        assertEquals(1, vote.uid);

        // a page opened before the like does not know of it: the server refuses the second one (4000040)
        openedBefore.findViewById(R.id.praise_btn).performClick();
        Backend.await(() -> text(R.string.game_vote_fail).equals(lastToast()));
        // Still two votes: the refused like stored nothing.
        assertEquals(2, store.votes.size());
        // a page opened after it shows it
        assertTrue(openGuide().findViewById(R.id.praise_btn).isSelected());

        // favourite is the button on the first page, not on the page opened after the like.
        favourite.performClick();
        Backend.await(() -> favourite.isSelected());
        assertEquals(text(R.string.game_collect_success), lastToast());
        // Index 1 again, after the other user's collect.
        Store.Collect collect = store.collects.get(1);
        assertEquals(0, collect.issueType);
        assertEquals(5002, collect.issueId);
        assertEquals(1, collect.uid);

        // the guide opened again shows the kept favourite, and removes it
        View kept = openGuide().findViewById(R.id.favorite_btn);
        assertTrue(kept.isSelected());
        kept.performClick();
        Backend.await(() -> !kept.isSelected());
        assertEquals(text(R.string.remove_favorite_success), lastToast());
        // Equality with a list holding only the other user's collect shows that this user's row,
        // and only that row, was removed.
        assertEquals(Arrays.asList(othersCollect), store.collects);
    }
}
