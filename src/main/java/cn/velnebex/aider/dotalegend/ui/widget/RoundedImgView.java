/*
 * Draws the image as a circle with a thin white ring around it, w × w, where w is the view's
 * width. onDraw turns any drawable into a bitmap and scales it so its shorter side fills w. It
 * then paints a white disc and, over it, a disc 2dp smaller filled with the bitmap.
 */
package cn.velnebex.aider.dotalegend.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.velnebex.aider.dotalegend.util.DisplayUtil;

public class RoundedImgView extends ImageView {


    public RoundedImgView(Context context) {
        super(context);

    }

    public RoundedImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does not call super, so only the circle is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 加载图片
        Drawable drawable = getDrawable();
        // Nothing is drawn before there is both a drawable and a laid-out size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // A BitmapDrawable gives a mutable ARGB_8888 copy of its bitmap; any other drawable (a
        // colour, a vector) is drawn at the view's size into a new bitmap.
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        } else {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        // 这里可以处理图片的缩放
        int w = getWidth();
        float ow = bitmap.getWidth(); // 原始图片宽
        float oh = bitmap.getHeight(); // 原始图片高
        float sw = w / ow;
        float sh = w / oh;
        // Both factors are taken against the view width, and the larger one wins, so the bitmap
        // covers a w × w square. For a 200×100 bitmap and w = 100, sw is 0.5 and sh is 1.0, so the
        // result is 200×100.
        float scale = sw > sh ? sw : sh; // 取最大放大系数
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (ow * scale), (int) (oh * scale), false);

        int radius = w / 2; // 这里对圆半径进行处理
        // The output is square at the view width, whatever the view height.
        Bitmap output = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas outputCanvas = new Canvas(output);
        outputCanvas.drawARGB(0, 0, 0, 0); // 画透明区
        Paint paint = new Paint(); // 新建画笔
        paint.setColor(Color.parseColor("#FFFFFF")); // 画笔颜色
        paint.setAntiAlias(true); // 防止出现锯齿
        paint.setStrokeWidth(5); // 内描边的宽度
        // A white disc of radius w/2; only the outer 2dp of it remains visible as a ring.
        outputCanvas.drawCircle(radius, radius, radius, paint); // 外部白圆
        // CLAMP tiling anchored at the origin maps the bitmap's top-left region into the circle.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Radius is w/2 minus 2dp, which leaves the white ring showing.
        outputCanvas.drawCircle(radius, radius, radius - DisplayUtil.dipToPx(getContext(), 2f), paint); // 内部由图片填充的圆
        // New bitmaps are made on every draw; nothing is cached between frames.
        canvas.drawBitmap(output, 0, 0, null);

    }

}
