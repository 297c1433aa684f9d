/*
 * Shows a toast-like overlay by adding a view straight to the window manager with TYPE_TOAST
 * parameters, then removing it after a set delay through a posted runnable. Callers configure it
 * fluently (view, duration, animation, centring) and then call show. If no view was given, a white
 * text view on the system toast frame is built once and reused. hide both detaches the view and
 * cancels the pending timer.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;

/**
 * 自定义Toast
 */
public final class CustomToast {

    private Context context;
    private WindowManager windowManager;
    private String text = "";
    private View view;
    private int duration = 0;
    private int animRes = android.R.style.Animation_Toast;
    private int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private WindowManager.LayoutParams params;
    private Handler handler;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public CustomToast(Context context) {
        // The application context is kept when there is one, so the toast does not hold on to an
        // activity; the passed context is the fallback.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.alpha = 1;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.packageName = this.context.getPackageName();
        params.windowAnimations = animRes;
        // Moves the toast up from the bottom edge by a fifth of the screen width; for example, a
        // 1080 px wide screen gives 216 px.
        params.y = this.context.getResources().getDisplayMetrics().widthPixels / 5;
    }

    public CustomToast setView(View view) {
        this.view = view;
        return this;
    }

    public void show() {
        // Detaching first means calling show on a toast that is still visible re-adds its view
        // instead of adding an attached view twice.
        hide();
        if (view == null) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textView.setFocusable(false);
            textView.setClickable(false);
            textView.setFocusableInTouchMode(false);
            textView.setTextColor(Color.WHITE);
            Drawable toastBg = context.getResources().getDrawable(android.R.drawable.toast_frame);
            if (Build.VERSION.SDK_INT < 16) {
                textView.setBackgroundDrawable(toastBg);
            } else {
                textView.setBackground(toastBg);
            }
            view = textView;
        }
        // Relative START/END bits are turned into absolute LEFT/RIGHT using the view's layout
        // direction, which window gravity needs.
        params.gravity = GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(view));
        hide();
        windowManager.addView(view, params);
        // The handler is created lazily on the thread that calls show, so show must run on a
        // thread with a looper, normally the main thread.
        if (handler == null) {
            handler = new Handler();
        }
        // The hide runs after duration ms: on the next queue pass with the default of 0, or after
        // 500 ms following setLongDuration.
        handler.postDelayed(hideRunnable, duration);
    }

    public void hide() {
        if (view != null && view.getParent() != null) {
            windowManager.removeView(view);
            handler.removeCallbacks(hideRunnable);
        }
    }

    public void setCentered() {
        this.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;
    }

    public CustomToast setLongDuration() {
        duration = 500;
        return this;
    }

    public CustomToast setPopAnimation() {
        animRes = R.style.PopToast;
        params.windowAnimations = animRes;
        return this;
    }
}
