/*
 * Checks that ModViewFlipper calls a BaseView child's onFirstShow only the first time that child
 * becomes the displayed one. A bare activity subclass hosts the views, and a counting Section
 * records each call, so switching away and back must leave the count at one.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.page.base.BaseView;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModViewFlipperTest {

    /**
     * Public and static so that Robolectric.buildActivity can create it. Only get() is called on
     * the controller, so no lifecycle callbacks run.
     */
    public static class HostActivity extends BaseActivity {
        @Override
        public void onClick(View v) {
        }
    }

    static class Section extends BaseView {
        int firstShows;

        Section(BaseActivity activity) {
            super(activity, new View(activity));
        }

        @Override
        protected void onFirstShow() {
            firstShows++;
        }
    }

    // Showing a section in the flipper fires its onFirstShow, once.
    @Test
    public void showingChildFiresFirstShowOnce() {
        BaseActivity activity = Robolectric.buildActivity(HostActivity.class).get();
        ModViewFlipper flipper = new ModViewFlipper(activity);
        Section first = new Section(activity);
        Section second = new Section(activity);
        flipper.addView(first);
        flipper.addView(second);
        // Adding the second child does not show it, so its count is still 0.
        assertEquals(0, second.firstShows);

        flipper.setDisplayedChild(1);
        assertEquals(1, second.firstShows);
        // Going back to child 0 and then to child 1 again must not raise the count past 1.
        flipper.setDisplayedChild(0);
        flipper.setDisplayedChild(1);
        assertEquals(1, second.firstShows);
    }
}
