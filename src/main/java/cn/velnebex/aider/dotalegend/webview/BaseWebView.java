/*
 * Wraps a WebView that runs JavaScript, tracks each page load from start to finish or error, and
 * shows a state layer (loading, no network, service down, load failed, no data) over the page
 * inside parentView; loadType decides whether a load shows the loading image. It also notes
 * whether a touch scrolls the page, reports vertical scrolls and an edge-triggered near-bottom
 * callback, and with enableLongPressSelection hands long-press text selection to the page through
 * SelectionHandler, which converts between view and page coordinates. Calls into the page go
 * through loadJs on the UI thread.
 */
package cn.velnebex.aider.dotalegend.webview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.remote.ParamResolver;
import cn.velnebex.aider.dotalegend.util.DeviceUtil;
import cn.velnebex.aider.dotalegend.webview.bridge.JsCallback;

import java.util.HashMap;

/**
 * The web view of every content page (layout base_browser). Page url params outside an activity
 * resolve from the arg values; the page reaches the app through the injected HostApp script.
 */
public class BaseWebView extends WebView implements ParamResolver {

    /** States for showStateImage: hidden, loading, no network, no data, server down, load failed. */
    public static final int STATE_NONE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_NO_NETWORK = 2;
    public static final int STATE_NO_DATA = 3;
    public static final int STATE_SERVICE_DOWN = 4;
    public static final int STATE_LOAD_FAIL = 5;

    /** Vertical scroll positions in px, reported on every vertical scroll of the page. */
    public interface OnVerticalScrolledListener {
        void onVerticalScrolled(int scrollY, int oldScrollY);
    }

    /**
     * Must be a ViewGroup: the state layout and the selection layer are cast to it and added to
     * it, so it is set before either is needed.
     */
    private View parentView;
    private BrowserLayer parentBrowser;
    private LoadEndListener loadEndListener;
    private LinkClickListener linkClickListener;
    private OnVerticalScrolledListener verticalScrolledListener;
    private HashMap<String, String> argValues;
    /**
     * True from onPageStarted until reportLoadEnd; it lets the end of a load be reported once.
     */
    private boolean isLoading;
    private boolean isLoadFailed;
    /**
     * Reset on every page start, so a flag set through setIsInjectedJS holds for one page only.
     */
    private boolean isInjectedJS;
    /**
     * Set when the page scrolls vertically while a finger is down; cleared at the next down, up or
     * cancel.
     */
    private boolean isInnerScrolling;
    private boolean isTouching;
    // 0: a first load, which shows the loading image; anything else: a reload under the pull header.
    private int loadType;
    /**
     * Last type passed to showStateImage, STATE_NONE included; onPageFinished reads it.
     */
    private int stateType = STATE_NONE;
    private RelativeLayout stateLayout;

    private int scrollBottomDistance;
    private JsCallback scrollBottomCallback;
    /**
     * Whether the last vertical scroll ended within scrollBottomDistance of the end; the callback
     * fires only on the change to true.
     */
    private boolean isAtBottom;

