/*
 * Keeps a single-line TextView's marquee scrolling by reporting itself focused at all times. The
 * one- and two-argument constructors set single line, marquee ellipsizing and a repeat limit of 5.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 跑马灯效果的文字
 *
 */
public class MarqueeTextView extends TextView {
    /**
     * Reporting focus lets the marquee run without the view really holding focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    public MarqueeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public MarqueeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setSingleLine(true);
        this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.setMarqueeRepeatLimit(5);
    }

    public MarqueeTextView(final Context context) {
        super(context);
        this.setSingleLine(true);
        this.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.setMarqueeRepeatLimit(5);
    }
}
