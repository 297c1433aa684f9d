/*
 * Installs, uninstalls and starts plugin packages, and keeps the single PluginLoader that may be
 * loaded at a time. launchPlugin is the entry point: it checks the target class name and reuses
 * the loaded plugin when package and version match. Otherwise it looks the package up in the
 * installed-plugin table and then offers a download, offers an upgrade (uninstall then download),
 * or starts the plugin directly. Downloads continue through PlugDownloader and
 * PlugInstallCallback, which call installPlugin and startPlugin. Each installed plugin owns a
 * directory named after its package under the app's files directory, holding the copied APK as
 * ext.apk.
 */
package cn.velnebex.aider.dotalegend.plug;

import android.content.Context;
import android.content.DialogInterface;

import cn.ralnodor.iplug.PlugRunInfo;
import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;
import cn.velnebex.aider.dotalegend.io.db.entity.ItemDraft;
import cn.velnebex.aider.dotalegend.page.dialog.ConfirmDialog;
import cn.velnebex.aider.dotalegend.page.dialog.LoadingDialog;
import cn.velnebex.aider.dotalegend.util.DisplayUtil;
import cn.velnebex.aider.dotalegend.util.FileUtils;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public final class PlugManager {
	/**
	 * Accepts a name that starts with a dot and contains no whitespace, e.g. ".MainZone", which is
	 * appended to the package name.
	 */
	private static final Pattern CLASS_NAME_PATTERN = Pattern.compile("^\\.\\S+$");

	public static ItemDraft installPlugin(Context appContext, String pluginName, String srcApkPath, String pluginPackageName, int pluginVersionCode) {
		String runDirPath = appContext.getFilesDir().getAbsolutePath() + File.separator + pluginPackageName;
		File runDir = new File(runDirPath);
		// An existing directory counts as an installed plugin. Upgrades reach this point only
		// after uninstallPlugin has removed it.
		if (runDir.exists()) {
			CrashLogger.logError("please uninstall plugin(" + pluginPackageName + ") before installing it");
			return null;
		}
		if (!runDir.mkdir()) {
			CrashLogger.logError("make directory for plugin(" + pluginPackageName + ") failed");
			return null;
		}
		String apkPath = runDirPath + File.separator + "ext.apk";
		try {
			FileUtils.copyFile(srcApkPath, apkPath);
			ItemDraft plugin = new ItemDraft();
			plugin.packageName = pluginPackageName;
			plugin.appName = pluginName;
			plugin.versionCode = pluginVersionCode;
			plugin.runDir = runDirPath;
			plugin.apkPath = apkPath;
			// Only a positive insert result counts as success; any other result falls through to
			// the cleanup below.
			if (MainApp.getInstance().getDbHelper().getPlugInstalledDao().insert(plugin) > 0) return plugin;
		} catch (IOException e) {
			CrashLogger.logError("io exception while install plugin(" + pluginPackageName + "):" + e.getMessage());
		}
		// A failed install leaves no run directory behind, so a later install can try again.
		FileUtils.deleteFolder(runDirPath);
		return null;
	}

	/******************************************
	 * Plugin manageement
	 ******************************************/
	private static PluginLoader currentPlugin;

	public static PluginLoader getCurrentPlugin() {
		return currentPlugin;
	}

	public static void stopCurrentPlugin() {
		if (currentPlugin != null) {
			currentPlugin.unload();
			currentPlugin = null;
		}
	}

	public static void launchPlugin(final Context context, final PluginInfo info) throws IOException {
		if (!CLASS_NAME_PATTERN.matcher(info.className).find()) {
			CrashLogger.logError("targetClsName format error");
			return;
		}

		if (currentPlugin != null && currentPlugin.matches(info.packageName, info.versionCode)) {
			// Fast path: the matching plugin is already loaded, so no dialog or table lookup is
			// needed.
			context.startActivity(PlugHostSupport.getInstance(context).createPlugIntent(info.packageName + info.className));
			return;
		}

		// Shown before the lookup. Each branch below either hands the dialog to the download flow
		// or dismisses it.
		final LoadingDialog dialog = new LoadingDialog(context, true, (byte) 0);
		dialog.show();
		// The table is looked up by package name only, so a stored version different from
		// info.versionCode selects the upgrade branch.
		final ItemDraft plugin = MainApp.getInstance().getDbHelper().getPlugInstalledDao().findByPackageName(info.packageName);
		if (plugin == null) {
			new ConfirmDialog(context)
					.setContent(String.format(context.getString(R.string.plug_may_download), info.appName, DisplayUtil.formatSize(info.size)))
					.setConfirmListener(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface confirmDialog, int which) {
							MobclickAgent.onEvent(context, "plug_download", info.packageName);
							// The key has the form "package-version", e.g. "com.x.y-3", which
							// PlugDownloader uses again to find the finished file.
							PlugDownloader downloader = new PlugDownloader(dialog, info.packageName + "-" + info.versionCode);
							downloader.setCallback(new PlugInstallCallback(dialog, info));
							downloader.startDownload(info.downloadUrl, info.appName);
						}
					})
					.setCancelListener(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface confirmDialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		} else if (plugin.versionCode != info.versionCode) {
			new ConfirmDialog(context)
					.setTitleText(context.getString(R.string.plug_upgrade_title))
					.setContent(info.description)
					.setLeftAligned()
					.setConfirmListener(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface confirmDialog, int which) {
							MobclickAgent.onEvent(context, "plug_uninstall", info.packageName);
							// The old install must be removed before installPlugin will accept the
							// package again. If removal fails, the dialog closes and nothing is
							// downloaded.
							if (uninstallPlugin(plugin)) {
								PlugDownloader downloader = new PlugDownloader(dialog, info.packageName + "-" + info.versionCode);
								downloader.setCallback(new PlugInstallCallback(dialog, info));
								downloader.startDownload(info.downloadUrl, info.appName);
							} else dialog.dismiss();
						}
					})
					.setCancelListener(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface confirmDialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
		} else {
			startPlugin(context, plugin, info.className);
			dialog.dismiss();
		}
	}

	public static boolean uninstallPlugin(ItemDraft plugin) {
		if (plugin == null) return false;
		// A loaded instance of this exact version is unloaded before its files are deleted.
		if (currentPlugin != null && currentPlugin.matches(plugin.packageName, plugin.versionCode)) {
			currentPlugin.unload();
			currentPlugin = null;
		}
		File runDir = new File(plugin.runDir);
		if (!runDir.exists()) {
			CrashLogger.logError("plugin(" + plugin.packageName + ") has not been installed");
			return false;
		}
		// Returns true only when the folder was deleted and at least one table row was removed.
		return FileUtils.deleteFolder(plugin.runDir) && MainApp.getInstance().getDbHelper().getPlugInstalledDao().deleteByPackageName(plugin.packageName) > 0;
	}

	static void startPlugin(Context context, ItemDraft plugin, String targetCls) {
		// A new loader is built only when no plugin is loaded or a different package or version
		// is. The old one is unloaded first because only one is kept.
		if (currentPlugin == null || !currentPlugin.matches(plugin.packageName, plugin.versionCode)) {
			if (currentPlugin != null) currentPlugin.unload();
			PlugRunInfo runInfo = new PlugRunInfo();
			runInfo.packageName = plugin.packageName;
			runInfo.versionCode = plugin.versionCode;
			runInfo.apkPath = plugin.apkPath;
			runInfo.runDir = plugin.runDir;
			currentPlugin = new PluginLoader(context, runInfo);
		}
		context.startActivity(PlugHostSupport.getInstance(context).createPlugIntent(plugin.packageName + targetCls));
	}
}
