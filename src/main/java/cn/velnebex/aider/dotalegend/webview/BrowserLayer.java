/*
 * A pull-to-refresh list with a single row, an inflated layout that holds a BaseWebView, so the
 * list header's pull gesture can reload the page. init links the web view back to this layer and
 * registers a load-end callback. That callback stops the refresh indicator, saves the load time in
 * preferences under a key chosen by webPageType, and passes the result to the caller's listener. A
 * pull either rebuilds the address through refresh() or reloads the current page, and the header's
 * "last updated" label comes from the saved time. Touch interception decides whether a vertical
 * drag moves the list header or scrolls the web page.
 */
package cn.velnebex.aider.dotalegend.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.ApiUriBuilder;
import cn.velnebex.aider.dotalegend.page.base.BaseActivity;
import cn.velnebex.aider.dotalegend.ui.morelist.XListView;

import java.util.HashMap;

public class BrowserLayer extends XListView {
    private Context context;
    private float lastTouchY;
    private LoadEndListener onLoadEndListener;
    private BrowserAdapter adapter;
    private BaseWebView webView;
    private RelativeLayout innerLayout;
    private String url;
    private boolean isRebuildUrlWhenRefresh;
    private boolean isLocal;
    private int webPageType;
    /**
     * Drag state for moving the web content by hand after the header has collapsed; any gesture
     * end clears it.
     */
    private boolean isDragging = false;
    private boolean isFirstDragMove = true;
    private float lastDragY = 0;

    public BrowserLayer(Context context, String url) {
        super(context);
        init(context, false, url, true);
    }

    public BrowserLayer(Context context, boolean isLocal, String url) {
        super(context);
        init(context, isLocal, url, true);
    }

    /**
     * The char argument only selects this overload: the value in filename is kept but not loaded,
     * and the web view gets local file access.
     */
    public BrowserLayer(Context context, String filename, char b) {
        super(context);
        init(context, false, filename, false);
        webView.setIsLoadWithAccessLocal(true);
    }

    /**
     * The byte argument only selects this overload: the string is kept without loading, and
     * loadPage or refresh must be called later.
     */
    public BrowserLayer(Context context, String html, byte b) {
        super(context);
        init(context, false, html, false);
    }