    private SelectionHandler selectionHandler;
    /**
     * Position of the last down, used as the long-press point of a selection.
     */
    private float lastTouchX;
    private float lastTouchY;

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // JavaScript is needed for the javascript: urls that loadJs runs.
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(BrowserChromeClient.getInstance());
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                isLoading = true;
                isLoadFailed = false;
                // a new page needs the bridge script again
                isInjectedJS = false;
                // a state left by the previous page goes; a first load shows the loading image
                showStateImage(loadType == 0 ? STATE_LOADING : STATE_NONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the loading image is cleared here; an error image stays, because
                // isLoadFailed is still true when the failed page finishes.
                if (!isLoadFailed && stateType == STATE_LOADING) {
                    showStateImage(STATE_NONE);
                }
                // Reported only if onReceivedError has not already ended this load, as
                // reportLoadEnd checks isLoading.
                reportLoadEnd(!isLoadFailed);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                isLoadFailed = true;
                // No network wins over the error code; connect, host lookup and timeout errors
                // show as the server being down, and the rest as a failed load.
                if (!DeviceUtil.isNetworkConnected()) {
                    showStateImage(STATE_NO_NETWORK);
                } else if (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT) {
                    showStateImage(STATE_SERVICE_DOWN);
                } else {
                    showStateImage(STATE_LOAD_FAIL);
                }
                reportLoadEnd(false);
            }
        });
    }

    /** Reports the end of the current load once, whether it ended by finishing or by an error. */
    private void reportLoadEnd(boolean ok) {
        // An error and the finish both end a load; the later one returns here, so the listener
        // hears one result per load.
        if (!isLoading) {
            return;
        }
        isLoading = false;
        if (loadEndListener != null) {
            loadEndListener.onLoadEnd(ok);
        }
    }

    /** The view that holds this web view; state images and the selection layer go into it. */
    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void setParentBrowser(BrowserLayer browser) {
        this.parentBrowser = browser;
    }

    public void setLoadEndListener(LoadEndListener listener) {
        this.loadEndListener = listener;
    }

    public void setLinkClickListener(LinkClickListener listener) {
        this.linkClickListener = listener;
    }

    public void setOnVerticalScrolledListener(OnVerticalScrolledListener listener) {
        this.verticalScrolledListener = listener;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /** Loads the url as a reload: the pull header shows the progress, not the loading image. */
    public void reloadWithUrl(String url) {
        // loadType stays 1 afterwards, for every later load too, until setLoadType(0).
        loadType = 1;
        loadUrl(url);
    }

    /** A reload, e.g. from the pull header, keeps the page in view instead of the loading image. */
    @Override
    public void reload() {
        loadType = 1;
        // The same holds here, so a retry hides the error image in onPageStarted without showing
        // the loading image.
        super.reload();
    }

    public void setLoadType(int loadType) {
        this.loadType = loadType;
    }

    /** The values page url params resolve from when the page is not built inside an activity. */
    public void setArgValues(HashMap<String, String> argValues) {
        this.argValues = argValues;
    }

    @Override
    public String resolve(String propName) {
        // A missing map or key resolves to an empty string, never null.
        String value = argValues == null ? null : argValues.get(propName);
        return value == null ? "" : value;
    }

    /** True while the current gesture scrolls the page itself. */
    public boolean isInnerScrolling() {
        return isInnerScrolling;
    }

    /** True when the page is taller than the view. */
    public boolean isContentScrollable() {
        // Both values are in view px, so true means the page can scroll vertically.
        return computeVerticalScrollRange() > getHeight();
    }

    public boolean hasVerticalScrollbar() {
        return isVerticalScrollBarEnabled() && isContentScrollable();
    }

    /** Lets pages from local files load other local files. */
    public void setIsLoadWithAccessLocal(boolean access) {
        // Both settings change together, for file access itself and for scripts in file pages
        // reaching other files.
        getSettings().setAllowFileAccess(access);
        getSettings().setAllowFileAccessFromFileURLs(access);
    }

    public boolean isInjectedJS() {
        return isInjectedJS;
    }

    public void setIsInjectedJS(boolean injected) {
        this.isInjectedJS = injected;
    }

    public void injectJs(String script) {
        // The javascript: scheme makes loadUrl run the script in the current page.
        loadJs("javascript:" + script);
    }

    /** Runs a "javascript:" url in the page, on the UI thread whatever thread calls it. */
    public void loadJs(final String js) {
        // WebView calls must run on the UI thread; other threads post to this view's queue and
        // return before the script runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(js);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(js);
                }
            });
        }
    }

    /**
     * Shows one of the STATE_* images over the page, or hides it with STATE_NONE. Error states
     * reload the page when their button is tapped.
     */
    public void showStateImage(int type) {
        // Recorded before the early return, so onPageFinished sees STATE_NONE too.
        stateType = type;
        if (type == STATE_NONE) {
            if (stateLayout != null) {
                stateLayout.setVisibility(View.GONE);
            }
            return;
        }
        int image;
        int text;
        switch (type) {
            case STATE_LOADING:
                image = R.drawable.loading_image;
                text = R.string.webview_loading;
                break;
            case STATE_NO_NETWORK:
                image = R.drawable.network_not_available_image;
                text = R.string.webview_network_not_available;
                break;
            case STATE_NO_DATA:
                image = R.drawable.no_data_image;
                text = R.string.webview_no_data;
                break;
            case STATE_SERVICE_DOWN:
                image = R.drawable.service_down_image;
                text = R.string.webview_service_down;
                break;
            // STATE_LOAD_FAIL and any unknown type use the service-down picture with the load-fail
            // text.
            default:
                image = R.drawable.service_down_image;
                text = R.string.webview_load_fail;
                break;
        }
        // The layout is built on first use and added to parentView, then reused and only shown or
        // hidden.
        if (stateLayout == null) {
            stateLayout = createStateLayout();
        }
        ImageView stateImage = (ImageView) stateLayout.findViewById(R.id.state_gif);
        Button stateButton = (Button) stateLayout.findViewById(R.id.state_button);
        stateImage.setImageResource(image);
        Drawable drawable = stateImage.getDrawable();
        // An animated drawable is started each time it is set.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        stateButton.setText(text);
        // loading and "no data" are not errors: nothing to retry
        stateButton.setEnabled(type != STATE_LOADING && type != STATE_NO_DATA);
        // The loading state uses the page's background colour and every other state the error
        // colour.
        stateLayout.setBackgroundColor(getResources().getColor(
                type == STATE_LOADING ? R.color.webview_page_bg_color : R.color.webview_error_bg_color));
        stateLayout.setVisibility(View.VISIBLE);
    }

    private RelativeLayout createStateLayout() {
        Context context = getContext();
        RelativeLayout layout = new RelativeLayout(context);
        layout.setId(R.id.state_relative);
        ImageView image = new ImageView(context);
        image.setId(R.id.state_gif);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.webview_error_image_height));
        // The image is centred and the button placed under it.
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(image, imageParams);
        Button button = new Button(context);
        button.setId(R.id.state_button);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.BELOW, R.id.state_gif);
        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(button, buttonParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry goes through the browser layer when there is one, else reloads this
                // view, which is a reload under loadType 1.
                if (parentBrowser != null) {
                    parentBrowser.refresh();
                } else {
                    reload();
                }
            }
        });
        ((ViewGroup) parentView).addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }

    /** Null until the page enables long-press selection. */
    public SelectionHandler getSelectionHandler() {
        return selectionHandler;
    }

    /**
     * A long press starts a selection in the page (see SelectionHandler for the callbacks); the
     * page's own long-press menu no longer shows.
     */
    public void enableLongPressSelection(JsCallback onSelectStart, JsCallback onSelectionChanged,
            JsCallback onSelectionStop, JsCallback onCopyCallback, JsCallback setContentWidthCallback) {
        // Calling again replaces the handler and its callbacks.
        selectionHandler = new SelectionHandler(onSelectStart, onSelectionChanged, onSelectionStop,
                onCopyCallback, setContentWidthCallback);
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Starts at the last down point; returning true consumes the long press.
                selectionHandler.start(lastTouchX, lastTouchY);
                return true;
            }
        });
        // The page is asked for its width at once, so scale can use it before the first selection.
        selectionHandler.requestContentWidth();
    }

    /**
     * Calls the callback (kept for more calls) once each time the page's bottom comes within
     * distance px of the view's bottom.
     */
    public void setOnScrollBottomListener(int distance, JsCallback callback) {
        this.scrollBottomDistance = distance;
        this.scrollBottomCallback = callback;
        // Reset so a page already near the bottom fires on its next vertical scroll.
        this.isAtBottom = false;
    }

    /** Hands a touch from the page around this view to the web view. */
    public void forwardTouchEvent(MotionEvent event) {
        // Goes through onTouchEvent so the touch flags and long-press point are kept as for a
        // direct touch.
        onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A new gesture clears isInnerScrolling; it is set again only if the page scrolls during
        // this touch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                isInnerScrolling = false;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                isInnerScrolling = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Horizontal-only scrolls are ignored.
        if (t == oldt) {
            return;
        }
        if (isTouching) {
            isInnerScrolling = true;
        }
        if (verticalScrolledListener != null) {
            verticalScrolledListener.onVerticalScrolled(t, oldt);
        }
        if (scrollBottomCallback != null) {
            // Example: range 3000, height 800, distance 100 and t 2150 leave 50 px below the view,
            // so this is true; the callback fires on this change only, and again only after the
            // page leaves and re-enters the zone.
            boolean atBottom = computeVerticalScrollRange() - (t + getHeight()) <= scrollBottomDistance;
            if (atBottom && !isAtBottom) {
                scrollBottomCallback.sendResult();
            }
            isAtBottom = atBottom;
        }
        if (selectionHandler != null) {
            // The copy button follows the selection as the page scrolls.
            selectionHandler.layoutSelection();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // A new width changes the dp width the page is told, so the page is asked again.
        if (selectionHandler != null && w != ow) {
            selectionHandler.requestContentWidth();
        }
    }

    /**
     * Text selection driven by the page. Page coordinates are CSS px of the document; a long press
     * calls onSelectStart(x, y), the page selects there and reports HostApp.selectionChanged(text,
     * "left,top,right,bottom", isTitleSelected). The layer selection_drag_layer then shows the
     * copy button (selected_view) by the selection, above it, or below it for the title. Dragging
     * on the layer calls onSelectionChanged(x, y) to move the selection's end; tapping the button
     * copies the text and calls onCopyCallback(text); a tap elsewhere calls onSelectionStop().
     * setContentWidthCallback(viewWidth) asks the page for its width, which it gives back through
     * HostApp.setContentWidth(width) to scale page coordinates to the view.
     */
    public final class SelectionHandler {
        private final JsCallback onSelectStart;
        private final JsCallback onSelectionChanged;
        private final JsCallback onSelectionStop;
        private final JsCallback onCopyCallback;
        private final JsCallback setContentWidthCallback;
        /**
         * Page width as the page reports it; 0 until it answers.
         */
        private int contentWidth;
        private View dragLayer;
        private View selectedView;
        private String selectedText;
        /**
         * Selection rectangle in page px: left, top, right, bottom.
         */
        private float[] frame;
        private boolean isTitleSelected;
        /**
         * True once the current touch on the layer has moved, so its up is not taken as a tap.
         */
        private boolean isDragged;

        SelectionHandler(JsCallback onSelectStart, JsCallback onSelectionChanged, JsCallback onSelectionStop,
                JsCallback onCopyCallback, JsCallback setContentWidthCallback) {
            this.onSelectStart = onSelectStart;
            this.onSelectionChanged = onSelectionChanged;
            this.onSelectionStop = onSelectionStop;
            this.onCopyCallback = onCopyCallback;
            this.setContentWidthCallback = setContentWidthCallback;
        }

        /** View px per page px. */
        private float scale() {
            // Example: a 1080 px view and a 360 px page give 3; until the page answers, the
            // display density stands in.
            if (contentWidth > 0 && getWidth() > 0) {
                return (float) getWidth() / contentWidth;
            }
            return getResources().getDisplayMetrics().density;
        }

        private float toPageX(float viewX) {
            // View px are relative to the visible area, so the scroll is added before scaling: x
            // 300 at scroll 0 and scale 3 is page x 100.
            return (viewX + getScrollX()) / scale();
        }

        private float toPageY(float viewY) {
            return (viewY + getScrollY()) / scale();
        }

        void requestContentWidth() {
            // Sends the view's width in dp: 1080 px at density 3 is 360.
            setContentWidthCallback.sendResult((int) (getWidth() / getResources().getDisplayMetrics().density));
        }

        void start(float viewX, float viewY) {
            onSelectStart.sendResult((int) toPageX(viewX), (int) toPageY(viewY));
        }

        public void setContentWidth(int width) {
            // Called by the page; the button moves at once to the new scale.
            contentWidth = width;
            layoutSelection();
        }

        public void onSelectionChanged(String text, String frameOffset, boolean isTitleSelected) {
            // An empty selection hides the layer without calling onSelectionStop.
            if (text == null || text.length() == 0) {
                hide();
                return;
            }
            // frameOffset must hold four numbers separated by commas; fewer, or a non-number,
            // throws.
            String[] parts = frameOffset.split(",");
            frame = new float[4];
            for (int i = 0; i < 4; i++) {
                frame[i] = Float.parseFloat(parts[i].trim());
            }
            this.selectedText = text;
            this.isTitleSelected = isTitleSelected;
            if (dragLayer == null) {
                // The layer is made on the first selection and reused after that.
                createDragLayer();
            }
            dragLayer.setVisibility(View.VISIBLE);
            layoutSelection();
        }

        /** Places the copy button by the selection, in the parent's coordinates. */
        void layoutSelection() {
            if (dragLayer == null || frame == null || dragLayer.getVisibility() != View.VISIBLE) {
                return;
            }
            float scale = scale();
            // Page px times scale, minus the scroll, plus the web view's offset in its parent
            // gives parent px.
            float left = frame[0] * scale - getScrollX() + getLeft();
            // A title selection puts the button under its bottom edge, any other above its top.
            // Example: top 50, scale 3, no scroll, view top 0 and a 40 px button give 110.
            float y = isTitleSelected ? frame[3] * scale - getScrollY() + getTop()
                    : frame[1] * scale - getScrollY() + getTop() - selectedView.getHeight();
            // Clamped to 0 so the button never goes past the parent's left or top edge.
            selectedView.setTranslationX(Math.max(0, left));
            selectedView.setTranslationY(Math.max(0, y));
        }

        private void createDragLayer() {
            ViewGroup parent = (ViewGroup) parentView;
            // Inflated against the parent for its layout params, and added to it once set up.
            dragLayer = LayoutInflater.from(getContext()).inflate(R.layout.selection_drag_layer, parent, false);
            selectedView = dragLayer.findViewById(R.id.selected_view);
            selectedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The text goes to the clipboard, the page hears onCopyCallback, then the
                    // selection stops.
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, selectedText));
                    onCopyCallback.sendResult(selectedText);
                    stop();
                }
            });
            dragLayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Shifts the layer's touch point by the web view's offset before converting it
                    // to page px.
                    float x = event.getX() - getLeft();
                    float y = event.getY() - getTop();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isDragged = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            isDragged = true;
                            // Each move sends the finger's page position, which the page uses as
                            // the selection's new end.
                            onSelectionChanged.sendResult((int) toPageX(x), (int) toPageY(y));
                            break;
                        case MotionEvent.ACTION_UP:
                            // An up with no move is a tap beside the button and ends the
                            // selection.
                            if (!isDragged) {
                                stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // The layer takes every touch while shown, so the page underneath is neither
                    // scrolled nor tapped.
                    return true;
                }
            });
            parent.addView(dragLayer);
        }

        private void stop() {
            hide();
            // The page hears onSelectionStop only here, after a copy or a tap away.
            onSelectionStop.sendResult();
        }

        private void hide() {
            // The frame is kept, but layoutSelection skips a hidden layer.
            selectedText = null;
            if (dragLayer != null) {
                dragLayer.setVisibility(View.GONE);
            }
        }
    }
}
