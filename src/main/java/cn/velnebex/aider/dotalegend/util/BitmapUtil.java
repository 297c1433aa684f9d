/*
 * Decodes, resizes, rotates and masks bitmaps, mostly from bytes held in memory. decodeFile is the
 * main path: it reads a file into a byte buffer, asks readBounds for the image size without
 * decoding pixels, picks a power-of-two sample size with calculateInSampleSize, then does the full
 * decode through decodeToWidth or decodeRotatedToWidth, both of which close the buffer. The decode
 * paths return null instead of throwing on exceptions or OutOfMemoryError. Helpers that take a
 * recycle flag free the source bitmap once the new one exists, so callers must not touch that
 * source afterwards.
 */
package cn.velnebex.aider.dotalegend.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.velnebex.aider.dotalegend.crash.CrashLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtil {

    /**
     * 计算采样size（宽或高）。
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原始图片的宽高
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // The sizes come from a bounds-only decode such as readBounds; if they were never filled
        // in, both tests fail and the sample size stays 1.
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = height / 2;
            // Example with a 4000x3000 image and a 500x500 target: the halves are 1500 and 2000,
            // so the loop goes 1 to 2 (1500 and 2000 both exceed 500), then 2 to 4 (750 and 1000
            // still exceed it), then stops (375 is not over 500) and returns 4, which decodes to
            // 1000x750.
            final int widthRatio = width / 2;
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高一定都会大于等于目标的宽和高。
            while (heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth) {
                // The sample size only ever doubles, so the result is always a power of two.
                inSampleSize *= 2;
            }
            return inSampleSize;
        } else {
            return 1;
        }
    }

    /**
     * Rotate bitmap(by clockwise).
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotation, boolean recycle)
            throws java.lang.OutOfMemoryError {
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        // Filtering smooths the rotated pixels; for 90 or 270 degrees the result has its width and
        // height swapped.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The source is recycled only after createBitmap has returned, so it is still intact if
        // that call throws; with recycle false the caller keeps ownership of the source.
        if (recycle && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * 将给定的图片转为圆角。
     */
    public static Bitmap toRoundedCorners(Bitmap bitmap, boolean autoRecycle) {
        // The ARGB_8888 target keeps an alpha channel, so pixels outside the rounded mask stay
        // transparent.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        final int color = 0xFF424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // The corner radius is a fixed 10 pixels, whatever the bitmap size or screen density.
        final float roundPx = 10;

        paint.setAntiAlias(true);
        // Clearing to fully transparent first means only the rounded rectangle drawn next is
        // opaque.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps source pixels only where the mask drawn just before is opaque, so the
        // corners are clipped away.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // With autoRecycle the caller's bitmap is freed, and only the returned copy stays usable.
        if (autoRecycle) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Decodes with the sample size in opts, then scales to exactly reqWidth and keeps the aspect
     * ratio, up or down. Returns null on failure. bos is always closed.
     */
    private static Bitmap decodeToWidth(ByteArrayOutputStream bos, BitmapFactory.Options opts,
            int reqWidth) {
        Bitmap bitmap = null, decoded = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(bos.toByteArray());
            opts.inJustDecodeBounds = false;
            // The caller's sample size in opts sets how far the image shrinks during this decode.
            decoded = BitmapFactory.decodeStream(byteArrayInputStream, null, opts);
            if (decoded != null) {

                Bitmap rotated = rotateBitmap(decoded, 0, false);
                // The height follows the aspect ratio: a 500x300 decode with reqWidth 1000 gives
                // 1000 / 500 * 300 = 600, so the result is 1000x600.
                int height = (int) ((float) reqWidth / rotated.getWidth() * rotated.getHeight());
                bitmap = Bitmap.createScaledBitmap(rotated, reqWidth, height, true);
            }
            // release the decoded bitmap unless it is the one returned
            if (decoded != bitmap && !decoded.isRecycled()) {
                decoded.recycle();
            }
        } catch (Exception e) {

        } catch (java.lang.OutOfMemoryError e) {
            // The OutOfMemoryError is swallowed after logging, and bitmap keeps whatever value it
            // held, which is null unless scaling had already finished.
            CrashLogger.logError("out of memory while image rendering");
        } finally {
            // Closing the buffer here means callers must not reuse bos after this call.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // ignored.
                }
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    // ignored.
                }
            }
        }
        return bitmap;
    }

    /**
     * Decodes the buffer with the caller's sample size, rotates it clockwise when rotation is
     * nonzero, and only shrinks, never enlarges, to fixedWidth. It returns null on any exception
     * or OutOfMemoryError, and bos is closed on every path.
     */
    public static Bitmap decodeRotatedToWidth(ByteArrayOutputStream bos, BitmapFactory.Options opts,
            int rotation, int fixedWidth) {
        Bitmap bitmap = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(bos.toByteArray());
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(byteArrayInputStream, null, opts);
            // Both streams are closed and set to null right after decoding, so the finally block
            // skips them on success and closes them only when an error came first.
            if (bos != null) {
                try {
                    bos.close();
                    bos = null;
                } catch (IOException e) {
                    // ignored.
                }
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                    byteArrayInputStream = null;
                } catch (IOException e) {
                    // ignored.
                }
            }

            if (bitmap != null) {
                if (rotation != 0) {
                    // Passing true frees the unrotated bitmap, so from here bitmap is the only
                    // live copy.
                    bitmap = rotateBitmap(bitmap, rotation, true);
                }
                int width = bitmap.getWidth();
                if (fixedWidth < width) { // only scale down wider bitmaps
                    Bitmap scaled;
                    // Example: 1200x900 with fixedWidth 600 gives scale = 0.5, so 600x450.
                    float scale = fixedWidth / (float) width; // scale factor(ratio)
                    // The height is truncated: a 1000x333 bitmap with fixedWidth 600 gives 0.6 *
                    // 333 = 199.8, which becomes 199.
                    int scaleHeight = (int) (scale * bitmap.getHeight());
                    scaled = Bitmap.createScaledBitmap(bitmap, fixedWidth, scaleHeight, true);
                    // The full-size bitmap is freed once its scaled copy exists.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    bitmap = scaled;
                }
            }

        } catch (Exception e) {
            bitmap = null;
        } catch (java.lang.OutOfMemoryError e) {
            bitmap = null;
            CrashLogger.logError("out of memory while image rendering");
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // ignored.
                }
            }
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    // ignored.
                }
            }
        }
        return bitmap;
    }

    /**
     * Holds the whole file in memory and decodes the same bytes twice, first for bounds and then
     * for pixels. With slide true the result is scaled to exactly reqWidth, up or down; otherwise
     * it is only scaled down, with no rotation. reqHeight only affects the sample size.
     */
    public static Bitmap decodeFile(File file, int reqWidth, int reqHeight, boolean slide) {
        Bitmap bitmap = null;
        ByteArrayOutputStream bos = StreamUtils.readFile(file);
        BitmapFactory.Options bounds = readBounds(bos);
        bounds.inSampleSize = calculateInSampleSize(bounds, reqWidth, reqHeight);

        // A fresh Options object does the pixel decode, so only the sample size carries over from
        // the bounds pass.
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = bounds.inSampleSize;

        if (slide) {
            bitmap = decodeToWidth(bos, decodeOpts, reqWidth);
        } else {
            bitmap = decodeRotatedToWidth(bos, decodeOpts, 0, reqWidth);
        }
        return bitmap;
    }

    /**
     * With inJustDecodeBounds set, decodeStream fills outWidth, outHeight and the MIME type
     * without allocating pixels, and returns null.
     */
    public static BitmapFactory.Options readBounds(ByteArrayOutputStream bos) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray());
        BitmapFactory.decodeStream(bais, null, opts);
        try {
            bais.close();
        } catch (IOException e) {
            // ignored.
        }
        return opts;
    }

    /**
     * Stretches each axis on its own, so the aspect ratio is not kept: a 100x50 source scaled to
     * 200x200 uses factors 2.0 and 4.0.
     */
    public static Drawable scaleDrawable(Drawable d, int width, int height) {
        int sourceWidth = d.getIntrinsicWidth();
        int sourceHeight = d.getIntrinsicHeight();
        Bitmap bitmap = null;
        if (d instanceof BitmapDrawable) { // if it is drawable Bitmap.
            bitmap = ((BitmapDrawable) d).getBitmap();
        } else {
            // otherwise draw it into a new bitmap.
            Bitmap.Config config =
                    d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            // Drawables that are not opaque need an alpha channel (ARGB_8888); opaque ones use the
            // smaller RGB_565.
            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), config);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            d.draw(canvas);
        }
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) width / sourceWidth);
        float scaleHeight = ((float) height / sourceHeight);
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, sourceHeight, matrix, true);
        return new BitmapDrawable(newbmp);
    }

    /**
     * Returns null for a null bitmap. Otherwise it compresses the bitmap to JPEG at quality 80 in
     * memory, which drops any transparency, and wraps the bytes in a stream.
     */
    public static InputStream toInputStream(Bitmap b) {
        InputStream in = null;
        if (b != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            in = new ByteArrayInputStream(baos.toByteArray());
        }
        return in;
    }
}
