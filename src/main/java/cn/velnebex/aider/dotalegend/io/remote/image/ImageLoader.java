/*
 * Shows remote images in ImageViews, using a static memory cache, a disk file per url and
 * HttpURLConnection downloads. display records which url each view should show and uses the memory
 * cache when it can. Otherwise it queues a LoadRunnable on the IO pool that fetches and caches the
 * bitmap, then posts a DisplayRunnable to mainHandler. isStale is checked before fetching, before
 * posting and again on the main thread, so a view that was given a newer url is left alone.
 * fetchBitmap reads the disk file first and downloads only when decoding fails.
 */
package cn.velnebex.aider.dotalegend.io.remote.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.util.BitmapUtil;
import cn.velnebex.aider.dotalegend.util.StreamUtils;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ImageLoader {

    /**
     * Static, so it is shared by all instances and cleared by fetchBitmap on OutOfMemoryError.
     */
    static MemoryCache memoryCache = new MemoryCache();

    static ImageLoader instance = null;

    final public int defaultImageRes = R.drawable.default_pic;

    /**
     * Weak keys let dropped views leave the map. It is synchronized because IO threads read it
     * through isStale while display writes it.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so DisplayRunnable
     * runs there; the first getInstance call decides that thread.
     */
    Handler mainHandler = new Handler();

    private boolean shouldRotate;

    public ImageLoader() {
    }

    /**
     * Only when shouldRotate is set, a bitmap whose height does not exceed its width is turned 90
     * degrees. An 800x600 image becomes 600x800, while a 600x800 one is returned as is.
     */
    private Bitmap rotateBitmap(Bitmap bitmap) {
        if (shouldRotate) {
            int oldWidth = bitmap.getWidth();
            int oldHeight = bitmap.getHeight();
            if (oldHeight > oldWidth) {
                // no need to rotate
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth,
                    oldHeight, matrix, true);
        }
        return bitmap;
    }

    /**
     * height and placeholder are not set by the constructor, so height stays 0 and placeholder
     * null unless assigned elsewhere.
     */
    private final class ImageRequest {
        public String url;
        public ImageView view;
        public boolean rotate;
        public int width;
        public int height;
        public Drawable placeholder;

        public ImageRequest(String url, ImageView view, int width) {
            this.url = url;
            this.view = view;
            this.rotate = true;
            this.width = width;
        }
    }

    /**
     * Blocks on disk and network, so it must run off the main thread. It returns null when neither
     * the cached file nor a fresh download decodes.
     */
    public static Bitmap fetchBitmap(String url, int maxWidth, int maxHeight, boolean rotate) {
        File file = FileStorage.getImageCacheFile(url);
        Bitmap result = BitmapUtil.decodeFile(file, maxWidth, maxHeight, rotate);
        if (result == null) {
            // download the image first
            HttpURLConnection urlConnection = null;
            InputStream response = null;
            OutputStream out = null;
            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setInstanceFollowRedirects(true);

                response = urlConnection.getInputStream();
                out = new FileOutputStream(file);

                StreamUtils.copyStream(response, out);

                // The file is closed before decoding so the decoder reads all copied bytes; the
                // close in finally then has nothing left to do.
                out.close();

                // Decoding reads the file just written, so the downloaded copy doubles as the disk
                // cache for later calls.
                result = BitmapUtil.decodeFile(file, maxWidth, maxHeight, rotate);
            } catch (Throwable e) {
                e.printStackTrace();
                // decoding ran out of memory: free the memory cache
                if (e instanceof OutOfMemoryError) {
                    memoryCache.clear();
                } else {
                    // a broken copy must not be taken from the cache next time
                    FileStorage.deleteFile(file);
                }
                // Whatever failed, the caller gets null.
                result = null;
            } finally {
                StreamUtils.closeQuietly(response);
                StreamUtils.closeQuietly(out);
                // close the connection
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return result;
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Skips the memory cache and never rotates. The callback is called from the Runnable given to
     * runOnIoPool, not through mainHandler, and it receives null on failure.
     */
    public final void loadAsync(final String url, final int width, final int height, final BitmapCallback callback) {
        ThreadUtils.runOnIoPool(new Runnable() {
            @Override
            public final void run() {
                if (callback != null) {
                    callback.onBitmapLoaded(fetchBitmap(url, width, height, false));
                }
            }
        });
    }

    public final void display(String url, ImageView view, int width) {
        // The view is recorded first, so any request still running for its older url counts as
        // stale.
        viewUrls.put(view, url);

        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            // A cache hit is set at once on the calling thread. Rotation is applied each time a
            // bitmap is shown, not stored in the cache.
            view.setImageBitmap(rotateBitmap(bitmap));
        } else {
            ImageRequest imageRequest = new ImageRequest(url, view, width);
            ThreadUtils.runOnIoPool(new LoadRunnable(imageRequest));
        }
    }

    // true when the view no longer shows the request's url
    final boolean isStale(ImageRequest req) {
        String url = viewUrls.get(req.view);
        return url == null || !url.equals(req.url);
    }

    final class LoadRunnable implements Runnable {
        ImageRequest request;

        LoadRunnable(ImageRequest request) {
            this.request = request;
        }

        @Override
        public final void run() {
            try {
                // The first check avoids fetching for a view that has already moved on to another
                // url.
                if (!isStale(request)) {
                    Bitmap bitmap = fetchBitmap(request.url, request.width, request.height, request.rotate);
                    // The bitmap is cached even when the view is stale by now, so a later display
                    // of the same url can reuse it.
                    memoryCache.put(request.url, bitmap);

                    if (!isStale(request)) {
                        DisplayRunnable d = new DisplayRunnable(bitmap, request);
                        mainHandler.post(d);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    final class DisplayRunnable implements Runnable {
        Bitmap bitmap;
        ImageRequest request;

        public DisplayRunnable(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        /**
         * The final staleness check runs on the handler's thread, just before the view is touched.
         */
        @Override
        public final void run() {
            if (!isStale(request)) {
                if (bitmap != null) {
                    bitmap = ImageLoader.this.rotateBitmap(bitmap);
                    request.view.setImageBitmap(bitmap);
                } else if (request.placeholder != null) {
                    request.view.setImageDrawable(request.placeholder);
                } else {
                    request.view.setImageResource(defaultImageRes);
                }
            }
        }
    }

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

}
