/*
 * Converts density-independent values to pixels, using the screen density cached on first use, and
 * formats the current time and byte counts as text.
 */
package cn.velnebex.aider.dotalegend.util;

import android.content.Context;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 显示相关工具类.
 */
public final class DisplayUtil {
    /**
     * Screen density scale cached by whichever method first has a Context; -1 means not read yet.
     */
    private static float rawDpi = -1;

    /**
     * 获取手机分辨率，此处DPI并非设备实际分辨率，是由其它参数决定的参考值.
     */
    public static int getDpi(Context context) {
        if (rawDpi == -1) {
            rawDpi = context.getResources().getDisplayMetrics().density;
        }
        // DENSITY_DEFAULT is 160, so a density of 2.0 gives 320.
        return (int) (DisplayMetrics.DENSITY_DEFAULT * rawDpi);
    }

    public static int dipToPx(Context context, float dipValue) {
        if (rawDpi == -1) {
            rawDpi = context.getResources().getDisplayMetrics().density;
        }
        // Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.
        return (int) (dipValue * rawDpi + 0.5f);
    }

    public static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    public static String formatSize(long fileSize) {
        // Values are truncated to whole units: 1536 bytes gives 1KB and 3500000 gives 3MB.
        if (fileSize >= (1024 * 1024)) {
            return String.valueOf(fileSize / (1024 * 1024)) + "MB";
        } else if (fileSize >= 1024) {
            return String.valueOf(fileSize / 1024) + "KB";
        } else {
            return String.valueOf(fileSize) + "B";
        }
    }

}
