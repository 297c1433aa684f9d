/*
 * A ViewFlipper that adds only constructors and an index wrap in setDisplayedChild; flipping,
 * animation and visibility stay with the superclass.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper whose displayed child is set VISIBLE and the others GONE (ViewAnimator does this on
 * every setDisplayedChild and addView), so a BaseView child gets its onFirstShow when first shown.
 */
public class ModViewFlipper extends ViewFlipper {

    public ModViewFlipper(Context context) {
        super(context);
    }

    public ModViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** An index past either end wraps to the other, as ViewAnimator documents, before it is handed on. */
    @Override
    public void setDisplayedChild(int whichChild) {
        int count = getChildCount();
        // With 3 children, 3 becomes 0 and -1 becomes 2; an index of 5 also becomes 0, not 2.
        super.setDisplayedChild(whichChild >= count ? 0 : whichChild < 0 ? count - 1 : whichChild);
    }
}
