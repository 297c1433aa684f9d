/*
 * A base for frame views hosted in a BaseActivity. Each constructor either adds a given child view
 * or inflates a layout resource into this frame, then init casts the context to BaseActivity and
 * creates a Handler that passes messages to handleMessage. The toast, download-dialog and login
 * helpers all forward to that activity. onFirstShow runs once, the first time setVisibility is
 * called with VISIBLE.
 */
package cn.velnebex.aider.dotalegend.page.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.page.launch.PageLauncher;

public class BaseView extends FrameLayout implements Handler.Callback, View.OnClickListener {

    /**
     * Created with this view as its callback, on the thread that constructs the view. When
     * handleMessage returns false the message falls through to the Handler's own handling.
     */
    public Handler messageHandler;
    protected BaseActivity activity;
    protected boolean hasShown;

    protected void onFirstShow() {

    }

    public BaseView(Context context, View childView) {
        super(context);
        init(childView, true);
    }

    public BaseView(Context context, AttributeSet attrs, View childView) {
        super(context, attrs);
        init(childView, true);
    }

    public BaseView(Context context, AttributeSet attrs, View childView, int defStyle) {
        super(context, attrs, defStyle);
        init(childView, true);
    }

    public BaseView(Context context, int resourceId) {
        super(context);
        LayoutInflater.from(getContext()).inflate(resourceId, this);
        init(null, false);
    }

    public BaseView(Context context, AttributeSet attrs, int resourceId) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(resourceId, this);
        init(null, false);
    }

    public BaseView(Context context, AttributeSet attrs, int resourceId, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(resourceId, this);
        init(null, false);
    }

    /**
     * The inflating constructors pass null with addView false, so only the child-view constructors
     * add a child here.
     */
    private void init(View childView, boolean addView) {
        if (addView) {
            this.addView(childView);
        }
        // The context must be a BaseActivity; any other context throws ClassCastException during
        // construction.
        activity = (BaseActivity) getContext();
        messageHandler = new Handler(this);
    }

    public boolean handleMessage(Message msg) {
        return false;
    }

    public void onClick(View v) {

    }

    public final void showMessageById(int flag, int messageId) {
        // The message text is resolved through the application's resources, not this view's
        // context.
        activity.showToast(flag, MainApp.getInstance().getResources().getString(messageId));
    }

    protected final void showMessage(int flag, String message) {
        activity.showToast(flag, message);
    }

    // Opens the login page and returns true when no user is logged in.
    protected final boolean checkLogin() {
        if (!MainApp.getInstance().isLoggedIn()) {
            PageLauncher.checkLogin(activity);
            return true;
        }
        return false;
    }

    public final void hideDownloadDialog() {
        activity.hideDownloadDialog();
    }

    protected final void showDownloadDialog() {
        activity.showDownloadDialog();
    }

    @Override
    public void setVisibility(int visibility) {
        // Only calls to setVisibility count as a first show. A view that is visible from
        // construction runs onFirstShow only if setVisibility(VISIBLE) is called on it later.
        if (!hasShown && visibility == View.VISIBLE) {
            onFirstShow();
            hasShown = true;
        }
        super.setVisibility(visibility);
    }

}
