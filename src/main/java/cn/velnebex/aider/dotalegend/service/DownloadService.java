/*
 * Runs each APK download started through the static helpers on the IO pool, at most one per target
 * file, and stops itself when the last task ends. onStartCommand claims the file path in the
 * static activePaths set, which is synchronized because workers remove entries. download() then
 * fetches the icon, writes the url into the file with a single Downloader call, and reports
 * progress through a notification and UPDATE_UI broadcasts. runningTasks is only touched on the
 * main thread, so the worker posts its decrement there. A finished download other than the plug-in
 * gets a tap-to-install notification.
 */
package cn.velnebex.aider.dotalegend.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import cn.velnebex.aider.dotalegend.R;
import cn.velnebex.aider.dotalegend.io.file.FileStorage;
import cn.velnebex.aider.dotalegend.io.remote.download.Downloader;
import cn.velnebex.aider.dotalegend.io.remote.image.ImageLoader;
import cn.velnebex.aider.dotalegend.util.ThreadUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 下载服务: downloads an APK into FileStorage.openAppPackage(key) and reports
 * com.muji.dotalegend.action.UPDATE_UI (flag 10 progress, 11 done, 14 failed; id = getTaskId(key))
 * both globally and locally, with a progress notification.
 */
public final class DownloadService extends Service {
	private static final String ACTION_UPDATE_UI = "com.muji.dotalegend.action.UPDATE_UI";
	private static final String CHANNEL_ID = "download";
	/** task ids start here so that none is 0 (the default of a missing "id" extra) */
	private static final int TASK_ID_BASE = 0x10000;
	/** key of the app self-update task */
	private static final int KEY_APP_UPGRADE = 0;
	/** key of the plug-in task */
	private static final int KEY_PLUGIN = -100;

	/** paths of the files being downloaded now */
	private static final Set<String> activePaths = Collections.synchronizedSet(new HashSet<String>());

	private NotificationManager notificationManager;
	private Handler mainHandler;
	/** tasks not finished yet (main thread only) */
	private int runningTasks;

	/**
	 * 应用自身升级: downloads without sound, task key 0.
	 */
	public static void startSilentDownload(Context context, String title, String key, String url) {
		start(context, KEY_APP_UPGRADE, title, key, url, null, true);
	}

	/**
	 * 插件下载, task key -100.
	 */
	public static void startDefaultDownload(Context context, String title, String key, String url) {
		start(context, KEY_PLUGIN, title, key, url, null, false);
	}

	/**
	 * 游戏安装包下载 (page bridge), task key appId; ignored while that game is still downloading.
	 */
	public static void startDownloadUnlessActive(Context context, int appId, String appName, String downUrl, String iconUrl) {
		String key = String.valueOf(appId);
		// This is only an early skip: a task may start between this check and onStartCommand,
		// where the add on the same set is what actually refuses a second download of the file.
		if (activePaths.contains(FileStorage.openAppPackage(key).path)) return;
		start(context, appId, appName, key, downUrl, iconUrl, false);
	}

	/**
	 * id sent with the broadcasts (and used for the notification) of the task with this key:
	 * 0 app upgrade, -100 plug-in, else the appId.
	 */
	public static int getTaskId(int key) {
		// For example key 0 gives 65536, the plug-in key -100 gives 65436, and appId 7 gives
		// 65543, so a positive appId never collides with the other two ids.
		return TASK_ID_BASE + key;
	}

