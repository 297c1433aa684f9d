/*
 * Draws a CheckBox with an icon stacked above a line of text, both taken from custom attributes.
 * The icon is scaled down to fit the height left after the text, the gap and the bottom padding.
 * The icon and text are then centred horizontally, and the text is placed below the icon.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CheckBox;

import cn.velnebex.aider.dotalegend.R;

/**
 * 图标按可用高度缩放的CheckBox按钮
 *
 */
public class ScaleCheckButton extends CheckBox {

    /**
     * Label from the bottomText attribute; null or empty means no text is drawn.
     */
    private String text;
    /**
     * Icon from the topIcon attribute; it follows the button's drawable state.
     */
    private Drawable icon;

    public ScaleCheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScaleCheckButton);
        icon = array.getDrawable(R.styleable.ScaleCheckButton_topIcon);
        text = array.getString(R.styleable.ScaleCheckButton_bottomText);
        array.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Normal CheckBox drawing happens first; the icon and text are painted on top.
        super.onDraw(canvas);
        int paddingDrawable = 0;
        int height = this.getHeight();
        int width = this.getWidth();
        int paddingText = this.getCompoundDrawablePadding();
        int paddingBottom = this.getPaddingBottom();

        Paint p = getPaint();
        float textHeight = 0;
        float textWidth = 0;
        if (!TextUtils.isEmpty(text)) {
            // Full line height from the font metrics, measured only when there is text.
            textHeight = p.descent() - p.ascent();
            textWidth = p.measureText(text);
        }
        if (icon != null) {
            icon.setState(getDrawableState());
            IconSize is = new IconSize();
            is.height = icon.getIntrinsicHeight();
            is.width = icon.getIntrinsicWidth();
            // 图标高度不超过文字和间距之外的剩余高度
            is.scaledHeight = Math.min(is.height,
                    (int) (height - paddingText - textHeight - paddingBottom));
            // Width follows the aspect ratio of the scaled height.
            is.scaledWidth = (int) (((float) is.scaledHeight) / is.height * is.width);
            int left = (width - is.scaledWidth) / 2;
            // Centres the icon and the text height as one block; the gap and padding are not
            // counted.
            int top = (height - is.scaledHeight - (int) textHeight) / 2;
            icon.setBounds(left, top, left + is.scaledWidth, top + is.scaledHeight);
            icon.draw(canvas);
            // Y where the text area starts: icon bottom plus the compound drawable padding.
            paddingDrawable = top + is.scaledHeight + paddingText;
        }
        if (!TextUtils.isEmpty(text)) {
            p.setColor(getCurrentTextColor());
            // Centres the text in the space below paddingDrawable. With no icon, height 100,
            // textHeight 20 and no bottom padding, y = (100 − 0 − 20 − 0)/2 + 0 = 40.
            canvas.drawText(text, (int) ((width - textWidth) / 2), (int) ((height - paddingDrawable - textHeight - paddingBottom) / 2) + paddingDrawable, p);
        }
    }


    /**
     * Intrinsic and scaled size of the icon for one draw.
     */
    public final class IconSize {
        int scaledHeight;
        int scaledWidth;
        int height;
        int width;
    }
}
