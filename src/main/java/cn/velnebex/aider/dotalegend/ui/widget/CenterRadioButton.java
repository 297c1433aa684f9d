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

/**
 * This onDraw never calls super, so the standard button and text are not drawn. With empty text it
 * draws the left and right drawables side by side; with text it draws the center drawable followed
 * by the text. In any other case nothing is drawn.
 */
public class CenterRadioButton extends RadioButton {
    Drawable left_drawable;
    Drawable center_drawable;
    Drawable right_drawable;
    final float ratio = .9f;

    public final class DrawableSize {
        int width;
        int height;
        int intrinsicWidth;
        int intrinsicHeight;
    }

    public CenterRadioButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Indices 0 to 2 of the CompoundButton styleable supply the left, center and right
        // drawables. A missing one stays null and disables the branch that needs it.
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.CompoundButton, 0, 0);
        left_drawable = a.getDrawable(0);
        center_drawable = a.getDrawable(1);
        right_drawable = a.getDrawable(2);
        a.recycle();
    }


    /**
     * Scales the drawable down to fit actual_height + leak_height, never up, and keeps its aspect
     * ratio. For example, intrinsic 20x40 with a limit of 30 gives height 30 and width 15. A
     * negative leak_height shrinks the limit.
     */
    private DrawableSize measureDrawable(Drawable drawable, int actual_height, int leak_height) {
        DrawableSize size = new DrawableSize();
        size.intrinsicHeight = drawable.getIntrinsicHeight();
        size.intrinsicWidth = drawable.getIntrinsicWidth();
        size.height = Math.min(size.intrinsicHeight, actual_height + leak_height);
        size.width = (int) (((float) size.height / (float) size.intrinsicHeight) * size.intrinsicWidth);
        return size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = this.getText().toString();

        int height = this.getHeight();
        int width = this.getWidth();

        if (TextUtils.isEmpty(text) && left_drawable != null && right_drawable != null) {
            left_drawable.setState(this.getDrawableState());
            right_drawable.setState(this.getDrawableState());

            DrawableSize leftSize = measureDrawable(left_drawable, height, 0);
            DrawableSize rightSize = measureDrawable(right_drawable, height, 0);

            int left_top = (height - leftSize.height) / 2;
            int right_top = (height - rightSize.height) / 2;

            // Centers the combined width of both drawables; the compound padding added to
            // right_left is not part of that width.
            int left_left = (width - (leftSize.width + rightSize.width)) / 2;
            int right_left = left_left + leftSize.width + this.getCompoundDrawablePadding();

            right_drawable.setBounds(right_left, right_top,
                    right_left + rightSize.width, right_top + rightSize.height);
            right_drawable.draw(canvas);

            left_drawable.setBounds(left_left, left_top,
                    left_left + leftSize.width, left_top +leftSize.height);
            left_drawable.draw(canvas);


        } else if (!TextUtils.isEmpty(text) && center_drawable != null) {
            center_drawable.setState(this.getDrawableState());

            int text_width = (int) getPaint().measureText(text);
            // With ratio .9 the drawable gets at most 90% of the height. For example, height 100
            // gives padding 5 on each side, a limit of 90.
            int vertical_padding = (int) ((1 - ratio) * height) / 2;
            DrawableSize centerSize = measureDrawable(center_drawable, height, -vertical_padding * 2);

            if (centerSize.height <= centerSize.intrinsicHeight) {
                // Re-centers vertically on the actual drawable height. For example, height 100
                // with a drawable capped at 60 gives top 20.
                vertical_padding = (height - centerSize.height) / 2;
            }


            int text_padding = this.getCompoundDrawablePadding();
            // Drawable, padding and text are centered together as one group.
            int left = (width - (text_width + centerSize.width + text_padding)) / 2;
            int right = left + centerSize.width;
            int top = vertical_padding;
            int bottom = top + centerSize.height;


            center_drawable.setBounds(left, top, right, bottom);
            center_drawable.draw(canvas);

            Paint paint = this.getPaint();
            paint.setColor(getCurrentTextColor());
            // Ascent is negative, so subtracting half of (ascent + descent) from the middle puts
            // the glyphs' vertical center on the view's center.
            canvas.drawText(text, right + text_padding, (int)(height/2 - (paint.descent() + paint.ascent()) / 2.0f), paint);
        }
    }
}
