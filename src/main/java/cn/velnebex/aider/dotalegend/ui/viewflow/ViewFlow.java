/*
 * Shows one adapter view per screen width and moves between them by drag, fling-snap or
 * setSelection. Loaded views sit in loadedViews in adapter order and as children in the same
 * order, each laid out at its index times the width, so scrollX over the width names the buffer
 * index on screen. setSelection rebuilds the buffer around a position. A finished snap calls
 * fillBuffer, which drops and adds views at the ends so the current view again has sideBuffer
 * neighbours, and layout then rescrolls to it. The indicator hears every scroll and each switch.
 */
package cn.velnebex.aider.dotalegend.ui.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import cn.velnebex.aider.dotalegend.R;

import java.util.LinkedList;

/**
 * Pages through an adapter one full-size view at a time, swiped sideways. Only the current view
 * and up to sidebuffer views on each side exist as children.
 */
public class ViewFlow extends AdapterView<Adapter> {
    /**
     * Fling speed in px per second above which a release goes one page over instead of to the
     * nearest page.
     */
    private static final int SNAP_VELOCITY = 1000;

    /**
     * Same order as the children: makeView adds at child index 0 exactly when a view joins the
     * front of this list.
     */
    private final LinkedList<View> loadedViews = new LinkedList<View>();
    private int sideBuffer = 2;
    // Adapter position of loadedViews' first view, and the index of the current one in it.
    private int firstAdapterIndex;
    private int currentBufferIndex;
    /**
     * Buffer index a running snap heads for, or -1 when there is none; computeScroll acts on it
     * once the scroller stops.
     */
    private int nextScreen = -1;
    private Adapter adapter;
    private FlowIndicator indicator;
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int maxVelocity;
    private float lastMotionX;
    private float downX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Any data change rebuilds the buffer around the current position; setSelection clamps
            // that position if the count shrank.
            setSelection(firstAdapterIndex + currentBufferIndex);
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public ViewFlow(Context context) {
        super(context);
        init(context);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
        // The sidebuffer attribute, floored at 0; with 0 only the current view is kept.
        sideBuffer = Math.max(0, a.getInt(R.styleable.ViewFlow_sidebuffer, sideBuffer));
        a.recycle();
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        maxVelocity = config.getScaledMaximumFlingVelocity();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        setAdapter(adapter, 0);
    }

