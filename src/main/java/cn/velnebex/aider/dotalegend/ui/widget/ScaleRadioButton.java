/*
 * Draws a tab button itself: onDraw centres the scaled top drawable and the text as one block,
 * then adds the red dot chosen with setRedDotStyle. The checked or pressed look comes from the
 * drawable's state, which onDraw copies from the button.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import cn.velnebex.aider.dotalegend.R;

/**
 * RadioButton drawn without its radio circle: the top drawable, scaled down to the height left
 * over by the text, above the centred text (just the centred text without one), plus an optional
 * red dot.
 */
public class ScaleRadioButton extends RadioButton {

    private int redDotStyle;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScaleRadioButton(Context context) {
        this(context, null);
    }

    public ScaleRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(getResources().getColor(R.color.red));
    }

    /**
     * 0 draws no dot, 1 a dot at the top right of the icon (bottom tab), 2 a dot after the text
     * (tab title).
     */
    public void setRedDotStyle(int style) {
        if (redDotStyle != style) {
            redDotStyle = style;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so neither the radio circle nor the default text is drawn.
        String text = getText().toString();
        int height = getHeight();
        int width = getWidth();
        Paint p = getPaint();
        float textHeight = 0;
        float textWidth = 0;
        if (!TextUtils.isEmpty(text)) {
            // ascent is negative, so this is the full line height.
            textHeight = p.descent() - p.ascent();
            textWidth = p.measureText(text);
        }
        Drawable icon = getCompoundDrawables()[1];
        // Without text there is no padding gap between icon and text.
        int gap = TextUtils.isEmpty(text) ? 0 : getCompoundDrawablePadding();
        // The icon and the text are centred together within the padding; the icon takes at most
        // the height they leave, keeping its aspect ratio, as in ScaleCheckButton.
        int iconHeight = 0;
        int iconWidth = 0;
        if (icon != null && icon.getIntrinsicHeight() > 0) {
            // Example: height 100, padding 5 and 5, gap 4 and text 20 leave 66, so an 80 by 60
            // icon shrinks to 66 high and 49 wide.
            iconHeight = Math.max(0, Math.min(icon.getIntrinsicHeight(),
                    (int) (height - getPaddingTop() - getPaddingBottom() - gap - textHeight)));
            iconWidth = (int) ((float) iconHeight / icon.getIntrinsicHeight() * icon.getIntrinsicWidth());
        } else {
            gap = 0;
        }
        // Same example: (100 - 10 - 66 - 4 - 20) / 2 = 0, so the block starts at the top padding,
        // 5.
        int top = getPaddingTop() + (int) (height - getPaddingTop() - getPaddingBottom() - iconHeight - gap - textHeight) / 2;
        // The dot's radius is 4 dp; by default it sits one radius right of the text's end, at the
        // top of the block.
        float dotRadius = 4 * getResources().getDisplayMetrics().density;
        float dotX = (width + textWidth) / 2 + dotRadius;
        float dotY = top + dotRadius;
        if (iconHeight > 0) {
            int left = (width - iconWidth) / 2;
            // Copies the button's state, such as checked, to the icon so a state-list drawable
            // shows the matching picture.
            icon.setState(getDrawableState());
            icon.setBounds(left, top, left + iconWidth, top + iconHeight);
            icon.draw(canvas);
            if (redDotStyle == 1) {
                // Style 1 moves the dot's centre to the icon's right edge.
                dotX = left + iconWidth;
            }
        }
        if (!TextUtils.isEmpty(text)) {
            p.setColor(getCurrentTextColor());
            // The baseline sits one ascent below the text's top.
            canvas.drawText(text, (width - textWidth) / 2, top + iconHeight + gap - p.ascent(), p);
            if (redDotStyle == 2) {
                // Style 2 lowers the dot to the top of the text.
                dotY = top + iconHeight + gap + dotRadius;
            }
        }
        if (redDotStyle == 1 || redDotStyle == 2) {
            // The centre is pulled in so the whole dot stays inside the view.
            canvas.drawCircle(Math.min(dotX, width - dotRadius), Math.max(dotY, dotRadius), dotRadius, dotPaint);
        }
    }
}
