/*
 * Drives the bridge methods that a WebAppPage exposes by name. PageTests.call sends each call
 * through the page's web view and returns the JSON answer, which holds a code and a result. Each
 * test starts from a freshly set up tools page, and Robolectric shadows are then read for started
 * activities, dialogs and toasts. One test walks a table of navigation calls and compares the
 * intents they start. The others cover dialogs and their JavaScript callbacks, device and login
 * queries, and error answers with code 500.
 */
package cn.velnebex.aider.dotalegend.webview.bridge;

import static cn.velnebex.aider.dotalegend.page.PageTests.call;
import static cn.velnebex.aider.dotalegend.page.PageTests.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.AccountInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.SubCatePojo;
import cn.velnebex.aider.dotalegend.page.DebatePage;
import cn.velnebex.aider.dotalegend.page.ForumDetailPage;
import cn.velnebex.aider.dotalegend.page.GuideDetailPage;
import cn.velnebex.aider.dotalegend.page.GuideListPage;
import cn.velnebex.aider.dotalegend.page.GuideSubCatePage;
import cn.velnebex.aider.dotalegend.page.NewsCommentPage;
import cn.velnebex.aider.dotalegend.page.PageTests.Fn;
import cn.velnebex.aider.dotalegend.page.PostEditPage;
import cn.velnebex.aider.dotalegend.page.PosterDetailPage;
import cn.velnebex.aider.dotalegend.page.ReplyCommentPage;
import cn.velnebex.aider.dotalegend.page.SuggestPage;
import cn.velnebex.aider.dotalegend.page.VideoCommentPage;
import cn.velnebex.aider.dotalegend.page.VideoDetailPage;
import cn.velnebex.aider.dotalegend.page.VideoDisplayPage;
import cn.velnebex.aider.dotalegend.page.WebAppPage;
import cn.velnebex.aider.dotalegend.util.ImageLoader;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 28: HostApp.<name>(...) from a page, through BrowserChromeClient.onJsPrompt and JsHelper. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeApiTest {
    /**
     * Every expected page URL in these tests is built on this address.
     */
    private static final String HOST = "http://127.0.0.1:18231";

    private Activity page;
    private BaseWebView webView;

    /**
     * The page gets its title and flexible_url extras and is built through setup, so it has loaded
     * its tools page before each test runs.
     */
    @Before
    public void openPage() throws Exception {
        Backend.started();
        page = open(new Intent(MainApp.getInstance(), WebAppPage.class).putExtra("title", "Tools")
                .putExtra("flexible_url", HOST + "/page/tool-list"));
        webView = webView(page);
    }

    /**
     * Always builds a WebAppPage, whatever component the intent names, so only the intent's extras
     * matter.
     */
    static Activity open(Intent intent) {
        return Robolectric.buildActivity(WebAppPage.class, intent).setup().get();
    }

    /**
     * Fails, with the whole answer as the message, unless code is 200. It returns the result
     * field, so callers compare plain values such as Integer or Boolean.
     */
    private Object result(String name, Object... args) throws Exception {
        JSONObject answer = call(webView, name, args);
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        return answer.get("result");
    }

    /**
     * Pops the next activity start recorded on the application. It gives null when none is left,
     * which the tests use to prove that a call opened nothing.
     */
    private static Intent nextStarted() {
        return shadowOf(MainApp.getInstance()).getNextStartedActivity();
    }

    @Test
    public void navigationOpensThePageWithItsExtras() throws Exception {
        // Keys without quotes and strings in single quotes are accepted by the lenient org.json
        // parser.
        JSONObject cate = new JSONObject("{cateId:3,cateName:'Heroes',subCateIds:[31,32],subCateNames:['Tank','Mage']}");
        // Each row holds the bridge method, its arguments, and the page class expected to start
        // (null for a view intent). The last entry is the expected extras as a sorted map string,
        // or the data URI, or null where the extras are checked by hand. For example,
        // go2DebatePage with game id -1 leaves posterGameId out, while 1001 adds it.
        // go2ForumDetailPage with one argument falls back to the app's current game id.
        Object[][] table = {
                {"go2WebAppPage", new Object[]{HOST + "/page/about-us", "About"}, WebAppPage.class,
                        "{flexible_url=" + HOST + "/page/about-us, is_free_url=true, title=About}"},
                {"go2ReplyCommentPage", new Object[]{7001, 5}, ReplyCommentPage.class, "{posterId=7001, primaryId=5}"},
                {"go2VideoDetailPage", new Object[]{3001, HOST + "/video/3001.html", "Clip"}, VideoDetailPage.class,
                        "{videoId=3001, videoTitle=Clip, video_src=" + HOST + "/video/3001.html}"},
                {"go2VideoDisplayPage", new Object[]{3002, "Clip2", "src"}, VideoDisplayPage.class, "{videoId=3002, videoTitle=Clip2, video_src=src}"},
                {"go2VideoCommentPage", new Object[]{3001}, VideoCommentPage.class, "{videoId=3001}"},
                {"go2ReqMoreGuidePage", new Object[]{}, SuggestPage.class, "{submit_type=2}"},
                {"go2ForumDetailPage", new Object[]{1001}, ForumDetailPage.class, "{forumId=1001, gameId=" + MainApp.getInstance().getGameId() + "}"},
                {"go2ForumDetailPage", new Object[]{1002, 1001}, ForumDetailPage.class, "{forumId=1002, gameId=1001}"},
                {"go2GuideCatePage", new Object[]{1001, "Legend", 4}, GuideListPage.class, "{categoryId=4, gameId=1001, gameName=Legend}"},
                {"go2DebatePage", new Object[]{7002, "Debate", 2, 1001}, DebatePage.class,
                        "{posterGameId=1001, posterId=7002, posterTitle=Debate, posterType=2}"},
                {"go2DebatePage", new Object[]{7002, "Debate", 2, -1}, DebatePage.class, "{posterId=7002, posterTitle=Debate, posterType=2}"},
                {"go2PosterDetailPage", new Object[]{7001, "General", 1}, PosterDetailPage.class, "{posterId=7001, posterTitle=General, posterType=1}"},
                {"go2PosterDetailPage", new Object[]{7001, "General", 1, 1001}, PosterDetailPage.class,
                        "{posterGameId=1001, posterId=7001, posterTitle=General, posterType=1}"},
                {"go2NewsCommentPage", new Object[]{5001}, NewsCommentPage.class, "{newsId=5001}"},
                {"go2GuideDetailPage", new Object[]{1, "Guide", 5002}, GuideDetailPage.class, "{newsId=5002}"},
                {"go2GuideSubCatePage", new Object[]{cate}, GuideSubCatePage.class, null},
                {"playMediaByThirdApp", new Object[]{HOST + "/media/3001-1.mp4"}, null, HOST + "/media/3001-1.mp4"},
        };
        // Every call must start exactly one activity, and popping it keeps each row's check to its
        // own intent.
        for (Object[] row : table) {
            result((String) row[0], (Object[]) row[1]);
            Intent started = nextStarted();
            String label = row[0] + " " + row[3];
            // The playMediaByThirdApp row expects an ACTION_VIEW intent whose data string is the
            // media URL.
            if (row[2] == null) {
                assertEquals(label, Intent.ACTION_VIEW, started.getAction());
                assertEquals(label, row[3], started.getDataString());
                continue;
            }
            assertEquals(label, ((Class<?>) row[2]).getName(), started.getComponent().getClassName());
            Bundle extras = started.getExtras();
            // The sub-category row carries a parcelled SubCatePojo, so only its cateName is
            // compared.
            if (row[3] == null) {
                assertEquals("Heroes", ((SubCatePojo) extras.getParcelable("subCatePojo")).cateName);
                continue;
            }
            // A TreeMap sorts the keys, so the printed map matches the alphabetical expectations
            // whatever order the Bundle keeps. For example, go2ReplyCommentPage prints
            // {posterId=7001, primaryId=5}.
            TreeMap<String, Object> map = new TreeMap<String, Object>();
            for (String key : extras.keySet()) map.put(key, extras.get(key));
            assertEquals(label, row[3], map.toString());
        }
        // No extra activity start may be left over after the table.
        assertNull(nextStarted());

        // the web app page shows the title and loads the address it was given
        result("go2WebAppPage", HOST + "/page/about-us", "About");
        // The intent popped here comes from the go2WebAppPage call just above, so the new page is
        // built from exactly the extras the bridge set.
        Activity opened = Robolectric.buildActivity(WebAppPage.class, nextStarted()).setup().get();
        assertEquals("About", ((TextView) opened.findViewById(R.id.top_title_text)).getText().toString());
        assertEquals(HOST + "/page/about-us", shadowOf(webView(opened)).getLastLoadedUrl());

        // goBack finishes the page that made the call.
        result("goBack");
        assertTrue(page.isFinishing());
    }

    @Test
    public void dialogsAndToastsShowAndCallbacksReachThePage() throws Exception {
        result("alert", "Saved");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Saved", shadowOf((AlertDialog) alert).getMessage().toString());

        result("toast", "Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        result("toast", "Long", 1);
        assertEquals("Long", ShadowToast.getTextOfLatestToast());
        // Duration 1 is Toast.LENGTH_LONG. The earlier toast, called without a third argument,
        // keeps the default duration.
        assertEquals(1, ShadowToast.getLatestToast().getDuration());

        // A function argument is passed as Fn(3), its callback id. Pressing confirm closes the
        // dialog and loads a javascript: URL that calls HostApp.callback with that id, state 0 and
        // true.
        result("confirm", "Delete", "Delete the draft?", new Fn(3));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete the draft?", ((TextView) confirm.findViewById(R.id.content_text)).getText().toString());
        confirm.findViewById(R.id.confirm_btn).performClick();
        assertFalse(confirm.isShowing());
        assertEquals("javascript:HostApp.callback(3, 0 ,true);", shadowOf(webView).getLastLoadedUrl());

        result("confirm", "Delete", "Really?", new Fn(4));
        // Cancel answers the same way, with false in place of true.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertEquals("javascript:HostApp.callback(4, 0 ,false);", shadowOf(webView).getLastLoadedUrl());

        // a listener's callback is kept in the page (state 1) and fires on reaching the bottom
        result("setOnScrollBottomListener", 100, new Fn(5));
        // A scroll of 10 is enough here for the listener's callback to fire.
        webView.scrollTo(0, 10);
        assertEquals("javascript:HostApp.callback(5, 1 );", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deviceAndLoginInfoComeBackToThePage() throws Exception {
        MainApp app = MainApp.getInstance();
        // The shadow TelephonyManager supplies the device id that getIMEI returns.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000017");
        assertEquals("860000000000017", result("getIMEI"));
        assertEquals(app.getPreferences().getString("pref_uuid", null), result("getUUID"));
        // getOsSdk and getDeviceDpi report the emulated device's SDK level and its density, 160
        // (mdpi).
        assertEquals(35, result("getOsSdk"));
        assertEquals(160, result("getDeviceDpi"));
        // images only on wifi (the default) while on the mobile network
        assertEquals(true, result("isTrafficLimit"));
        app.setImageOnlyWifi(false);
        assertEquals(false, result("isTrafficLimit"));

        // logged out: 0, and the login check asks first and opens nothing
        assertEquals(0, result("getLoginUid"));
        assertEquals(true, result("confirmLogin"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While logged out, go2PostEditPage starts nothing.
        result("go2PostEditPage", 7001, "General", 1);
        assertNull(nextStarted());

        // Saving an account with uid 1 logs the user in for the bridge. getLoginUid then gives 1
        // and confirmLogin gives false. The edit page opens with the poster's id, title and type
        // as primary_* extras, and the id arrives as a long.
        ImageLoader.saveUserInfo(new AccountInfo(1, "s1", "editor@example.com", "Editor", "", HOST + "/img/head.png", "",
                0, 0, 0, 0, 0, 1, 0, 0, 1, 1));
        assertEquals(1, result("getLoginUid"));
        assertEquals(false, result("confirmLogin"));
        result("go2PostEditPage", 7001, "General", 1);
        Intent edit = nextStarted();
        assertEquals(PostEditPage.class.getName(), edit.getComponent().getClassName());
        assertEquals(7001L, edit.getLongExtra("primary_id", 0));
        assertEquals("General", edit.getStringExtra("primary_title"));
        assertEquals(1, edit.getIntExtra("primary_type", 0));
    }

    @Test
    public void errorsGoBackToThePageWithoutCrashing() throws Exception {
        // Each case pairs a method name with the error text the bridge answers. The cases are an
        // unknown name, a method this page refuses, a category object that lacks the sub-category
        // arrays, and toast with a boolean, which matches no overload and is reported with its
        // argument types.
        String[][] cases = {
                {"noSuchMethod", "NoSuchMethodException: noSuchMethod"},
                {"setAdId", "Exception: setAdId not support at this page"},
                {"go2GuideSubCatePage", "Exception: json parse failed, maybe format error or array length short"},
                {"toast", "NoSuchMethodException: toast[\"boolean\"]"},
        };
        // The argument lists line up with the cases by index.
        Object[][] args = {{}, {5}, {new JSONObject("{cateId:3}")}, {true}};
        for (int i = 0; i < cases.length; i++) {
            JSONObject answer = call(webView, cases[i][0], args[i]);
            assertEquals(500, answer.getInt("code"));
            assertEquals(cases[i][1], answer.getString("result"));
        }
        // The page survives every error, and the bridge still answers a normal call afterwards.
        assertFalse(page.isFinishing());
        assertEquals(35, result("getOsSdk"));
    }
}
