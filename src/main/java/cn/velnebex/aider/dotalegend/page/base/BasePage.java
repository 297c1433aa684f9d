/*
 * Wraps a supplied content view in the inflated base_page layout, which has a top navigation bar
 * with a selectable title and three mixed buttons, plus a bottom slot that is always the layout's
 * last child. The page measures and lays out only that one root layout, at its own full size. Once
 * a web view is registered with setOccupyAloneWebView, move events are intercepted, and
 * onTouchEvent replays the gesture into that web view shifted up by touchOffset. An up or any
 * other non-move action ends the forwarding and clears the web view.
 */
package cn.velnebex.aider.dotalegend.page.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.ui.widget.MixedButton;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;
import cn.velnebex.aider.dotalegend.webview.BaseWebView;

public class BasePage extends ViewGroup {
    /**
     * Resource ids of the three button slots, in the order that setImageBtnResource matches
     * against its varargs.
     */
    private static final int[] mixedButtonIds = { R.id.first_mixed_btn, R.id.second_mixed_btn, R.id.third_mixed_btn };
    /**
     * Vertical shift subtracted from the y of every forwarded event. For example, with 120 a touch
     * at y=500 reaches the web view at y=380.
     */
    private int touchOffset;
    /**
     * Receives the forwarded gesture. onTouchEvent clears it on ACTION_UP or any non-move action,
     * so it has to be set again for each gesture.
     */
    private BaseWebView occupyWebView;
    private TextView titleView;
    private ViewGroup mainContent;
    private View navigateBar;
    private ViewGroup rootLayout;
    /**
     * Horizontal title padding, in dp, reserved for each argument given to setImageBtnResource.
     */
    private final int titlePaddingDp = 34;
    private Context context;
    private View.OnClickListener titleClickListener;
    private View.OnClickListener titleToggleListener;
    /**
     * pendingEvent is set when a move is intercepted and is cleared after the synthetic down and
     * move have been sent, so those two are only injected once per forwarded gesture.
     */
    private MotionEvent downEvent, pendingEvent;

    public BasePage(Context context, View mainContent) {
        super(context);
        this.context = context;

        // Inflating with attachToRoot false keeps the layout params from the XML root, which are
        // then passed explicitly to the two-argument addView.
        rootLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.base_page, this, false);
        this.addView(rootLayout, rootLayout.getLayoutParams());

        // These lookups search through rootLayout, which is already attached. The caller's view is
        // appended inside main_content.
        this.mainContent = (ViewGroup) findViewById(R.id.main_content);
        this.mainContent.addView(mainContent);
        this.navigateBar = findViewById(R.id.top_navigate);
        this.titleView = (TextView) findViewById(R.id.top_title_text);

