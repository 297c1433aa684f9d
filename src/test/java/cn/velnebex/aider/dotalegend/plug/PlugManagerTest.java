/*
 * Walks one plug-in through its whole life from the tool web page. The test reads the page's own
 * launchPlugZone arguments out of its HTML, calls the bridge with them, confirms the dialog and
 * runs the DownloadService the app started, then checks the installed row, the apk copy and the
 * running plug. The JVM cannot load the plug-in's dex, so the real zone closes with a toast; the
 * test then uses the local Zone class to run PlugActivity's lifecycle and reads PluginLoader's
 * private refCount by reflection. A second version then upgrades, and stop, uninstall and two
 * direct installPlugin calls end the test. State passes through the app instance, the webView
 * field and the shadow queues of started services and activities, which are consumed in order.
 */
package cn.velnebex.aider.dotalegend.plug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.ralnodor.iplug.IBaseZone;
import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.db.account.PlugInstalledDao;
import cn.velnebex.aider.dotalegend.io.db.entity.ItemDraft;
import cn.velnebex.aider.dotalegend.page.PageTests;
import cn.velnebex.aider.dotalegend.page.WebAppPage;
import cn.velnebex.aider.dotalegend.service.DownloadService;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 29: a plug-in launched from the tool page: asked, downloaded, installed, loaded; upgrade, stop, uninstall. */
@RunWith(RobolectricTestRunner.class)
public class PlugManagerTest {
    /**
     * Loopback page fetched both by the web view and directly by PageTests.html to read its links.
     */
    private static final String PAGE = "http://127.0.0.1:18231/page/tool-list";

    private MainApp app;
    private BaseWebView webView;

    /**
     * Reads the whole response so the downloaded apk can be compared byte for byte with the
     * installed copy.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Only checks that the bridge answered code 200; where the result itself matters, the test
     * calls PageTests.call directly.
     */
    private void call(String name, Object... args) throws Exception {
        assertEquals(200, PageTests.call(webView, name, args).getInt("code"));
    }