    public BrowserLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BrowserLayer);
        // 0 selects the "other" timestamp key and any other value the "forum" key.
        webPageType = array.getInt(R.styleable.BrowserLayer_web_page_type, 0);
        init(context, false, array.getString(R.styleable.BrowserLayer_init_uri), array.getBoolean(R.styleable.BrowserLayer_start_now, true));
        array.recycle();
    }

    /**
     * Picks the largest whole unit using integer division: a delta of 5,400,000 ms (90 minutes)
     * gives 0 days, then 1 hour. A delta under one minute, or a negative one, falls through to
     * "just now".
     */
    private String getTimeAgoText(long lastUpdate_time){
        long current_time = System.currentTimeMillis();
        long delta_time = current_time - lastUpdate_time;

        if((delta_time / (24 * 60 * 60 * 1000)) > 0){
            return getResources().getString(R.string.xlistview_header_hint_x_days_ago, Integer.valueOf((int) (delta_time / (24 * 60 * 60 * 1000))));
        }else if((delta_time / (60 * 60 * 1000)) > 0){
            return getResources().getString(R.string.xlistview_header_hint_x_hours_ago, Integer.valueOf((int) (delta_time / (60 * 60 * 1000))));
        }else if((delta_time / (60 * 1000)) > 0){
            return getResources().getString(R.string.xlistview_header_hint_x_minutes_ago, Integer.valueOf((int) (delta_time / (60 * 1000))));
        }else{
            return getResources().getString(R.string.xlistview_header_hint_just_now);
        }
    }

    private void init(Context context, boolean isLocal, String url, boolean isLoadAtStart) {
        this.context = context;
        this.url = url;
        this.isLocal = isLocal;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the adapter later returns this layout as its only row.
        innerLayout = (RelativeLayout) inflater.inflate(R.layout.base_browser, null);
        setTag("inner_browser_tag");
        webView = (BaseWebView) innerLayout.findViewById(R.id.webview_content);

        webView.setParentView(innerLayout);
        webView.setParentBrowser(this);
        webView.setLoadEndListener(new LoadEndListener() {
            @Override
            public void onLoadEnd(boolean isLoadSuccess) {
                stopRefresh();

                SharedPreferences sp = MainApp.getInstance().getPreferences();
                SharedPreferences.Editor editor = sp.edit();

                // The key chosen here must match the one read in updateLastUpdateTime.
                if(webPageType == 0){
                    editor.putLong("other_last_update_time", System.currentTimeMillis()).commit();
                }
                else{
                    editor.putLong("forum_last_update_time", System.currentTimeMillis()).commit();
                }
                if (null != onLoadEndListener)
                    onLoadEndListener.onLoadEnd(isLoadSuccess);
            }
        });
        setBackgroundColor(getResources().getColor(android.R.color.transparent));

        setFocusable(true);
        setDescendantFocusability(BrowserLayer.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
        setPullRefreshEnable(true, false);
        setPullLoadEnable(false);
        setVerticalScrollBarEnabled(false);
        setDivider(null);
        setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                // A pull during a load starts no second load, but the time label is still updated.
                if (!webView.isLoading()) {
                    if (isRebuildUrlWhenRefresh) {
                        refresh();
                    } else {
                        webView.reload();
                    }
                }
                updateLastUpdateTime();
            }
        });
        adapter = new BrowserAdapter();
        setAdapter(adapter);
        if (isLoadAtStart) {
            loadPage();
        }
    }

    private void updateLastUpdateTime() {
        SharedPreferences sp = MainApp.getInstance().getPreferences();
        // A missing key defaults to the current time, so the first pull shows "just now".
        String text = "";
        long current_time = System.currentTimeMillis();
        if (webPageType == 0) {
            long lastUpdate_time = sp.getLong("other_last_update_time", current_time);
            text = getTimeAgoText(lastUpdate_time);
        } else {
            long lastUpdate_time = sp.getLong("forum_last_update_time", current_time);
            text = getTimeAgoText(lastUpdate_time);
        }
        // headerView is the header inherited from XListView.
        headerView.setRefreshTime(text);
    }

    /**
     * Unlike loadPage, this shows the refresh state first. The refresh ends only when the load-end
     * callback calls stopRefresh.
     */
    public final void refresh() {
        updateLastUpdateTime();
        startRefresh();
        if (isLocal) {
            webView.reloadWithUrl(url);
        } else {
            // Non-local addresses go through ApiUriBuilder: buildUri for a BaseActivity context,
            // otherwise the resolver variant that also receives the web view.
            if (context instanceof BaseActivity) {
                webView.reloadWithUrl(ApiUriBuilder.buildUri(context, url));
            } else {
                webView.reloadWithUrl(ApiUriBuilder.buildUriWithResolver(context, url, webView));
            }
        }
    }

    /**
     * Uses the same address choice as refresh, with no refresh indicator, then marks the load type
     * as 0.
     */
    public final void loadPage() {
       if (isLocal) {
            webView.loadUrl(url);
        } else {
            if (context instanceof BaseActivity) {
                webView.loadUrl(ApiUriBuilder.buildUri(getContext(), url));
            } else {
                webView.loadUrl(ApiUriBuilder.buildUriWithResolver(context, url, webView));
            }
        }
        webView.setLoadType(0);
    }

    public void setLinkClickListener(LinkClickListener listener) {
        webView.setLinkClickListener(listener);
    }

    public void setWebPageType(int webPageType) {
        this.webPageType = webPageType;
    }

    /**
     * Only stores the values; they apply on the next loadPage or refresh.
     */
    public void setUrl(String url, boolean isLocal) {
        this.url = url;
        this.isLocal = isLocal;
    }

    public void setIsRebuildUrlWhenRefresh(boolean state) {
        this.isRebuildUrlWhenRefresh = state;
    }

    public void setOnLoadEndListener(LoadEndListener listener) {
        this.onLoadEndListener = listener;
    }

    public void setWebViewArgValues(HashMap<String,String> argValues) {
        webView.setArgValues(argValues);
    }

    // Intercepts a downward pull when the web page is at its top; otherwise hands drags to the web view
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float rawY = ev.getRawY();
                float delta = rawY - lastTouchY;
                lastTouchY = rawY;
                // Intercepts only for a downward move of more than 5 px since the last event, with
                // the page at its top and not scrolling internally. For example, rawY going from
                // 400 to 408 gives a delta of 8; with scrollY 0 the event is intercepted.
                result = !webView.isInnerScrolling() && delta > 5.0f && webView.getScrollY() <= 0;
                if (webView.isContentScrollable()) {
                    // An upward move while the header is visible goes to the list's own touch
                    // handling so the header collapses, and a drag begins.
                    if (delta < 0 && isHeaderVisible()) {
                        isDragging = true;
                        lastDragY = rawY;
                        this.onTouchEvent(ev);
                    } else if (isDragging) {
                        if (!isHeaderVisible()) {
                            // The first move after the header hides only resets the anchor, so the
                            // page doesn't jump by the distance covered while collapsing.
                            if (isFirstDragMove) {
                                lastDragY = rawY;
                            }
                            isFirstDragMove = false;
                            // Moving the finger up (lastDragY > rawY) gives a positive distance,
                            // which scrolls the page content down.
                            webView.scrollBy(0, (int) (lastDragY - rawY));
                            lastDragY = rawY;
                        }
                    }
                }
                break;
            // Any other action, such as up or cancel, ends the gesture, and -1 marks that no touch
            // is being tracked.
            default:
                isDragging = false;
                isFirstDragMove = true;
                lastTouchY = -1;
        }

        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // After a resize the list is placed just below the header so the header stays hidden.
        setSelectionAfterHeaderView();
    }

    /**
     * Always reports one row, the web view layout, whatever the position.
     */
    final class BrowserAdapter extends BaseAdapter {
        public final int getCount() {
            return 1;
        }

        public final Object getItem(int i) {
            return i;
        }

        public final long getItemId(int i) {
            return i;
        }

        public final View getView(int position, View oldView, ViewGroup parent) {
            View itemView = oldView;
            if (itemView == null) {
                // Falls back to the single inflated layout; no second row is ever created.
                itemView = innerLayout;
            }
            itemView.setClickable(true);
            // Giving the row the list's measured height lets the web view fill the visible area.
            itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getMeasuredHeight()));
            return itemView;
        }
    }
}