        // Flips the title's selected state and then calls the caller's listener, so the caller
        // sees the state after the toggle.
        titleToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleView.isSelected()) {
                    titleView.setSelected(false);
                } else {
                    titleView.setSelected(true);
                }
                if (titleClickListener != null) {
                    titleClickListener.onClick(v);
                }
            }
        };
    }

    public final TextView getTitleView() {
        return titleView;
    }

    public final void setTitleClickListener(View.OnClickListener listener) {
        // Resets the text size and detaches the callbacks of the current compound drawables before
        // they are replaced. A non-null listener puts the arrow selector below the text and routes
        // clicks through the toggle. Null removes both the arrow and the click handling.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.top_header_btn_text_size));
        Drawable[] drawables = titleView.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        if (listener != null) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                    getResources().getDrawable(R.drawable.title_arrow_selector));
            titleClickListener = listener;
            titleView.setOnClickListener(titleToggleListener);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            titleClickListener = null;
            titleView.setOnClickListener(null);
        }
    }

    @Override
    public void addView(View child) {
        // Any single-argument addView replaces the rootLayout reference, so measuring and layout
        // follow the view most recently added this way. The constructor uses the two-argument
        // form, which does not pass through here.
        rootLayout = (ViewGroup) child;
        super.addView(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec size for EXACTLY and AT_MOST, and 0 for UNSPECIFIED. For
        // example, AT_MOST 1080 gives a page 1080 wide, and the root is then measured EXACTLY 1080
        // wide.
        final int w = getDefaultSize(0, widthMeasureSpec);
        final int h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w, h);

        final int contentWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0, w);
        final int contentHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, 0, h);

        rootLayout.measure(contentWidthMeasureSpec, contentHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        rootLayout.layout(0, 0, r - l, b - t);
    }

    public final View getNavigateBar() {
        return navigateBar;
    }

    public final View getBottomContentView() {
        // Returns the last child of the root layout. If the root has no children the index is -1
        // and the result is null.
        int index = rootLayout.getChildCount() - 1;
        return rootLayout.getChildAt(index);
    }

    public final BaseWebView getOccupyWebView() {
        return occupyWebView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The action is not masked, so pointer-down and pointer-up actions that carry an index
        // fall into the default case.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downEvent = ev;
            break;
        case MotionEvent.ACTION_MOVE:
            // while a web view occupies the touch, moves are taken over by this page
            if (occupyWebView != null) {
                pendingEvent = ev;
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (occupyWebView != null) {
            // The first event handled while forwarding opens the gesture in the web view with a
            // synthetic down and move at the current position, both reusing this event's down time
            // and event time.
            if (pendingEvent != null) {
                MotionEvent downDragEvent =
                        MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_DOWN,
                                event.getX(), event.getY() - touchOffset, event.getMetaState());
                occupyWebView.forwardTouchEvent(downDragEvent);
                MotionEvent firstMoveEvent =
                        MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_MOVE,
                                event.getX(), event.getY() - touchOffset, event.getMetaState());
                occupyWebView.forwardTouchEvent(firstMoveEvent);
                pendingEvent = null;
                downEvent = null;
            }

            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                MotionEvent upDragEvent =
                        MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_UP,
                                event.getX(), event.getY() - touchOffset, event.getMetaState());
                occupyWebView.forwardTouchEvent(upDragEvent);
                // Clearing the web view ends forwarding, so later events reach only the default
                // handling below.
                occupyWebView = null;
                break;
            case MotionEvent.ACTION_MOVE:
                MotionEvent secMoveEvent =
                        MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_MOVE,
                                event.getX(), event.getY() - touchOffset, event.getMetaState());
                occupyWebView.forwardTouchEvent(secMoveEvent);
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are forwarded with their own action code
                // and also end the forwarding.
                occupyWebView.forwardTouchEvent(MotionEvent.obtain(event.getDownTime(),
                        event.getEventTime(), event.getAction(), event.getX(), event.getY() - touchOffset,
                        event.getMetaState()));
                occupyWebView = null;
                break;
            }

        }
        // The default View handling runs for every event, whether or not it was forwarded.
        return super.onTouchEvent(event);
    }

    public void setBottomContentView(View bottomContent) {
        // Null removes the current last child of the root. A different view is appended as the new
        // last child, full width and wrapping its height, so getBottomContentView returns it.
        // Passing the view that is already last changes nothing.
        int index = rootLayout.getChildCount() - 1;
        if (bottomContent == null) {
            rootLayout.removeViewAt(index);
        } else if (rootLayout.getChildAt(index) != bottomContent) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            rootLayout.addView(bottomContent, lp);
        }
    }

    public void setImageBtnResource(View.OnClickListener listener, int... mixedRes) {
        for (int i = 0; i < mixedButtonIds.length; i++) {
            // A slot is shown only when the caller gives it a resource that is 0 or greater. Other
            // slots become INVISIBLE, so they keep their space.
            if (i < mixedRes.length && mixedRes[i] >= 0) {
                MixedButton mixedBtn = (MixedButton) findViewById(mixedButtonIds[i]);
                mixedBtn.setButtonRes(mixedRes[i]);
                mixedBtn.setOnClickListener(listener);
                mixedBtn.setVisibility(View.VISIBLE);
            } else {
                View mixedBtn = findViewById(mixedButtonIds[i]);
                mixedBtn.setVisibility(View.INVISIBLE);
            }
        }
        // Padding is 34 dp converted by DisplayUtil.dipToPx, multiplied by the number of
        // arguments, negative ones included, and applied to both sides so the title stays
        // centered. For example, if the conversion gives 102, two arguments give 204 px on each
        // side.
        int padding = DisplayUtil.dipToPx(context, titlePaddingDp);
        padding *= mixedRes.length;
        titleView.setPadding(padding, 0, padding, 0);
    }

    public void setOccupyAloneWebView(BaseWebView webView) {
        this.occupyWebView = webView;
    }

    public void setTitleSelected(boolean selected) {
        titleView.setSelected(selected);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setTouchOffset(int touchOffset) {
        this.touchOffset = touchOffset;
    }
}
