/*
 * An ImageView that calls its registered listener each time its image or background is set through
 * one of the five overridden setters. Each override runs the superclass setter first, so the
 * listener sees the new content. When no listener is registered, the override does nothing more.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DetectImageView extends ImageView {

    public interface OnImageChangeListener {
        void onImageChanged();
    }

    /**
     * Single listener; setImageChangeListener replaces any earlier one, and passing null stops
     * notifications.
     */
    OnImageChangeListener listener;

    public DetectImageView(Context context) {
        super(context);
    }

    public DetectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        // Setters called during construction run before any listener can be registered, so they
        // never notify.
        if(listener!=null)listener.onImageChanged();
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        if(listener!=null)listener.onImageChanged();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if(listener!=null)listener.onImageChanged();
    }

    public void setImageChangeListener(OnImageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if(listener!=null)listener.onImageChanged();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if(listener!=null)listener.onImageChanged();
    }


}
