/*
 * Checks that the post page's floor sort and poster-only switches, and the forum's type picker,
 * reload the web page with the matching query parameter and the matching content. Order is judged
 * by the positions of two texts in the HTML: the first post "Say hello" and a reply added by the
 * test. The forum's type list must reach the native popup from the page before the title is
 * tapped.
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

/** PosterDetailPage's sort and poster-only filters, ForumDetailPage's type filter: the page reloads with them. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    @Test
    public void posterFloorsAndForumTypes() throws Exception {
        Store store = Backend.started();
        // The added floor comes from someone other than the poster, so the poster-only switch must
        // hide it.
        PageTests.reply(store, 7001, 2, "A floor by someone else");
        PosterDetailPage poster = Robolectric.buildActivity(PosterDetailPage.class, new Intent().putExtra("posterId", 7001L)
                .putExtra("posterTitle", "Welcome to the forum").putExtra("posterType", 3).putExtra("posterGameId", 1001)).setup().get();
        BaseWebView web = PageTests.webView(poster);
        String html = PageTests.html(web);
        // By default the first post comes before the newer floor.
        assertTrue(html.indexOf("Say hello") < html.indexOf("A floor by someone else"));

        poster.findViewById(R.id.second_mixed_btn).performClick();
        View more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Sorting newest first gives floorDesc=1 and puts the reply ahead of the first post.
        more.findViewById(R.id.sort_radio).performClick();
        assertThat(shadowOf(web).getLastLoadedUrl(), containsString("floorDesc=1"));
        html = PageTests.html(web);
        assertTrue(html.indexOf("Say hello") > html.indexOf("A floor by someone else"));
        // host_radio toggles: the first tap gives onlyQuestioner=1, the second onlyQuestioner=0.
        more.findViewById(R.id.host_radio).performClick();
        assertThat(shadowOf(web).getLastLoadedUrl(), containsString("onlyQuestioner=1"));
        assertFalse(PageTests.html(web).contains("A floor by someone else"));
        more.findViewById(R.id.host_radio).performClick();
        assertThat(shadowOf(web).getLastLoadedUrl(), containsString("onlyQuestioner=0"));
        assertTrue(PageTests.html(web).contains("A floor by someone else"));

        ForumDetailPage forum = Robolectric.buildActivity(ForumDetailPage.class, new Intent().putExtra("forumId", 2001).putExtra("gameId", 1001))
                .setup().get();
        web = PageTests.webView(forum);
        // Runs the page's link that passes its type list to the app; without it the popup's grid
        // has no entries.
        assertEquals(200, PageTests.pageCall(web, "setPopupTypeList(").getInt("code"));
        forum.getTitleView().performClick();
        View types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The grid's cells are tagged with type ids; tag 4 is the one the title then names
        // "Debate".
        types.findViewById(R.id.menu_grid).findViewWithTag(4).performClick();
        assertEquals("Debate", forum.getTitleView().getText().toString());
        assertThat(shadowOf(web).getLastLoadedUrl(), containsString("type=4"));
        html = PageTests.html(web);
        // Only posts of type 4 remain: the debate post is listed and the welcome post is not.
        assertTrue(html.contains("Tank or mage first?"));
        assertFalse(html.contains("Welcome to the forum"));
    }
}
