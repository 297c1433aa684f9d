/*
 * Replaces any check-mark drawable given to it with a two-state drawable built from resources. The
 * drawable shows a selected radio image when checked and a transparent image when enabled.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.util.BitmapUtil;

/**
 * 可选中的文字框
 *
 */
public class MyCheckedTextView extends CheckedTextView {
    /**
     * Stored by every constructor; setCheckMarkDrawable does not read it.
     */
    private Context context;

    public MyCheckedTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public MyCheckedTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyCheckedTextView(final Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The argument d is ignored; every call installs a new state list instead.
     */
    @Override
    public void setCheckMarkDrawable(final Drawable d) {
        // Resources come from the application instance, not from this view's context.
        final Context c = MainApp.getInstance();
        final StateListDrawable stateListDrawable = new StateListDrawable();
        // Both images are scaled to the same pair of dimension resources, so checked and unchecked
        // marks take the same space.
        final Drawable transparent = BitmapUtil.scaleDrawable(c.getResources().getDrawable(
                R.drawable.radio_button_bg_null), (int) c.getResources().getDimension(
                R.dimen.check_text_view_radio_button_height), (int) c.getResources().getDimension(
                R.dimen.check_text_view_radio_button_width));
        final Drawable checkedRadio = BitmapUtil.scaleDrawable(
                c.getResources().getDrawable(R.drawable.radio_button_bg_selected), (int) c
                        .getResources().getDimension(R.dimen.check_text_view_radio_button_height),
                (int) c.getResources().getDimension(R.dimen.check_text_view_radio_button_width));
        // A state list uses the first matching entry, so checked must come before enabled. A
        // checked view shows the selected image; an enabled, unchecked view shows the transparent
        // one.
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedRadio);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, transparent);
        super.setCheckMarkDrawable(stateListDrawable);
    }
}
