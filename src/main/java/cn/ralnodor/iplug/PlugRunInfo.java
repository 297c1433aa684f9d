/*
 * Holds a plugin's APK path, run directory, package name and version.
 */
package cn.ralnodor.iplug;

public class PlugRunInfo {
    public String apkPath;
    public String runDir;
    public String packageName;
    public String versionName;
    public int versionCode;
}
