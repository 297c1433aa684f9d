/*
 * Lazily reads this app's own version name, version code, package name and channel meta-data from
 * the package manager, and caches each value in a static field. It uses the application instance
 * from MainApp as its context. Each getter returns its cached value when it is set; otherwise it
 * calls loadPackageInfo, which fetches one PackageInfo and keeps it for all the getters. If the
 * lookup fails, the getters return null or 0 and try again on the next call.
 */
package cn.velnebex.aider.dotalegend.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.velnebex.aider.dotalegend.MainApp;

/**
 * app信息工具类
 */
public final class AppInfo {
	private static PackageInfo packageInfo;
	private static String versionName;
	private static int versionCode;
	private static String packageName;
	private static String channel;

	/**
	 * @return 版本名
	 */
	public static String getVersionName() {
		if (versionName != null) {
			return versionName;
		}
		loadPackageInfo();
		if (packageInfo != null) {
			versionName = packageInfo.versionName;
		}
		return versionName;
	}

	/**
	 * @return 版本号
	 */
	public static int getVersionCode() {
		// A code of 0 counts as not yet loaded, so a package whose version code really is 0
		// repeats the lookup on every call.
		if (versionCode != 0) {
			return versionCode;
		}
		loadPackageInfo();
		if (packageInfo != null) {
			versionCode = packageInfo.versionCode;
		}
		return versionCode;
	}

	/**
	 * @return 包名
	 */
	public static String getPackageName() {
		if (packageName != null) {
			return packageName;
		}
		loadPackageInfo();
		if (packageInfo != null) {
			packageName = packageInfo.packageName;
		}
		return packageName;
	}

	/**
	 * @return 渠道标识
	 */
	public static String getChannel() {
		// The package name comes from getPackageName, so this lookup reuses the cached
		// PackageInfo; a missing package caches "unknown" for all later calls.
		if (channel == null) {
			try {
				ApplicationInfo info = MainApp.getInstance().getPackageManager()
						.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				// A missing meta-data key gives null, which leaves channel unset, so the next call
				// queries again.
				channel = info.metaData.getString("UMENG_CHANNEL");
			} catch (PackageManager.NameNotFoundException e) {
				channel = "unknown";
			}
		}
		return channel;
	}

	private static void loadPackageInfo() {
		Context context = MainApp.getInstance();
		// Only a successful fetch is stored; after a NameNotFoundException packageInfo stays null
		// and the next getter retries.
		if (packageInfo == null) {
			PackageManager packageManager = context.getPackageManager();
			try {
				packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			} catch (PackageManager.NameNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}

}
