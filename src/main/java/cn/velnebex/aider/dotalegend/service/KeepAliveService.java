/*
 * Holds a process-wide set of service classes and starts all of them whenever the repeating alarm
 * delivers an intent to this service, which then stops itself at once. scheduleKeepAlive starts
 * only the classes registered so far; any registered later are first started on the next alarm.
 */
package cn.velnebex.aider.dotalegend.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 保活服务: an alarm starts this service on a period, and it starts every registered service again.
 */
public final class KeepAliveService extends Service {
	private static final long INTERVAL_MILLIS = 60 * 1000L;

	/**
	 * Copy-on-write so that startServices iterates over a snapshot while registerService may add
	 * from another thread; registering a class twice keeps one entry.
	 */
	private static final Set<Class<? extends Service>> services = new CopyOnWriteArraySet<Class<? extends Service>>();

	public static void registerService(Class<? extends Service> service) {
		services.add(service);
	}

	/**
	 * on: starts the registered services now and then on every alarm; off: cancels the alarm.
	 */
	public static void scheduleKeepAlive(boolean on, Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Both branches build the same request code and intent, so the PendingIntent used to
		// cancel matches the one the alarm was set with.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, KeepAliveService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (on) {
			// ELAPSED_REALTIME does not wake a sleeping device; the first alarm fires one minute
			// from now and then every minute.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL_MILLIS,
					INTERVAL_MILLIS, pendingIntent);
			startServices(context);
		} else {
			alarmManager.cancel(pendingIntent);
		}
	}

	private static void startServices(Context context) {
		for (Class<? extends Service> service : services) {
			context.startService(new Intent(context, service));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startServices(this);
		// stopSelf(startId) stops the service only if no newer start has arrived meanwhile.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
