/*
 * Checks that the settings page's three toggles write where other code reads them. These are the
 * image-on-wifi pref behind isMobileImageBlocked, the accelerate pref, and the float-circle flag
 * kept both in the game package table and in the app's game info. The float row shows only when
 * the game package is installed, so one page is built before a fake package is installed and one
 * after.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ToggleButton;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTogglesTest {

    private static int storedFloat(MainApp app) {
        // Goes through the game package DAO by the app's game id, so it reads what was persisted
        // rather than the page's copy.
        return app.getDbHelper().getGamePkgDao().findByGameId(app.getGameId()).getFloatCircleOpen();
    }

    @Test
    public void togglesStoreWhatImagesFloatCircleAndAccelerateRead() throws Exception {
        Backend.started();
        final MainApp app = MainApp.getInstance();
        SharedPreferences prefs = app.getPreferences();
        // Without the game installed the float row stays hidden.
        final SettingPage bare = Robolectric.buildActivity(SettingPage.class).setup().get();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.legendarena";
        // The shadow package manager makes the package visible to later lookups; the page built
        // before this keeps its float row hidden.
        shadowOf(app.getPackageManager()).installPackage(game);
        final SettingPage page = Robolectric.buildActivity(SettingPage.class).setup().get();
        // The row's visibility is set asynchronously, hence the wait before both pages are
        // compared.
        Backend.await(() -> page.findViewById(R.id.float_setting_linear).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bare.findViewById(R.id.float_setting_linear).getVisibility());

        // Images on wifi only (on by default): on a mobile network the images are held back.
        ToggleButton traffic = (ToggleButton) page.findViewById(R.id.traffic_toggle);
        assertTrue(traffic.isChecked() && app.isMobileImageBlocked());
        traffic.performClick();
        // The pref is read with a default of true, so a false result proves false was actually
        // written.
        assertFalse(app.isMobileImageBlocked() || prefs.getBoolean("pref_image_only_wifi", true));
        traffic.performClick();
        // Here the default is false, so true proves the pref was stored as true again.
        assertTrue(app.isMobileImageBlocked() && prefs.getBoolean("pref_image_only_wifi", false));

        // Accelerate: the pref FloatCircle reads, and the page shows it again on its next visit.
        page.findViewById(R.id.accelerate_toggle).performClick();
        // The default of true again makes false proof that the click stored it.
        assertFalse(prefs.getBoolean("pref_accelerate", true));
        SettingPage again = Robolectric.buildActivity(SettingPage.class).setup().get();
        assertFalse(((ToggleButton) again.findViewById(R.id.accelerate_toggle)).isChecked());

        // Float circle, after a new game sync (IndexPage runs one on its interval): switching off
        // asks first; cancel keeps it, confirm stores 0 where ForegroundAppMonitor reads it; on stores 1.
        final Object synced = app.getGameInfo();
        // Reloading game info replaces the object. The wait compares against the earlier reference
        // and also requires page.settings to be the new object, so the toggle acts on fresh data.
        app.loadGamePlatformInfo();
        Backend.await(() -> app.getGameInfo() != synced && page.settings == app.getGameInfo());
        ToggleButton floating = (ToggleButton) page.findViewById(R.id.float_toggle);
        assertTrue(floating.isChecked() && storedFloat(app) == 1);
        floating.performClick();
        // Switching off only opens a confirm dialog; the toggle stays checked until the user
        // confirms.
        assertTrue(floating.isChecked());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertTrue(floating.isChecked() && storedFloat(app) == 1);
        floating.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertFalse(floating.isChecked());
        assertEquals(0, storedFloat(app));
        // Confirming sets both the stored value and the in-memory game info to 0.
        assertEquals(0, app.getGameInfo().getFloatCircleOpen());
        floating.performClick();
        // Switching on needs no dialog and stores 1 at once.
        assertTrue(floating.isChecked() && storedFloat(app) == 1);
    }
}
