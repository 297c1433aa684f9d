/*
 * Gives static answers to device and system queries: screen width, process id, identifiers, SDK
 * level, connectivity, music volume, memory figures and MIUI V5 detection. System services and
 * most results are fetched through the application instance on first use and kept in static
 * fields, so later calls reuse them. Muting saves the previous music volume in a static field so
 * that a later toggle can restore it.
 */
package cn.velnebex.aider.dotalegend.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

public final class DeviceUtil {

    /**
     * Null means not checked yet; isMiui caches its answer here for the rest of the process.
     */
    private static Boolean miuiFlag = null;

    /**
     * 0 means not read yet; getSdkVersion fills it on first call.
     */
    private static int sdkVersion;
    private static String uuid;
    private static String deviceId;
    private static String subscriberId;
    private static ActivityManager activityManager;
    private static AudioManager audioManager;
    private static TelephonyManager telephonyManager;
    private static MemoryManager memoryManager;
    private static ConnectivityManager connectivityManager;
    /**
     * The music volume seen just before the last mute, 0 until toggleMute has muted once in this
     * process.
     */
    private static int savedVolume;

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * 根据包名，得到该进程的pid.
     */
    public static int getProcessPid(String pkgName) {
        if (activityManager == null) {
            activityManager = (ActivityManager) MainApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            for (String pkg : info.pkgList) {
                // Only the package's main process matches; a process name containing ':' marks a
                // separate named process, which is skipped. If nothing matches, the method returns
                // 0.
                if (pkg.equals(pkgName)
                        && (info.processName == null || !info.processName.contains(":"))) {
                    return info.pid;
                }
            }
        }
        return 0;
    }

    /**
     * 获取UUID.
     */
    public static String getUuid() {
        String value = null;
        if (uuid != null) {
            value = uuid;
        } else {
            SharedPreferences pref = MainApp.getInstance().getPreferences();
            // The value is read from preferences once per process; a UUID is generated only when
            // none is stored, so the same one survives restarts.
            uuid = pref.getString("pref_uuid", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("pref_uuid", uuid);
                // commit writes synchronously, so the UUID is saved before this call returns.
                editor.commit();
            }
            value = uuid;
        }
        return value;
    }

    /**
     * 获取IMEI设备标识码.
     */
    public static String getDeviceId() {
        String value = null;
        if (deviceId != null) {
            value = deviceId;
        } else {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) MainApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            }
            // If the manager returns null, deviceId stays null and the next call queries again.
            deviceId = telephonyManager.getDeviceId();
            value = deviceId;
        }
        return value;
    }

    /**
     * 获取IMSI，国际移动用户识别码.
     */
    public static String getSubscriberId() {
        String value = null;
        if (subscriberId != null) {
            value = subscriberId;
        } else {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) MainApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            }
            // A null IMSI, such as when no SIM is present, is not cached, so it is looked up again
            // next time.
            subscriberId = telephonyManager.getSubscriberId();
            value = subscriberId;
        }
        return value;
    }

    /**
     * 获取操作系统版本号.
     */
    public static int getSdkVersion() {
        int value = 0;
        if (sdkVersion != 0) {
            value = sdkVersion;
        } else {
            sdkVersion = Build.VERSION.SDK_INT;
            value = sdkVersion;
        }
        return value;
    }

    /**
     * 判断网络是否连接.
     */
    public static boolean isNetworkConnected() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) MainApp.getInstance().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
        }

        // Any single network in the CONNECTED state is enough; a null or empty array gives false.
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        if (networkInfos != null) {
            for (NetworkInfo info : networkInfos) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 静音，或者取消静音.
     * @return true 表示取消静音，false 表示静音。
     */
    public static boolean toggleMute() {
        if (audioManager == null) {
            audioManager = (AudioManager) MainApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        }
        // Only the music stream is read and changed; other streams are left alone.
        boolean hasVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
        if (hasVolume) { // 之前有声音，保存当前音量，静音。
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else { // 之前无声音，恢复音量。
            // With no saved level, unmuting falls back to half the maximum, truncated: a maximum
            // of 15 gives 7.
            if (savedVolume != 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            } else {
                int half = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, half, 0);
            }
        }
        // The return value reports the new state: true means sound was just restored, false means
        // it was just muted.
        return !hasVolume;
    }

    /**
     * 判断音乐音量是否大于0（true 表示未静音）.
     */
    public static boolean hasVolume() {
        if (audioManager == null) {
            audioManager = (AudioManager) MainApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
    }

    public static void killBackgroundApps() {
        if (memoryManager == null) {
            memoryManager = new MemoryManager(MainApp.getInstance());
        }
        memoryManager.killBackgroundApps();
    }

    public static long getUsedMemory() {
        if (memoryManager == null) {
            memoryManager = new MemoryManager(MainApp.getInstance());
        }
        // Used memory is derived as the difference between MemoryManager's total and available
        // figures.
        return memoryManager.getTotalMemory() - memoryManager.getAvailableMemory();
    }

    public static long getTotalMemory() {
        if (memoryManager == null) {
            memoryManager = new MemoryManager(MainApp.getInstance());
        }
        return memoryManager.getTotalMemory();
    }

    /**
     * 是否是MIUI V5系统.
     */
    public static boolean isMiui() {
        if (miuiFlag != null) {
            return miuiFlag;
        }
        // false is stored before any checks, so non-Xiaomi devices and failed reads are both
        // cached as not MIUI V5.
        miuiFlag = false;
        if (!"Xiaomi".equals(Build.MANUFACTURER)) { // check manufacture info
            return miuiFlag;
        }

        // get the miui version
        BufferedReader input = null;
        try {
            // Runs the getprop shell command and reads only the first line of its output; only the
            // exact value V5 counts.
            Process prop = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            input = new BufferedReader(new InputStreamReader(prop.getInputStream()), 1024);
            String version = input.readLine();
            input.close();
            miuiFlag = "V5".equals(version);
        } catch (IOException ex) {
            CrashLogger.logError("unable to read sysprop:" + ex.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    CrashLogger.logError("exception inputstream:" + e.getMessage());
                }
            }
        }
        return miuiFlag;
    }

}
