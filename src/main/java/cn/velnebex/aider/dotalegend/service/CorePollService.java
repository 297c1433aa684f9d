/*
 * Runs two self-rescheduling loops while the service lives: a notice sync on the main thread every
 * five minutes, and a foreground-app check on its own background thread every second. A receiver
 * registered at runtime turns the system's package added and removed broadcasts into a single
 * local broadcast for in-app listeners. onCreate starts all of this and onDestroy tears it down.
 * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate and
 * so the loops again.
 */
package cn.velnebex.aider.dotalegend.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.velnebex.aider.dotalegend.business.AppSyncNotice;
import cn.velnebex.aider.dotalegend.business.ForegroundAppMonitor;

/**
 * 核心轮询服务: pulls the notices on a period, checks the foreground app every second and
 * tells the pages when a package is added or removed.
 */
public final class CorePollService extends Service {
	private static final long NOTICE_PERIOD_MILLIS = 5 * 60 * 1000L;
	private static final long MONITOR_PERIOD_MILLIS = 1000L;

	private AppSyncNotice appSyncNotice;
	private ForegroundAppMonitor foregroundAppMonitor;
	private Handler mainHandler;
	/** checkForeground queries the system and posts its UI work to the main thread itself */
	private HandlerThread monitorThread;
	private Handler monitorHandler;
	private BroadcastReceiver packageReceiver;

	/**
	 * Each run reposts itself, so the first sync happens at once from onCreate and each later one
	 * five minutes after the previous sync returned.
	 */
	private final Runnable noticePoll = new Runnable() {
		@Override
		public void run() {
			appSyncNotice.syncNotices();
			mainHandler.postDelayed(this, NOTICE_PERIOD_MILLIS);
		}
	};

	/**
	 * Runs on monitorThread's looper; once that looper has quit in onDestroy, the repost no longer
	 * lands, which ends the loop.
	 */
	private final Runnable monitorPoll = new Runnable() {
		@Override
		public void run() {
			foregroundAppMonitor.checkForeground();
			monitorHandler.postDelayed(this, MONITOR_PERIOD_MILLIS);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		appSyncNotice = new AppSyncNotice(this);
		foregroundAppMonitor = new ForegroundAppMonitor(this);
		mainHandler = new Handler(Looper.getMainLooper());
		monitorThread = new HandlerThread("CorePollService");
		monitorThread.start();
		monitorHandler = new Handler(monitorThread.getLooper());

		packageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("local.LOCAL_APP_ADD_REMOVE_ACTION"));
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data uri, and a filter with no data scheme would
		// match none of them.
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);

		mainHandler.post(noticePoll);
		monitorHandler.post(monitorPoll);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Only the main-thread loop needs removing by hand; quitting the thread's looper drops the
		// pending monitor run with it.
		mainHandler.removeCallbacks(noticePoll);
		monitorThread.quit();
		unregisterReceiver(packageReceiver);
		appSyncNotice.unregister();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
