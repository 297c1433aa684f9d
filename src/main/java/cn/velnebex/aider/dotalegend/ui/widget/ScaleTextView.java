/*
 * Draws a TextView itself: an optional left icon scaled to a maximum height and centred
 * vertically, then the text to its right. The text is placed either after the compound padding or
 * centred in the space left of the icon. The icon and options come from custom attributes in the
 * constructor.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.velnebex.aider.dotalegend.R;

/**
 * 可以自由调节字和图标大小的TextView
 *
 */
public class ScaleTextView extends TextView {

    /**
     * From centerInLast; when true, the text is centred in the width left after the icon.
     */
    private boolean centered; // 文字居中
    private Drawable icon; // 图标
    /**
     * From iconHeight, in pixels.
     */
    private int maxIconHeight; // 图标最高高度

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundTextView, 0, 0);
        icon = a.getDrawable(R.styleable.CompoundTextView_android_drawableLeft);
        // With iconHeight unset, the limit defaults to 10000px, so in practice the view height and
        // intrinsic height decide.
        maxIconHeight = a.getDimensionPixelOffset(R.styleable.CompoundTextView_iconHeight, 10000);
        centered = a.getBoolean(R.styleable.CompoundTextView_centerInLast, false);
        a.recycle();
    }

    /**
     * 按最大高度等比缩放图标并竖直居中，文字画在图标右侧
     */
    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();

        int height = this.getHeight();
        int width = getWidth();
        int paddingLeft = this.getPaddingLeft();

        if (icon != null) {
            icon.setState(getDrawableState());
            int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
            // Smallest of limit, intrinsic height and view height. For a 48px icon, limit 32 and
            // view 40, the result is 32.
            int iconHeight = Math.min(maxIconHeight, Math.min(h, height));
            float r = ((float) iconHeight) / h;
            int iconWidth = (int) (w * r);
            int top = 0;
            // Icon is centred only when it is shorter than the view; otherwise it starts at the
            // top.
            if (iconHeight < height) {
                top = (height - iconHeight) / 2;
            }
            icon.setBounds(paddingLeft, top, paddingLeft + iconWidth, top + iconHeight);
            icon.draw(canvas);
            // Moves the text start past the icon; the compound padding is added only when the text
            // is not centred.
            paddingLeft += iconWidth;
        }

        if (!TextUtils.isEmpty(text)) {
            Paint p = getPaint();
            p.setColor(getCurrentTextColor());
            // Baseline height/2 − (descent + ascent)/2 centres the glyphs vertically. Because
            // super.onDraw is never called, this is the only text drawn.
            canvas.drawText(text,
                    centered ? paddingLeft + ((width - paddingLeft - (int) getPaint().measureText(text)) / 2) : paddingLeft + getCompoundDrawablePadding(),
                    (int) (height / 2 - (p.descent() + p.ascent()) / 2), p);
        }

    }
}
