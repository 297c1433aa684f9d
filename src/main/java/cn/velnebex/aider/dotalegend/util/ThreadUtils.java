/*
 * Provides shared, lazily created places to run work: a two-thread scheduler for delayed tasks, a
 * general worker pool, a larger IO pool and a Handler on the main thread. Each method creates its
 * executor or handler on first use and reuses it on later calls. Background tasks go to one of the
 * three executors, and UI work is posted through the shared main-thread Handler.
 */
package cn.velnebex.aider.dotalegend.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程调度的工具类
 */
public final class ThreadUtils {

	/**
	 * 边界或延时调度的线程池(按需创建)
	 */
	private static ScheduledThreadPoolExecutor scheduledExecutor = null;
	/**
	 * 主线程Handler(按需创建)
	 */
	private static Handler mainHandler = null;
	/**
	 * 工作线程Executor(按需创建)
	 */
	private static ExecutorService workerPool = null;
	/**
	 * Io工作线程Executor(按需创建)
	 */
	private static ExecutorService ioPool = null;

	/**
	 * 边界或延时调度
	 * 
	 * @param delay
	 * @param runnable
	 */
	public static void runDelayed(long delay, Runnable runnable) {
		// The delay is in milliseconds.
		if (scheduledExecutor == null) {
			scheduledExecutor = new ScheduledThreadPoolExecutor(2);
		}
		scheduledExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * 交由Executor工作池调度
	 * 
	 * @param runnable
	 */
	public static void runOnPool(Runnable runnable) {
		if (workerPool == null) {
			// With an unbounded LinkedBlockingQueue the pool never grows past its 5 core threads:
			// extra tasks wait in the queue, so the maximum of 10 and the 60-second keep-alive
			// never come into play.
			workerPool = new ThreadPoolExecutor(5, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
					Executors.defaultThreadFactory());
		}
		workerPool.execute(runnable);
	}

	/**
	 * 交由Executor io池调度
	 * 
	 * @param runnable
	 */
	public static void runOnIoPool(Runnable runnable) {
		if (ioPool == null) {
			// The same queueing rule applies here: at most 10 IO tasks run at once and the rest
			// wait.
			ioPool = new ThreadPoolExecutor(10, 15, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
					Executors.defaultThreadFactory());
		}
		ioPool.execute(runnable);
	}

	/**
	 * 延迟2s交由主thread
	 * 
	 * @param runnable
	 */
	public static void postMainDelayed(Runnable runnable) {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		// The delay is fixed at 2000 ms.
		mainHandler.postDelayed(runnable, 2000);
	}

	/**
	 * 交由主thread
	 * 
	 * @param runnable
	 */
	public static void postToMain(Runnable runnable) {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		// The runnable is always queued, never run inline, even when the caller is already on the
		// main thread.
		mainHandler.post(runnable);
	}

}
