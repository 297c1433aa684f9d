/*
 * Finds the launcher's settings content provider and uses it to check for a home-screen shortcut
 * to SplashPage, or to request one. countFavorites scans the installed packages once for a
 * provider whose read permission mentions launcher.permission.READ_SETTINGS and caches that
 * provider's authority in a static field. It then queries the favorites table by title.
 * addShortcut broadcasts the launcher's install-shortcut intent.
 */
package cn.velnebex.aider.dotalegend.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.page.SplashPage;

import java.util.List;

/**
 * 快捷方式Helper
 */
public final class ShortcutHelper {
	/**
	 * Cached across calls; it stays null when no matching provider is found, so the package scan
	 * repeats on the next call.
	 */
	private static String launcherAuthority = null;

	/**
	 * Count favorites
	 * 
	 * @param appName
	 * @return <code>int</code>
	 */
	public static int countFavorites(Context ctx, String appName, String filterIntent) {
		int count = 0;
		try {
			if (launcherAuthority == null) {
				String settingsAuthority = null;
				PackageManager packageManager = ctx.getPackageManager();
				List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
				if (packageInfos != null) {
					for (PackageInfo info : packageInfos) {
						ProviderInfo[] providers = info.providers;
						if (providers == null) {
							continue;
						}
						for (ProviderInfo provider : providers) {
							if (provider.readPermission == null) {
								continue;
							}
							// The first matching provider wins; the inner break and the null check
							// after the loop together exit both loops.
							if (provider.readPermission.contains("launcher.permission.READ_SETTINGS")) {
								// When the permission string contains this marker, a fixed
								// authority is used instead of the provider's declared one.
								if (provider.readPermission.contains("htc")) {
									settingsAuthority = "com.htc.launcher.settings";
								} else {
									settingsAuthority = provider.authority;
								}
								break;
							}
						}
						if (settingsAuthority != null) {
							break;
						}
					}
				}
				launcherAuthority = settingsAuthority;
			}
			if (launcherAuthority == null) {
				return count;
			}
			String favoritesUri = "content://" + launcherAuthority + "/favorites?notify=true";
			// Selects only rows whose title equals appName exactly.
			Cursor cursor = ctx.getContentResolver().query(Uri.parse(favoritesUri), null, "title=?", new String[] { appName },
					null);
			if (cursor == null) {
				return count;
			}
			count = cursor.getCount();
			// Rows with a matching title count only if at least one of their intent strings
			// contains filterIntent. For example, two matching rows with one holding filterIntent
			// return 2; if neither holds it, the method returns 0.
			if (count > 0) {
				boolean hasFiltered = false;
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						String uriStr = cursor.getString(cursor.getColumnIndex("intent"));
						if (uriStr.contains(filterIntent)) {
							hasFiltered = true;
							break;
						}
						cursor.moveToNext();
					}
				}
				if (!hasFiltered) {
					count = 0;
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			count = 0;
		}
		return count;
	}

	/**
	 * add a shortcut
	 * 
	 * @param appName
	 */
	public static void addShortcut(Context ctx, String appName) {
		try {
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			// Setting "duplicate" to false asks launchers that honour it not to add a second
			// shortcut with the same name.
			intent.putExtra("duplicate", false);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ctx,
					R.drawable.icon_smooth));
			// The MAIN action plus the LAUNCHER category make the shortcut start the app the same
			// way its launcher icon does.
			Intent pageIntent = new Intent(ctx, SplashPage.class);
			pageIntent.setAction("android.intent.action.MAIN");
			pageIntent.addCategory("android.intent.category.LAUNCHER");
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, pageIntent);
			ctx.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
