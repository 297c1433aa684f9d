/*
 * Robolectric tests that open the app's pages, drive them by taps and JavaScript bridge calls, and
 * check two things: the URLs their web views loaded must equal an expected set, and the local
 * server must answer each of those URLs with an expected text. check reads the last URL of every
 * web view. look then walks the view tree and flips every ViewPager through its later tabs, so
 * tabs that load only when shown are counted too. next turns the intent that the last tap or call
 * started into a running activity.
 */
package cn.velnebex.aider.dotalegend.page;

import static cn.velnebex.aider.dotalegend.page.PageTests.call;
import static cn.velnebex.aider.dotalegend.page.PageTests.fetch;
import static cn.velnebex.aider.dotalegend.page.PageTests.lastUrl;
import static cn.velnebex.aider.dotalegend.page.PageTests.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.db.entity.PostType;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Each expected path is appended to HOST and compared as a plain string with what the web
     * views loaded. Paths must therefore match character for character, query order and unencoded
     * spaces included.
     */
    private static final String HOST = "http://127.0.0.1:18231/page/";

    /**
     * The URLs the page's web views loaded while the user looks through its tabs, each answered 200 by
     * the server with the text that follows it.
     */
    private static void check(Activity page, String... urlsAndTexts) throws Exception {
        // TreeSets make the comparison ignore order and duplicates, so a URL loaded by two web
        // views counts once.
        Set<String> loaded = new TreeSet<String>(), urls = new TreeSet<String>();
        for (BaseWebView wv : webViews(page)) if (lastUrl(wv) != null) loaded.add(lastUrl(wv));
        look(page.getWindow().getDecorView(), page, loaded);
        // The varargs come in pairs: a path at each even index, followed by its expected text. An
        // odd count throws ArrayIndexOutOfBoundsException on the last path.
        for (int i = 0; i < urlsAndTexts.length; i += 2) {
            urls.add(HOST + urlsAndTexts[i]);
            String html = fetch(HOST + urlsAndTexts[i]);
            // The message carries the whole fetched HTML, so a failure shows what the server sent.
            assertTrue(urlsAndTexts[i] + ": " + html, html.contains(urlsAndTexts[i + 1]));
        }
        // Equality fails on extra URLs as well as on missing ones, so every page a view opens must
        // be listed.
        assertEquals(urls, loaded);
    }

    /**
     * Walks the tree depth first. For a pager with an adapter it selects items 1 to count - 1
     * (item 0 is already current) and re-reads every web view of the page after each selection,
     * leaving the pager on its last item. A ViewPager is also a ViewGroup, so its children are
     * walked afterwards.
     */
    private static void look(View v, Activity page, Set<String> loaded) {
        // A pager without an adapter has no items to flip, and getAdapter().getCount() would throw
        // on it.
        if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null)
            for (int i = 1; i < ((ViewPager) v).getAdapter().getCount(); i++) {
                ((ViewPager) v).setCurrentItem(i);
                for (BaseWebView wv : webViews(page)) if (lastUrl(wv) != null) loaded.add(lastUrl(wv));
            }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) look(((ViewGroup) v).getChildAt(i), page, loaded);
    }

    /** The page the last bridge call or tap started, opened as Android opens it. */
    private static Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call to next takes the
        // oldest start not yet read. Calls must match starts one to one; if nothing was started,
        // intent is null and this line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The page is built with that same intent, so it receives the extras, and setup takes it
        // through creation to resumed and visible.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void everyPageLoadsItsExportWithItsExtrasAndTheServerAnswers() throws Exception {
        PageTests.startedAndLoggedIn();
        // the synced post types read back from the DB as a start without the server does (gaps E, PostTypeDao)
        List<PostType> types = MainApp.getInstance().getDbHelper().getPostTypeDao().getAll();
        assertEquals(5, types.size());
        for (PostType t : types)
            assertEquals(t.getTypeName(), t.getTypeName().equals("Announcement"), t.isPermit());
        Activity index = Robolectric.buildActivity(IndexPage.class).setup().get();
        for (int id : new int[] { R.id.video_bottom_radio, R.id.tool_bottom_radio, R.id.forum_bottom_radio, R.id.news_bottom_radio })
            index.findViewById(id).performClick();
        // Twelve arguments make six path–text pairs for the four sections, with news and forum
        // contributing two URLs each.
        check(index, "latest-news-list", "Season 7 begins", "news-category?loadLocal=1", "Heroes", "video-list", "Tank basics",
                "tool-list", "Hero Calculator", "recommend-forum?flag=1", "Legend Arena", "other-game-forum?flag=1", "Tower Tactics");

        // the pages the index's news page opens through the bridge
        BaseWebView news = webViews(index).get(0);
        // The arguments 1001, "Legend Arena" and 111 become gameId, gameName and categoryId, in
        // that order.
        call(news, "go2GuideCatePage", 1001, "Legend Arena", 111);
        check(next(index), "guide-list?gameId=1001&gameName=Legend Arena&categoryId=111", "Holding the front line");
        // Two sub-category ids give two guide-list URLs, one for 111 and one for 112, each with an
        // empty gameId and gameName. Both must be loaded for check to pass.
        call(news, "go2GuideSubCatePage", new JSONObject("{cateId:11,cateName:'Heroes',subCateIds:[111,112],subCateNames:['Tanks','Mages']}"));
        check(next(index), "guide-list?gameId=&gameName=&categoryId=111", "Holding the front line",
                "guide-list?gameId=&gameName=&categoryId=112", "Mana for mages");
        call(news, "go2GuideDetailPage", 5001, "Season 7 begins", 5001);
        check(next(index), "guide-detail?newsId=5001", "Season 7 begins");
        call(news, "go2NewsCommentPage", 5001);
        check(next(index), "guide-comment?newsId=5001", "write a comment");
        call(news, "go2VideoCommentPage", 3001);
        check(next(index), "video-comment?videoId=3001", "Tank basics");
        call(news, "go2ForumDetailPage", 1001, 1001);
        check(next(index), "forum?forumId=1001&gameId=1001&type=", "Welcome to the forum");
        call(news, "go2PosterDetailPage", 7001, "Welcome to the forum", 3, 1001);
        // floorDesc and onlyQuestioner are sent with no value.
        check(next(index), "poster-detail?posterId=7001&posterTitle=Welcome to the forum&posterType=3&posterGameId=1001&floorDesc=&onlyQuestioner=",
                "Say hello and share your builds.");
        call(news, "go2DebatePage", 7002, "Tank or mage first?", 4, 1001);
        check(next(index), "debate-detail?posterId=7002&posterTitle=Tank or mage first?&posterType=4&posterGameId=1001&showType=",
                "Pick a side and tell us why.");
        call(news, "go2ReplyCommentPage", 7001, 7001);
        check(next(index), "reply-comment?posterId=7001&primaryId=7001", "Say hello and share your builds.");

        // my home's pages, logged in
        index.findViewById(R.id.myhome_bottom_radio).performClick();
        index.findViewById(R.id.favorite_btn).performClick();
        check(next(index), "mycollect", "<title>mycollect</title>");
        index.findViewById(R.id.comment_btn).performClick();
        check(next(index), "others-comment", "<title>others-comment</title>", "my-comment", "<title>my-comment</title>");
        index.findViewById(R.id.poster_btn).performClick();
        check(next(index), "others-reply", "<title>others-reply</title>", "my-reply", "<title>my-reply</title>",
                "my-poster", "<title>my-poster</title>");
        index.findViewById(R.id.msg_btn).performClick();
        check(next(index), "my-notice", "Winter event");

        // settings' pages
        Activity setting = Robolectric.buildActivity(SettingPage.class).setup().get();
        setting.findViewById(R.id.guide_txt).performClick();
        check(next(setting), "float-guide", "Heroes");
        setting.findViewById(R.id.about_us_txt).performClick();
        check(next(setting), "about-us", "companion");
        setting.findViewById(R.id.relate_product_text).performClick();
        check(next(setting), "other-apps", "Tower Tactics");
    }

    @Test
    public void settingsFloatGuideOpensATappedCategoryAsAPage() throws Exception {
        Backend.started();
        Activity setting = Robolectric.buildActivity(SettingPage.class).setup().get();
        setting.findViewById(R.id.guide_txt).performClick();
        Activity guide = next(setting);
        BaseWebView web = webViews(guide).get(0);
        // Heroes: there is no float dialog here, and the page's fallback opens the category
        assertEquals(500, PageTests.pageCall(web, "showFloatSubcate(").getInt("code"));
        // The guide page starts the list itself, so next reads the starts of guide. The result is
        // the same two URLs that the index's call produced.
        PageTests.pageCall(web, "go2GuideSubCatePage(");
        check(next(guide), "guide-list?gameId=&gameName=&categoryId=111", "Holding the front line",
                "guide-list?gameId=&gameName=&categoryId=112", "Mana for mages");
    }
}
