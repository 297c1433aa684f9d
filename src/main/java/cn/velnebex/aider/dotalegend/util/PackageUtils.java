/*
 * Looks up other installed apps by package name through the package manager: whether the app is
 * installed, its icon, label and version name. It can also open the app's system details screen.
 * An unknown package gives false or null rather than an exception.
 */
package cn.velnebex.aider.dotalegend.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * 包相关的工具类
 */
public final class PackageUtils {

	/**
	 * 判断app是否安装
	 * 
	 * @param ctx
	 * @param pkgName
	 * @return true已安装
	 */
	public static boolean isInstalled(Context ctx, String pkgName) {
		try {
			// Flags of 0 request only basic info, which is enough to test whether the package is
			// present.
			ctx.getPackageManager().getPackageInfo(pkgName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	public static Drawable getAppIcon(Context ctx, String pkg) {
		Drawable icon = null;
		try {
			PackageManager packageManager = ctx.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(pkg, 0);
			// If the package is not found, the method returns null, so callers must handle a
			// missing icon.
			icon = packageInfo.applicationInfo.loadIcon(packageManager);
		} catch (NameNotFoundException e) {
		}
		return icon;
	}

	public static String getAppLabel(Context ctx, String pkg) {
		String label = null;
		try {
			PackageManager packageManager = ctx.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(pkg, 0);
			// loadLabel returns a CharSequence that may carry styling; toString keeps only the
			// text.
			label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
		} catch (NameNotFoundException e) {
		}
		return label;
	}

	public static String getVersionName(Context ctx, String pkg) {
		String version = null;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(pkg, 0);
			version = packageInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * 打开app设置页
	 * 
	 * @param ctx
	 * @param packageName
	 */
	public static void openAppSettings(final Context ctx, final String packageName) {
		Intent localIntent = new Intent();
		localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		// The "package" scheme URI tells the settings screen which app's details to show.
		localIntent.setData(Uri.fromParts("package", packageName, null));
		ctx.startActivity(localIntent);
	}

}
