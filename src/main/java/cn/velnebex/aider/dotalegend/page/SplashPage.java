/*
 * Shows the splash screen, optionally with a downloaded image, then moves on to the user guide or
 * the index page. On the main thread, onCreate adds a home-screen shortcut when a stored build
 * marker differs from the one in code, and displays the cached splash image, scaled and cropped to
 * the window, while the current time is inside its effect window. A pool thread then refreshes
 * splash info at most once per configured interval, picks the next page, sleeps so the splash
 * stays up for at least splashDuration, and posts the switch to the main thread. A refreshed image
 * and its times are saved to preferences and used only on a later launch.
 */
package cn.velnebex.aider.dotalegend.page;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.remote.download.RemoteHttp;
import cn.velnebex.aider.dotalegend.io.remote.promise.callback.Callback;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.BasePojo;
import cn.velnebex.aider.dotalegend.io.remote.promise.pojo.VersionInfo;
import cn.velnebex.aider.dotalegend.io.remote.promise.request.UpdateSplashInfoRequest;
import cn.velnebex.aider.dotalegend.util.ShortcutHelper;
import cn.velnebex.aider.dotalegend.util.StreamUtils;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;

public class SplashPage extends Activity {

    private ImageView splashImage;

    /**
     * Minimum time in milliseconds between onCreate and the page switch.
     */
    private static int splashDuration = 1500;

    private long startTime;

