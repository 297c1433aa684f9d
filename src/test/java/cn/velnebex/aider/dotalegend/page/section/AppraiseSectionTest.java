package cn.velnebex.aider.dotalegend.page.section;

import static cn.velnebex.aider.dotalegend.page.PageTests.call;
import static cn.velnebex.aider.dotalegend.page.PageTests.find;
import static cn.velnebex.aider.dotalegend.page.PageTests.lastToast;
import static cn.velnebex.aider.dotalegend.page.PageTests.text;
import static cn.velnebex.aider.dotalegend.page.PageTests.webViews;
import static org.junit.Assert.assertEquals;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppraiseSectionTest {

    /** A guide's detail page with its bottom bar as the page's on-load calls set it (3 likes, not a favourite). */
    private static AppraiseSection openGuide() throws Exception {
        GuideDetailPage page = Robolectric.buildActivity(GuideDetailPage.class, new Intent().putExtra("newsId", 5002L)).setup().get();
        call(webViews(page).get(0), "setIssueVoteInfo", 3, 0, 0);
        call(webViews(page).get(0), "setFavoriteInfo", 0, 0);
        return find(page, AppraiseSection.class);
    }

    @Test
    public void likeOnceThenFavouriteAndUnfavourite() throws Exception {
        Store store = PageTests.startedAndLoggedIn();
        AppraiseSection bar = openGuide();
        TextView count = (TextView) bar.findViewById(R.id.praise_numtxt);
        assertEquals("3", count.getText().toString());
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
        Backend.await(() -> shown.contains("4"));
        assertEquals(Arrays.asList("+1", "4"), shown); // +1 while the button pops, then the new count
        assertEquals(text(R.string.game_vote_success), lastToast());
        Store.Vote vote = store.votes.get(0);
        assertEquals(0, vote.issueType);
        assertEquals(5002, vote.issueId);
        assertEquals(1, vote.vote);
        assertEquals(1, vote.uid);

        // a new page does not know of the like: the server refuses the second one (4000040)
        openGuide().findViewById(R.id.praise_btn).performClick();
        Backend.await(() -> text(R.string.game_vote_fail).equals(lastToast()));
        assertEquals(1, store.votes.size());

        View favourite = bar.findViewById(R.id.favorite_btn);
        favourite.performClick();
        Backend.await(() -> favourite.isSelected());
        assertEquals(text(R.string.game_collect_success), lastToast());
        Store.Collect collect = store.collects.get(0);
        assertEquals(0, collect.issueType);
        assertEquals(5002, collect.issueId);
        assertEquals(1, collect.uid);
        favourite.performClick();
        Backend.await(() -> !favourite.isSelected());
        assertEquals(text(R.string.remove_favorite_success), lastToast());
        assertTrue(store.collects.isEmpty());
    }
}
