/*
 * Adds a view as tall as the status bar at the top of the window's decor view and pads the content
 * down by the same height. enableTint must run once before applyTint, since applyTint colours the
 * view that enableTint creates.
 */
package cn.velnebex.aider.dotalegend.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.velnebex.aider.dotalegend.R;

/**
 * With a translucent status bar the page reaches under it: this colours that strip with the title
 * bar's colour and keeps the page below it.
 */
public class StatusBarTint {
    private final Activity activity;
    private View tintView;

    public StatusBarTint(Activity activity) {
        this.activity = activity;
    }

    public void enableTint() {
        // The height comes from the platform dimen; if the platform does not define it, both the
        // strip and the padding are 0.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        tintView = new View(activity);
        decor.addView(tintView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
        View content = decor.findViewById(android.R.id.content);
        // Only the top padding is replaced; the other sides keep the values they had.
        content.setPadding(content.getPaddingLeft(), height, content.getPaddingRight(), content.getPaddingBottom());
    }

    public void applyTint() {
        tintView.setBackgroundColor(activity.getResources().getColor(R.color.top_nav_bg_color));
    }
}
