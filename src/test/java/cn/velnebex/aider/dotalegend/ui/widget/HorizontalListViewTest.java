/*
 * Checks that HorizontalListView turns a down-then-up touch into an item click when it is laid out
 * at 480 by 100 and backed by a PicGridAdapter. The item listener stores the row view and position
 * in fields, and the assertions read them back after the two dispatched events.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.velnebex.aider.dotalegend.page.adapter.PicGridAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HorizontalListViewTest {
    private View clicked;
    /**
     * -1 means no click was reported, so a missing click fails the position check before the tag
     * is read.
     */
    private int clickedPosition = -1;

    // A tap on the "add picture" cell reaches the item listener with that cell's row view.
    @Test
    public void tapGivesTheTappedRow() {
        Context context = RuntimeEnvironment.getApplication();
        HorizontalListView list = new HorizontalListView(context, null);
        list.setAdapter(new PicGridAdapter(context));
        list.setOnItemClickListener((parent, view, position, id) -> {
            clicked = view;
            clickedPosition = position;
        });
        // The list needs a size and a layout so that the point (10, 90) falls inside its bounds,
        // near the left edge, where position 0 is expected.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100);

        // Both events share the down time t, and the up is stamped 50 ms later at the same point,
        // so no movement is reported between them.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 90, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 90, 0));

        assertEquals(0, clickedPosition);
        assertTrue(clicked.getTag() instanceof PicGridAdapter.PicViewHolder);
    }
}