    /**
     * Shows the adapter's views starting at initialPosition.
     */
    public void setAdapter(Adapter newAdapter, int initialPosition) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        setSelection(initialPosition);
    }

    public void setFlowIndicator(FlowIndicator flowIndicator) {
        indicator = flowIndicator;
        // flowIndicator must not be null. The current page is reported at once if views are
        // already loaded, so an indicator added late starts in step.
        indicator.setViewFlow(this);
        if (!loadedViews.isEmpty()) {
            indicator.onSwitched(loadedViews.get(currentBufferIndex), firstAdapterIndex + currentBufferIndex);
        }
    }

    @Override
    public View getSelectedView() {
        // Null when no views are loaded, as with an empty or missing adapter.
        return currentBufferIndex < loadedViews.size() ? loadedViews.get(currentBufferIndex) : null;
    }

    @Override
    public int getSelectedItemPosition() {
        return firstAdapterIndex + currentBufferIndex;
    }

    /**
     * Jumps to position (clamped to the adapter), rebuilding the views around it.
     */
    @Override
    public void setSelection(int position) {
        // A pending snap and its animation are dropped, so computeScroll won't refill the buffer
        // after this rebuild.
        nextScreen = -1;
        scroller.forceFinished(true);
        removeAllViewsInLayout();
        loadedViews.clear();
        int count = adapter == null ? 0 : adapter.getCount();
        // With count 0 this clamps to 0 and nothing is loaded; a position of 12 with 10 items
        // becomes 9.
        position = Math.max(0, Math.min(position, count - 1));
        firstAdapterIndex = position;
        currentBufferIndex = 0;
        if (count > 0) {
            // The start view goes in first, and fillBuffer grows the buffer outward from it.
            loadedViews.add(makeView(position, false));
            fillBuffer(position);
        }
        requestLayout();
        invalidate();
    }

    private View makeView(int position, boolean atFront) {
        // No convert view: the adapters here bind a view only when they create it.
        View child = adapter.getView(position, null, this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Index 0 for a view joining the front and -1 to append, keeping child order equal to
        // loadedViews order.
        addViewInLayout(child, atFront ? 0 : -1, lp, true);
        return child;
    }

    // Keeps views for position - sideBuffer .. position + sideBuffer loaded, and no others.
    private void fillBuffer(int position) {
        // Example with 10 items, sideBuffer 2, views 3..7 loaded and position 6: first is 4 and
        // last is 8, so view 3 is removed, view 8 appended and currentBufferIndex becomes 2.
        int last = Math.min(adapter.getCount() - 1, position + sideBuffer);
        int first = Math.max(0, position - sideBuffer);
        while (firstAdapterIndex < first && !loadedViews.isEmpty()) {
            removeViewInLayout(loadedViews.removeFirst());
            firstAdapterIndex++;
        }
        while (!loadedViews.isEmpty() && firstAdapterIndex + loadedViews.size() - 1 > last) {
            removeViewInLayout(loadedViews.removeLast());
        }
        // Reached when the window moves left, or when setSelection starts from a single view.
        while (firstAdapterIndex > first) {
            firstAdapterIndex--;
            loadedViews.addFirst(makeView(firstAdapterIndex, true));
        }
        while (firstAdapterIndex + loadedViews.size() - 1 < last) {
            loadedViews.addLast(makeView(firstAdapterIndex + loadedViews.size(), false));
        }
        currentBufferIndex = position - firstAdapterIndex;
        if (indicator != null) {
            indicator.onSwitched(loadedViews.get(currentBufferIndex), position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is measured exactly to the flow's own size, so one page fills the view.
        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i sits at i times the width, matching its buffer index.
            child.layout(i * width, 0, i * width + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        // When no animation or drag is running, the view jumps to the current page; this also
        // re-aligns the scroll after fillBuffer shifts the children.
        if (scroller.isFinished() && !dragging) {
            scrollTo(currentBufferIndex * width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        if (indicator != null) {
            // Offset by the views dropped from the buffer, so the indicator sees adapter positions.
            int offset = firstAdapterIndex * getWidth();
            indicator.onScrolled(h + offset, v, oldh + offset, oldv);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastMotionX = ev.getX();
                // A down while a snap is still animating is taken over at once, so the finger
                // catches the moving page.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastMotionX = ev.getX();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false with nothing loaded lets the touch go to other views.
        if (loadedViews.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downX = lastMotionX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Dragging is clamped to the loaded views; further pages come in only after a
                    // snap refills the buffer.
                    int maxX = (loadedViews.size() - 1) * getWidth();
                    int x = getScrollX() + (int) (lastMotionX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, maxX)), 0);
                    lastMotionX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Velocity in px per second, capped at the system's maximum fling speed.
                    velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity();
                    int width = getWidth();
                    // Nearest page by rounding: width 1080 and scrollX 1700 give (1700 + 540) /
                    // 1080 = 2.
                    int nearest = width == 0 ? currentBufferIndex : (getScrollX() + width / 2) / width;
                    // A positive velocity means the finger moved right, so a fast release goes
                    // back a page; a cancel always snaps to the nearest page.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && velocityX > SNAP_VELOCITY && currentBufferIndex > 0) {
                        snapToScreen(currentBufferIndex - 1);
                    } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && velocityX < -SNAP_VELOCITY
                            && currentBufferIndex < loadedViews.size() - 1) {
                        snapToScreen(currentBufferIndex + 1);
                    } else {
                        snapToScreen(nearest);
                    }
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    private void snapToScreen(int screen) {
        // Clamped to the loaded views. The duration is twice the distance in ms, capped at 500:
        // 200 px takes 400 ms, 300 px or more takes 500 ms.
        nextScreen = Math.max(0, Math.min(screen, loadedViews.size() - 1));
        int delta = nextScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 500));
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame scrolls to its position and schedules the next
        // frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (nextScreen != -1) {
            // Once the snap ends, nextScreen is cleared before fillBuffer so the refill runs only
            // once, and requestLayout lets onLayout place the new children and scroll to the
            // current one.
            int position = firstAdapterIndex + nextScreen;
            nextScreen = -1;
            fillBuffer(position);
            requestLayout();
        }
    }
}
