/*
 * Holds a first-load listener on an AbsoluteLayout and drops it at the first size change after it
 * is set. The listener interface declares no methods, so nothing is called on it.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/**
 * 第一次加载事件的处理
 *
 */
public class OverAbsLayout extends AbsoluteLayout {
    /**
     * 第一次加载事件监听
     *
     */
    public static interface OnFirstLoadedListener {

    }

    /**
     * Not read by the code shown.
     */
    ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Set by setFirstLoadedListener and cleared in onSizeChanged.
     */
    OnFirstLoadedListener firstLoadedListener;

    public OverAbsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OverAbsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Clears the listener, so a listener survives at most until the next size change.
        if (firstLoadedListener != null) {
            firstLoadedListener = null;
        }
    }

    /**
     * Replaces any listener already held.
     */
    public void setFirstLoadedListener(OnFirstLoadedListener listener) {
        firstLoadedListener = listener;

    }
}
