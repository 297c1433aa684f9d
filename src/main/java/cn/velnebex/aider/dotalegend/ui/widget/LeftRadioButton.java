/*
 * Replaces the RadioButton's drawing with one of two custom layouts. With no text and both
 * drawables set, the button and right drawables are drawn side by side, centred. With text and a
 * drawableLeft icon, the icon is drawn at a fixed left offset and the text follows it. In every
 * other case nothing is drawn, because onDraw never calls super. Drawables are read once from
 * attributes in the constructor, and measureDrawable scales each one to fit the height.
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

/**
 * 往左边偏的RadioButton
 *
 */
public class LeftRadioButton extends RadioButton {

    /**
     * Fraction of the view height from which the icon's vertical margin in the text layout is
     * derived.
     */
    final float scale = 0.90f;
    /**
     * Icon for the text layout, taken from android:drawableLeft.
     */
    public Drawable textDrawable;
    /**
     * Right-hand image in the textless layout, taken from android:drawableRight.
     */
    public Drawable rightDrawable;
    /**
     * Left-hand image in the textless layout, taken from android:button.
     */
    Drawable leftDrawable;
    /**
     * When nonzero, replaces the compound drawable padding as the gap between icon and text.
     */
    private int textGap;

    /**
     * the constructor of radio button
     */
    public LeftRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        leftDrawable = a.getDrawable(R.styleable.CompoundButton_android_button);
        textDrawable = a.getDrawable(R.styleable.CompoundButton_android_drawableLeft);
        rightDrawable = a.getDrawable(R.styleable.CompoundButton_android_drawableRight);
        // Frees the TypedArray after the three drawables are read; the drawables stay usable.
        a.recycle();
    }

    /**
     * 按可用高度等比缩放Drawable的尺寸
     */
    private MeasuredSize measureDrawable(Drawable d, int maxHeight, int extraHeight) {
        MeasuredSize ms = new MeasuredSize();
        ms.height = d.getIntrinsicHeight();
        ms.width = d.getIntrinsicWidth();

        // Shrinks but never enlarges: the intrinsic height is kept unless it exceeds maxHeight +
        // extraHeight.
        ms.scaledHeight = Math.min(ms.height, maxHeight + extraHeight);
        // Keeps the aspect ratio; for a 40×20 drawable with a limit of 30, the height is 30 and
        // the width 30/40×20 = 15.
        ms.scaledWidth = (int) (((float) ms.scaledHeight) / ms.height * ms.width);

        return ms;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        int height = getHeight();
        int width = getWidth();
        if (TextUtils.isEmpty(text) && leftDrawable != null && rightDrawable != null) {

            leftDrawable.setState(getDrawableState());
            rightDrawable.setState(getDrawableState());
            MeasuredSize ms = measureDrawable(leftDrawable, height, 0);
            MeasuredSize rms = measureDrawable(rightDrawable, height, 0);

            // Centres each drawable vertically on its own scaled height.
            int top = (height - ms.scaledHeight) / 2;
            int rtop = (height - rms.scaledHeight) / 2;

            // Centres the pair as one block; the compound padding between them is not counted
            // here.
            int left = (width - ms.scaledWidth - rms.scaledWidth) / 2;
            int rleft = left + ms.scaledWidth + getCompoundDrawablePadding();

            rightDrawable.setBounds(rleft, rtop, rleft + rms.scaledWidth, rtop
                    + rms.scaledHeight);
            rightDrawable.draw(canvas);

            leftDrawable.setBounds(left, top, left + ms.scaledWidth, top + ms.scaledHeight);
            leftDrawable.draw(canvas);
        } else if (!TextUtils.isEmpty(text) && textDrawable != null) {

            textDrawable.setState(getDrawableState());
            getPaint().measureText(text);

            // The margin is half of 10% of the height; for a height of 100 it is 5.
            int top = (int) (height * (1 - scale)) / 2;
            // The extra height is −13 × margin, so a 100px view limits the icon to 100 − 65 =
            // 35px.
            MeasuredSize ms = measureDrawable(textDrawable, height, -top * 13);
            if (ms.scaledHeight <= ms.height) {
                // Once scaled, the icon is centred vertically rather than sitting at the margin.
                top = (height - ms.scaledHeight) / 2;
            }

            int gap = getCompoundDrawablePadding();
            if (textGap != 0) {
                gap = textGap;

            }
            int textLeft = ms.scaledWidth;
            // Icon's left edge comes from a dimension resource, not from the view padding.
            int left = (int) getResources().getDimension(R.dimen.floatwin_radio_group_tb_offset);
            textDrawable.setBounds(left, top, left + ms.scaledWidth, top + ms.scaledHeight);
            textDrawable.draw(canvas);

            {
                Paint p = getPaint();
                p.setColor(getCurrentTextColor());
                // Text starts after the icon and the gap. The baseline height/2 − (descent +
                // ascent)/2 centres the glyphs vertically.
                canvas.drawText(text, textLeft + left + gap,
                        (int) (height / 2 - (p.descent() + p.ascent()) / 2), p);
            }
        }

    }

    /**
     * Intrinsic and scaled size of one drawable, as returned by measureDrawable.
     */
    public final class MeasuredSize {
        int scaledHeight;
        int scaledWidth;
        int height;
        int width;
    }

}
