/*
 * Continues after a plugin download finishes. On success it records a statistic, installs the
 * package on a pool thread, and then, back on the main thread, launches the plugin or shows a
 * failure toast. The shared loading dialog shows the current step and is dismissed on every path,
 * including a failed download.
 */
package cn.velnebex.aider.dotalegend.plug;

import android.widget.Toast;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.db.entity.ItemDraft;
import cn.velnebex.aider.dotalegend.page.dialog.LoadingDialog;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;

import com.umeng.analytics.MobclickAgent;

final class PlugInstallCallback implements PlugDownloader.DownloadCallback {
	final LoadingDialog dialog;
	final PluginInfo info;

	PlugInstallCallback(LoadingDialog dialog, PluginInfo info) {
		this.dialog = dialog;
		this.info = info;
	}

	@Override
	public final void onDownloadFinished(boolean succ, final String path) {
		if (succ) {
			MobclickAgent.onEvent(dialog.getContext(), "plug_downend", info.packageName);
			dialog.setMessage(R.string.plug_installing);
			ThreadUtils.runOnPool(new Runnable() {
				@Override
				public final void run() {
					// Runs off the main thread because installPlugin copies the APK and writes the
					// database; a null result covers every install failure.
					final ItemDraft plugin = PlugManager.installPlugin(dialog.getContext(), info.appName, path, info.packageName, info.versionCode);
					ThreadUtils.postToMain(new Runnable() {
						@Override
						public final void run() {
							if (plugin != null) {
								dialog.setMessage(R.string.plug_launching);
								// info.className is the dotted suffix that startPlugin appends to
								// the package name.
								PlugManager.startPlugin(dialog.getContext(), plugin, info.className);
							} else
								Toast.makeText(dialog.getContext(), R.string.plug_install_failed, Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					});
				}
			});
		} else dialog.dismiss();
	}
}