    MainApp app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_splash);
        startTime = System.currentTimeMillis();
        splashImage = (ImageView) findViewById(R.id.splash_image);
        app = MainApp.getInstance();

        SharedPreferences preferences = app.getPreferences();
        boolean existShortcut = preferences.getBoolean("pref_exist_shortcut", false);
        long buildDate = preferences.getLong("pref_build_date", 0);
        // Runs when the shortcut flag is unset or pref_build_date differs from the constant. Both
        // prefs are written before the count, so the block runs once for each value of that
        // constant, and a shortcut is added only when none with the app name and package is
        // counted.
        if (!existShortcut || buildDate != 1413338614118L) {
            preferences.edit().putBoolean("pref_exist_shortcut", true).commit();
            preferences.edit().putLong("pref_build_date", 1413338614118L).commit();

            int countShortcut = ShortcutHelper.countFavorites(this,
                    getResources().getString(R.string.app_name), getPackageName());
            if (countShortcut == 0) {
                ShortcutHelper.addShortcut(this, getResources().getString(R.string.app_name));
            }
        }

        SharedPreferences splashPreferences = app.getPreferences();
        String splashImagePath = splashPreferences.getString("pref_splash_image_path", null);
        if (splashImagePath != null) {
            long effectTime = splashPreferences.getLong("pref_splash_effect_time", 0);
            long invalidTime = splashPreferences.getLong("pref_splash_invalid_time", 0);
            long now = System.currentTimeMillis();
            // The image is shown only while effectTime <= now < invalidTime. With effect 100 and
            // invalid 200, now 150 shows it, now 200 removes the path so later launches skip it,
            // and now 50 keeps the path without showing it.
            if (effectTime <= now && invalidTime > now) {
                FileInputStream imageStream = null;
                try {
                    imageStream = new FileInputStream(splashImagePath);

                    // Cal display info
                    Rect outRect = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                    // decodeStream returns null for unreadable data, so getWidth then throws and
                    // the catch leaves splashImage as the layout set it.
                    Bitmap oldBitmap = BitmapFactory.decodeStream(imageStream);
                    final int bitmapWidth = outRect.width();
                    final int bitmapHeight = outRect.height();

                    // Scale image
                    Bitmap newBitmap = oldBitmap;
                    // Scales to the window width and keeps the aspect ratio. A 720x1440 image on a
                    // 1080x1920 frame becomes 1080x2160, and the crop then takes 1920 rows from y
                    // = (2160 - 1920) / 2 = 120, centering it; a scaled image no taller than the
                    // frame is not cropped.
                    if (bitmapWidth != oldBitmap.getWidth()) {
                        newBitmap = Bitmap.createScaledBitmap(oldBitmap, bitmapWidth, (int) ((float) bitmapWidth / oldBitmap.getWidth() * oldBitmap.getHeight()), true);
                        // Each intermediate bitmap is recycled once its replacement exists, so at
                        // most two full-size copies are held at a time.
                        if (!oldBitmap.isRecycled()) {
                            oldBitmap.recycle();
                        }
                    }

                    // Crop image
                    if (newBitmap.getHeight() > bitmapHeight) {
                        Bitmap croppedBitmap = Bitmap.createBitmap(newBitmap, 0, (newBitmap.getHeight() - bitmapHeight) / 2, bitmapWidth, bitmapHeight);
                        if (!newBitmap.isRecycled()) {
                            newBitmap.recycle();
                        }
                        newBitmap = croppedBitmap;
                    }

                    splashImage.setImageBitmap(newBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Wrong splash image
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Out of memory
                } finally {
                    StreamUtils.closeQuietly(imageStream);
                }
            } else if (now >= invalidTime) {
                // Invalid splashImage
                splashPreferences.edit().remove("pref_splash_image_path").commit();
            }
        }

        ThreadUtils.runOnPool(new Runnable() {
            @Override
            public void run() {
                // Fetch splash info periodicity.
                long lastRequestTime = app.getPreferences().getLong("pref_last_request_time", 0);
                final long now = System.currentTimeMillis();
                // splash_request_interval is in hours, so 24 gives 86,400,000 ms, and a request is
                // sent only when more time than that has passed since the last successful one.
                if (now - lastRequestTime > getResources().getInteger(R.integer.splash_request_interval) * 60 * 60 * 1000) {
                    int localSplashImageVersion = app.getPreferences().getInt("pref_splash_version", 0);
                    UpdateSplashInfoRequest updateSplashInfoRequest = new UpdateSplashInfoRequest();
                    // The local version is sent so the server can answer with existNew; it stays 0
                    // until an image has been downloaded.
                    updateSplashInfoRequest.getTypedParam().setLocalVersion(localSplashImageVersion);
                    updateSplashInfoRequest.send(new Callback<VersionInfo>() {
                        @Override
                        public void onSuccess(BasePojo attachment) {
                            VersionInfo splashInfo = (VersionInfo) attachment;
                            try {
                                SharedPreferences pref = app.getPreferences();
                                // The request time is saved only on success, so a failed request
                                // is retried on the next launch.
                                pref.edit().putLong("pref_last_request_time", now).commit();
                                if (splashInfo.existNew != 0) {
                                    File splashImage = FileStorage.toFile(app.getFilesDir().getPath() + "/splash");
                                    // The version, time window and path are committed only when
                                    // downloadFile reports success.
                                    if (RemoteHttp.downloadFile(splashInfo.imageUrl, splashImage)) {
                                        new StringBuilder().append("download splash_image(").append(splashInfo.imageUrl).append(") success");
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putInt("pref_splash_version", splashInfo.version);
                                        editor.putLong("pref_splash_effect_time", splashInfo.effectTime);
                                        editor.putLong("pref_splash_invalid_time", splashInfo.invalidTime);
                                        editor.putString("pref_splash_image_path", splashImage.getAbsolutePath());
                                        editor.commit();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            // Silence!
                        }
                    });
                }

                // Redirect page
                final Intent intent;
                // The guide is marked shown when it is chosen, before it opens.
                if (MainApp.getInstance().shouldShowGuide(1)) {
                    intent = new Intent(SplashPage.this, UserGuidePage.class);
                    MainApp.getInstance().markGuideShown(1);
                } else {
                    intent = new Intent(SplashPage.this, IndexPage.class);
                }

                // Minimum display duration
                long needDelay = splashDuration + startTime - System.currentTimeMillis();
                if (needDelay > 0) {
                    try {
                        Thread.sleep(needDelay);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Silence
                    }
                }

                // The activity switch is posted to the main thread. It does not wait for the
                // splash info request above, and is dropped when the splash was left meanwhile.
                ThreadUtils.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        startActivity(intent);
                        // Slide animations replace the default transition, and finish removes the
                        // splash from the back stack.
                        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                        finish();
                    }
                });
            }
        });
    }
}
