/*
 * Walks the settings page's update check through three answers, steered by editing the version
 * node of the store's seed between clicks. A versionCode of 1 gives the latest-version toast, 2
 * offers a download, and isForce 1 makes the offer impossible to dismiss. nextDialog waits for a
 * new, showing ConfirmDialog. runDownload starts the DownloadService the app asked for by hand,
 * since services are not run on their own. assertInstalls checks that an install intent points at
 * a written package file.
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
import android.widget.TextView;

import backend.Store;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.page.dialog.ConfirmDialog;
import cn.velnebex.aider.dotalegend.page.dialog.LoadingDialog;
import cn.velnebex.aider.dotalegend.service.DownloadService;

import java.io.File;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingUpdateTest {

    /** The newest confirm dialog once it shows and is not the given one. */
    private static Dialog nextDialog(final Dialog old) throws Exception {
        // The check against the old dialog matters because getLatestDialog keeps returning the
        // previous dialog until another is created. Without it, the wait could return the earlier
        // offer at once. Null accepts any first dialog.
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog() != old
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the DownloadService the app asked for (the start-up's services are skipped). */
    private static void runDownload() {
        Intent started;
        do {
            // getNextStartedService takes each queued service in turn, so services started during
            // start-up are passed over. If no DownloadService was queued, started becomes null and
            // the loop ends in a NullPointerException.
            started = shadowOf(MainApp.getInstance()).getNextStartedService();
        } while (!DownloadService.class.getName().equals(started.getComponent().getClassName()));
        // Creates the service on the intent the app built, then delivers it with flags 0 and start
        // id 1.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private static void assertInstalls(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The expected path comes from FileStorage for this app's package name; the intent's data
        // must match it, and the file must be non-empty.
        String apk = FileStorage.openAppPackage(MainApp.getInstance().getPackageName()).path;
        assertEquals(apk, intent.getData().getPath());
        assertTrue(new File(apk).length() > 0);
    }

    @Test
    public void latestGivesToastNewerDownloadsWithProgressThenInstallForcedCannotBeDismissed() throws Exception {
        Store store = Backend.started();
        // The seed node is edited in place, and the test relies on the next update check seeing
        // each put.
        ObjectNode version = (ObjectNode) store.seed.path("version");
        final SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();

        // The server's newest version is this one: a toast says so.
        version.put("versionCode", 1);
        page.findViewById(R.id.check_update_txt).performClick();
        Backend.await(() -> PageTests.windowTexts().contains(page.getString(R.string.app_is_the_latest_version)));
        version.put("versionCode", 2);

        // A newer one: the version dialog; confirming downloads it (asking again meanwhile only tells so).
        page.findViewById(R.id.check_update_txt).performClick();
        Dialog offer = nextDialog(null);
        // The offer text ends with the offered version's name, "1.1" here.
        assertTrue(text(offer, R.id.content_text).endsWith("1.1"));
        offer.findViewById(R.id.confirm_btn).performClick();
        // A second check during the download gives the downloading toast instead of another
        // dialog.
        page.findViewById(R.id.check_update_txt).performClick();
        Backend.await(() -> PageTests.windowTexts().contains(page.getString(R.string.app_is_downloading)));
        // page.updating is read directly: true while the download runs, false once it ends.
        assertTrue(page.updating);
        runDownload();
        Backend.await(() -> !page.updating);
        final NotificationManager notices = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification for task 0 gets its contentIntent only at the end, so the test waits
        // for it before checking the intent it holds.
        Backend.await(() -> shadowOf(notices).getNotification(DownloadService.getTaskId(0)).contentIntent != null);
        Notification done = shadowOf(notices).getNotification(DownloadService.getTaskId(0));
        assertInstalls(shadowOf(done.contentIntent).getSavedIntent());

        // A forced one: not dismissable; confirming closes the other pages and shows the download.
        version.put("isForce", 1);
        // A second settings page lets the test show that a forced update finishes the other pages
        // but not the one that asked.
        ActivityController<SettingPage> other = Robolectric.buildActivity(SettingPage.class).setup();
        page.findViewById(R.id.check_update_txt).performClick();
        Dialog forced = nextDialog(offer);
        assertFalse(shadowOf(forced).isCancelable());
        // Back on a dialog that cannot be cancelled must leave it showing.
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        // In the forced case the cancel button reads as quit.
        assertEquals(page.getString(R.string.control_quit), text(forced, R.id.cancel_btn));
        forced.findViewById(R.id.confirm_btn).performClick();
        assertTrue(other.get().isFinishing() && !page.isFinishing());
        other.destroy();
        Dialog downloading = ShadowDialog.getLatestDialog();
        assertTrue(downloading instanceof LoadingDialog && downloading.isShowing());
        runDownload();

        // Progress in the download dialog, then the install prompt, which stays up.
        Dialog install = nextDialog(forced);
        assertEquals(page.getString(R.string.state_force_update), text(install, R.id.content_text));
        // The progress text is the downloaded label, a space, digits, a space and a percent sign,
        // for example the label followed by " 100 %".
        assertTrue(text(downloading, R.id.progress_dialog_tv).matches(page.getString(R.string.state_downloaded) + " \\d+ %"));
        assertFalse(downloading.isShowing());
        install.findViewById(R.id.confirm_btn).performClick();
        // Confirming starts the install activity from the page, and the prompt stays showing
        // afterwards.
        assertInstalls(shadowOf(page).getNextStartedActivity());
        assertTrue(install.isShowing());
    }
}
