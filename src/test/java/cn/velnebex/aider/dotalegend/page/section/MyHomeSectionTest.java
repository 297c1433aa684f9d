/*
 * Drives the home tab of IndexPage as a logged-in user. It stores unread counts in preferences and
 * sends the two local arrival broadcasts, then checks that the nickname and all four red dots
 * show. Each button is then tapped through open, which clicks, drains the main looper and asserts
 * the class of the activity that was started. For the comment and poster hubs the started intent
 * is built and set up, and afterwards the dot must be gone and the stored count zero; the notice
 * and vote buttons open WebAppPage with fixed extras and hide their dots straight away.
 */
package cn.velnebex.aider.dotalegend.page.section;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.CommentHubPage;
import cn.velnebex.aider.dotalegend.page.IndexPage;
import cn.velnebex.aider.dotalegend.page.MyCollectPage;
import cn.velnebex.aider.dotalegend.page.PageTests;
import cn.velnebex.aider.dotalegend.page.PosterHubPage;
import cn.velnebex.aider.dotalegend.page.WebAppPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyHomeSectionTest {
    /**
     * The activity under test, set at the start of the test; open and dot read from it, so they
     * only work after it is built.
     */
    private IndexPage index;

    // Taps the button and returns the page it started.
    private Intent open(int buttonId, Class<?> page) {
        index.findViewById(buttonId).performClick();
        // Runs the work the click posted to the main looper; without this the started intent can
        // still be missing and the next line would get null.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(index).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Returns the raw visibility constant, compared below with View.VISIBLE or View.GONE.
     */
    private int dot(int id) {
        return index.findViewById(id).getVisibility();
    }

    @Test
    public void opensTheUsersPagesAndClearsEachRedDotWhenRead() throws Exception {
        PageTests.startedAndLoggedIn();
        // commit writes synchronously, so the page built on the next line sees both counts on its
        // first read.
        MainApp.getInstance().getPreferences().edit().putInt("pref_unread_poster_count", 2)
                .putInt("pref_unread_comment_count", 1).commit();
        // Tab extra 4 selects the tab whose views all the lookups below read.
        index = Robolectric.buildActivity(IndexPage.class, new Intent().putExtra("index_tab_idx", 4)).setup().get();
        // The msg and praise dots have no stored count and light only from these broadcasts;
        // LocalBroadcastManager delivers through the main looper, hence the idle below.
        LocalBroadcastManager.getInstance(index).sendBroadcast(new Intent("local.NEW_CUSTOM_ARRIVAL_ACTION"));
        LocalBroadcastManager.getInstance(index).sendBroadcast(new Intent("local.NEW_PRAISE_ARRIVAL_ACTION"));
        ShadowLooper.idleMainLooper();
        assertEquals("Editor", ((TextView) index.findViewById(R.id.nickname_text)).getText().toString());
        assertEquals(View.VISIBLE, dot(R.id.poster_redot));
        assertEquals(View.VISIBLE, dot(R.id.comment_redot));
        assertEquals(View.VISIBLE, dot(R.id.msg_redot));
        assertEquals(View.VISIBLE, dot(R.id.praise_redot));

        // The favourite button has no dot, so only the page it opens is checked.
        open(R.id.favorite_btn, MyCollectPage.class);

        // The started hub is actually built and set up here, and the two assertions after it show
        // the count and the dot are cleared once that page runs, not by the tap alone.
        Robolectric.buildActivity(CommentHubPage.class, open(R.id.comment_btn, CommentHubPage.class)).setup();
        assertEquals(View.GONE, dot(R.id.comment_redot));
        assertEquals(0, MainApp.getInstance().getPreferences().getInt("pref_unread_comment_count", 0));
        Robolectric.buildActivity(PosterHubPage.class, open(R.id.poster_btn, PosterHubPage.class)).setup();
        assertEquals(View.GONE, dot(R.id.poster_redot));
        assertEquals(0, MainApp.getInstance().getPreferences().getInt("pref_unread_poster_count", 0));

        // The web pages are never built, yet their dots must be GONE right after the tap.
        Intent notices = open(R.id.msg_btn, WebAppPage.class);
        assertEquals("my-notice", notices.getStringExtra("flexible_url"));
        assertEquals(index.getString(R.string.page_title_msg), notices.getStringExtra("title"));
        assertEquals(View.GONE, dot(R.id.msg_redot));
        Intent votes = open(R.id.praise_btn, WebAppPage.class);
        assertEquals("my-votes", votes.getStringExtra("flexible_url"));
        assertEquals(index.getString(R.string.page_title_praise), votes.getStringExtra("title"));
        assertEquals(View.GONE, dot(R.id.praise_redot));
    }
}
