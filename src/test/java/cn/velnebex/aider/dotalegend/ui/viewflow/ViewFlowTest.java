/*
 * Checks that ViewFlow opens on the position passed to setAdapter and moves on by one item after a
 * swipe to the left. A FlowIndicator records the last position onSwitched reports. The swipe is
 * fed through onTouchEvent, then the main looper and computeScroll are stepped until the switch
 * arrives, and a second layout lets the selected view follow.
 */
package cn.velnebex.aider.dotalegend.ui.viewflow;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewFlowTest {
    /**
     * Stays -1 until the first onSwitched call.
     */
    private int switchedTo = -1;

    // The image pager opens on the tapped image, and a swipe left moves to the next one.
    @Test
    public void opensOnPositionAndSwipesToNext() {
        Context context = RuntimeEnvironment.getApplication();
        ViewFlow flow = new ViewFlow(context);
        flow.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c", "d", "e", "f", "g"}), 4);
        flow.setFlowIndicator(new FlowIndicator() {
            public void setViewFlow(ViewFlow view) {
            }

            public void onScrolled(int h, int v, int oldh, int oldv) {
            }

            public void onSwitched(View view, int position) {
                switchedTo = position;
            }
        });
        layout(flow);
        // The first layout already reports the switch to the starting position.
        assertEquals(4, switchedTo);
        assertEquals("e", ((android.widget.TextView) flow.getSelectedView()).getText().toString());

        long t = SystemClock.uptimeMillis();
        flow.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 30 px drag 300 px to the left over 100 ms, and the up event lands at x
            // = 100 at 110 ms.
            flow.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 400 - i * 30, 100, 0));
        }
        flow.onTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, 100, 0));
        // Up to 100 steps of 20 ms, so two seconds of looper time; computeScroll is called by hand
        // because no draw pass drives the scroll, and the loop stops as soon as a new position is
        // reported.
        for (int i = 0; i < 100 && switchedTo == 4; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            flow.computeScroll();
        }
        // Laid out again so getSelectedView returns the view for the new position.
        layout(flow);
        assertEquals(5, switchedTo);
        assertEquals("f", ((android.widget.TextView) flow.getSelectedView()).getText().toString());
        assertEquals(5, flow.getSelectedItemPosition());
    }

    /**
     * Uses a fixed exact 480×800 size so layout does not depend on any parent.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }
}