    /** Confirms the dialog the launch shows, runs the download the system would start, and waits for the plug-in's screen. */
    private Intent confirmDownloadAndInstall(String question) throws Exception {
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(R.id.content_text)).getText().toString().contains(question));
        ask.findViewById(R.id.confirm_btn).performClick();
        Intent download;
        // Each call takes one entry off the shadow queue; if no DownloadService was started,
        // getNextStartedService eventually returns null and the loop throws.
        do download = shadowOf(app).getNextStartedService(); // the start-up's services come first
        while (!download.getComponent().getClassName().equals(DownloadService.class.getName()));
        // The download runs here, the way the system would start it; startCommand passes flags 0
        // and start id 1.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // One-element array so the lambda can keep the activity it polled, since each poll removes
        // that activity from the queue.
        Intent[] started = new Intent[1];
        Backend.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** A zone the host's own class loader can give, as the JVM cannot define the plug-in's. */
    public static class Zone implements IBaseZone {
        public Zone(Activity activity) {
        }

        public void onCreate(Bundle savedInstanceState) {
        }

        public void onStart() {
        }

        public void onRestart() {
        }

        public void onResume() {
        }

        public void onPause() {
        }

        public void onStop() {
        }

        public void onDestroy() {
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        /**
         * Reports every key as not handled.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }
    }

    @Test
    public void launchDownloadsInstallsAndLoadsThenUpgradeStopAndUninstall() throws Exception {
        Backend.started();
        app = MainApp.getInstance();
        Activity page = Robolectric.buildActivity(WebAppPage.class, new Intent(app, WebAppPage.class)
                .putExtra("title", "Tools").putExtra("flexible_url", PAGE)).setup().get();
        webView = PageTests.webView(page);
        // the arguments of the tool page's own HostApp.launchPlugZone(...) link
        String html = PageTests.html(PAGE);
        // The lazy group stops at the first ");return false", so it captures the argument list of
        // the first launch link only.
        Matcher m = Pattern.compile("HostApp\\.launchPlugZone\\((.*?)\\);return false").matcher(html);
        assertTrue(html, m.find());
        // Wrapping the captured text in brackets lets it parse as a JSON array: element 0 is the
        // plug object and element 1 the string passed back to the bridge.
        JSONArray args = new JSONArray("[" + m.group(1) + "]");
        JSONObject plug = args.getJSONObject(0);
        PlugInstalledDao dao = app.getDbHelper().getPlugInstalledDao();

        call("launchPlugZone", plug, args.getString(1));
        // On a first install the question contains the plug's appName.
        Intent zone = confirmDownloadAndInstall(plug.getString("appName"));
        assertEquals(PlugActivity.class.getName(), zone.getComponent().getClassName());
        assertEquals("com.example.herocalc.CalcZone", zone.getStringExtra("target_cls"));
        ItemDraft installed = dao.findByPackageName("com.example.herocalc");
        assertEquals(1, installed.versionCode);
        File runDir = new File(app.getFilesDir(), "com.example.herocalc");
        assertEquals(new File(runDir, "ext.apk").getPath(), installed.apkPath);
        assertArrayEquals(get(plug.getString("downloadUrl")), Files.readAllBytes(new File(installed.apkPath).toPath()));
        // The running plug is reported as package name and version code joined by a slash.
        assertEquals("com.example.herocalc/1", PageTests.call(webView, "getRunningPlug").getString("result"));
        // Every dialog the launch showed must be closed by now.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // The JVM cannot define the plug-in's dex classes: PluginLoader logs it and the zone closes with a message.
        assertTrue(ShadowLog.getLogsForTag("jdoe").stream().anyMatch(l -> l.msg.contains("start plugin(com.example.herocalc/1) failed")));
        // Only create is run, because the activity is already finishing after it; destroy follows
        // before the toast is checked.
        ActivityController<PlugActivity> screen = Robolectric.buildActivity(PlugActivity.class, zone).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertEquals(app.getString(R.string.plug_activity_failed), ShadowToast.getTextOfLatestToast());

        // the running version again: straight to its screen
        call("launchPlugZone", plug, args.getString(1));
        // The same version is installed and running, so no dialog or download comes first and
        // PlugActivity is the next activity started.
        assertEquals(PlugActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a zone screen partly covered and shown again twice, then left: the plug-in is no longer in use
        ActivityController<PlugActivity> shown = Robolectric.buildActivity(PlugActivity.class,
                new Intent(app, PlugActivity.class).putExtra("target_cls", Zone.class.getName())).setup();
        // Three rounds of pause and resume, then a final pause and stop, must leave refCount at
        // exactly 0, so repeated showing adds no lasting references.
        shown.pause().resume().pause().resume().pause().stop();
        // refCount is private, so it is read by reflection, and renaming that field makes
        // getDeclaredField throw here.
        Field refCount = PluginLoader.class.getDeclaredField("refCount");
        refCount.setAccessible(true);
        assertEquals(0, refCount.getInt(PlugManager.getCurrentPlugin()));
        shown.destroy();

        // another version asks to upgrade, then replaces the installed one
        plug.put("versionCode", 2).put("description", "Now with items.");
        call("launchPlugZone", plug, args.getString(1));
        confirmDownloadAndInstall("Now with items.");
        assertEquals(2, dao.findByPackageName("com.example.herocalc").versionCode);
        assertEquals("com.example.herocalc/2", PageTests.call(webView, "getRunningPlug").getString("result"));

        call("stopRunningPlug");
        assertTrue(PageTests.call(webView, "getRunningPlug").isNull("result"));
        // Uninstall takes the same package/version form that getRunningPlug returns.
        call("uninstallPlug", "com.example.herocalc/2");
        assertNull(dao.findByPackageName("com.example.herocalc"));
        assertFalse(runDir.exists());

        // an install whose copy fails leaves no directory behind, so the next one goes through
        File apk = new File(app.getCacheDir(), "plug.apk");
        assertNull(PlugManager.installPlugin(app, "Hero Calculator", apk.getPath(), "com.example.herocalc", 2));
        assertFalse(runDir.exists());
        // Once the real bytes are written, the same call succeeds with version 2.
        Files.write(apk.toPath(), get(plug.getString("downloadUrl")));
        assertEquals(2, PlugManager.installPlugin(app, "Hero Calculator", apk.getPath(), "com.example.herocalc", 2).versionCode);
    }
}
