/*
 * Draws a radio button whose content is centered as a group, replacing the standard text and
 * button drawing, since onDraw never calls the superclass version. The constructor reads three
 * drawables from the CompoundButton attributes. onDraw picks one of two layouts: with empty text,
 * the button drawable and the right drawable sit side by side; with text, the left drawable comes
 * before the text. Both layouts size their drawables through measureDrawable and first copy the
 * view's drawable state onto them, so checked and pressed selectors take effect.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import cn.velnebex.aider.dotalegend.R;

public class CenterRadioButton extends RadioButton {
    Drawable leftDrawable;
    Drawable centerDrawable;
    Drawable rightDrawable;
    /**
     * Share of the view height the text-mode drawable may fill; 0.9 leaves about 5% above and
     * below.
     */
    final float ratio = .9f;

    public final class DrawableSize {
        int width;
        int height;
        int intrinsicWidth;
        int intrinsicHeight;
    }

    public CenterRadioButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.CompoundButton, 0, 0);
        leftDrawable = a.getDrawable(R.styleable.CompoundButton_android_button);
        centerDrawable = a.getDrawable(R.styleable.CompoundButton_android_drawableLeft);
        rightDrawable = a.getDrawable(R.styleable.CompoundButton_android_drawableRight);
        a.recycle();
    }


    /**
     * Scales the drawable down to fit maxHeight + extraHeight, never up, and keeps its aspect
     * ratio. For example, intrinsic 20x40 with a limit of 30 gives height 30 and width 15. A
     * negative extraHeight shrinks the limit.
     */
    private DrawableSize measureDrawable(Drawable drawable, int maxHeight, int extraHeight) {
        DrawableSize size = new DrawableSize();
        size.intrinsicHeight = drawable.getIntrinsicHeight();
        size.intrinsicWidth = drawable.getIntrinsicWidth();
        size.height = Math.min(size.intrinsicHeight, maxHeight + extraHeight);
        size.width = (int) (((float) size.height / size.intrinsicHeight) * size.intrinsicWidth);
        return size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = this.getText().toString();

        int height = this.getHeight();
        int width = this.getWidth();

        // Icon-only mode needs empty text and both drawables; text mode needs non-empty text and
        // centerDrawable. Any other combination draws nothing, for example text set with no
        // drawableLeft.
        if (TextUtils.isEmpty(text) && leftDrawable != null && rightDrawable != null) {
            leftDrawable.setState(this.getDrawableState());
            rightDrawable.setState(this.getDrawableState());

            DrawableSize leftSize = measureDrawable(leftDrawable, height, 0);
            DrawableSize rightSize = measureDrawable(rightDrawable, height, 0);

            // Each drawable is centered vertically on its own height: a view 100 tall with
            // drawables 40 and 30 tall gives tops of 30 and 35.
            int leftTop = (height - leftSize.height) / 2;
            int rightTop = (height - rightSize.height) / 2;

            // Centers the combined width of both drawables; the compound padding added to
            // rightLeft is not part of that width.
            int leftLeft = (width - (leftSize.width + rightSize.width)) / 2;
            // With width 300, drawable widths 40 and 60 and padding 8, leftLeft is (300 - 100) / 2
            // = 100 and rightLeft is 148.
            int rightLeft = leftLeft + leftSize.width + this.getCompoundDrawablePadding();

            rightDrawable.setBounds(rightLeft, rightTop,
                    rightLeft + rightSize.width, rightTop + rightSize.height);
            rightDrawable.draw(canvas);

            leftDrawable.setBounds(leftLeft, leftTop,
                    leftLeft + leftSize.width, leftTop +leftSize.height);
            leftDrawable.draw(canvas);


        } else if (!TextUtils.isEmpty(text) && centerDrawable != null) {
            centerDrawable.setState(this.getDrawableState());

            int textWidth = (int) getPaint().measureText(text);
            // Height 100 gives (0.1 × 100) / 2 = 5 pixels per side, so the drawable is limited to
            // 90.
            int verticalPadding = (int) ((1 - ratio) * height) / 2;
            DrawableSize centerSize = measureDrawable(centerDrawable, height, -verticalPadding * 2);

            if (centerSize.height <= centerSize.intrinsicHeight) {
                // Recenters on the measured height: a 40-tall drawable in a 100-tall view gets a
                // top of 30 rather than 5.
                verticalPadding = (height - centerSize.height) / 2;
            }


            int textPadding = this.getCompoundDrawablePadding();
            // Centers drawable, padding and text as one group: width 300, text 100, drawable 40
            // and padding 10 give left 75, right 115 and text starting at 125.
            int left = (width - (textWidth + centerSize.width + textPadding)) / 2;
            int right = left + centerSize.width;
            int top = verticalPadding;
            int bottom = top + centerSize.height;


            centerDrawable.setBounds(left, top, right, bottom);
            centerDrawable.draw(canvas);

            Paint paint = this.getPaint();
            paint.setColor(getCurrentTextColor());
            // A baseline of height/2 minus half of (descent + ascent) centers the glyphs: ascent
            // -30 and descent 8 in a 100-tall view give a baseline of 61.
            canvas.drawText(text, right + textPadding, (int)(height/2 - (paint.descent() + paint.ascent()) / 2.0f), paint);
        }
    }
}
