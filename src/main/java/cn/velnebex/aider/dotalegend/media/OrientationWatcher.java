/*
 * Turns raw sensor angles into portrait/landscape switch callbacks for listeners registered on one
 * shared instance. The first known angle reports the current configuration orientation. After
 * that, crossing thresholds near 0/360 degrees switches to portrait, and crossing 90 or 280
 * degrees switches to landscape. Angles only arrive after the inherited enable() is called.
 */
package cn.velnebex.aider.dotalegend.media;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听屏幕方向的变化，回调的结果为屏幕当前的方向
 */
public final class OrientationWatcher extends OrientationEventListener {

    /**
     * Starts at 0, which equals Configuration.ORIENTATION_UNDEFINED, so the first reading seeds
     * it.
     */
    private int orientation;
    private int lastAngle;

    private Context context;
    private List<OrientationCallback> listeners;
    /**
     * Keeps the first context passed to getInstance; later contexts are ignored.
     */
    private static OrientationWatcher instance;

    private OrientationWatcher(Context c) {
        super(c, SensorManager.SENSOR_DELAY_UI);
        context = c;
        listeners = new ArrayList<OrientationCallback>();
    }

    /**
     * 单例模式，获得OrientationWatcher实例
     */
    public static OrientationWatcher getInstance(Context c) {
        if (instance == null) {
            instance = new OrientationWatcher(c);
        }
        return instance;
    }

    private void notifyListeners(int orientation) {
        for (OrientationCallback l : listeners) {
            l.onOrientationSwitch(orientation);
        }
    }

    /**
     * 添加监听器，回调函数将收到当前横竖屏的状态；已添加的监听器不会重复添加。
     */
    public void addListener(OrientationCallback listener) {
        if (listeners.indexOf(listener) < 0) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener, so it gets no further orientation switches.
     */
    public void removeListener(OrientationCallback listener) {
        listeners.remove(listener);
    }

    @Override
    public void onOrientationChanged(int angle) {
        if (angle == ORIENTATION_UNKNOWN)
            return;
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            orientation = context.getResources().getConfiguration().orientation;
            notifyListeners(orientation);
        }
        // Switches to portrait when the angle falls from above 10 to 10 or below, or climbs from
        // between 270 and 350 to 350 or above. Example: 15 then 8.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && ((lastAngle > 10 && angle <= 10) || (lastAngle < 350 && lastAngle > 270 && angle >= 350))) {
            notifyListeners(Configuration.ORIENTATION_PORTRAIT);
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        // Switches to landscape when the angle rises from below 90 into 90..269, or falls from
        // above 280 into 181..280. Example: 300 then 275.
        if (orientation == Configuration.ORIENTATION_PORTRAIT
                && ((lastAngle < 90 && angle >= 90 && angle < 270) || (lastAngle > 280 && angle <= 280 && angle > 180))) {
            notifyListeners(Configuration.ORIENTATION_LANDSCAPE);
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        lastAngle = angle;
    }

    public interface OrientationCallback {
        /**
         * 横竖屏的切换回调事件
         *
         * @param orientation 当前Activity的横竖屏常量（见Configuration类）
         */
        void onOrientationSwitch(int orientation);
    }
}
