/*
 * Turns vertical drags at the top of the list into a growing header: onTouchEvent passes each
 * finger movement, divided by PULL_RATIO, to updateHeaderHeight, which switches the header between
 * normal and ready at headerHeight. On release, a header past headerHeight enters refreshing and
 * calls the listener, and resetHeaderHeight animates the header through the Scroller, with
 * computeScroll applying each frame. startRefresh and stopRefresh open and close the refreshing
 * state from outside. The footer's content is only shown or hidden; nothing here loads more.
 */
package cn.velnebex.aider.dotalegend.ui.morelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Scroller;

import cn.velnebex.aider.dotalegend.R;

/**
 * ListView with a pull-to-refresh header and a load-more footer. Pulling the header down past its
 * own height (xlist_header_height) and releasing calls onRefresh; the header then stays open until
 * stopRefresh.
 */
public class XListView extends ListView {
    // The header follows the finger at this fraction of the pulled distance.
    private static final float PULL_RATIO = 1.8f;
    /**
     * Duration in milliseconds of the header's settle animation.
     */
    private static final int SCROLL_DURATION = 400;

    protected XListViewHeader headerView;
    private View footerContent;
    private XListViewListener listener;
    private Scroller scroller;
    /**
     * Both the pull threshold for a refresh and the height a refreshing header rests at.
     */
    private int headerHeight;
    /**
     * Raw screen Y of the previous touch event, or -1 between gestures.
     */
    private float lastY = -1;
    private boolean pullRefreshEnabled = true;
    private boolean refreshing;
    /**
     * Whether the current gesture belongs to the header; set on its first header move and cleared
     * on the next down, up or cancel.
     */
    private boolean pulling;

    public interface XListViewListener {
        void onRefresh();
    }

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.xlist_header_height);
        headerView = new XListViewHeader(context);
        // Added first and not selectable, so the header is position 0 and
        // getFirstVisiblePosition() == 0 means the header row is at the top.
        addHeaderView(headerView, null, false);
        View footer = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
        footerContent = footer.findViewById(R.id.xlistview_footer_content);
        // Only footerContent is kept, so setPullLoadEnable hides the footer's content while the
        // footer row stays in the list.
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    /**
     * showTime shows the previous-update time line under the hint.
     */
    public void setPullRefreshEnable(boolean enable, boolean showTime) {
        pullRefreshEnabled = enable;
        // Besides hiding the header content, the flag makes onTouchEvent ignore pulls and releases
        // for refreshing.
        headerView.setContentVisible(enable, showTime);
    }

    public void setPullLoadEnable(boolean enable) {
        footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public boolean isHeaderVisible() {
        return headerView.getVisibleHeight() > 0;
    }

    /**
     * Opens the header in its refreshing state without calling the listener: the caller loads.
     */
    public void startRefresh() {
        refreshing = true;
        // Stops any settle animation, or computeScroll would keep setting the header to the
        // animation's heights after it is opened here.
        scroller.forceFinished(true);
        headerView.setState(XListViewHeader.STATE_REFRESHING);
        headerView.setVisibleHeight(headerHeight);
        // Scrolls to the top so the opened header is on screen.
        setSelection(0);
    }

    public void stopRefresh() {
        // Does nothing unless refreshing, so repeated calls have no effect.
        if (refreshing) {
            refreshing = false;
            headerView.setState(XListViewHeader.STATE_NORMAL);
            // refreshing is cleared first, so resetHeaderHeight targets 0 and the header closes.
            resetHeaderHeight();
        }
    }

    private void updateHeaderHeight(float delta) {
        // setVisibleHeight clamps at 0, so dragging up can close the header but never make its
        // height negative.
        headerView.setVisibleHeight((int) delta + headerView.getVisibleHeight());
        if (!refreshing) {
            // While refreshing the state stays refreshing at any height; otherwise, with
            // headerHeight 60, a height of 61 shows ready and 60 shows normal.
            headerView.setState(headerView.getVisibleHeight() > headerHeight
                    ? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
        }
        // Keeps the list at its top while the header grows, so the pull does not also scroll the
        // items.
        setSelection(0);
    }

    // Scrolls the header back to closed, or to its full height while refreshing.
    private void resetHeaderHeight() {
        int height = headerView.getVisibleHeight();
        // A refreshing header above headerHeight shrinks back to it and one below stays put; an
        // idle one closes. With headerHeight 60: refreshing at 90 scrolls by -30, refreshing at 40
        // does not move, idle at 90 scrolls by -90.
        int finalHeight = refreshing ? Math.min(height, headerHeight) : 0;
        if (height != finalHeight) {
            // Only the Scroller's y is used, as the header height, starting from the current
            // height.
            scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
            // invalidate leads to a draw, which calls computeScroll to apply the first step.
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // True while the animation runs; each frame sets the height and asks for another frame
        // until it finishes.
        if (scroller.computeScrollOffset()) {
            headerView.setVisibleHeight(scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // lastY starts unset: a pull intercepted by a subclass arrives here without its down.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header takes the move only with the list at its top and the header already
                // open or the finger moving down, so dragging up first closes an open header
                // before the list scrolls.
                if (pullRefreshEnabled && getFirstVisiblePosition() == 0
                        && (headerView.getVisibleHeight() > 0 || delta > 0)) {
                    // A new pull stops any settle animation so the two do not fight over the
                    // height.
                    scroller.forceFinished(true);
                    if (!pulling) {
                        // The pull is the header's: the list drops its pending tap and long press.
                        pulling = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // For example, a finger move of 36 px grows the header by 36 / 1.8 = 20 px.
                    updateHeaderHeight(delta / PULL_RATIO);
                    // Consumed, so ListView never sees these moves and does not scroll.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset so the next gesture's first event starts a fresh delta instead of jumping
                // from where this one ended.
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // ACTION_CANCEL shares this branch, so a cancelled pull beyond the threshold
                    // also starts a refresh; refreshing is set before the listener runs, so a
                    // listener that calls stopRefresh at once closes the header.
                    if (pullRefreshEnabled && !refreshing && headerView.getVisibleHeight() > headerHeight) {
                        refreshing = true;
                        headerView.setState(XListViewHeader.STATE_REFRESHING);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    // Runs on every release at the top: closes an idle header or settles a
                    // refreshing one at headerHeight.
                    resetHeaderHeight();
                }
                if (pulling) {
                    // The list was cancelled when the pull began.
                    pulling = false;
                    // ListView already received a cancel when the pull began, so this up is kept
                    // from it and cannot fire a click.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
