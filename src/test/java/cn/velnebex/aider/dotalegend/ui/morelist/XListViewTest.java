/*
 * Checks that XListView starts a refresh on release only after a pull that moved the header past
 * its own height. The list gets one row and is measured and laid out at 480×800 so touch handling
 * has a size. pull feeds a down event, moves of 18 px and an up event straight to onTouchEvent,
 * and refreshes counts listener calls.
 */
package cn.velnebex.aider.dotalegend.ui.morelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XListViewTest {
    private int refreshes;

    // Releasing a pull calls onRefresh only when the header was pulled past its own height.
    @Test
    public void refreshOnlyOnPullPastHeaderHeight() {
        Context context = RuntimeEnvironment.getApplication();
        XListView list = new XListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[] {"row"}));
        list.setXListViewListener(() -> refreshes++);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        int headerHeight = context.getResources().getDimensionPixelSize(cn.velnebex.aider.dotalegend.R.dimen.xlist_header_height);

        // The header follows the finger at 1/1.8 of the distance.
        pull(list, headerHeight);
        // With a 60 px header, four moves cover 72 px and the header moves 72 / 1.8 = 40 px, which
        // is less than 60, so there is no refresh.
        assertEquals(0, refreshes);
        // Tripled to 180 px, ten moves move the header 100 px, past 60, so the release refreshes
        // once.
        pull(list, headerHeight * 3);
        assertEquals(1, refreshes);
        // After a refresh has started, the header stays visible even though the finger is up.
        assertTrue(list.isHeaderVisible());
    }

    private static void pull(XListView list, int distance) {
        long t = SystemClock.uptimeMillis();
        float y = 100;
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        // The distance is rounded up to a multiple of 18, and every event uses the same time t.
        for (int moved = 0; moved < distance; moved += 18) {
            y += 18;
            list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
    }
}
