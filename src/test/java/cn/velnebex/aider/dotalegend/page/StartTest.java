/*
 * Plays a first start of the app: it resolves the launcher activity from the package manager,
 * opens it, and follows each activity it starts. Each step waits, because the splash moves on by
 * itself. show numbers the screenshots in order through the shot counter, and next waits until the
 * given activity has started another. At the end the test checks what the start left behind, and
 * checks that a splash left with back opens nothing.
 */
package cn.velnebex.aider.dotalegend.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cn.velnebex.aider.dotalegend.Backend;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app started as Android starts it: MainApp from the manifest, then the launcher activity left
 * to go on by itself (splash, then the user guide on a first run), then the guide's explore button,
 * which opens the index. Each screen is saved under target/screens. The README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * Counts the screens shown, so screenshot names get the prefixes 1-, 2-, 3- in the order the
     * screens appear.
     */
    private int shot;

    /**
     * Prints the shown activity's simple name so a run's output traces the path taken.
     */
    private Activity show(Intent intent) throws Exception {
        Activity activity = PageTests.openScreen(intent, "target/screens/" + (++shot) + "-");
        System.out.println("On screen: " + activity.getClass().getSimpleName());
        return activity;
    }

    private static Intent next(final Activity activity) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals; the
        // condition stores the intent it found there.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the assignment inside the
        // condition keeps the non-null one that ended the wait.
        Backend.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void firstRunGoesFromSplashThroughTheGuideToTheIndex() throws Exception {
        Backend.started();
        final MainApp app = MainApp.getInstance();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The first resolved launcher activity is used, and the explicit class lets openScreen
        // build it as Android would.
        launcher.setClassName(app, found.get(0).activityInfo.name);

        Activity splash = show(launcher);
        Activity guide = show(next(splash));
        assertEquals(UserGuidePage.class, guide.getClass());

        // The first child of the guide's content root is taken to be its pager.
        ViewPager pager = (ViewPager) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        // Jumps to the last page without animation so the explore button is laid out;
        // assertNotNull confirms it was found there.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        View explore = pager.findViewById(R.id.expore_btn);
        assertNotNull(explore);
        explore.performClick();

        Activity index = show(next(guide));
        assertEquals(IndexPage.class, index.getClass());

        // What the start did on its way: the game synced into the database, the splash image
        // fetched for the next start, the launcher shortcut asked for once.
        assertTrue(app.getDbHelper().getPkgNameDao().getPackageNames().contains("com.example.legendarena"));
        assertEquals(5, app.getDbHelper().getPostTypeDao().getAll().size());
        // The splash image path is written asynchronously, so the test waits for the pref instead
        // of reading it once.
        Backend.await(() -> app.getPreferences().getString("pref_splash_image_path", null) != null);
        int shortcuts = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Counts broadcasts with the launcher's install-shortcut action; exactly one means the
            // start asked once.
            shortcuts += "com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction()) ? 1 : 0;
        }
        assertEquals(1, shortcuts);

        // a splash left by the back key during its wait opens nothing afterwards
        Activity left = Robolectric.buildActivity(SplashPage.class).setup().get();
        left.onBackPressed();
        // Sleeps 2.5 seconds of real time and then idles the main looper so any delayed task the
        // splash posted gets to run; none may start an activity.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(left).getNextStartedActivity());
    }
}
