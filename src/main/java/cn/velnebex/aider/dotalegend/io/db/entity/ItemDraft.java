/*
 * Public-field holder for an app draft: names, package, run directory, apk path, version code and
 * install time.
 */
package cn.velnebex.aider.dotalegend.io.db.entity;

/**
 * 草稿项
 * 
 */
public final class ItemDraft {
  public int versionCode;
  public long installTime;
  public String appName, packageName, runDir, apkPath;
}
