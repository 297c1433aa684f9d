/*
 * Lays all adapter rows out side by side with a divider gap between them, and scrolls over them
 * within 0 to getMaxScrollX(). A data change only sets dataChanged and requests layout; the next
 * onMeasure rebuilds the rows, and onLayout places them and records contentWidth. The scroll
 * limits, the scrollbar range and scrollToEnd all read that width. Touches become drags, flings
 * run on the Scroller and are clamped in computeScroll, and a release without a drag clicks the
 * row under the finger.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import cn.velnebex.aider.dotalegend.R;

/**
 * A list laid out left to right, each row as tall as the list, scrolled by dragging and flinging.
 * Every row of the adapter is a child (the lists here hold a handful of pictures); a tap on a row
 * calls the item click listener with that row's view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    // View.FADING_EDGE_HORIZONTAL, the "horizontal" flag of android:requiresFadingEdge.
    private static final int FADING_EDGE_HORIZONTAL = 0x00001000;

    private ListAdapter adapter;
    private Drawable divider;
    /**
     * Gap in px between neighbouring rows: the dividerWidth attribute, else the divider's
     * intrinsic width, else 0.
     */
    private int dividerWidth;
    /**
     * Total width of the rows and gaps from the last layout, without padding.
     */
    private int contentWidth;
    /**
     * Set by the observer; onMeasure rebuilds the rows and clears it.
     */
    private boolean dataChanged;
    /**
     * Set by scrollToEnd while a layout is pending; onLayout scrolls once contentWidth is current.
     */
    private boolean pendingScrollToEnd;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private float downX;
    private float lastX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The rows are rebuilt later in onMeasure rather than here, so several changes before
            // one layout cost one rebuild.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        // Clears the will-not-draw flag a ViewGroup starts with, so the view's own draw pass runs.
        setWillNotDraw(false);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
        if (a.hasValue(R.styleable.HorizontalListView_android_fadingEdgeLength)) {
            setFadingEdgeLength(a.getDimensionPixelSize(R.styleable.HorizontalListView_android_fadingEdgeLength, 0));
        }
        // Horizontal fading edges are on only when requiresFadingEdge includes the horizontal
        // flag.
        setHorizontalFadingEdgeEnabled((a.getInt(R.styleable.HorizontalListView_android_requiresFadingEdge, 0)
                & FADING_EDGE_HORIZONTAL) != 0);
        divider = a.getDrawable(R.styleable.HorizontalListView_android_divider);
        dividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth,
                divider != null ? Math.max(0, divider.getIntrinsicWidth()) : 0);
        a.recycle();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter starts at the left edge with any fling stopped; calling the observer
        // schedules the rebuild.
        scroller.forceFinished(true);
        scrollTo(0, 0);
        observer.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Scrolls so that the last row shows at the right edge; waits for a pending layout first.
     */
    public void scrollToEnd() {
        // While a layout is pending contentWidth may be stale, so onLayout does the scroll
        // instead.
        if (isLayoutRequested()) {
            pendingScrollToEnd = true;
        } else {
            smoothScrollTo(getMaxScrollX());
        }
    }

    private int getMaxScrollX() {
        // Content width beyond the inner width, at least 0: 900 px of rows in a 400 px inner width
        // allow 500, and 300 px of rows allow 0.
        return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private void smoothScrollTo(int x) {
        scroller.forceFinished(true);
        // Uses the Scroller's default duration; computeScroll clamps each step to the valid range.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
        invalidate();
    }

    // Rebuilds the rows from the adapter, handing each old row back as the convert view.
    private void fillRows() {
        int count = adapter == null ? 0 : adapter.getCount();
        // The old children are kept before removal so row i can be rebound from the old row i; old
        // rows past the new count are dropped.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        for (int i = 0; i < count; i++) {
            View row = adapter.getView(i, i < old.length ? old[i] : null, this);
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp == null) {
                // Rows without layout params are as wide as their content and as tall as the list.
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(row, -1, lp, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The deferred rebuild runs here, before the children are measured.
        if (dataChanged) {
            dataChanged = false;
            fillRows();
        }
        int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A fixed width in px is exact; WRAP_CONTENT and MATCH_PARENT both leave the row to
            // pick its own width, so MATCH_PARENT does not fill the list.
            int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i > 0) {
                // A divider gap goes before every row but the first.
                x += dividerWidth;
            }
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Example: three 100 px rows with a 10 px divider give 320.
        contentWidth = x - getPaddingLeft();
        if (pendingScrollToEnd) {
            pendingScrollToEnd = false;
            smoothScrollTo(getMaxScrollX());
        } else if (getScrollX() > getMaxScrollX()) {
            scrollTo(getMaxScrollX(), 0);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Each divider fills the gap that ends at a row's left edge; it is drawn before the
        // children, so rows paint over it.
        if (divider != null && dividerWidth > 0) {
            for (int i = 1; i < getChildCount(); i++) {
                int right = getChildAt(i).getLeft();
                divider.setBounds(right - dividerWidth, getPaddingTop(), right, getHeight() - getPaddingBottom());
                divider.draw(canvas);
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Lets scrollbars and fading edges see the full width of the rows.
        return contentWidth;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(Math.max(0, Math.min(scroller.getCurrX(), getMaxScrollX())), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A tap is left to the row; a sideways drag is taken over by the list.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                // A down that stops a running fling is claimed, so stopping the list does not
                // press or click a row.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = ev.getX();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int x = getScrollX() + (int) (lastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), 0);
                    lastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    // The velocity is negated because the content scrolls opposite to the finger;
                    // getMaxScrollX bounds the fling.
                    if (Math.abs(velocity) > minFlingVelocity) {
                        scroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScrollX(), 0, 0);
                        invalidate();
                    }
                } else {
                    // No drag means a tap; the x in content coordinates finds the row.
                    performClickAt((int) ev.getX() + getScrollX());
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Both an up and a cancel end the gesture and free the tracker.
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    private void performClickAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children are laid out in content coordinates, so the scrolled x compares directly; a
            // tap in a divider gap finds no row.
            if (x >= child.getLeft() && x < child.getRight()) {
                performItemClick(child, i, adapter.getItemId(i));
                return;
            }
        }
    }
}
