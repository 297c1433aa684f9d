/*
 * Reports device memory in megabytes and kills background processes. Total memory is read once
 * from /proc/meminfo in the constructor, while available memory is queried from ActivityManager on
 * every call. killBackgroundApps walks the running processes and asks the system to kill the
 * packages of any process less important than service level. It spares this app and a fixed set of
 * package names.
 */
package cn.velnebex.aider.dotalegend.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * 内存信息工具类
 */
public final class MemoryManager {

	/**
	 * 不需要清理的进程队列白名单
	 */
	private static final HashMap<String, Object> whitelist;
	static {
		// Only the keys matter: every value is null and lookups use containsKey.
		whitelist = new HashMap<String, Object>();
		whitelist.put("com.tencent.mobileqq", null);
		whitelist.put("com.tencent.android.qqdownloader", null);
		whitelist.put("com.tencent.minihd.qq", null);
		whitelist.put("com.tencent.hd.qq", null);
		whitelist.put("com.tencent.mm", null);
	}

	private Context context;
	private long totalMemory;

	public MemoryManager(Context ctx) {
		this.context = ctx;
		this.totalMemory = readTotalMemory();
	}

	/**
	 * 从/proc/meminfo读取总内存
	 * 
	 * @return MB
	 */
	private static long readTotalMemory() {
		long maxSize = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			// Relies on the first line of /proc/meminfo being the total line, whose second
			// whitespace-separated field is a count in kB.
			String line = reader.readLine();
			String[] fields = line.split("\\s+");
			// For example, "MemTotal: 2048000 kB" gives 2048000 * 1024 bytes, which becomes 2000
			// MB after the two divisions below.
			maxSize = Integer.valueOf(fields[1]) * 1024L;// meminfo reports kB
			reader.close();
		} catch (IOException ignore) {
		}
		// If reading fails, maxSize stays 0, so getTotalMemory reports 0.
		return maxSize / 1024 / 1024;
	}

	/**
	 * @return MB
	 */
	public final long getAvailableMemory() {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem / 1024 / 1024;
	}

	/**
	 * @return MB
	 */
	public final long getTotalMemory() {
		return totalMemory;
	}

	/**
	 * 后台的进程队列必须大于服务级别 清理所有后台程序，已经在白名单里的不清理
	 */
	public final void killBackgroundApps() {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses != null) {
			for (int i = 0; i < appProcesses.size(); i++) {
				ActivityManager.RunningAppProcessInfo appProcessInfo = appProcesses.get(i);
				String pkgList[] = appProcessInfo.pkgList;
				// Larger importance numbers mean less important processes, so foreground, visible
				// and service processes are kept and only the ones ranked lower are targeted.
				if (appProcessInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
					for (int j = 0; j < pkgList.length; j++) {
						// One process can host several packages; each is checked separately, and
						// this app's own package is skipped.
						if (context.getPackageName().equals(pkgList[j])) {
							continue;
						}
						if (!whitelist.containsKey(pkgList[j])) {
							try {
								// Any failure for one package is swallowed so that the remaining
								// packages are still tried.
								activityManager.killBackgroundProcesses(pkgList[j]);
							} catch (Exception ignore) {
							}
						}
					}
				}
			}
		}
	}

}
