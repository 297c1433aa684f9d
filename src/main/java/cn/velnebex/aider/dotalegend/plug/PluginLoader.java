/*
 * Loads one plugin APK through a DexClassLoader. It builds the plugin's IPluginMain from
 * "<package>.PluginMain", passing the host context, the class loader, the run info and
 * PlugHostSupport. loadZone creates the screens PlugActivity shows. By reflection on
 * ContentMain.initApplicationContext, the loader points the system browser engine's application
 * context at the plugin's main object while plugin screens are started. It sets it back to the
 * host's application context when adjustRefCount reaches zero or the plugin is unloaded. started
 * records which of the two is set.
 */
package cn.velnebex.aider.dotalegend.plug;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.ralnodor.iplug.IBaseZone;
import cn.ralnodor.iplug.IHostSupport;
import cn.ralnodor.iplug.IPluginMain;
import cn.ralnodor.iplug.PlugRunInfo;
import cn.velnebex.aider.dotalegend.crash.CrashLogger;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PluginLoader {
	private DexClassLoader classLoader;
	private Context hostContext;
	private IPluginMain pluginMain;
	/**
	 * Package name and version joined by the file separator, e.g. "com.x.y/3".
	 */
	private String pluginKey;
	private PlugRunInfo runInfo;
	/**
	 * True while the browser context points at the plugin. It also stays false when setting the
	 * context failed, so the next loadZone or count increase tries again.
	 */
	private boolean started;
	/**
	 * Started PlugActivity instances: onStart adds one and onStop subtracts one.
	 */
	private int refCount;

	// for chrome solution
	private Class<?> contentMainClass;
	private Method initApplicationContextMethod;

	public PluginLoader(Context context, PlugRunInfo info) {
		hostContext = context;
		runInfo = info;
		refCount = 0;
		// Optimized code goes into the plugin's run directory. With the host class loader as
		// parent, the shared plugin interfaces resolve to the host's own classes, which makes the
		// IPluginMain and IBaseZone casts work.
		classLoader = new DexClassLoader(info.apkPath, info.runDir, null, hostContext.getClassLoader());
		pluginKey = info.packageName + File.separator + info.versionCode;
		try {
			Class<?> mainCls = classLoader.loadClass(info.packageName + ".PluginMain");
			Constructor<?> constructor = mainCls.getConstructor(Context.class, DexClassLoader.class, PlugRunInfo.class, IHostSupport.class);
			pluginMain = (IPluginMain) constructor.newInstance(hostContext.getApplicationContext(), classLoader, info, PlugHostSupport.getInstance(hostContext));
			new StringBuilder().append("start plugin(").append(pluginKey).append(") success");
		} catch (Exception e) {
			// On any failure pluginMain stays null and the loader is still returned to its
			// creator; the error is only logged.
			CrashLogger.logError("start plugin(" + pluginKey + ") failed: \n" + Log.getStackTraceString(e));
		}
	}

	private boolean resetChromeContext(Context ctx) {
		// Below KitKat nothing is reset and true is returned, so started becomes true without any
		// reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				// The class and method are looked up once and cached in the fields for later
				// calls.
				if (contentMainClass == null || initApplicationContextMethod == null) {
					contentMainClass = Class.forName("com.android.org.chromium.content.app.ContentMain");
					initApplicationContextMethod = contentMainClass.getMethod("initApplicationContext", Context.class);
				}
				initApplicationContextMethod.invoke(contentMainClass, ctx);
				new StringBuilder().append("reset chrome view context: ").append(ctx);
				return true;
			} catch (ClassNotFoundException e) {
				CrashLogger.logError("reset chrome context ClassNotFoundException:" + e.getMessage());
			} catch (NoSuchMethodException e) {
				CrashLogger.logError("reset chrome context NoSuchMethodException:" + e.getMessage());
			} catch (IllegalAccessException e) {
				CrashLogger.logError("reset chrome context IllegalAccessException:" + e.getMessage());
			} catch (InvocationTargetException e) {
				CrashLogger.logError("reset chrome context InvocationTargetException:" + e.getMessage());
			}
			return false;
		} else return true;
	}

	public final IBaseZone loadZone(Activity activity, String targetCls) {
		// The plugin context is set before the first zone is built; a false result leaves started
		// false for a later retry.
		if (!started) started = resetChromeContext((Context) pluginMain);
		IBaseZone zone = null;
		try {
			Class<?> cls = classLoader.loadClass(targetCls);
			Constructor<?> constructor = cls.getConstructor(Activity.class);
			zone = (IBaseZone) constructor.newInstance(activity);
		} catch (Exception e) {
			CrashLogger.logError("load plug zone(" + targetCls + ") failed: \n" + Log.getStackTraceString(e));
		}
		return zone;
	}

	public final String getPluginKey() {
		return pluginKey;
	}

	/**
	 * Example: opening the first plugin screen moves the count from 0 to 1 and sets the plugin
	 * context if needed. Switching screens runs the new screen's onStart (1 to 2) before the old
	 * screen's onStop (2 to 1), so the context is kept. Leaving the last screen (1 to 0) restores
	 * the host context.
	 */
	public final void adjustRefCount(boolean plus) {
		refCount += (plus ? 1 : -1);
		if (refCount <= 0) {
			resetChromeContext(hostContext.getApplicationContext());
			started = false;
		} else if (!started) {
			started = resetChromeContext((Context) pluginMain);
		}
	}

	public final boolean matches(String packageName, int versionCode) {
		return runInfo.packageName.equals(packageName) && runInfo.versionCode == versionCode;
	}

	public final void unload() {
		if (pluginMain != null) pluginMain.onExit();
		if (started) {
			resetChromeContext(hostContext.getApplicationContext());
			started = false;
		}
		// Without the class loader, loadZone can no longer create zones; PlugManager drops the
		// loader right after calling this.
		classLoader = null;
		new StringBuilder().append("exit plug(").append(pluginKey).append(")");
	}
}