	/**
	 * Everything the worker needs travels as extras; a null iconUrl is stored as null and read
	 * back as null, which skips the icon.
	 */
	private static void start(Context context, int taskKey, String title, String key, String url, String iconUrl, boolean silent) {
		Intent intent = new Intent(context, DownloadService.class);
		intent.putExtra("taskKey", taskKey);
		intent.putExtra("title", title);
		intent.putExtra("key", key);
		intent.putExtra("url", url);
		intent.putExtra("iconUrl", iconUrl);
		intent.putExtra("silent", silent);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mainHandler = new Handler(Looper.getMainLooper());
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.control_download), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent without a taskKey extra is treated as the app upgrade task.
		final int taskKey = intent.getIntExtra("taskKey", KEY_APP_UPGRADE);
		final String title = intent.getStringExtra("title");
		final String url = intent.getStringExtra("url");
		final String iconUrl = intent.getStringExtra("iconUrl");
		final boolean silent = intent.getBooleanExtra("silent", false);
		// Only the key extra chooses the file, so two starts with the same key share one path and
		// the later one is dropped below.
		final String path = FileStorage.openAppPackage(intent.getStringExtra("key")).path;
		// one download per file
		if (!activePaths.add(path)) return START_NOT_STICKY;
		// Counted only after the path is claimed, so a rejected start leaves the count of
		// finished-awaited tasks unchanged.
		runningTasks++;
		ThreadUtils.runOnIoPool(new Runnable() {
			@Override
			public void run() {
				try {
					download(taskKey, title, url, iconUrl, path, silent);
				} finally {
					// Released before the count drops, so the same file can be downloaded again as
					// soon as this task ends, even while other tasks still run.
					activePaths.remove(path);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Only the task that brings the count to 0 stops the service.
							if (--runningTasks == 0) stopSelf();
						}
					});
				}
			}
		});
		// NOT_STICKY: if the process is killed, the system does not restart the service, and an
		// interrupted download is not resumed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void download(int taskKey, final String title, String url, String iconUrl, String path, boolean silent) {
		final int id = getTaskId(taskKey);
		// The icon is loaded synchronously on this worker before the first notification appears,
		// so a slow icon delays it.
		final Bitmap icon = iconUrl == null ? null : ImageLoader.fetchBitmap(iconUrl, 144, 144, false);
		// One builder serves every update of this task: setOnlyAlertOnce keeps repeated notify
		// calls from alerting again, and setOngoing keeps the notice from being swiped away while
		// running.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon_notify)
				.setContentTitle(title)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		showNotice(id, builder.setContent(views(title, icon, 0, "0%")));

		File file = new File(path);
		// Any old file at the path is removed first, so the download always writes from byte 0 and
		// never mixes with a previous partial file.
		file.delete();
		boolean ok;
		try {
			Downloader downloader = new Downloader();
			downloader.setRunning(true);
			// one attempt
			ok = downloader.download(url, new RandomAccessFile(file, "rw"), 0, 1, new Downloader.DownloadListener() {
				// Starting at 0 means a first report of 0% sends nothing, since the notification
				// already shows 0%.
				private int lastPercent = 0;

				@Override
				public void onSuccess() {
				}

				@Override
				public void onProgress(long current, long max) {
					// With an unknown or zero length no percentage can be formed, so nothing is
					// reported and the bar keeps its last value.
					if (max <= 0) return;
					// Multiplying before dividing keeps whole percents, and long arithmetic keeps
					// large sizes from overflowing: 3,000,000 of 12,000,000 bytes gives
					// 300,000,000 / 12,000,000 = 25.
					int percent = (int) (current * 100 / max);
					// Only a change of whole percent updates the notification and sends a
					// broadcast, not every progress callback.
					if (percent == lastPercent) return;
					lastPercent = percent;
					showNotice(id, builder.setContent(views(title, icon, percent, percent + "%")));
					Intent intent = new Intent(ACTION_UPDATE_UI);
					intent.putExtra("flag", 10);
					intent.putExtra("id", id);
					intent.putExtra("progress", percent);
					report(intent);
				}

				@Override
				public void onError(Exception e) {
				}
			});
		} catch (Exception e) {
			// Any exception, including failing to open the file, counts the same as a false
			// result.
			ok = false;
		}
		// A failed download leaves no partial file behind at the path.
		if (!ok) file.delete();

		Intent intent = new Intent(ACTION_UPDATE_UI);
		intent.putExtra("flag", ok ? 11 : 14);
		intent.putExtra("id", id);
		report(intent);

		// The final content shows a full bar on success and an empty one on failure; the notice
		// can now be dismissed and is removed when tapped.
		builder.setContent(views(title, icon, ok ? 100 : 0, getString(ok ? R.string.download_complete : R.string.download_fail)))
				.setOngoing(false).setAutoCancel(true);
		// Silent upgrade downloads finish without sound; the others play the default sound once at
		// the end.
		if (!silent) builder.setDefaults(Notification.DEFAULT_SOUND);
		// The plug-in file gets no install action; the app upgrade and game packages open the
		// package installer when the notice is tapped.
		if (ok && taskKey != KEY_PLUGIN) {
			// 点击通知安装
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// The task id doubles as the request code, so FLAG_UPDATE_CURRENT refreshes only this
			// task's PendingIntent and does not overwrite another task's install intent.
			builder.setContentIntent(PendingIntent.getActivity(this, id, install,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		showNotice(id, builder);
	}

	/**
	 * Builds new RemoteViews for every update; the bar's maximum is 100, so percent maps straight
	 * onto it, and a null icon leaves the layout's own image.
	 */
	private RemoteViews views(String title, Bitmap icon, int percent, String text) {
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_download);
		views.setTextViewText(R.id.name_textView, title);
		if (icon != null) views.setImageViewBitmap(R.id.icon_imageView, icon);
		views.setProgressBar(R.id.download_progressBar, 100, percent, false);
		views.setTextViewText(R.id.progress_text, text);
		return views;
	}

	/**
	 * Reusing the task id replaces the task's earlier notification rather than adding another.
	 */
	private void showNotice(int id, NotificationCompat.Builder builder) {
		notificationManager.notify(id, builder.build());
	}

	/** BaseActivity and PlugDownloader listen globally, SettingPage locally */
	private void report(Intent intent) {
		// The global copy is a new Intent limited to this app's package, so other apps do not
		// receive it and the intent given to the local manager is not changed.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		sendBroadcast(new Intent(intent).setPackage(getPackageName()));
	}
}
