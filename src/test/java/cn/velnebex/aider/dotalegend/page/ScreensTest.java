/*
 * Opens every activity the package manager lists for the app, one after another, and gathers each
 * failure's class name and exception into one text. A single run therefore reports every broken
 * screen instead of stopping at the first. Each screen is saved by PageTests.openScreen under
 * target/screens/all/.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every activity of the manifest opens and draws, but two that only open with what their opener
 * hands them: GuideSubCatePage (the page bridge's category) and PlugActivity (a loaded plug-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @Test
    public void everyScreenOpens() throws Exception {
        Backend.started();
        MainApp app = MainApp.getInstance();
        StringBuilder failed = new StringBuilder();
        // GET_ACTIVITIES fills the activities array from the manifest, so the loop runs once per
        // declared activity.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith(".GuideSubCatePage") || info.name.endsWith(".PlugActivity")) {
                continue;
            }
            try {
                PageTests.openScreen(new Intent().setClassName(app, info.name), "target/screens/all/");
            } catch (Throwable e) {
                e.printStackTrace();
                // Catching Throwable keeps errors such as layout inflation failures from ending
                // the loop, and the stack trace still reaches the output.
                failed.append(info.name).append(": ").append(e).append('\n');
            }
        }
        // Comparing with the empty string makes a failure print every broken screen, one per line.
        assertEquals("", failed.toString());
    }
}
