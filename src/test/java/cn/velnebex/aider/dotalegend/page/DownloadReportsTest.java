/*
 * Checks that a game download started from a page link and a plug-in download run side by side,
 * and that each one's end reaches only its own listener. The settings page is put into its
 * app-update state with the update dialog open, and both downloads must leave that state alone.
 * DownloadService is driven by hand: a single instance is created, and every start request the app
 * queued is passed to its onStartCommand. The game is checked through its notification's install
 * intent, and the plug-in through its callback and its progress dialog. A plug-in whose file the
 * server lacks must fail.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.page.dialog.LoadingDialog;
import cn.velnebex.aider.dotalegend.plug.PlugDownloader;
import cn.velnebex.aider.dotalegend.service.DownloadService;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadReportsTest {
    /**
     * The local test server that serves the plug-in APKs.
     */
    private static final String BASE = "http://127.0.0.1:18231";

    /** Starts the DownloadService runs the app asked for (the start-up's own services are skipped). */
    private static void runDownloads() {
        // One service instance takes every queued request, as the running service would, so the
        // downloads share its state.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Drains the app's queue of started services, which also holds the ones queued at
        // start-up.
        for (Intent started; (started = shadowOf(MainApp.getInstance()).getNextStartedService()) != null; ) {
            if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
    }

    @Test
    public void pageAndPlugInDownloadsReachOnlyTheirOwnListeners() throws Exception {
        Backend.started();
        final SettingPage setting = Robolectric.buildActivity(SettingPage.class).setup().get();
        setting.findViewById(R.id.relate_product_text).performClick();
        // Opens the page the related-products link started, with the intent SettingPage sent.
        WebAppPage page = Robolectric.buildActivity(WebAppPage.class, shadowOf(setting).getNextStartedActivity()).setup().get();
        // The app update is downloading: its dialog and SettingPage's busy state wait for its own reports.
        setting.updating = true;
        page.showDownloadDialog();
        Dialog updateDialog = ShadowDialog.getLatestDialog();

        // A game from the page's own HostApp.startDownLoad(...) link, and a plug-in, side by side.
        final BaseWebView web = PageTests.webView(page);
        Backend.await(() -> web.getUrl() != null);
        // Lazily captures the JSON argument of the first startDownLoad link in the page's HTML.
        Matcher link = Pattern.compile("HostApp\\.startDownLoad\\((.*?)\\);return false").matcher(PageTests.html(web.getUrl()));
        assertTrue(link.find());
        JSONObject job = new JSONObject(link.group(1));
        assertEquals(200, PageTests.call(web, "startDownLoad", job).getInt("code"));
        // The task id is derived from the appId and is also the id of the game's notification.
        final int gameTask = DownloadService.getTaskId(job.getInt("appId"));
        final LoadingDialog plugDialog = new LoadingDialog(page, true);
        plugDialog.show();
        final List<String> finished = new ArrayList<String>();
        PlugDownloader plug = new PlugDownloader(plugDialog, "com.example.herocalc-1");
        plug.setCallback((ok, path) -> finished.add(ok + " " + path));
        // Queued before runDownloads, so both downloads run through the same service pass.
        plug.startDownload(BASE + "/apk/plug-com.example.herocalc-1.apk", "Hero Calculator");
        runDownloads();
        Backend.await(() -> finished.size() == 1);

        // The plug-in's listener: progress in its dialog, then the file's path.
        assertEquals("true " + FileStorage.openAppPackage("com.example.herocalc-1").path, finished.get(0));
        // After progress the dialog reads the "downloaded" text, a space, a whole number and " %".
        String progress = ((TextView) plugDialog.findViewById(R.id.progress_dialog_tv)).getText().toString();
        assertTrue(progress.matches(page.getString(R.string.state_downloaded) + " \\d+ %"));

        // The game: its notification ends with the install prompt.
        NotificationManager notices = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polled until the notification has a content intent, which the test treats as the end of
        // the download.
        Backend.await(() -> shadowOf(notices).getNotification(gameTask).contentIntent != null);
        Notification game = shadowOf(notices).getNotification(gameTask);
        Intent install = shadowOf(game.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The game's file is named by its appId under the same package folder as the plug-ins.
        assertEquals(FileStorage.openAppPackage(String.valueOf(job.getInt("appId"))).path, install.getData().getPath());
        assertTrue(new File(install.getData().getPath()).length() > 0);
        assertEquals(job.getString("appName"), game.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Neither finished download touched the app update's listeners.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updateDialog.isShowing() && setting.updating);

        // A plug-in download that fails reaches its listener as a failure.
        PlugDownloader missing = new PlugDownloader(plugDialog, "com.example.none-1");
        missing.setCallback((ok, path) -> finished.add(ok + " " + path));
        missing.startDownload(BASE + "/apk/plug-com.example.none-1.apk", "None");
        runDownloads();
        Backend.await(() -> finished.size() == 2);
        // On failure the callback gets false and a null path.
        assertEquals("false null", finished.get(1));
        // The failed download leaves no partial file behind.
        assertFalse(new File(FileStorage.openAppPackage("com.example.none-1").path).exists());
    }
}
