/*
 * Wraps one plugin download run by DownloadService. The constructor registers a broadcast receiver
 * straight away, and startDownload asks the service to fetch the URL under downloadKey. The
 * receiver then updates the loading dialog and reports the outcome through the callback.
 * Broadcasts whose id differs from DownloadService.getTaskId(-100) are ignored. The receiver
 * unregisters itself on the first success or failure broadcast, so each instance serves one
 * download. setCallback must be called before the download ends, or the result is dropped.
 */
package cn.velnebex.aider.dotalegend.plug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.velnebex.aider.dotalegend.MainApp;
import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.page.dialog.LoadingDialog;
import cn.velnebex.aider.dotalegend.service.DownloadService;

public final class PlugDownloader {
	private BroadcastReceiver resultReceiver;
	private DownloadCallback callback;
	private Context context;
	private LoadingDialog dialog;
	/**
	 * Storage key of the downloaded file, built by PlugManager as package name plus "-" plus
	 * version, e.g. "com.x.y-3"; on success the same key finds the file's path again.
	 */
	private String downloadKey;

	public PlugDownloader(LoadingDialog dialog, String downloadKey) {
		context = MainApp.getInstance();
		this.downloadKey = downloadKey;
		this.dialog = dialog;
		resultReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				// Flag 10 carries a percentage, 11 means finished and 14 means failed. Any other
				// flag, including the default 0, is ignored.
				int flag = intent.getIntExtra("flag", 0);
				int id = intent.getIntExtra("id", 0);
				if (DownloadService.getTaskId(-100) != id) return;
				switch (flag) {
					case 10:
						int progress = intent.getIntExtra("progress", 0);
						// Progress is only written while the dialog is still showing, so a
						// dismissed dialog is not updated.
						if (PlugDownloader.this.dialog.isShowing())
							PlugDownloader.this.dialog.setMessage(PlugDownloader.this.context.getString(R.string.state_downloaded) + " " + progress + " %");
						break;
					case 11:
						PlugDownloader.this.context.unregisterReceiver(PlugDownloader.this.resultReceiver);
						String path = FileStorage.openAppPackage(PlugDownloader.this.downloadKey).path;
						if (PlugDownloader.this.callback != null) PlugDownloader.this.callback.onDownloadFinished(true, path);
						break;
					case 14:
						PlugDownloader.this.context.unregisterReceiver(PlugDownloader.this.resultReceiver);
						if (PlugDownloader.this.callback != null) PlugDownloader.this.callback.onDownloadFinished(false, null);
						break;
				}
			}
		};
		context.registerReceiver(resultReceiver, new IntentFilter("com.muji.dotalegend.action.UPDATE_UI"));
	}

	public final void setCallback(DownloadCallback callback) {
		this.callback = callback;
	}

	public final void startDownload(String url, String title) {
		DownloadService.startDefaultDownload(context, title, downloadKey, url);
	}

	public interface DownloadCallback {
		void onDownloadFinished(boolean succ, String path);
	}
}
